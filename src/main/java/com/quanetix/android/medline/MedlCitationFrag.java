/*
 * Shows one Medline citation in a WebView, either as the standard citation page with notes,
 * favorite, tag and share buttons or as a graph (SVG) with proximity and timeline toggles, chosen
 * by the UI mode passed in the arguments. onCreate reads the citation, category and mode and
 * preloads saved notes, then onCreateView builds the matching layout, wires its buttons and starts
 * the first load. Loads go through processMedlineURL, and CitationWebViewClient routes every
 * tapped link itself: mail and phone, note links, Medline search links, graph links and finally a
 * PDF probe. After each page finishes, note scripts are injected so saved highlights can be
 * redrawn, and notesHandler mirrors highlight and un-highlight actions from the page into NotesDB.
 * A host can set resultsLinkHandler to take over opening other citations and
 * interceptRequestHandler to observe outgoing requests.
 */
package com.quanetix.android.medline;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.quanetix.android.MedlineActivity;
import com.quanetix.android.R;
import com.quanetix.android.SearchActivity;
import com.quanetix.android.UBActivity;
import com.quanetix.android.UBAndroid;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.notes.Note;
import com.quanetix.android.notes.NotesActivity;
import com.quanetix.android.notes.NotesDB;
import com.quanetix.android.notes.NotesListAdapter;
import com.quanetix.android.notes.NotesView;
import com.quanetix.android.record.FavMedRecord;
import com.quanetix.android.record.FavoritesDB;
import com.quanetix.android.record.HistoryDB;
import com.quanetix.android.record.RecordViewClient;
import com.quanetix.android.search.SearchHistoryDB;
import com.quanetix.android.sync.Statistics;
import com.quanetix.android.utility.PalmHelper;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.utility.RecordWebChromeClient;
import com.quanetix.android.utility.UBUrl;
import com.quanetix.android.view.InAppWebView;
import com.quanetix.android.view.RecordView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This fragment shows a citation/reference for a single item in Medline.
 */
public class MedlCitationFrag extends Fragment {

    //Intent extra field names and values
    public static final String PARAM_CITATION = "citation";
    /**
     * Keys read from the argument bundle in onCreate; the citation and category travel as
     * Parcelables, and the UI mode travels as an int ordinal rather than as the enum itself.
     */
    public static final String PARAM_MEDL_CAT = "medlCat";
    /**
     * Index into UIMode.values(); getInt returns 0 when the key is absent, so a missing mode
     * selects citation_view.
     */
    public static final String PARAM_UI_MODE_ORD = "uiModeOrd";
    /**
     * Read with a default of false; when true, onCreateView hides the home control whatever the
     * tablet mode is.
     */
    public static final String PARAM_SAVED_ITEM_TABLET_ACTIVITY = "savedItemTabletAct";

    /** CitationFrag can be either show in a standard means or as grapherence.  This enum
      * denotes the two states. */
    public enum UIMode {citation_view, grapherence_view};

    /**
     * Held in curGVT; unset is only its starting value, so the first
     * setGraphViewButtons(proximity) call is not skipped by that method's no-change check.
     */
    public enum GrapherenceViewType {unset, proximity, timeline}

    private MedlineCategory mCat;
    private UIMode uiMode;
    private WebView wv;
    /**
     * Stays -1 when no citation was passed; -1 is the value that skips note lookups here and in
     * the notes methods below.
     */
    private int pmidInt = -1;
    /**
     * Set only from the arguments; most methods read it without a null check.
     */
    private Citation citation;
    /**
     * In grapherence mode this is the toolbar title; in standard mode it is set only on tablets,
     * so on phones it stays null and showOrHideHeaderTitle does nothing.
     */
    private TextView headerTV = null;
    /**
     * Holds the notes, favorite, tag and share buttons; it is null in grapherence mode, and
     * updateNotes checks for that before touching the notes button.
     */
    private ViewGroup recButtonsVG;
    private NotesDB ndb;
    /**
     * Rebuilt by updateNotes from the database; its count decides whether the notes button is
     * enabled, and notesHandler adds newly created notes to it.
     */
    private NotesListAdapter notesAdapter;
    private RelativeLayout pbrl;      //progress wheel relative layout
    /**
     * Set only in grapherence mode; setGraphViewButtons styles both without checking for null.
     */
    private TextView proximityTV, timelineTV;
    private GrapherenceViewType curGVT = GrapherenceViewType.unset;
    private static final String TAG="MedlCitationFrag";
    /**
     * When set by the host, links to other citations are posted here as a Message whose obj is the
     * Citation and whose arg1 is the UIMode ordinal, instead of a new activity being launched; it
     * is also passed to UBUrl.searchDBLaunch.
     */
    private Handler resultsLinkHandler = null;
    /**
     * When set, receives the header text of each intercepted request that contains
     * X-Requested-With.
     */
    private Handler interceptRequestHandler = null;
    /**
     * onPageStarted shows the progress wheel only while this is non-null, and onPageFinished
     * redraws notes only while it is non-null.
     */
    private String curUrl = null;         //if not null, it is the url we are loading, delete when page is finished loading
    private boolean isSavedItemTabletActivity = false;

