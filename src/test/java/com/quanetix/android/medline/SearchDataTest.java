package com.quanetix.android.medline;

import static org.junit.Assert.assertFalse;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchDataTest {

    @Test
    public void searchCanBeHandedToTheResultsScreen() throws Exception {
        // Each pass builds a fresh SearchData, and the check must hold for every one of them, not
        // only the first.
        for (int i = 0; i < 16; i++) {
            Intent intent = new Intent().putExtra("search_data", new SearchData("keywords=asthma&st=M"));
            // an Intent that says it holds file descriptors is refused when an activity starts
            assertFalse(intent.hasFileDescriptors());
        }
    }
}
