/*
 * Shows one record in a RecordView and handles the messages that view posts to the Handler
 * callbacks wired in by init(). Depending on the message, the activity retitles the toolbar, keeps
 * the sections index in step, or opens a search, image, video, Medline, index or exam screen.
 * Other messages open a PDF or CAD file, or show a sections, crosslinks, glimpse or audio popup.
 * Only one popup is kept at a time in the dialog field, and each popup builder dismisses the
 * previous one first. onCreate runs init() before the record from the launching intent is set, and
 * child screens started for a result return a record that onActivityResult either shows or
 * forwards to ExamActivity. The static launchPDF and launchCAD open a file through a FileProvider
 * URI and count the view in Statistics.
 */
package com.quanetix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.BadParcelableException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentManager;

import com.quanetix.android.alerts.AppSkillsManager;
import com.quanetix.android.alerts.UBAppSkill;
import com.quanetix.android.billing.InAppAction;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.flashcards.GraspRecordFormFrag;
import com.quanetix.android.glimpse.GlimpseSearcher;
import com.quanetix.android.medline.Citation;
import com.quanetix.android.medline.MedlSearchFrag;
import com.quanetix.android.model.RecordListModel;
import com.quanetix.android.model.SectionsIndexAdapter;
import com.quanetix.android.record.IndexRecord;
import com.quanetix.android.record.IndexRecordSection;
import com.quanetix.android.record.Record;
import com.quanetix.android.resource.ResourceBundle;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.resource.ResourceRec;
import com.quanetix.android.search.SearchHistoryDB;
import com.quanetix.android.sync.KeepDB;
import com.quanetix.android.sync.KeepRec;
import com.quanetix.android.sync.Statistics;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.utility.UBUrl;
import com.quanetix.android.view.MediaView;
import com.quanetix.android.view.RecPopupViews;
import com.quanetix.android.view.RecordView;
import com.quanetix.android.view.SectionsIndexView;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;

public class RecordActivity extends UBActivity {

    private static final String TAG = "RecordActivity";
    /**
     * Category of the shown record. onCreate sets it from the intent's record, and
     * updateSectionsIndexNewRecord replaces it when that handler first builds the adapter.
     * setupSectionsDialog casts it to ContentCategory.
     */
    private Category cat;
    /**
     * Adapter over the flattened section tree. It stays null until an IndexRecord with sections in
     * a ContentCategory is seen; after that, new records only refresh its data.
     */
    private SectionsIndexAdapter sectionsIndexAdapter;
    /**
     * Sections view inside the most recently built sections dialog; updateSectionsIndexHandler
     * tells it which page is current.
     */
    private SectionsIndexView siv;
    private RecordView recordView = null;
    private GlimpseSearcher glimpseSearcher = null;
    /**
     * The one popup the activity owns: sections, crosslinks, glimpse or media. Each builder
     * dismisses the showing one before replacing the field, and onConfigurationChanged dismisses
     * it too.
     */
    private Dialog dialog = null;
    /**
     * Alias for this, used by the anonymous handler callbacks.
     */
    private Activity activity = this;

    /**
     * Set to true once the bottom index button has been hidden for lack of room;
     * onCreateOptionsMenu then shows the Index action instead.
     */
    private boolean showIndexMenuItem = false;
    private Menu mMenu;
    /**
     * The text-selection action mode currently shown, or null. Only the first mode gets the custom
     * menu, and a delayed message finishes it after a contextual item is chosen.
     */
    private ActionMode curActionMode = null;

