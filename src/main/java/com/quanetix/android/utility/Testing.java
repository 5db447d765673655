package com.quanetix.android.utility;

import android.content.Context;

/**
 * The test-build switch. In a test build the sync screen skipped the sign-in with a placeholder
 * key; this app is never such a build, so every sign-in goes through the server.
 */
public class Testing
{
	public static boolean getIsTestingApp(Context context)
	{
		// Always false, so callers' test-build branches never run.
		return false;
	}
}
