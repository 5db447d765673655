package com.quanetix.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quanetix.android.sync.OnBoardingWebView;
import com.quanetix.android.sync.SyncService;
import com.quanetix.android.sync.UpdateService;
import com.quanetix.android.utility.FunctionCallInterceptor;
import com.quanetix.android.utility.PalmHelper;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.utility.RecordWebChromeClient;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Plays the Android system for the app under Robolectric: the server stand-in as its network,
 * storage, the services it binds, the activities it starts for a result and the results it gets
 * back, as the launcher's MAIN/LAUNCHER intent starts it. Used by the start and the tests of the jobs.
 */
public class AppHost {

    /** A plain screen of the app, for the classes that need an activity to run in. */
    public static class Screen extends UBActivity {
    }

    public final Application app = RuntimeEnvironment.getApplication();
    public final String base;

    /**
     * The MEDLINE-only app type, set where UBActivity.isMedlApp reads it (the app_medl_only flag):
     * {@code @Config(shadows = AppHost.MedlineOnlyApp.class)}.
     */
    @Implements(Resources.class)
    public static class MedlineOnlyApp extends ShadowResources {
        @RealObject
        private Resources real;

        @Implementation
        protected boolean getBoolean(int id) {
            TypedValue value = new TypedValue();
            real.getValue(id, value, true);
            // app_medl_only always reads true; every other boolean gives its resource value.
            return id == R.bool.app_medl_only || value.data != 0;
        }
    }

    // the app's singletons; tests share one JVM, and each starts as a fresh install
    private static final String[] SINGLETONS = {"utility.PropsLoader", "utility.BadgePropsLoader",
            "category.CategoriesDB", "resource.ResourceDB", "images.CatImageCache", "record.FavoritesDB",
            "record.FavoritesDeletedDB", "record.HistoryDB", "record.CrossLinkFinder", "notes.NotesDB",
            "notes.NotesDeletedDB", "medline.ForuProfile", "search.SearchHistoryDB", "dif.DIFDB", "dif.DIFSelectedDB",
            "billing.Billing", "billing.Trials", "exams.ExamProgressDB", "flashcards.SyncGrasp",
            "flashcards.GraspDatabaseHelper", "flashcards.CardBox", "sync.SyncFavorites", "sync.SyncNotes",
            "sync.LastFavoritesSyncTime", "sync.LastNotesSyncTime", "sync.UBGroupSettingSync", "sync.UBGroupSettingsDB",
            "sync.UBUserSettingSync", "sync.UBUserSettingsDB", "alerts.UBAlertsDB"};

