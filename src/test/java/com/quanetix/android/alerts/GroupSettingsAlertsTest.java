package com.quanetix.android.alerts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.quanetix.android.UBActivity;
import com.quanetix.android.sync.UBGroupSettingsDB;
import com.quanetix.android.sync.UBUserSetting;
import com.quanetix.android.sync.UBUserSettingsDB;
import com.quanetix.android.utility.PropsLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class GroupSettingsAlertsTest {

    private Context ctx;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        // Singletons are dropped, so each test reads this test's stub server and key.
        UBGroupSettingsDB.resetInstance();
        UBUserSettingsDB.resetInstance();
        UBAlertsDB.resetInstance();
        PropsLoader.resetInstance();
        PropsLoader props = PropsLoader.getProperties(ctx);
        props.setProperty(PropsLoader.Property.base_url, StubServer.start().baseUrl());
        props.setProperty(PropsLoader.Property.customer_key, "sample1");
    }

    // runs syncSettings and idles the main looper until its handler gets the message
    private Message syncSettings() throws InterruptedException {
        // An array so the handler lambda can write the reply.
        final Message[] got = new Message[1];
        UBActivity.syncSettings(ctx, new Handler(Looper.getMainLooper(), m -> {
            // Copied because the looper recycles the message once the handler returns.
            got[0] = Message.obtain(m);
            return true;
        }));
        // Up to 1000 rounds of 20 ms, about 20 s, before the assert below fails.
        for (int i = 0; i < 1000 && got[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertNotNull("no reply from syncSettings", got[0]);
        return got[0];
    }

    @Test
    public void groupSettingsBecomeAlertsWithoutHiddenOnes() throws Exception {
        Message m = syncSettings();
        assertArrayEquals(new int[]{0, 0}, (int[]) m.obj);
        assertEquals(0, m.arg1);

        UBAlertsDB.copyAlertsFromGroupSettings(ctx);
        List<UBAlert> alerts = UBAlertsDB.getInstance(ctx).getAlertsOfTypeAndName(-1, -1);
        assertEquals(2, alerts.size());
        UBAlert alert = alerts.get(0);
        assertEquals(1, (int) alert.getField(UBAlert.Field.id));
        assertEquals(UBAlert.AlertType.doc, alert.getType());
        assertEquals("New flashcard deck", alert.getField(UBAlert.Field.title));
        assertEquals("sample-1", alert.getCampaign());
        // the image where the alert views read it
        File img = new File(UBActivity.getDataDir(ctx) + "a_img/1");
        byte[] head = new byte[4];
        try (FileInputStream in = new FileInputStream(img)) {
            // Only the first 4 bytes are read: a PNG file starts with one byte, then "PNG".
            assertEquals(4, in.read(head));
        }
        assertEquals("PNG", new String(head, 1, 3, "US-ASCII"));

        // the alert's close button hides it
        UBUserSettingsDB.getInstance(ctx).addUserSetting(
                new UBUserSetting(UBUserSetting.UserSettingType.hide_alert.ordinal(), "1", "true"),
                UBUserSettingsDB.SettingChangeProtocol.mark_for_syncing_later);
        // Copied again after the hide setting, so the hidden alert drops out: 2 alerts become 1.
        UBAlertsDB.copyAlertsFromGroupSettings(ctx);
        alerts = UBAlertsDB.getInstance(ctx).getAlertsOfTypeAndName(-1, -1);
        assertEquals(1, alerts.size());
        assertEquals("Citation of the week", alerts.get(0).getField(UBAlert.Field.title));
    }

    @Test
    public void appSkillsRecordedCountTowardsProgress() throws Exception {
        syncSettings(); // defines the skills and records appinstall
        AppSkillsManager.recordSkill(ctx, UBAppSkill.SkillType.glimpse.name());

        AppSkillsManager asm = new AppSkillsManager();
        assertEquals(50, asm.calcAppSkillProgress(ctx));
        assertEquals("Get to know the app", asm.getListTitle(ctx));
        assertTrue(asm.getCompletedAppSkillSettingNames().contains("glimpse"));
        assertEquals("crosslinks", asm.getNthAppSkill(3).getSettingName());
    }
}