    private Handler updateNotesHandler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) {

            return false;
        }
    });

    /**
     * Sets the toolbar title to the string in msg.obj, or to the literal "Title" when msg.obj is
     * null.
     */
    private Handler updateActionBarHandler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) {

            String catTitle = (String) msg.obj;
            if (catTitle != null) {
                getSupportActionBar().setTitle(catTitle);
            } else {
                getSupportActionBar().setTitle("Title");
            }
            return false;
        }
    });

    /**
     * Moves the record view to the section named in msg.obj. arg1 == 1 marks a tap in the sections
     * list, which also closes the current dialog. The index view gets the name with every "page"
     * removed, so "page12" becomes "12". A NumberFormatException while updating is only logged.
     * Nothing happens when recordView is null.
     */
    private Handler updateSectionsIndexHandler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) {

            String section = (String) msg.obj;
            Log.i(TAG, "updateSectionsIndexHandler, section: " + section);
            boolean wasListLink = (msg.arg1 == 1);
            if (recordView != null) {
                recordView.setSection(section);

                if (wasListLink && dialog != null) {
                    dialog.dismiss();
                }

                if (siv != null) {
                    try {
                        String strPageNo = section.replaceAll("page", "");
                        siv.updateView(strPageNo);
                    } catch (NumberFormatException nfe) {
                        Log.e(TAG, "" + nfe.getMessage());
                    }
                }
            }

            return false;
        }
    });

    /**
     * Runs when a new IndexRecord is shown. A record without sections leaves everything as it is.
     * The first time, the adapter is built, but only for a ContentCategory, which then also
     * becomes cat. After that, the adapter just takes the new record's flattened sections.
     */
    private Handler updateSectionsIndexNewRecord = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) {

            IndexRecord ir = (IndexRecord) msg.obj;
            IndexRecordSection section = ir.getSections(activity);
            if (section == null) {
                return false;
            }
            if (sectionsIndexAdapter == null) {
                Category irCat = ir.getCategory(activity);
                if (irCat instanceof ContentCategory) {
                    cat = irCat;
                    sectionsIndexAdapter = new SectionsIndexAdapter(RecordActivity.this, section.flatten(), (ContentCategory) irCat);
                    ((ContentCategory) irCat).initSectionsIndexLevelStyles();
                }
                return false;
            }
            sectionsIndexAdapter.refreshData(section.flatten());
            return false;
        }
    });

    /**
     * Opens SearchActivity with the query in msg.obj under request code 0, then adds the term to
     * the search history. A record picked there comes back through onActivityResult.
     */
    private Handler fulltextSearchHandler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) {

            String queryStr = (String) msg.obj;

            Intent i = new Intent();
            i.setClass(RecordActivity.this, SearchActivity.class);

            i.putExtra(IntentExtraField.search_data.name(), queryStr);

            startActivityForResult(i, 0);

            SearchHistoryDB db = SearchHistoryDB.getInstance(RecordActivity.this);
            db.addSearchTerm(queryStr);

            return false;
        }
    });

    /**
     * Passes the query in msg.obj to the Medline search screen.
     */
    private Handler medlSearchHandler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) {

            String query = (String) msg.obj;
            MedlSearchFrag.openMedlActivityWithSearchStr(RecordActivity.this, query);

            return false;
        }
    });

    /**
     * Opens the grasp form for the current record; see showGraspFormDialog.
     */
    private Handler graspDialogHandler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) {

            showGraspFormDialog();

            return false;
        }
    });

    /**
     * Dispatches link taps from the record view. RecPopupViews.getPopupViewType reads the popup
     * type from the message bundle. The sections and crosslinks types do nothing in this handler;
     * those lists are shown by dataLoadedHandler.
     */
    private Handler navigationHandler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) {

            Bundle args = msg.getData();
            // Stays null when there is no record view. The video, image, PDF and CAD launches
            // below pass it along.
            Record currRec = null;
            if (recordView != null) {
                currRec = recordView.getRecord();
            }


            switch (RecPopupViews.getPopupViewType(args)) {

                case sections:
                    break;

                case crosslinks:
                    break;

                // Audio plays in an in-app popup, whereas video opens a separate VideoActivity.
                case audio_media_player: {

                    String mediaFileUrl = args.getString(RecordView.BundleKey.AUDIO_MEDIA_URL.name());
                    showMediaDialog(mediaFileUrl);
                }
                break;

                case video_media_player: {
                    String mediaFileUrl = args.getString(RecordView.BundleKey.VIDEO_MEDIA_URL.name());

                    Intent i = new Intent();
                    i.setClass(RecordActivity.this, VideoActivity.class);

                    i.putExtra(IntentExtraField.url.name(), mediaFileUrl);
                    i.putExtra(IntentExtraField.record.name(), currRec);
                    startActivity(i);
                }
                break;

                // Every other message is tested against one bundle key after another. The first
                // key present handles the message and returns, so this order decides priority when
                // several keys are set.
                default: {
                    // The array has at least three entries. Entry 0 goes to createImage first,
                    // entry 1 is the bundle ID as text, and entry 2 is the media file name.
                    String[] imageLinkInfo = args.getStringArray(RecordView.BundleKey.IMAGE_LINK_INFO.name());
                    if (imageLinkInfo != null) {
                        String mediaFileName = imageLinkInfo[2];

                        // PDF, DXF and DWG files go to an external viewer. Only the all-lowercase
                        // and all-uppercase extensions match, so a name ending in .Pdf opens in
                        // ImageActivity.
                        if (mediaFileName.endsWith(".pdf") || mediaFileName.endsWith(".PDF")
                                || mediaFileName.endsWith(".dxf") || mediaFileName.endsWith(".DXF")
                                || mediaFileName.endsWith(".dwg") || mediaFileName.endsWith(".DWG")) {
                            StringBuilder errMsg = new StringBuilder();
                            String sBundleID = imageLinkInfo[1];
                            int iBundleID = -1;
                            try {
                                // A bundle ID that is not a number logs every entry as [a][b][c]
                                // and drops the tap.
                                iBundleID = Integer.parseInt(sBundleID);
                            } catch (NumberFormatException nfe) {
                                String strArr = "";
                                for (int i = 0, cnt = imageLinkInfo.length; i < cnt; i++) {
                                    strArr += "[" + imageLinkInfo[i] + "]";
                                }

                                Log.e("ub", "RecordActivity: could not display image: " + strArr);
                                return false;
                            }

                            // The bundle writes the image out and returns its file. errMsg
                            // collects any error text from createImage.
                            ResourceBundle rb = ResourceBundle.getResourceBundle(RecordActivity.this, iBundleID);
                            File imageFile = rb.createImage(RecordActivity.this,
                                    imageLinkInfo[0],
                                    sBundleID,
                                    imageLinkInfo[2], errMsg).getImageFile();

                            // Only .pdf and .PDF reach launchPDF. DXF and DWG go to launchCAD,
                            // which picks the MIME type from the extension.
                            if (mediaFileName.endsWith(".pdf") || mediaFileName.endsWith(".PDF")) {
                                launchPDF(RecordActivity.this, imageFile, currRec);
                            } else {
                                launchCAD(RecordActivity.this, imageFile, currRec);
                            }

                        } else {
                            // Other images open in ImageActivity under request code 0. If its
                            // result carries a record extra, onActivityResult shows that record.
                            Intent i = new Intent();
                            i.setClass(RecordActivity.this, ImageActivity.class);

                            i.putExtra(IntentExtraField.image_link_info.name(), imageLinkInfo);

                            i.putExtra(IntentExtraField.record.name(), currRec);

                            startActivityForResult(i, 0);
                        }
                        return false;
                    }

                    String medlLink = args.getString(RecordView.BundleKey.MEDLINE_LINK.name());
                    // The Medline link opens only when the Medline category is enabled. A link
                    // that Citation cannot parse is printed and ignored.
                    if (medlLink != null) {
                        try {
                            MedlineCategory medlCat = new MedlineCategory(RecordActivity.this);
                            boolean medlEnabled = medlCat.getMedlineEnabled();
                            if (medlEnabled) {
                                Citation citation = new Citation(medlLink);
                                openMedlineActivity(RecordActivity.this, medlCat, citation);
                            }


                        } catch (ParseException pe) {
                            pe.printStackTrace();
                        }
                        return false;

                    }

                    InAppAction iapa = args.getParcelable(RecordView.BundleKey.BUY_ACTION.name());
                    // A purchase tap is handed back to the calling screen with result code 1 and
                    // the InAppAction extra, and then this screen finishes.
                    if (iapa != null) {
                        Intent i = new Intent();
                        i.putExtra(IntentExtraField.iap_buy.name(), iapa);
                        setResult(1, i);
                        finish();
                        return false;

                    }

                    if (args.getBoolean(RecordView.BundleKey.OPEN_INDEX.name(), false)) {
                        // Index links carry the category code in arg1 and the index node in arg2
                        // rather than in the bundle. This local int hides the cat field only
                        // inside this block.
                        int cat = msg.arg1;
                        int index_node = msg.arg2;

                        CategoriesDB db = CategoriesDB.getCategoriesDB(activity);
                        ContentCategory category = db.getCategory(activity, cat);

                        Intent i = new Intent();
                        i.setClass(RecordActivity.this.activity, IndexActivity.class);

                        i.putExtra(IntentExtraField.category.name(), category);
                        i.putExtra(IntentExtraField.index_node.name(), index_node);

                        startActivityForResult(i, 0);
                        return false;
                    }

                    String urlStr = args.getString(RecordView.BundleKey.WEB_LINK.name());
                    String pdfUrl = args.getString(RecordView.BundleKey.INTERNAL_WEB_LINK.name());
                    // WEB_LINK wins when both keys are set and opens in the device browser.
                    // INTERNAL_WEB_LINK is shown through an online PDF viewer in the browser when
                    // it ends in .pdf or .PDF, and otherwise in an in-app web dialog. A connection
                    // type of -1 shows only the no_connection dialog.
                    if (urlStr != null || pdfUrl != null) {

                        Activity a = RecordActivity.this;
                        int connectionType = getConnectionType(a);
                        if (connectionType == -1) {
                            //-- show dialog stating that no connection
                            showDialog(DialogType.no_connection.ordinal());

                        } else {
                            if (urlStr != null) {
                                //-- launch in device browser
                                UBUrl.launchInDeviceBrowser(a, urlStr);
                            } else {
                                boolean isPDF = pdfUrl.endsWith(".pdf") || pdfUrl.endsWith(".PDF");
                                if (isPDF) {
                                    String googleLink = "http://drive.google.com/viewerng/viewer?embedded=true&url=";
                                    googleLink += pdfUrl;

                                    UBUrl.launchInDeviceBrowser(a, googleLink);
                                } else {
                                    UBActivity.showWebDialog(a, pdfUrl, null);
                                }
                            }
                        }

                        return false;
                    }

                    String email = args.getString(RecordView.BundleKey.MAILTO.name());
                    if (email != null) {
                        UBActivity.emailLaunch(email, RecordActivity.this);
                        return false;
                    }

                    String phone = args.getString(RecordView.BundleKey.PHONE.name());
                    if (phone != null) {
                        UBActivity.phoneLaunch(phone, RecordActivity.this);
                        return false;
                    }

                    String toastMsg = args.getString(RecordView.BundleKey.FAVORITE_ADDED.name());
                    if (toastMsg != null) {
                        // The bundle text is put in front of a confirmation string chosen by the
                        // creator ID from PropsLoader, and the toast is centred.
                        Toast t = Toast.makeText(RecordActivity.this, toastMsg + " " + RecordActivity.this.getString(PropsLoader.getCreatorId(RecordActivity.this).equals("CQfd") ? R.string.added_to_favs_msg_cqfd : R.string.added_to_favs_msg_default),
                                Toast.LENGTH_SHORT);
                        t.setGravity(Gravity.CENTER, 0, 0);
                        t.show();

                        return false;
                    }

                    // With no other key set, msg.obj is the record to show, and the button row is
                    // measured again first. The record is loaded only for glimpse or search links,
                    // and a glimpse link also closes the glimpse popup.
                    Record rec = (Record) msg.obj;
                    RecordActivity.this.moveSomeRecButtonsIfNoRoom();

                    boolean fromGlimpse = args.getBoolean(RecordView.BundleKey.GLIMPSE_LINK.name());
                    if (fromGlimpse) {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }

                    boolean fromRec = args.getBoolean(RecordView.BundleKey.SEARCH_LINK.name());
                    if (fromRec || fromGlimpse) {
                        recordView.setRecord(rec);
                    }
                }
                break;
            }

            return false;
        }
    });

    /**
     * Shows the sections dialog when the bundle holds a sections tree; otherwise it shows the
     * crosslinks list if one is present. Sections take precedence.
     */
    private Handler dataLoadedHandler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) {

            Bundle args = msg.getData();
            IndexRecordSection sections = args.getParcelable(RecordView.BundleKey.SECTIONS_ARRAY.name());
            if (sections != null) {
                // setupSectionsDialog always leaves a new dialog that is not yet showing, so
                // showSectionsDialog takes its show branch here.
                RecordActivity.this.setupSectionsDialog(sections.flatten());
                showSectionsDialog();
                return false;
            }

            ArrayList<Parcelable> crosslinks = args.getParcelableArrayList(RecordView.BundleKey.CROSSLINKS_ARRAY.name());
            if (crosslinks != null) {
                showCrosslinksDialog(crosslinks);
            }

            return false;
        }
    });

    /**
     * Replaces any open popup with a centred, untitled dialog that shows glimpse results for the
     * query in msg.obj.
     */
    private Handler showGlimpseDialogHandler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) {

            String queryStr = (String) msg.obj;

            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }

            LayoutInflater li = RecordActivity.this.getLayoutInflater();
            LinearLayout glimpseLL = (LinearLayout) li.inflate(R.layout.glimpse_ll, null);

            // glimpseSearcher is null when it failed isOK in onCreate. In that case
            // onActionModeStarted hides the glimpse action.
            glimpseSearcher.search(glimpseLL, queryStr);

            FrameLayout fl = new FrameLayout(RecordActivity.this);

            fl.removeAllViews();
            fl.addView(glimpseLL);

            dialog = new Dialog(RecordActivity.this, R.style.no_heading_dialog_style);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(fl);

            dialog.setCanceledOnTouchOutside(true);
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            DisplayMetrics dm = getDisplayMetrics(RecordActivity.this);

            // Height is 2.5 inches' worth of pixels, capped 40 pixels below the screen height. At
            // 480 dpi on a 1920-pixel screen that is min(1200, 1880) = 1200.
            int desiredHeight = (int)(dm.densityDpi * 2.5);
            lp.height = Math.min(desiredHeight, dm.heightPixels - 40);
            lp.gravity = Gravity.CENTER;
            lp.dimAmount = 0.5f;
            // Assigning flags replaces the window's existing flags. DIM_BEHIND applies the 0.5
            // dim, and NO_LIMITS lets the window extend past the screen decorations.
            lp.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            dialog.getWindow().setAttributes(lp);

            dialog.show();

            return false;
        }
    });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        // init() and the record load run only when the launching intent has extras.
        if (extras != null) {
            init();

            // Taps in the searcher's results go through navigationHandler. A searcher that fails
            // isOK is dropped, and the glimpse action stays hidden.
            glimpseSearcher = new GlimpseSearcher(this, null, navigationHandler);
            if (!glimpseSearcher.isOK()) {
                glimpseSearcher = null;
            }

            Object record = null;
            try {
                // A record extra that cannot be unparcelled is logged and treated as absent.
                record = extras.get(IntentExtraField.record.name());
            } catch (BadParcelableException bpe) {
                Log.e("jjj", "RecordActivity(), bpe: " + bpe);
            }
            if (record != null) {
                // The record is shown before its category is looked up. The sections adapter is
                // built only for an IndexRecord in a ContentCategory that has sections.
                recordView.setRecord((Record) record);
                cat = ((Record) record).getCategory(getApplicationContext());
                if (cat != null) {
                    if (cat instanceof ContentCategory && record instanceof IndexRecord) {
                        IndexRecordSection sections = ((IndexRecord) record).getSections(this);
                        if (sections != null) {
                            sectionsIndexAdapter = new SectionsIndexAdapter(this, sections.flatten(), (ContentCategory) cat);
                            ((ContentCategory) cat).initSectionsIndexLevelStyles();
                        }
                    }
                } else {
                    Log.e("jjj", "RecordActivity onCreate, cat is null");
                }
            } else {
                Log.e("jjj", "RecordActivity onCreate, record is null");
            }
        }
    }

    /**
     * Inflates the layout, makes the toolbar the action bar with an up arrow, and creates the
     * RecordView with every handler of this class. If init runs again, the existing view is kept.
     */
    public void init() {
        View v = getLayoutInflater().inflate(R.layout.record_view_rl, null);
        ViewGroup vg = (ViewGroup) v;
        setContentView(vg);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (recordView == null) {
            recordView = new RecordView(RecordActivity.this,
                    vg,
                    navigationHandler,
                    dataLoadedHandler,
                    updateActionBarHandler,
                    updateNotesHandler,
                    updateSectionsIndexHandler,
                    updateSectionsIndexNewRecord,
                    fulltextSearchHandler,
                    showGlimpseDialogHandler,
                    medlSearchHandler,
                    graspDialogHandler);
        }
        recordView.registerWebViewForContextMenu(this);

        // Keeps the content layout stable while the system bars show or hide.
        RecordActivity.this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    public void onStart() {
        super.onStart();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // comingBack is set and the menu is rebuilt for every result, even when no intent comes
        // back.
        comingBack = true;
        invalidateOptionsMenu();
        Bundle extras = (intent != null ? intent.getExtras() : null);
        if (extras != null) {
            Record rec = (Record) extras.get(IntentExtraField.record.name());

            // A non-empty exam_link sends the returned record on to ExamActivity; otherwise the
            // returned record replaces the one shown. Results without extras leave the view
            // unchanged.
            String examLink = extras.getString(IntentExtraField.exam_link.name());
            if (examLink != null && examLink.length() > 0) {
                Intent i = new Intent();
                i.setClass(this, ExamActivity.class);

                i.putExtra(IntentExtraField.record.name(), rec);
                i.putExtra(IntentExtraField.exam_link.name(), examLink);

                startActivityForResult(i, 0);
            } else {
                recordView.setRecord(rec);
            }
        }
        // Request code 7 refreshes the record's notes whether or not any extras came back.
        if (requestCode == 7) {
            recordView.updateNotes();
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onDestroy() {
        // The searcher is null when it failed isOK or when onCreate got no extras.
        if (glimpseSearcher != null) {
            glimpseSearcher.unregister();
        }
        super.onDestroy();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While find is showing, Back calls refreshActionBar. Otherwise it steps back in the
        // record view's history, and only when that is empty does the default handling run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (recordView.getShowingFind()) {
                recordView.refreshActionBar();
                return true;
            } else if (recordView.canGoBack()) {
                recordView.goBack();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        PropsLoader props = PropsLoader.getProperties(this);

        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.main, menu);

        // The write-record action appears for a super user or for a customer key with a given
        // prefix.
        if (props.getSuperUser().equalsIgnoreCase("true") || props.getCustomerKey().startsWith("vt9n")) {
            MenuItem mi = menu.findItem(R.id.action_write_record);
            mi.setVisible(true);
        }

        Record rec = recordView.getRecord();
        // Search is hidden while find is showing. Find-in-page needs a loaded record, and Index
        // appears only after the button row ran out of room.
        if (recordView.getShowingFind()) {
            menu.findItem(R.id.action_search).setVisible(false);
        }
        menu.findItem(R.id.action_find_in_page).setVisible((rec != null));

        menu.findItem(R.id.action_index).setVisible(showIndexMenuItem);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        // Up follows the same steps as the Back key, but at the end it calls finish() instead of
        // the default handler.
        if (id == android.R.id.home) {
            if (recordView.getShowingFind()) {
                recordView.refreshActionBar();
            } else if (recordView.canGoBack()) {
                recordView.goBack();
            } else {
                finish();
            }
            return true;
        } else if (id == R.id.action_write_record) {
            Record rec = recordView.getRecord();
            rec.writeHTML(getApplicationContext());
            return true;
        } else if (id == R.id.action_find_in_page) {
            recordView.showFindDialog();
            return true;
        } else if (id == R.id.action_index) {
            Record rec = recordView.getRecord();
            // The index opens at the record's category code when the record is an IndexRecord, and
            // with -1 otherwise.
            int catCode = -1;
            if (rec instanceof IndexRecord) {
                catCode = ((IndexRecord) rec).getCatCode();
            }

            UBActivity.goBackToIndex(this, catCode, -1, false);

            return true;
        } else if (id == R.id.action_search) {
            Intent i = new Intent();
            i.setClass(this, SearchActivity.class);
            i.putExtra(IntentExtraField.record.name(), IntentExtraField.record.name());

            startActivityForResult(i, 0);
            return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    protected Dialog onCreateDialog(int id) {
        // id is a DialogType ordinal, as passed to showDialog in navigationHandler. Only
        // no_connection is built here.
        DialogType type = DialogType.values()[id];

        switch (type) {

            case no_connection:
                return getNoConnectionDialog(this);


            default:
                return super.onCreateDialog(id);
        }
    }

    public void onConfigurationChanged(Configuration newc) {
        // The popup was sized from the old display metrics, so it is closed before the new
        // configuration is applied.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        super.onConfigurationChanged(newc);
    }

    public void onActionModeStarted(ActionMode mode) {
        // The system's own selection items are always cleared. Only a mode that starts while none
        // is active gets the custom items, and only when find is not showing; otherwise the menu
        // stays empty.
        Menu m = mode.getMenu();
        if (m != null) {
            m.clear();
        }

        if (curActionMode == null) {
            curActionMode = mode;

            if (!recordView.getShowingFind()) {
                try {
                    // Each custom action is shown only if its feature is available: a glimpse
                    // searcher, a notes resource, full-text search, and an enabled Medline
                    // category. Any exception here is logged and can leave the menu partly filled.
                    boolean hasGlimpseResource = this.glimpseSearcher != null;
                    boolean hasNotesResource = UBActivity.hasNotesResource(this);
                    boolean hasFTS = UBActivity.hasFulltextSearch();

                    MenuInflater inflater = new MenuInflater(this);
                    inflater.inflate(R.menu.rec_view_action, m);

                    m.findItem(R.id.action_glimpse).setVisible(hasGlimpseResource);
                    m.findItem(R.id.action_note).setVisible(hasNotesResource);
                    m.findItem(R.id.action_fts).setVisible(hasFTS);

                    MedlineCategory medlCat = new MedlineCategory(this);
                    boolean medlEnabled = medlCat.getMedlineEnabled();
                    m.findItem(R.id.action_medlsearch).setVisible(medlEnabled);

                } catch (Exception e) {
                    Log.e("RecordActivity", "onActionModeStarted() -> " + e.getMessage());
                }
            }
        }

        super.onActionModeStarted(mode);
    }

    public void onActionModeFinished(ActionMode mode) {
        curActionMode = null;

        super.onActionModeFinished(mode);
    }

    public void onContextualMenuItemClicked(MenuItem item) {
        // Each item runs script in the WebView that sends the selection back as a JavaScript alert
        // whose text starts with a prefix naming the action. Glimpse, note and copy send JSON; fts
        // and medlsearch send plain text.
        WebView wv = this.recordView.getWV();

        switch (item.getItemId()) {
            case R.id.action_glimpse:
                wv.loadUrl("javascript: alert('ubglimpse:' + JSON.stringify(getHTMLOfSelection(50)))");
                break;

            case R.id.action_fts:
                wv.loadUrl("javascript: alert('fts:' + window.getSelection().toString())");
                break;

            case R.id.action_note:
                wv.loadUrl("javascript: alert('ubnote:' + JSON.stringify(getHTMLOfSelection(50)))");
                break;

            case R.id.action_medlsearch:
                wv.loadUrl("javascript: alert('medlsearch:' + window.getSelection().toString())");
                break;

            case R.id.action_copy:
                wv.loadUrl("javascript: alert('ubcopy:' + JSON.stringify(getTextForCopying()))");
                break;
        }

        // The action mode is finished 50 ms later on a new Handler, after the script has been
        // sent. curActionMode is checked again because onActionModeFinished may already have
        // cleared it.
        Handler h = new Handler(new Handler.Callback() {
            public boolean handleMessage(Message msg) {

                if (RecordActivity.this.curActionMode != null) {
                    RecordActivity.this.curActionMode.finish();
                }

                return false;
            }
        });
        h.sendEmptyMessageDelayed(0, 50);
    }

    /**
     * Runs on phones only. It compares, in dp, the visible inner buttons plus the home button and
     * its left margin against the row width plus the inner row's right margin. When the buttons
     * are wider, the index button is hidden and the Index menu item takes over. It returns early
     * when display metrics are missing or xdpi is not positive. The widths are measured ones, so
     * they read as zero before layout.
     */
    private void moveSomeRecButtonsIfNoRoom() {
        boolean moveIndexButton = false;

        LinearLayout buttonsLL = (LinearLayout) this.findViewById(R.id.rec_buttons_ll);
        boolean tabletMode = getTabMode();
        if (!tabletMode) {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            if (dm == null) {
                return;
            }

            float xDPI = dm.xdpi;
            if (xDPI <= 0.0f) {
                return;
            }

            float baseDPI = 160.0f;

            LinearLayout buttonsInnerLL = (LinearLayout)buttonsLL.findViewById(R.id.rec_buttons_inner_ll);

            if (buttonsLL != null && buttonsInnerLL != null) {
                ViewGroup.MarginLayoutParams lParml = (ViewGroup.MarginLayoutParams) buttonsInnerLL.getLayoutParams();
                int bottomButtonsLLW = buttonsLL.getWidth() + lParml.rightMargin;
                // Example: an xdpi of 320 gives a factor of 320 / 160 = 2, so a 720-pixel row
                // counts as 360 dp.
                bottomButtonsLLW = this.pxToDp(bottomButtonsLLW, xDPI, baseDPI);
                Log.i("jjjscr", "bottomButtonsLLW: " + bottomButtonsLLW);


                int totalWidth = 0;
                int cnt = buttonsInnerLL.getChildCount();
                for (int i = 0; i < cnt; i++) {
                    View child = buttonsInnerLL.getChildAt(i);
                    int viz = child.getVisibility();
                    // INVISIBLE and GONE children add nothing to the total.
                    if (viz == View.VISIBLE) {
                        int childWidth = this.pxToDp(child.getWidth(), xDPI, baseDPI);
                        totalWidth += childWidth;
                        Log.i("jjjscr", " i: " + i + ", totalWidth: " + totalWidth);
                    }
                }


                Button outerButton = (Button) buttonsLL.findViewById(R.id.home_b);
                if (outerButton != null) {
                    ViewGroup.MarginLayoutParams outerButtonlParams =
                            (ViewGroup.MarginLayoutParams) outerButton.getLayoutParams();
                    int margin = outerButtonlParams.leftMargin;
                    margin += outerButton.getWidth();

                    int w = this.pxToDp(margin, xDPI, baseDPI);
                    totalWidth += w;
                    Log.i("jjjscr", " i: h, totalWidth: " + totalWidth);
                }

                if (totalWidth > bottomButtonsLLW) {
                    moveIndexButton = true;
                }
            }
            Log.i("jjjscr", "moveIndexButton: " + moveIndexButton);

            // This method never shows the button again, and showIndexMenuItem stays true for the
            // rest of the activity's life.
            if (moveIndexButton) {
                Button b = (Button)buttonsLL.findViewById(R.id.index_b);
                if (b != null) {
                    b.setVisibility(View.GONE);
                }

                showIndexMenuItem = true;
                this.invalidateOptionsMenu();
            }
        }
    }

    /**
     * Divides px by fromDp / toDp and rounds the result. For example, 300 px with 480 and 160
     * gives 300 / 3 = 100. The caller returns before this call when xdpi is not positive.
     */
    public int pxToDp(int px, float fromDp, float toDp) {
        float dp = px / (fromDp / toDp);
        return Math.round(dp);
    }

    /**
     * Toggles the current dialog: a showing one is dismissed, and any other is shown.
     */
    private void showSectionsDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        } else {
            dialog.show();
        }
    }

    /**
     * Builds, but does not show, a bottom dialog that holds a SectionsIndexView over
     * sectionsIndexAdapter. It casts cat to ContentCategory, so cat must be one.
     */
    private void setupSectionsDialog(ArrayList<IndexRecordSection> allData) {

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        dialog = new Dialog(this, R.style.DialogSlideAnim);

        siv = new SectionsIndexView(this, sectionsIndexAdapter, updateSectionsIndexHandler, (ContentCategory) cat, updateSectionsIndexHandler);
        dialog.setContentView(siv);

        dialog.setTitle(getString(R.string.sections));
        dialog.setCanceledOnTouchOutside(true);

        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();

        DisplayMetrics dm = getDisplayMetrics(this);

        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        // Height is three inches of pixels, capped 40 pixels below the screen height. At 440 dpi
        // on a 2340-pixel screen that is min(1320, 2300) = 1320.
        lp.height = Math.min(dm.densityDpi * 3, dm.heightPixels - 40);
        lp.gravity = Gravity.BOTTOM;
        lp.dimAmount = 0.5f;
        // Replaces the window's flags with DIM_BEHIND alone, so the 0.5 dim takes effect.
        lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        dialog.getWindow().setAttributes(lp);
    }

    /**
     * Logs an analytics event, then opens the grasp form fragment with the record's category code,
     * record code, anchor and flattened sections. The current record must be an IndexRecord that
     * has sections.
     */
    private void showGraspFormDialog() {
        UBAndroid app = (UBAndroid) getApplication();

        app.logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.grasp_cardfromrecord,
                "iconclick", getClass().getSimpleName(), "");

        FragmentManager mFragmentManager = getSupportFragmentManager();

        IndexRecord rec = (IndexRecord) this.recordView.getRecord();
        IndexRecordSection sections = rec.getSections(this);
        GraspRecordFormFrag.newInstance("Grasp", this.recordView.getRecord().getCatCode(),
                this.recordView.getRecordCode(), this.recordView.getRecord().getAnchor(), sections.flatten()).show(mFragmentManager, "fragment_grasp_form_dialog");
    }

    /**
     * Shows the crosslinked records in a bottom dialog. Tapping one loads it into the record view,
     * records the crosslinks skill the first time, and closes the dialog.
     */
    private void showCrosslinksDialog(ArrayList<Parcelable> crosslinks) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        dialog = new Dialog(this, R.style.DialogSlideAnim);
        LayoutInflater li = getLayoutInflater();
        LinearLayout linksLL = (LinearLayout) li.inflate(R.layout.crosslinks_ll, null);
        ListView lv = (ListView) linksLL.findViewById(R.id.crosslinks_lv);
        RecordListModel rlm = new RecordListModel(this);
        rlm.setRecs(crosslinks);
        lv.setAdapter(rlm);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View arg1, int itemSelected, long id) {
                RecordListModel rlm = (RecordListModel) adapterView.getAdapter();
                Record rec = (Record) rlm.getItem(itemSelected);
                recordView.setRecord(rec);

                if (!AppSkillsManager.isSkillCompleted(RecordActivity.this, UBAppSkill.SkillType.crosslinks.name())) {
                    AppSkillsManager.recordSkill(RecordActivity.this, UBAppSkill.SkillType.crosslinks.name());
                }

                dialog.dismiss();
            }
        });


        dialog.setContentView(linksLL);
        dialog.setTitle(R.string.crosslinks);
        dialog.setCanceledOnTouchOutside(true);

        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        DisplayMetrics dm = getDisplayMetrics(this);

        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        // Uses the same three-inch cap as the sections dialog, but sets no dim and leaves the
        // window's flags as they are.
        lp.height = Math.min(dm.densityDpi * 3, dm.heightPixels - 40);
        lp.gravity = Gravity.BOTTOM;
        dialog.getWindow().setAttributes(lp);
        dialog.show();
    }

    /**
     * Plays audio in a MediaView inside an untitled popup. The view gets the record's category
     * code, the category's data version and the record id. The current record and its category
     * must both be non-null.
     */
    private void showMediaDialog(String mediaUrl) {

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        Record currRec = this.recordView.getRecord();
        int catCode = currRec.getCatCode();
        int catDataVersion = currRec.getCategory(this).getVersion();
        final MediaView mv = new MediaView(this, mediaUrl,
                catCode, catDataVersion, currRec.id);

        dialog = new Dialog(this, R.style.no_heading_dialog_style);

        FrameLayout fl = new FrameLayout(this);
        fl.addView(mv.getMediaPlayerRL());

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(fl);

        dialog.setCanceledOnTouchOutside(true);
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();

        lp.dimAmount = 0.5f;
        lp.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        dialog.getWindow().setAttributes(lp);

        // stop playback when the dialog goes away
        dialog.setOnDismissListener(new Dialog.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                mv.stop();
            }
        });
        dialog.show();
    }


    /**
     * Builds a JavaScript-enabled WebView form from the resource found by formKey with extra
     * "CCL". The bundle's an.css and form.xml are joined into one HTML page, and the bundle
     * resource's extra text is appended to the caller's buffer. With no matching resource, or a
     * bundle that reports an error, the page stays an empty html element.
     */
    private LinearLayout createSurveyDialog(final Activity c,
                                            String formKey,
                                            StringBuffer extra,
                                            final int catCode,
                                            final String recCode) {
        ResourceDB rdb = ResourceDB.getResourceDB(c);
        String formFileRef = "<html></html>";
        final String finalBundleResID;

        ResourceRec rec = rdb.getResourceByExtra(c, formKey, "CCL");

        if (rec != null) {
            String bundleID = rec.getBlobAsString().trim();
            finalBundleResID = bundleID;
            // The resource blob, once trimmed, must be a number; Integer.parseInt throws
            // otherwise.
            ResourceBundle rb = ResourceBundle.getResourceBundle(c, Integer.parseInt(bundleID));
            if (!rb.hadError()) {
                String htmlPage = "<html>";
                htmlPage += "<head><style type=\"text/css\">";
                htmlPage += (String) rb.get("an.css");
                htmlPage += "</style></head>";
                htmlPage += (String) rb.get("form.xml");
                htmlPage += "</html>";

                formFileRef = htmlPage;
                // rec is reused to hold the bundle's own resource row.
                rec = rdb.getResourceByID(c, Integer.parseInt(bundleID));
                String backendURL = rec.getExtra();

                extra.append(backendURL);
            }
        } else {
            finalBundleResID = null;
        }

        final Activity activity = c;
        WebView wv = new WebView(c);
        wv.setWebViewClient(new WebViewClient() {

            // Any navigation from the form counts as a submission. The full URL is stored as a
            // KeepRec with the category code, record code and bundle ID, and an alert is shown
            // instead of loading the page.
            public boolean shouldOverrideUrlLoading(WebView view, String urlStr) {
                Log.i("ub", urlStr);

                // The text after &message= becomes the alert, with each + turned into a space. For
                // example, ...&message=Saved+ok shows "Saved ok". The index is moved past the 9
                // characters of the marker.
                int messageIndex = urlStr.indexOf("&message=");
                String msg;
                if (messageIndex == -1) {
                    msg = "Thank you!\n\nYour submitted data will be sent to your online profile next time you update.";
                } else {
                    messageIndex += 9;//length of "&message="
                    msg = urlStr.substring(messageIndex);
                }

                msg = msg.replace('+', ' ');

                try {
                    KeepDB db = new KeepDB();
                    db.storeEntryInDB(activity, new KeepRec(urlStr, catCode, recCode, finalBundleResID), false);
                } catch (Exception e) {
                    // A failed save replaces the message, so the alert reports the error instead.
                    msg = "Database Error: could not save submitted data.";
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(c);
                builder.setMessage(msg);
                builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

                builder.show();

                // Returning true keeps the WebView on the form.
                return true;
            }
        });

        wv.getSettings().setJavaScriptEnabled(true);
        wv.loadData(formFileRef, "text/html", "utf-8");

        LinearLayout ll = new LinearLayout(c);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.addView(wv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        return ll;
    }

    /**
     * Opens the file in an external PDF viewer through a FileProvider URI under the authority of
     * the package name plus .provider, granting read access. If no activity takes the intent
     * directly, a chooser is started instead. The view is counted either way, under the file name
     * without its last extension and the record's category code, data version and id, or -1 for
     * each when rec is null.
     */
    public static void launchPDF(Context context,
                                 File file,
                                 Record rec) {

        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
        String mimeType = "application/pdf";
        intent.setDataAndType(uri, mimeType);
        // FLAG_ACTIVITY_NEW_TASK allows the start from a Context that is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            context.startActivity(Intent.createChooser(intent, "Open File"));
        }

        Statistics stats = new Statistics();
        String mediaName = file.getName();
        int index = mediaName.lastIndexOf('.');
        // For example, chart.v2.pdf is counted as chart.v2, and a name with no dot is counted as
        // it is.
        mediaName = (index != -1 ? mediaName.substring(0, index) : mediaName);

        if (rec != null) {

            int catCode = rec.getCatCode();
            int catDataVersion = rec.getCategory(context).getVersion();
            int recCode = rec.id;
            stats.incrementMediaStat(context, catCode, catDataVersion, recCode, Statistics.MediaType.pdf.name(), mediaName);
        } else {
            stats.incrementMediaStat(context, -1, -1, -1, Statistics.MediaType.pdf.name(), mediaName);
        }
    }

    /**
     * Follows the same flow as launchPDF for drawings. The MIME type comes from the URI's
     * extension, compared in lower case: .dxf gives image/vnd.dxf and .dwg gives image/vnd.dwg.
     * The statistic uses the matching media type. A URI with neither extension gets no data or
     * type and is counted as dxf.
     */
    public static void launchCAD(Context context,
                                 File file,
                                 Record rec) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);

        Statistics.MediaType mediaType = Statistics.MediaType.dxf;
        String uriStr = uri.toString();
        if (uriStr.toLowerCase().endsWith(".dxf")) {
            intent.setDataAndType(uri, "image/vnd.dxf");
            mediaType = Statistics.MediaType.dxf;
        } else if (uriStr.toLowerCase().endsWith(".dwg")) {
            intent.setDataAndType(uri, "image/vnd.dwg");
            mediaType = Statistics.MediaType.dwg;
        }

        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            context.startActivity(Intent.createChooser(intent, "Open File"));
        }


        Statistics stats = new Statistics();
        String mediaName = file.getName();
        int index = mediaName.lastIndexOf('.');
        mediaName = (index != -1 ? mediaName.substring(0, index) : mediaName);

        if (rec != null) {

            int catCode = rec.getCatCode();
            int catDataVersion = rec.getCategory(context).getVersion();
            int recCode = rec.id;
            stats.incrementMediaStat(context, catCode, catDataVersion, recCode, mediaType.name(), mediaName);
        } else {
            stats.incrementMediaStat(context, -1, -1, -1, mediaType.name(), mediaName);
        }
    }
}