    /**
     * Clears each static field typed as its own class in these classes, so no instance carries
     * over from an earlier test. A renamed class makes Class.forName throw.
     */
    public static void forgetInstances() throws Exception {
        for (String name : SINGLETONS) {
            Class<?> c = Class.forName("com.quanetix.android." + name);
            for (Field f : c.getDeclaredFields())
                if (Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
        }
    }

    public AppHost() throws Exception {
        // Runs first, before anything reads a singleton left by an earlier test.
        forgetInstances();
        base = StubServer.start().baseUrl();
        // Points the app's base URL at the StubServer started for this host.
        PropsLoader.getProperties(app).setProperty(PropsLoader.Property.base_url, base);
        // Storage of 100000 blocks, 50000 free and available, for code that checks free space.
        ShadowStatFs.registerStats(app.getExternalFilesDir(null), 100000, 50000, 50000);
        // The app's bindService for SyncService then gets this service's binder.
        bindService(SyncService.class, Robolectric.buildService(SyncService.class).create().get().onBind(new Intent()));
    }

    public void bindService(Class<?> service, android.os.IBinder binder) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, service),
                new ComponentName(app, service), binder);
    }

    // the launcher's start of the app
    public Activity launch() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return start(launch);
    }

    public Activity start(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup takes the activity through create, start and resume; idle then runs what it
        // posted.
        Activity a = Robolectric.buildActivity(c, intent).setup().get();
        idle();
        return a;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleUntil(BooleanSupplier done, int ms) throws Exception {
        // Polls in 20 ms steps with real sleeps so background threads can finish, e.g. 20000 ms
        // gives at most 1000 rounds. One more idle comes before the final check.
        for (int i = 0; i < ms / 20 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(20);
        }
        idle();
        if (!done.getAsBoolean())
            throw new AssertionError("timed out");
    }

    // the activity that this one started for its result, once it has
    public static ShadowActivity.IntentForResult startedForResult(Activity a, int ms) throws Exception {
        final ShadowActivity.IntentForResult[] r = new ShadowActivity.IntentForResult[1];
        // getNextStartedActivityForResult consumes the entry, so the first one found is kept and
        // not asked for again.
        idleUntil(() -> r[0] != null || (r[0] = shadowOf(a).getNextStartedActivityForResult()) != null, ms);
        return r[0];
    }

    // hands a finished activity's result back to the activity that started it
    public static void deliver(Activity from, Activity to, ShadowActivity.IntentForResult started) {
        // Hands over the result code and intent that from set.
        shadowOf(to).receiveResult(started.intent, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        idle();
    }

    // the sign-in that the onboarding page makes: the server's answer handed to its appInterface
    public void signInOnOnboardingPage(Dialog signIn, String user, String password) {
        WebView wv = signIn.findViewById(R.id.wv);
        OnBoardingWebView page = (OnBoardingWebView) shadowOf(wv).getJavascriptInterface("appInterface");
        // The StubServer's sign-in answer goes straight to the page's interface, as the page
        // itself would hand it.
        page.accountSignin(PalmHelper.readUrl(null, base + "app/signin?user=" + user + "&password=" + password));
    }

    /**
     * From a fresh install to the home list: the launcher starts the home screen, which opens the
     * sync screen; there the onboarding sign-in with the sample account starts the content sync,
     * whose end is handed back to the home screen.
     */
    public Activity signInAndSync(Activity home, ShadowActivity.IntentForResult toSync) throws Exception {
        Activity sync1 = start(toSync.intent);
        idleUntil(() -> ShadowDialog.getLatestDialog() != null, 20000);
        signInOnOnboardingPage(ShadowDialog.getLatestDialog(), "sample.reader", "reading123");
        ShadowActivity.IntentForResult toSync2 = startedForResult(sync1, 20000);
        Activity sync2 = start(toSync2.intent);
        // The content sync may take up to two minutes.
        idleUntil(sync2::isFinishing, 120000);
        deliver(sync2, sync1, toSync2);
        idleUntil(sync1::isFinishing, 5000);
        // UpdateService is bound before home gets the sync result.
        bindService(UpdateService.class, Robolectric.buildService(UpdateService.class).create().get().onBind(new Intent()));
        deliver(sync1, home, toSync);
        // About one second of main-looper work and background time after the result.
        for (int i = 0; i < 50; i++) {
            idle();
            Thread.sleep(20);
        }
        return home;
    }

    /** A fresh install from the launcher to the home screen, signed in and synced, its categories downloaded and listed. */
    public Activity signedInHome() throws Exception {
        Activity home = launch();
        signInAndSync(home, startedForResult(home, 20000));
        // Waits until the "UPDATING" text is gone and the home list has rows.
        idleUntil(() -> !texts(home.getWindow().getDecorView()).contains("UPDATING") && homeListShown(home), 60000);
        // Screens started along the way are drained, so a test sees only the ones it starts.
        forgetStarted(home);
        return home;
    }

    // the home list has its rows: the phone's list of categories or the tablet's row of tiles
    private static boolean homeListShown(Activity home) {
        AdapterView<?> list = home.findViewById(R.id.cats_lv);
        RecyclerView tiles = home.findViewById(R.id.main_rv);
        return list != null ? list.getAdapter() != null && !list.getAdapter().isEmpty()
                : tiles != null && tiles.getAdapter() != null && tiles.getAdapter().getItemCount() > 0;
    }

    // forgets the screens started so far, so that the next one a test looks for is new
    public static void forgetStarted(Activity a) {
        // Drains both the plain and the for-result queues, idling between rounds.
        while (shadowOf(a).getNextStartedActivity() != null || shadowOf(a).getNextStartedActivityForResult() != null)
            idle();
    }

    // the MEDLINE-only app's sign-in: "Get started", then the page's answer handed to its DATAOUT interface
    public void signInOnMedlinePage(Activity medline, String user, String password) {
        medline.findViewById(R.id.get_started_tv).performClick();
        idle();
        WebView wv = medline.findViewById(R.id.sign_in_wv_fl).findViewById(R.id.wv);
        ((FunctionCallInterceptor) shadowOf(wv).getJavascriptInterface("DATAOUT"))
                .processHTML(PalmHelper.readUrl(null, base + "app/signin?user=" + user + "&password=" + password));
        idle();
    }

    // the screen that this one started next
    public Activity startNext(Activity from) throws Exception {
        return start(shadowOf(from).getNextStartedActivity());
    }

    // a tap on the row of a list that shows the text
    public static void tap(AdapterView<?> list, String text) {
        layout(list);
        // getView(i, null, list) builds each row afresh, so rows off screen are found too. An
        // AssertionError follows when no row shows text.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (texts(list.getAdapter().getView(i, null, list)).contains(text)) {
                shadowOf(list).performItemClick(i);
                idle();
                return;
            }
        throw new AssertionError("no row " + text);
    }

    // a note on a page's selected text: the page alerts the selection (its selection menu's Note), the editor saves it
    public static void note(WebView page, String selection, String text, int colourButton) {
        ((RecordWebChromeClient) shadowOf(page).getWebChromeClient()).handleAlert("ubnote:{\"text\":\"" + selection
                + "\",\"startLocation\":\"" + selection + "\",\"length\":" + selection.length() + "}");
        idle();
        // The latest dialog is taken as the note editor the alert opened.
        Dialog editor = ShadowDialog.getLatestDialog();
        ((EditText) editor.findViewById(R.id.et_notes)).setText(text);
        editor.findViewById(colourButton).performClick();
        editor.findViewById(R.id.bt_notes_save).performClick();
        idle();
    }

    // lays a view out as a 1080 x 1920 screen, for the lists that show only the rows laid out
    public static void layout(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1080, 1920);
    }

    public static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // A view that is GONE or INVISIBLE is skipped along with all its children.
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), out);
    }

    // lays the window out as a 1080 x 1920 screen and draws it into a PNG file
    public static void screenshot(View decor, File file) throws Exception {
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        // ARGB_8888 takes 4 bytes per pixel: 1080 x 1920 x 4 = 8294400 bytes.
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // Creates the folder when it is missing.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
