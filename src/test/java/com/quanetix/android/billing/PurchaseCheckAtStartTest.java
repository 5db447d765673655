package com.quanetix.android.billing;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;

import com.quanetix.android.AppHost;
import com.quanetix.android.MainActivity;
import com.quanetix.android.R;
import com.quanetix.android.SyncActivity;
import com.quanetix.android.UBActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

/** A fresh install of a previewable app checks the store's purchases at launch. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseCheckAtStartTest {

    /** The launcher screen of a previewable app: its app_previewable flag, as appIsPreviewable reads it, is true. */
    public static class PreviewableMainActivity extends MainActivity {
        private Resources resources;

        @Override
        public Resources getResources() {
            if (resources == null) {
                Resources r = super.getResources();
                resources = new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
                    @Override
                    public boolean getBoolean(int id) {
                        return id == R.bool.app_previewable || super.getBoolean(id);
                    }
                };
            }
            return resources;
        }
    }

    /** Starts the app; storeSetUp makes the store answer as one that is set up and holds no purchases. */
    private static MainActivity start(boolean storeSetUp) throws Exception {
        ActivityController<PreviewableMainActivity> c = Robolectric.buildActivity(PreviewableMainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PreviewableMainActivity.class)).create();
        if (storeSetUp) {
            Field code = Billing.class.getDeclaredField("billingSetupResponseCode");
            code.setAccessible(true);
            code.setInt(Billing.getInstance(), 0);
        }
        c.start().postCreate(null).resume().visible();
        AppHost.idle();
        return c.get();
    }

    private static void assertPreview(MainActivity main, boolean withRestore) {
        Intent sync = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(SyncActivity.class.getName(), sync.getComponent().getClassName());
        assertEquals(withRestore, sync.hasExtra(UBActivity.IntentExtraField.has_purchases.name()));
    }

    @Test
    public void aStoreErrorGetsThePreviewWithRestoreAndNoPurchasesThePlainPreview() throws Exception {
        // no Play store here: Billing answers 2, an error, which is told before the preview
        MainActivity main = start(false);
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.query_purchase_fail_reason_2), shadowOf(error).getMessage());
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertPreview(main, true);
        main.finish();

        // a store set up with no purchases: Billing answers 1
        assertPreview(start(true), false);
    }
}