    /**
     * When there are no arguments, nothing is read, so uiMode and notesAdapter stay null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle b = getArguments();
        if (b != null) {
          citation = b.getParcelable(PARAM_CITATION);
          mCat = b.getParcelable(PARAM_MEDL_CAT);
          // An ordinal outside UIMode's two values throws ArrayIndexOutOfBoundsException.
          uiMode = UIMode.values()[b.getInt(PARAM_UI_MODE_ORD)];
          isSavedItemTabletActivity = b.getBoolean(PARAM_SAVED_ITEM_TABLET_ACTIVITY, false);

          // Without notes resources ndb stays null, and notesHandler then returns false for every
          // message.
          if (UBActivity.hasNotesResource(getContext())) {
            ndb = NotesDB.getInstance(getContext());
          }

          ArrayList<Note> noteList = new ArrayList<>();

          if (citation != null) {
            pmidInt = citation.getPMIDInt();
          }

          // With no PMID or no notes database, the adapter starts from an empty list.
          if (pmidInt != -1 && ndb != null) {
            noteList = ndb.getNotesListByCode(this.getActivity(), pmidInt);
          }

          notesAdapter = new NotesListAdapter(getActivity(), noteList, null);
        }
    }

    /** Listens for highlight or un-highlight actions from note js methods.  */
    protected Handler notesHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {

            // Without a database the message goes unhandled, so nothing is drawn in the page or
            // stored.
            if (ndb == null)
                return false;

            // For what values 1 and 2, msg.obj is cast to the Note being acted on; what 0 is
            // accepted and ignored.
            Note note = (Note)msg.obj;

            switch (msg.what) {
                case 0:
                    break;

                //Highlight button was pressed
                case 1:
                    // Blue notes are stored as type MBN and notes of every other colour as MLU.
                    if (note.getColor() == Note.Color.blue) {
                        note.setType(Note.Type.MBN);
                    }
                    else {
                        note.setType(Note.Type.MLU);
                    }

                    // Ties the note to this citation through the Medline catcode and the numeric
                    // PMID; parseInt throws NumberFormatException if the PMID string is not a
                    // number.
                    note.setCatcode(MedlineCategory.MEDLINE_CATCODE);
                    note.setCode(Integer.parseInt(citation.getPMID()));
                    note.setTitle(citation.getTitle());

                    //If note does not exist in db, add it
                    if (note.getDBID() == -1) {
                        // addNote runs while the string is built, and the database id it returns
                        // is the id handed to androidHighlight, so later colour changes and
                        // removals in the page can address this highlight by that same id.
                        String url = "javascript: androidHighlight(" +
                                ndb.addNote(note) + ", '" +
                                note.getStartLocation() + "', " + note.getLength() + ", '" +
                                note.getColor().name() + "')";
                        wv.loadUrl(url);

                        notesAdapter.addNote(note);
                        Activity activity = getActivity();

                        if (activity != null) {
                          ((UBAndroid) activity.getApplication()).logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.note_created,
                                                                                            "", activity.getClass().getSimpleName(), "");
                        }
                    }
                    //If it already exists, just update color.
                    else {
                        // An existing note keeps its id; only its colour is changed in the page,
                        // and its row is updated in the database.
                        String url = "javascript: androidChangeColor(" + note.getDBID() +
                                ", '" + note.getColor().name() + "')";
                        wv.loadUrl(url);
                        ndb.updateNote(note);
                    }

                    notesAdapter.notifyDataSetChanged();

                    // updateNotes clears every highlight in the page, redraws them all from the
                    // database and rebuilds notesAdapter.
                    updateNotes();

                    break;

                //Un-highlight button was pressed
                case 2:
                    // The page highlight is removed by its database id before the row is deleted;
                    // updateNotes then redraws the remaining notes and rebuilds the adapter.
                    String url = "javascript: androidUnHighlight(" + note.getDBID() + ")";
                    wv.loadUrl(url);
                    ndb.removeNote(note);

                    updateNotes();

                    return true;

                default:
                    return false;
            }

