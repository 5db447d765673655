package com.quanetix.android.utility;

import android.content.Context;
import android.util.Log;

import com.quanetix.android.UBActivity;
import com.quanetix.android.category.ContentCategory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The script of an SQL-style category (its property "js"), written once per category version to
 * "sqljs/<catCode>_<version>.js" in the data dir so that record pages can load it.
 */
public class SQLStyleJS {

	private static final String DIR_NAME = "sqljs";

	private static File getJSDir(Context context) {
		// The data dir is joined by plain concatenation, so it must end with a separator.
		return new File(UBActivity.getDataDir(context) + DIR_NAME);
	}

	/** The file URL of the category's script, or null when it has none. */
	public static String getScriptUrl(Context context, ContentCategory cat) {
		// The version in the name makes a new category version write a new file. Older files stay
		// until deleteJSDir.
		File file = new File(getJSDir(context), cat.getCatCode() + "_" + cat.getVersion() + ".js");
		// An existing file is reused without comparing it with the category's current script.
		if (!file.exists()) {
			byte[] js = cat.getPropertyBytes(context, "js");
			if (js == null)
				return null;
			file.getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(file)) {
				out.write(js);
			} catch (IOException e) {
				Log.e("UB_SQLStyleJS", "write " + file + ": " + e);
				// A partly written file is removed so the next call writes it again rather than
				// serving it.
				file.delete();
				return null;
			}
		}
		return "file://" + file.getAbsolutePath();
	}

	/** Removes the written scripts (after a sync, when categories may have changed). */
	public static void deleteJSDir(Context context) {
		UBActivity.deleteDir(getJSDir(context));
	}
}
