package com.quanetix.android.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.quanetix.android.UBActivity;
import com.quanetix.android.utility.PropsLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class UserSettingsSyncTest {

    /**
     * UBUserSetting takes the type as its ordinal.
     */
    private static final int CONFIG = UBUserSetting.UserSettingType.config.ordinal();
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        UBUserSettingsDB.resetInstance();
        PropsLoader.resetInstance();
        PropsLoader props = PropsLoader.getProperties(ctx);
        props.setProperty(PropsLoader.Property.base_url, StubServer.start().baseUrl());
        props.setProperty(PropsLoader.Property.customer_key, "sample1");
    }

    private UBUserSettingsDB db() {
        return UBUserSettingsDB.getInstance(ctx);
    }

    // runs userSettingSync and idles the main looper until its handler gets the message
    private int[] sync() throws InterruptedException {
        // The nested array lets the lambda store the reply's arg1 and arg2.
        final int[][] got = new int[1][];
        db().userSettingSync(ctx, new Handler(Looper.getMainLooper(), m -> {
            got[0] = new int[]{m.arg1, m.arg2};
            return true;
        }));
        // The wait is bounded to 1000 rounds of 20 ms, about 20 s. Idling delivers the reply
        // posted from the sync's thread.
        for (int i = 0; i < 1000 && got[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertNotNull("no reply from userSettingSync", got[0]);
        return got[0];
    }

    // a new install with the same account: the local settings file is gone
    private void reinstall() {
        // The open database is closed and the instance dropped before uset.db is deleted. The next
        // db() then starts from an empty file.
        db().close();
        UBUserSettingsDB.resetInstance();
        new File(UBActivity.getAppPrivateDataDir(ctx) + "uset.db").delete();
    }

    @Test
    public void settingsSentAreReadBackOnAnotherInstall() throws Exception {
        db().addUserSetting(new UBUserSetting(CONFIG, "font_size", "large"),
                UBUserSettingsDB.SettingChangeProtocol.mark_for_syncing_later);
        // A reply of {0, 0} is what each successful sync returns.
        assertArrayEquals(new int[]{0, 0}, sync());

        reinstall();
        assertNull(db().getValue(UBUserSetting.UserSettingType.config, "font_size"));
        assertArrayEquals(new int[]{0, 0}, sync());
        assertEquals("large", db().getValue(UBUserSetting.UserSettingType.config, "font_size"));
        // The sync on a fresh install also brings back the appinstall skill setting.
        assertEquals("1", db().getValue(UBUserSetting.UserSettingType.app_skill, "appinstall"));
    }

    @Test
    public void deletedSettingIsGoneOnAnotherInstall() throws Exception {
        UBUserSetting setting = new UBUserSetting(CONFIG, "night_mode", "on");
        db().addUserSetting(setting, UBUserSettingsDB.SettingChangeProtocol.mark_for_syncing_later);
        // This first sync sends the setting, so the delete below has to be synced as a removal on
        // the server.
        sync();
        db().deleteUserSetting(setting, UBUserSettingsDB.SettingChangeProtocol.mark_for_syncing_later);
        assertArrayEquals(new int[]{0, 0}, sync());

        reinstall();
        // The fresh install's sync must not bring the deleted setting back.
        sync();
        assertNull(db().getValue(UBUserSetting.UserSettingType.config, "night_mode"));
    }
}