            return true;
        }
    });

    /** Listens for fulltext search, cited highlighted text . */
    private Handler fulltextSearchHandler = new Handler(new Handler.Callback() {

      @Override
      public boolean handleMessage(Message msg) {

        // msg.obj is the selected text, used both as the search input and as the history entry.
        String str = (String)msg.obj;

        //Launch fulltext search activity
        Intent si = new Intent();
        FragmentActivity activity = getActivity();

        if (activity != null) {
          si.setClass(activity, SearchActivity.class);
          si.putExtra(UBActivity.IntentExtraField.search_data.name(), str);
          // Started from the fragment, so any result comes back to this fragment with request code
          // 0.
          startActivityForResult(si, 0);

          //Add the highlighted text to search history db just like it was entered via search activity
          SearchHistoryDB.getInstance(activity).addSearchTerm(str);
        }

        return false;
      }
    });

    /** Listens for medline search, cited highlighted text. */
    protected Handler medlSearchHandler = new Handler(new Handler.Callback() {
      @Override
      public boolean handleMessage(Message msg) {
        FragmentActivity activity = getActivity();

        if (activity != null) {
          // Passes the selected text to the Medline search screen; nothing happens once the
          // fragment is detached.
          MedlSearchFrag.openMedlActivityWithSearchStr(activity, (String) msg.obj);
        }

        return false;
      }
    });

    /**
     * Builds one of two layouts depending on uiMode, then applies the WebView settings and clients
     * that both layouts share. In grapherence mode the first load comes from setGraphViewButtons;
     * in standard mode it comes from processMedlineURL with the citation URL.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String tempUrl;
        // The cast to AppCompatActivity is needed for setSupportActionBar further down.
        AppCompatActivity activity = (AppCompatActivity) getActivity();

        LayoutInflater lInflater = activity.getLayoutInflater();
        View layout;
        Citation c = citation;
        boolean isTabletView = UBActivity.getTabMode();
        FrameLayout homeFL = null;
        Button homeB = null;

        //If this is grapherence view, set header to use custom gview_buttons view or else use default header.
        if (uiMode == UIMode.grapherence_view) {
          // Inflated with a null parent, so this root view is the one returned to the fragment
          // manager.
          layout = lInflater.inflate(R.layout.medl_grapherence_web_view, null);
          wv = (WebView) layout.findViewById(R.id.wv);
          // The grapherence title bar is inflated on its own and added into the layout's toolbar
          // container below.
          RelativeLayout toolbar = (RelativeLayout)lInflater.inflate(R.layout.medl_grapherence_title_rl, null);

          //Home button
          homeFL = (FrameLayout) toolbar.findViewById(R.id.home_fl);
          homeB = (Button) toolbar.findViewById(R.id.home_b);

          //Info button
          Button infoB = (Button)toolbar.findViewById(R.id.info_b);
          infoB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              if (mCat != null)
                MedlineActivity.showTipsDialog(MedlCitationFrag.this.getActivity(), mCat, "Grapherence\u2122 Help", "graph-help");
            }
          });

          headerTV = (TextView)toolbar.findViewById(R.id.tv);
          Log.i("jjj","c.getTitle(): " + c.getTitle());
          headerTV.setText(c.getTitle());

          // Null here makes updateNotes stop before it wires a notes button.
          recButtonsVG = null;

          //Proximity button
          proximityTV = (TextView)layout.findViewById(R.id.proximity_tv);
          proximityTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              setGraphViewButtons(GrapherenceViewType.proximity);
            }
          });

          //Timeline button
          timelineTV = (TextView)layout.findViewById(R.id.timeline_tv);
          timelineTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              setGraphViewButtons(GrapherenceViewType.timeline);
            }
          });

          //Set toolbar to header
          RelativeLayout header = (RelativeLayout)layout.findViewById(R.id.toolbar);
          header.addView(toolbar);

          //Activate proximity button
          setGraphViewButtons(GrapherenceViewType.proximity);
          // A scale of 1 together with overview mode and a wide viewport zooms out so the whole
          // graph fits the screen width when it first shows.
          wv.setInitialScale(1);
          wv.getSettings().setLoadWithOverviewMode(true);
          wv.getSettings().setUseWideViewPort(true);
        }
        else {
          //Otherwise, use standard view
		      layout = lInflater.inflate(isTabletView ? R.layout.medl_web_view_tablet : R.layout.medl_web_view, null);
		      wv = (WebView) layout.findViewById(R.id.wv);

		      //Get views
          homeB = (Button) layout.findViewById(R.id.home_b);

          if (isTabletView) {
            headerTV = (TextView) layout.findViewById(R.id.toolbar_tv);      //Title when in tablet mode
          }

          //Buttons
          recButtonsVG = (ViewGroup) layout.findViewById(R.id.rec_buttons_vg);
          proximityTV = null;
          timelineTV = null;

          // These three calls rely on recButtonsVG and citation being set; updateShareButton
          // fetches PDF info on a background thread and wires the share button when the reply
          // arrives.
          updateNotes();
          updateFavoriteAndTagButtons();
          updateShareButton();

          //Add to history db
          HistoryDB.getInstance(getContext()).addSavable(citation, false);

          // For a citation URL, processMedlineURL loads it and sets curUrl, which later turns on
          // the progress wheel and the note redraw in onPageFinished.
          tempUrl = getCitationUrl(c);
          processMedlineURL(tempUrl, true);

          Toolbar toolbar = (Toolbar)layout.findViewById(R.id.toolbar);

          // Only layouts that contain a Toolbar get an action bar; an IllegalArgumentException
          // while setting it is ignored and the page still shows.
          if (toolbar != null) {
            try {
              activity.setSupportActionBar(toolbar);
              ActionBar actionBar = activity.getSupportActionBar();

              if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setTitle("Citation");
              }
            } catch (IllegalArgumentException e) {
            }
          }
        }

        //If Home button, set action
        if (homeB != null) {
          // In the saved-item tablet screen the home control is hidden; when the grapherence frame
          // exists, the whole frame is hidden instead of only the button.
          if (isSavedItemTabletActivity) {

            if (homeFL != null) {
              homeFL.setVisibility(View.GONE);
            }
            else {
              homeB.setVisibility(View.GONE);
            }
          }
          else {

            // Stays false for hosts that are not a UBActivity, so on a tablet such a host keeps a
            // working home button.
            boolean isHomeActivity = false;

            if (activity instanceof UBActivity) {
              isHomeActivity = ((UBActivity) activity).getIsHomeActivity();
            }

            // For example, on a phone the button is hidden, on a tablet home screen it is hidden,
            // and on any other tablet screen it goes home.
            if (isTabletView && !isHomeActivity) {
              homeB.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                  UBActivity.goHome(getActivity());
                }
              });
            }
            else {
              //Hide home button in this case since user is in single pane mode where he can simply use the home icon itself
              //to go home.
              if (homeFL != null) {
                homeFL.setVisibility(View.GONE);
              }
              else {
                homeB.setVisibility(View.GONE);
              }
            }
          }
        }

        // Some layouts may not contain it; every later use checks for null.
        pbrl = (RelativeLayout)layout.findViewById(R.id.progress_wheel_rl);

        //Startup webview
        wv.getSettings().setJavaScriptEnabled(true);
        wv.getSettings().setDomStorageEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
          wv.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }

        // Scripts in file-URL pages get no access to other files or origins, while
        // setAllowFileAccess below still lets the WebView open file URLs.
        wv.getSettings().setAllowUniversalAccessFromFileURLs(false);
        wv.getSettings().setAllowFileAccessFromFileURLs(false);

        // Pinch zoom works, but the on-screen zoom buttons are hidden.
        wv.getSettings().setBuiltInZoomControls(true);
        wv.getSettings().setDisplayZoomControls(false);
        wv.getSettings().setAllowFileAccess(true);

        // The chrome client receives notesHandler, fulltextSearchHandler and medlSearchHandler,
        // which are how page actions reach the handlers defined above.
        wv.setWebViewClient(new CitationWebViewClient());
        wv.setWebChromeClient(new RecordWebChromeClient(getActivity(), null, null, notesHandler, null, fulltextSearchHandler,
            medlSearchHandler));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
          wv.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }

        //Show or hide header title
        if (UBActivity.getTabMode())
          showOrHideHeaderTitle(UBActivity.isLandscape(getActivity()));

        return layout;
    }

    /** Calculate url for citation given citation.  */
    private String getCitationUrl(Citation c) {
      // For example, PMID 123 gives <base>ncapi/123?ck=<customer key>; mCat must be non-null.
      return mCat.getBaseUrl() + "ncapi/" + c.getPMID()  +
         "?ck=" + PropsLoader.getProperties(getContext()).getCustomerKey();
    }

    /** Calculate url for grapherence view given citation.  */
    private String getGrapherenceUrl(Citation c, boolean timeline) {
      // Follows the same pattern for the graph SVG; timeline inserts t=d& before the key, e.g.
      // <base>pmidgvo/123.svg?t=d&ck=<key>. The .svg in the path is what getIsGrapherenceUrl
      // recognises.
      return mCat.getBaseUrl() + "pmidgvo/" + c.getPMID()  +
      ".svg?" + (timeline ? "t=d&" : "") + "ck=" + PropsLoader.getProperties(getContext()).getCustomerKey();
    }

    /** Gets the PDF link. */
    private static void getPDFLink(final String urlString, final Handler postThreadHandler) {
      // Runs the blocking HEAD probe on a new thread and posts its result, a URL or null, to
      // postThreadHandler, which delivers it on the thread that created that handler.
      Thread jsonThread = new Thread(new Runnable() {
        @Override
        public void run() {
          String pdfLink = getPDFLink(urlString);
          Message msg = new Message();
          msg.obj = pdfLink;
          postThreadHandler.sendMessage(msg);
        }
      });

      jsonThread.start();
    }

    /** Returns the PDF url if it exists or null if none exists.  */
    private static String getPDFLink(String urlString) {
        // Sends a HEAD request and follows 301, 302 and 303 responses recursively through their
        // Location header. It returns the URL when the content type is application/pdf or when no
        // content type is sent, and null for any other type or status. An IOException, including a
        // bad or missing Location, also ends in null. Example: a 302 to a .pdf address whose HEAD
        // answers application/pdf returns that address.
        try {

            HttpURLConnection con = (HttpURLConnection) (new URL(urlString)).openConnection();
            con.setRequestMethod("HEAD");
            int statusCode = con.getResponseCode();

            if (isRedirect(statusCode)) {
                String headerField = con.getHeaderField("Location");
                return getPDFLink(headerField);
            }

            String type = con.getContentType();

            if (type == null || type.equals("application/pdf")) {
                return urlString;
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /** Checks to see if the http status code is a legal redirect or not.  */
    private static boolean isRedirect(int statusCode) {
        // Only 302, 301 and 303 count as redirects; 200, 307, 308 and every other code return
        // false.
        if (statusCode != HttpURLConnection.HTTP_OK) {
            if (statusCode == HttpURLConnection.HTTP_MOVED_TEMP
                    || statusCode == HttpURLConnection.HTTP_MOVED_PERM
                    || statusCode == HttpURLConnection.HTTP_SEE_OTHER) {
                return true;
            }
        }
        return false;
    }

    /** Return true if url was handled by citation frag. */
    private boolean processMedlineURL(String url, boolean inPlace) {
        Log.i(TAG, "MelCitationFrag, processMedlineURL, url: " + url);
        FragmentActivity activity = getActivity();
        if (activity == null)
            return false;

        if (Citation.isCitationUrl(url)) {
            wv.loadUrl(url);
            curUrl = url;
        }
        else if (url.startsWith("searchdb://")) {
            return UBUrl.searchDBLaunch(url, activity, mCat, resultsLinkHandler);
        }
        else if (getIsGrapherenceUrl(url)) {
            // When not in place, the message or activity carries this fragment's citation, not a
            // PMID taken from the URL.
            if (inPlace)
                wv.loadUrl(url);
            else if (resultsLinkHandler != null) {
                Message msg = new Message();
                msg.obj = citation;
                msg.arg1 = UIMode.grapherence_view.ordinal();
                resultsLinkHandler.sendMessage(msg);
            }
            else
                UBActivity.openMedlineActivity(activity, mCat, citation, false, false, null,
                    UIMode.grapherence_view, null);
        }
        else {

            //Handle ub opurl
            if (url.startsWith("web://opurl")) {
                String tempUrl = url.replace("web://opurl?", "");
                url = tempUrl;
            }

            UBUrl.webLaunch(url, activity);
        }

        return true;
    }

    /**
     * Shows and hides the progress wheel around each load, injects note scripts when a page
     * finishes, and routes every tapped link. Each branch of shouldOverrideUrlLoading returns
     * true, so the WebView never follows a link by itself; loads happen only through wv.loadUrl
     * calls.
     */
    private class CitationWebViewClient extends WebViewClient {

        /**
         * The WebView stays hidden until onPageFinished makes it visible again.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            //currentUrl is intially set to whatever link we are travelling to and which we should already have
            //gone to be setting wv.url(), this should generally not be null, but just to protect against
            //any problems do not invoke progress wheel unless this is true
            if (curUrl != null) {
                wv.setVisibility(View.GONE);

                if (pbrl != null)
                    pbrl.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Returning early leaves the WebView hidden and the progress wheel showing, since the
            // visibility reset at the end is skipped.
            Context context = getContext();
            if (context == null) {
              //If context is null at this time, just do nothing just get out.
              return;
            }

            // Each finished page load counts as one document view.
            UBActivity.incrementDocViewCount(context);

            //Inject notes_an
            injectJS("notes_an.js");
            // injectJS queues each script as a javascript: load, so all four are queued before the
            // listNotes and taphold calls below.
            injectJS("notes.js");
            injectJS("jquery-3.4.1.min.js");
            injectJS("highlight.js");

            // Saved highlights are redrawn only for a load that processMedlineURL started (curUrl
            // set) when notes are available; curUrl is cleared when there are no notes or after
            // the anchor jump is queued.
            if (curUrl != null && UBActivity.hasNotesResource(context)) {

                JSONArray jsOnNote;
                // The string is already escaped for a single-quoted JavaScript argument; it is
                // parsed here only to check that it holds at least one note.
                String str = getJSONForNoteHighlight();
                jsOnNote = null;

                if (str != null) {
                    try {
                        jsOnNote = new JSONArray(str);
                    }
                    catch (JSONException e) {
                        jsOnNote = null;
                    }
                }

                if  (jsOnNote != null && jsOnNote.length() > 0) {
                    Log.i(TAG, "getJSONFORNOTE: " + str);
                    wv.loadUrl("javascript: listNotes('" + str + "')");
                    wv.loadUrl("javascript: $(document).taphold(function(event) {alert(JSON.stringify(getHTMLOfSelection(50)));});");

                    // Delayed by 10 ms on the main looper, so the scroll listener and any anchor
                    // jump are queued after the scripts and listNotes call sent above.
                    final Handler finalHandler = new Handler(new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            // An existing fragment in curUrl is replaced, e.g. page#old with
                            // anchor a becomes page#a, and the page is loaded again at that
                            // position; curUrl is then cleared so this block does not run again.
                            String anchor = citation.getAnchor();
                            if (!anchor.equals("")) {
                                if (curUrl.contains("#")) {
                                    String [] curUrlToks = curUrl.split("#");
                                    curUrl = curUrlToks[0] + "#" + anchor;
                                }
                                else {
                                    curUrl += "#" + anchor;
                                }

                                wv.loadUrl("javascript: pageScrollListener()");
                                wv.loadUrl(curUrl);

                                //Set cur url back to null
                                curUrl = null;
                            }
                            else {
                                wv.loadUrl("javascript: pageScrollListener()");
                            }

                            return false;
                        }
                    });

                    finalHandler.sendEmptyMessageDelayed(0, 10);
                }
                else {
                    curUrl = null;
                }
            }

            // Reverses onPageStarted whether or not notes were redrawn.
            wv.setVisibility(View.VISIBLE);

            if (pbrl != null) {
                pbrl.setVisibility(View.GONE);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            Log.i("jjj", "citation frag url: " + url);

            //Set local bundle
            final AppCompatActivity activity = (AppCompatActivity) getActivity();
            Bundle bundle = new Bundle();

            // A result of 1 is checked for MAILTO and PHONE entries in the bundle; when it has
            // neither, the URL falls through to the checks below.
            int hitTestRes = RecordViewClient.hitTest(activity, view, url, bundle, false, false);

            if (hitTestRes == 1) {
                String mailto = bundle.getString(RecordView.BundleKey.MAILTO.name());

                if (mailto != null) {
                    UBActivity.emailLaunch(mailto, activity);
                    return true;
                }

                String phone = bundle.getString(RecordView.BundleKey.PHONE.name());

                if (phone != null) {
                    UBActivity.phoneLaunch(phone, activity);
                    return true;
                }
            }

            //Check to see if this url is a note url; if so, open notes dialog
            if (Note.isNoteUrl(url)) {
                Uri uri = Uri.parse(url);
                String noteIdStr = uri.getQueryParameter("noteid");
                int noteId = Integer.parseInt(noteIdStr);

                NotesDB ndb = new NotesDB(activity);
                Note note = ndb.getNoteById(activity, noteId);

                // The dialog is given notesHandler, so its actions return through the same
                // highlight and un-highlight path used by the page.
                NotesView nv = new NotesView(activity, notesHandler, note);
                nv.showNotesDialog(nv);

                return true;
            }
            else {
                String PMID = null;

                // Medline search links with an id value are resolved to a title first; curUrl
                // holds the link while the request runs, and the callback appends &TITLE=<title>
                // before routing the link, e.g. ...id=123 becomes ...id=123&TITLE=<title>.
                if (url.matches("searchdb://medline.*")) {
                    PMID = getPMID(url);

                    if (PMID != null) {
                        curUrl = url;

                        getCitationTitleFromJSONGivenPMID(activity, mCat, PMID, new Handler(new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message msg) {
                                String title = (String) msg.obj;

                                String newUrl = curUrl;
                                String tempTitle = "";

                                if (title != null && title.length() != 0)
                                    tempTitle = "&" + Citation.FieldName.TITLE.name() + "=" + title;

                                newUrl += tempTitle;
                                processMedlineURL(newUrl, false);
                                return false;
                            }
                        }));

                        return true;
                    }
                }

                // Opens another citation: when this fragment is in grapherence mode and the URL
                // contains PMID_PREFIX_2, the target opens in citation view; every other case
                // opens it in grapherence view.
                if (url.startsWith("viewdb://grapherence") || (uiMode == UIMode.grapherence_view &&
                                                                    url.contains(MedlineCategory.PMID_PREFIX_2))) {
                  String pmidUrl = MedlineCategory.getPMIDFromUrl(url);

                  if (pmidUrl != null) {
                    final int finalPMID = Integer.parseInt(pmidUrl);
                    final UIMode newUIMode = (uiMode == UIMode.grapherence_view && url.contains(MedlineCategory.PMID_PREFIX_2)) ?
                            UIMode.citation_view : UIMode.grapherence_view;

                    // The callback runs only if the title request returns text; the title is empty
                    // when the JSON cannot be parsed. The new citation is built from the PMID and
                    // that title, handed off, and the current page is reloaded.
                    getCitationTitleFromJSONGivenPMID(activity, mCat, pmidUrl, new Handler(new Handler.Callback() {
                      @Override
                      public boolean handleMessage(Message msg) {
                        String title = (String) msg.obj;
                        Citation newCitation = new Citation(finalPMID, title);
                        openGrapherenceLink(newCitation, newUIMode);
                        wv.reload();
                        return false;
                      }
                    }));
                  }

                  // Returns true even when no PMID could be parsed, so such a tap does nothing.
                  return true;
                }
                else {
                    //Open the url as a pdf if it points to one, otherwise process it as a medline url
                    if (PMID == null) {
                        // A PDF opens in the device browser through an embedded viewer and is
                        // counted as a pdf media stat for the citation on screen; a null result
                        // falls back to processMedlineURL with the original URL.
                        getPDFLink(url, new Handler(new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message msg) {
                                String name="";
                                String urlToLaunch = (String)msg.obj;
                                Log.i("jjj", "citation pdfLink: " + urlToLaunch);
                                FragmentActivity activity = getActivity();

                                if (urlToLaunch != null && activity != null) {
                                    UBUrl.launchInDeviceBrowser(activity, "http://drive.google.com/viewerng/viewer?embedded=true&url=" + urlToLaunch);
                                    Statistics stats = new Statistics();

                                    // The stat name is the URL up to its last dot, e.g. one ending
                                    // in /paper.pdf is recorded without .pdf; with no dot, the
                                    // whole URL is used.
                                    int j = urlToLaunch.lastIndexOf('.');

                                    if (j != -1) {
                                        name = urlToLaunch.substring(0, j);
                                    }
                                    else {
                                        name = urlToLaunch;
                                    }

                                    stats.incrementMediaStat(activity, MedlineCategory.MEDLINE_CATCODE, 0, pmidInt, Statistics.MediaType.pdf.name(), name);
                                }
                                else {
                                    processMedlineURL(url, false);
                                }

                                return false;
                            }
                        }));
                    }

                    return true;
                }
            }
        }

        //This is called at many times.  We listen for lol dialog requests.
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {

            //The outbound request typically has X-Requested-With:com.quanetix.android in its header
            String headers = InAppWebView.getRequestHeaders(request);
            // WebView calls this off the UI thread for each resource request; the Handler's
            // sendMessage delivers the header text on the host's thread. The default response is
            // always returned, so loading is unchanged.
            if (interceptRequestHandler != null && headers.contains("X-Requested-With")) {
                Message msg = new Message();
                msg.obj = headers;
                interceptRequestHandler.sendMessage(msg);
            }

            return super.shouldInterceptRequest(view, request);
        }
    }

    /** This method either shows or hides the header.  It will not take any action if uiMode is grapherence or headerTV
      * is null
      */
    public void showOrHideHeaderTitle(boolean show) {
        if (uiMode == UIMode.grapherence_view)
            return;

        if (headerTV != null)
            headerTV.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /** Returns ui mode.  */
    public UIMode getUIMode() {
        return uiMode;
    }

    /**
     * The host sets this; null means links to other citations open MedlineActivity directly.
     */
    public void setResultsLinkHandler(Handler handler) {
        resultsLinkHandler = handler;
    }

    public void setInterceptRequestHandler(Handler handler) {
        interceptRequestHandler = handler;
    }

    /** Opens the given citation in the given ui mode, via the results link handler if one is set. */
    private void openGrapherenceLink(Citation c, UIMode uiMode) {
        // The uiMode parameter shadows the field, and this fragment's own mode is not changed.
        if (resultsLinkHandler != null) {
            Message msg = new Message();
            msg.obj = c;
            msg.arg1 = uiMode.ordinal();
            resultsLinkHandler.sendMessage(msg);
        }
        else {
            UBActivity.openMedlineActivity(getActivity(), mCat, c, false, false, null, uiMode, null);
        }
    }

    /** Parses out the pmid from the string. */
    public static String getPMID(String url) {

        // Splits the query on & and each part on =, returning the value of the first id pair, e.g.
        // TITLE=x&id=123 gives 123. Parts that do not split into exactly two tokens are skipped,
        // and null is returned when no id pair is found.
        Uri uri = Uri.parse(url);
        String query = uri.getQuery();

        StringTokenizer tokens = new StringTokenizer(query,  "&");
        String PMID = null;

        while (tokens.hasMoreTokens()) {
            String strVal = tokens.nextToken();
            StringTokenizer inTokens = new StringTokenizer(strVal, "=");

            if (inTokens.countTokens() ==  2) {
                String name = inTokens.nextToken();

                if (name.equals("id")) {
                    PMID = inTokens.nextToken();
                    break;
                }
            }
        }

        return PMID;
    }

    /** Gets the citation title given a pmid.
      * @param pmid
      * @param postHandler all parsing methods take place on a thread so provide a handler
      * for posting results.
      */
    public static void getCitationTitleFromJSONGivenPMID(Activity a, MedlineCategory c, String pmid, final Handler postHandler) {
        // Builds <base>tapi/<pmid>?ck=<key>&ln=<country code>, fetches it on a background thread
        // through PalmHelper, and reads TITLE from the JSON on a handler bound to the calling
        // thread. postHandler receives the title, or an empty string when parsing fails; a null or
        // empty response sends nothing, so the caller's callback never runs.
        String urlToMatch;

        String ck = PropsLoader.getProperties(a).getCustomerKey();
        String ln = a.getString(R.string.country_code);
        urlToMatch = c.getBaseUrl() + "tapi/" + pmid + "?ck=" + ck + "&ln=" +ln;

        Handler h = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                //Handle title json
                String jsonTitle = (String) msg.obj;
                if (jsonTitle != null && jsonTitle.length() > 0) {
                    try {
                        JSONObject jo = new JSONObject(jsonTitle);
                        String title = jo.getString("TITLE");

                        Message msg2 = new Message();
                        msg2.obj = title;
                        postHandler.sendMessage(msg2);
                    }
                    catch (JSONException e) {
                        Message msg2 = new Message();
                        msg2.obj = "";
                        postHandler.sendMessage(msg2);
                    }
                }

                return false;
            }
        });

        PalmHelper.getWebDataInThread(urlToMatch, h);
    }

    /** Determines if this url use the grapherence resource. */
    public static boolean getIsGrapherenceUrl(String url) {
        return url.contains(".svg") || url.startsWith("viewdb://grapherence");
    }

    /** Sets the graph view buttons 'proximity', 'timeline', whatever.
      * @param gvt grapherence view type, if is it not " unset", then we place view into view mode.
      */
    private void setGraphViewButtons(GrapherenceViewType gvt) {
        // Because of this check, tapping the button that is already active does not reload the
        // graph.
        if (gvt == curGVT)   //Exit if there is no change
            return;

        curGVT = gvt;

        //Unset all buttons
        proximityTV.setBackgroundResource(R.color.medl_bg_color);
        proximityTV.setTextColor(Color.BLACK);

        timelineTV.setBackgroundResource(R.color.medl_bg_color);
        timelineTV.setTextColor(Color.BLACK);

        int whiteColor =  ResourcesCompat.getColor(getResources(), R.color.medl_bg_color, null);

        //Set button of interest as active.
        switch (gvt) {
            //Activate proximity button
            case proximity:
                proximityTV.setBackgroundColor(Color.BLACK);
                proximityTV.setTextColor(whiteColor);
                // Loads in place, so processMedlineURL's graph branch calls wv.loadUrl directly;
                // an unset value matches no case, and nothing is loaded.
                processMedlineURL(getGrapherenceUrl(citation, false), true);
                break;

            //Activate timeline button
            case timeline:
                timelineTV.setBackgroundColor(Color.BLACK);
                timelineTV.setTextColor(whiteColor);
                processMedlineURL(getGrapherenceUrl(citation, true), true);
                break;
        }
    }

    /** Called by medline activity when context menu item in webview is clicked.
      * @param mi that was clicked
      */
    public void onContextualMenuItemClicked(MenuItem mi) {
        // Each action asks the page to report its selection as a JavaScript alert whose text
        // starts with a prefix (ubnote:, ubglimpse:, fts:, medlsearch:, ubcopy:); the alert
        // reaches the WebChromeClient set in onCreateView. getHTMLOfSelection and
        // getTextForCopying are page functions, so these actions need a page that has the injected
        // scripts.
        int id = mi.getItemId();

        switch (id) {
            case R.id.action_note:
                wv.loadUrl("javascript: alert('ubnote:' + JSON.stringify(getHTMLOfSelection(50)))");
                break;
            
        case R.id.action_glimpse:
                wv.loadUrl("javascript: alert('ubglimpse:' + JSON.stringify(getHTMLOfSelection(50)))");
                break;

            case R.id.action_fts:
                wv.loadUrl("javascript: alert('fts:' + window.getSelection().toString())");
                break;

            case R.id.action_medlsearch:
                wv.loadUrl("javascript: alert('medlsearch:' + window.getSelection().toString())");
                break;

            case R.id.action_copy:
                wv.loadUrl("javascript: alert('ubcopy:' + JSON.stringify(getTextForCopying()))");
        }
    }

    /** Injects a javascript file into current web view.  The file is located in assets and must  have a js extension.
      * @param filename name of file to load
      */
    private void injectJS(String filename) {
        // The asset bytes are Base64-encoded, and the page decodes them with atob into a new
        // script element in head, so quotes and line breaks in the script cannot break the
        // javascript: URL. The buffer is sized from available() and filled with a single read; any
        // exception is only logged.
        InputStream is = null;
        Context context = getContext();

        try {
            AssetManager mngr = context.getAssets();
            is = mngr.open(filename);
            byte[] buffer = new byte[is.available()];
            is.read(buffer);

            is.close();

            String encoded = Base64.encodeToString(buffer, Base64.NO_WRAP);

            wv.loadUrl(
                    "javascript:(function() {" +
                            "var parent = document.getElementsByTagName('head').item(0);" +
                            "var script = document.createElement('script');" +
                            "script.type = 'text/javascript';" +
                            // Tell the browser to BASE64-decode the string into your script !!!
                            "script.innerHTML = window.atob('" + encoded + "');" +
                            "parent.appendChild(script)" +
                            "})()");
        }
        catch (Exception e) {
           Log.e(TAG, e.getMessage());
       }
    }

    /** Updates notes, must be called in order for notes to work properly. */
    public void updateNotes() {
        // Clears every highlight in the page, redraws the saved ones, rebuilds notesAdapter from
        // NotesDB, then enables the notes button only when notes exist. The javascript calls need
        // the injected notes scripts to be in the page.
        Context context = getContext();
        wv.loadUrl("javascript: unHighlightAllNotes()");
        String noteStr = getJSONForNoteHighlight();

        if (noteStr != null) {
            wv.loadUrl("javascript: listNotes('" + noteStr + "')");
        }

        // This local uses the shared instance and shadows the field, so it works even when
        // onCreate left the field null.
        NotesDB ndb = NotesDB.getInstance(context);
        // This needs a non-null citation. The notes button exists only in the standard view.
        int cit = citation.getPMIDInt();
        ArrayList<Note> notes = new ArrayList<>();

        if (cit != -1) {
            notes = ndb.getNotesListByCode(context, cit);
        }

        notesAdapter = new NotesListAdapter(getActivity(), notes, null);

        // In grapherence mode there are no record buttons, so the method stops after refreshing
        // the page and the adapter.
        if (recButtonsVG == null)
            return;

        Button notesB = (Button)recButtonsVG.findViewById(R.id.notes_b);

        //Set view notes button
        notesB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getActivity();

                Intent ni = new Intent(activity, NotesActivity.class);
                ni.putExtra(UBActivity.IntentExtraField.notes_list.name(), "");
                ni.putExtra(UBActivity.IntentExtraField.notes_record.name(), "" + citation.getPMID());
                // Started from the activity with request code 7, so the result goes to the host
                // activity, not to this fragment.
                activity.startActivityForResult(ni, 7);
            }
        });

        //Show/hide notes button
        notesB.setEnabled(notesAdapter.getCount() > 0);
        notesB.setBackgroundResource(notesAdapter.getCount() > 0 ? R.drawable.ic_medl_notes_btn : R.drawable.ic_medl_notes_btn_disabled);
    }

    /** This method either checks or unchecks the tag and fav buttons, depending on whether the citation displayed is already
      * tagged or favorite.  It's called on loading of citation, but also after a citation is tagged or favorited or de-tagged or de-favorited.
      */
    public void updateFavoriteAndTagButtons() {
        // Paints the favorite and tag buttons from the citation's saved state and wires their
        // clicks, then sets RESULT_FIRST_USER with update_journals_from_web on the activity so the
        // caller refreshes. It needs recButtonsVG, so only the standard view calls it.
        final Context context = getContext();

        final Button tagB = (Button)recButtonsVG.findViewById(R.id.tag_b);
        final Button favB = (Button)recButtonsVG.findViewById(R.id.favorite_b);

        favB.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
              Context context = getContext();

              if (context != null && citation != null) {
                // Clicking toggles the state; removing a favorite also clears its tags and resets
                // the tag button.
                if (citation.isFavorited(context)) {
                  MedlCitationFrag.removeFavoriteCitation(context, citation, tagB, favB, null, false);
                } else {
                  MedlCitationFrag.addFavoriteCitation(context, citation, favB, null, false);
                }
              }

              FragmentActivity activity = getActivity();

              if (activity != null) {
                ((UBAndroid) activity.getApplication()).logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.favorite_btn,
                        "", getClass().getSimpleName(), "");
              }
            }
        });

        if (citation.isFavorited(context)) {
            favB.setBackgroundResource(R.drawable.ic_medl_fav_btn_on);
        }
        else {
            favB.setBackgroundResource(R.drawable.ic_medl_fav_btn_off);
        }

        tagB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentActivity activity = getActivity();

                TagDialogView tdv = new TagDialogView(activity, new FavMedRecord(activity, citation));
                tdv.show(activity, new Handler(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        Context context = getContext();
                        boolean tagged = citation.isTagged(context);
                        boolean fav = citation.isFavorited(context);

                        // A citation that gets tagged while not a favorite is added to favorites
                        // too.
                        if (tagged && !fav) {
                            addFavoriteCitation(context, citation, favB, null, false);
                        }

                        tagB.setBackgroundResource(tagged ? R.drawable.ic_medl_tag_btn_on : R.drawable.ic_medl_tag_btn_off);
                        return false;
                    }
                }));
            }
        });

        tagB.setBackgroundResource(citation.isTagged(context) ? R.drawable.ic_medl_tag_btn_on : R.drawable.ic_medl_tag_btn_off);

        //Register data has been modified
        Intent i = new Intent();
        i.putExtra(UBActivity.IntentExtraField.update_journals_from_web.name(), true);

        Activity activity = getActivity();
        // The result is set on every call, including the first paint from onCreateView.
        activity.setResult(Activity.RESULT_FIRST_USER, i);
    }

    /** Adds a citation to favorites.
      * @param favoritesButton the a button view that when pressed, will allow this citation to be removed from favorites
      * @param tagButton the button view that when pressed, will let user tag this citation
      */
    public static void addFavoriteCitation(Context c, Citation citation, View favoritesButton, View tagButton, boolean favoritesButtonIsImage) {

        // favoritesButtonIsImage decides whether favoritesButton is treated as an ImageView or a
        // Button; tagButton is made visible only when it is given.
        FavoritesDB.getInstance(c).addSavable(citation, true);

        //Find truncated title
        String title = citation.getTitle();
        // The toast shows at most 50 characters: a 70-character title shows its first 50 followed
        // by ..., and a 30-character title shows in full.
        String ellip = title.substring(0, Math.min(50, title.length()));

        String toastStr = "\"" + (ellip.length() < title.length() ? ellip + "..." : ellip) +
                "\" added to favorites.";

        //Display toast telling user this citation was successfully added
        android.widget.Toast.makeText(c, toastStr, android.widget.Toast.LENGTH_SHORT).show();

        //Set this button as active
        if (favoritesButtonIsImage) {
            ((android.widget.ImageView)favoritesButton).setImageResource(R.drawable.btn_medl_results_list_fav_on);
        }
        else {
            ((Button)favoritesButton).setBackgroundResource(R.drawable.ic_medl_fav_btn_on);
        }

        if (tagButton != null)
          tagButton.setVisibility(View.VISIBLE);
    }

    /** Removes an article from favorites.
      * @param c Context
      * @param citation
      * @param tagButtonView if this is not null, we will set the backgrund of this clicked tag button to the unclicked state
      */
    public static void removeFavoriteCitation(Context c, Citation citation, View tagButtonView, View favoritesButtonView, View tagCellIndicatorView,
                                              boolean isImageButton) {
        // Removes the record and also drops it from every tag. Both button views are cast to
        // ImageView or Button by isImageButton and changed without a null check, so both must be
        // given.
        FavoritesDB.getInstance(c).removeSavable(citation);
        FavoritesDB.getInstance(c).removeRecFromAllTags(citation);

        android.widget.Toast.makeText(c, "Citation removed.", android.widget.Toast.LENGTH_SHORT).show();

        if (isImageButton) {
            ((android.widget.ImageView)tagButtonView).setImageResource(R.drawable.btn_medl_results_list_tag_off);
            ((android.widget.ImageView)favoritesButtonView).setImageResource(R.drawable.btn_medl_results_list_fav_off);
        }
        else {
            ((Button)tagButtonView).setBackgroundResource(R.drawable.ic_medl_tag_btn_off);
            ((Button)favoritesButtonView).setBackgroundResource(R.drawable.ic_medl_fav_btn_off);
        }

        //Make tag cell indicator invisible to show article is no longer tagged
        if (tagCellIndicatorView != null) {
            tagCellIndicatorView.setVisibility(View.GONE);
        }
    }

    /** Sets up the share button, telling the share dialog whether a pdf exists. */
    public void updateShareButton() {

        // Fetches PDF info on a background thread, and on this handler wires the share button with
        // whether pmcids.status is true. Until the reply arrives, this method has set no click
        // listener on the share button. A missing citation, a null reply or bad JSON all leave
        // hasPdf false.
        final Handler ptHandler= new Handler(new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
                String obj = (String)msg.obj;
                boolean hasPdf = false;

                if (obj != null) {
                    try {
                        JSONObject jo = new JSONObject(obj);
                        JSONObject pmidsjo = jo.getJSONObject("pmcids");
                        hasPdf = pmidsjo.getBoolean("status");

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                final boolean finalHasPDF = hasPdf;
                Button shareButton = (Button) recButtonsVG.findViewById(R.id.share_b);

                shareButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        FragmentActivity activity = getActivity();

                        AlertDialog.Builder lv = new AlertDialog.Builder(activity);
                        SocialListView slv = new SocialListView(activity, citation.getPMID(), finalHasPDF, mCat);

                        lv.setTitle(R.string.social_choose);
                        lv.setView(slv);
                        lv.create().show();
                    }
                });

                return false;
            }
        });

        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                Message msg = new Message();

                if (citation == null) {
                    ptHandler.sendMessage(msg);
                    return;
                }

                int PMID = citation.getPMIDInt();
                String ck = PropsLoader.getProperties(getContext()).getCustomerKey();

                // For example, PMID 123 requests
                // <base>ecittext?ck=<key>&pmid=123&format=pdfinfo&mode=json&pl=<platform>; msg.obj
                // holds whatever readUrl returns.
                msg.obj=PalmHelper.readUrl(null, mCat.getBaseUrl() + "ecittext"
                        + "?ck=" + ck + "&pmid=" + PMID + "&format=pdfinfo&mode=json&pl=" + UBActivity.getPlatform(getContext()));

                ptHandler.sendMessage(msg);
            }
        });

        thread.start();
    }

    /** Returns a JSON string representation of the notes for this citation, or null if none exist. */
    private String getJSONForNoteHighlight()
    {
        // Returns null only when there is no citation PMID; otherwise it returns the notes array
        // as a string, which may be an empty array.
        Context context = getContext();
        NotesDB ndb = NotesDB.getInstance(context);
        Citation currentCitation = citation;
        int cit = (currentCitation == null ? -1 : currentCitation.getPMIDInt());

        if (cit != -1) {
            JSONArray notes = ndb.getNotesByCode(context, cit);
            // Each backslash is doubled and each ' becomes \' so the string can sit inside
            // listNotes('...'); for example, a note text it's becomes it\'s.
            return notes.toString().replaceAll("\\\\", "\\\\\\\\").replace("'", "\\'");
        }

        return null;
    }
}
