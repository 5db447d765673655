package com.quanetix.android.start;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import com.quanetix.android.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/**
 * The app's start under Robolectric, its host here (the README's start command; not part of the
 * test run): starts the server stand-in, launches the activity of the manifest's MAIN/LAUNCHER
 * intent, idles it, writes a screenshot to target/start.png and prints the texts on the screen.
 * A fresh install shows the sign-in; with -Dstart.signIn=true the start signs in on the
 * onboarding page with the sample account, as the page would, syncs and shows the home list.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        Activity home = host.launch();
        View screen = home.getWindow().getDecorView();
        String shown = home.getClass().getSimpleName();
        // The sync screen is started for result from the launched activity, and both branches need
        // its intent. It is awaited for up to 20 s before either branch runs.
        ShadowActivity.IntentForResult toSync = AppHost.startedForResult(home, 20000);
        if (Boolean.getBoolean("start.signIn")) {
            host.signInAndSync(home, toSync);
            // the categories' downloads run on after the sync; the list shows them installed
            View list = screen;
            try {
                AppHost.idleUntil(() -> !AppHost.texts(list).contains("UPDATING"), 30000);
            } catch (AssertionError stillUpdating) {
                System.out.println("(categories still downloading)");
            }
        } else {
            Activity sync = host.start(toSync.intent);
            // The sign-in page comes up as a dialog over the sync activity, not as an activity of
            // its own.
            AppHost.idleUntil(() -> ShadowDialog.getLatestDialog() != null, 20000);
            Dialog signIn = ShadowDialog.getLatestDialog();
            // The screenshot and the printed texts come from the dialog's window, so they show the
            // page rather than the activity beneath it.
            screen = signIn.getWindow().getDecorView();
            shown = sync.getClass().getSimpleName() + ", sign-in page "
                    + org.robolectric.Shadows.shadowOf((android.webkit.WebView) signIn.findViewById(com.quanetix.android.R.id.wv)).getLastLoadedUrl();
        }
        File png = new File("target/start.png");
        AppHost.screenshot(screen, png);
        System.out.println("Screen: " + shown + " (screenshot: " + png.getPath() + ")");
        for (String text : AppHost.texts(screen))
            System.out.println("  " + text);
    }
}
