/*
 * Shows a record inside a fragment. onCreate reads the Record from the arguments, resolves its
 * category and, for index records in a content category, prepares a sections index adapter.
 * onCreateView builds a RecordViewTablet and passes it a set of Handlers as callbacks. The view
 * posts messages to these handlers to open an index screen, start full-text or Medline searches,
 * show the sections or crosslinks dialog, show the Grasp form or jump to a section. The sections
 * and crosslinks dialogs share the single dialog field, so building one replaces the other. The
 * host activity calls actionModeStarted and onContextualMenuItemClicked to fill and act on the
 * text-selection menu.
 */
package com.quanetix.android.record;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.quanetix.android.IndexActivity;
import com.quanetix.android.IndexAndRecActivity;
import com.quanetix.android.R;
import com.quanetix.android.SavedItemTabletActivity;
import com.quanetix.android.SearchActivity;
import com.quanetix.android.UBActivity;
import com.quanetix.android.alerts.AppSkillsManager;
import com.quanetix.android.alerts.UBAppSkill;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.flashcards.GraspRecordFormFrag;
import com.quanetix.android.glimpse.GlimpseSearcher;
import com.quanetix.android.medline.MedlSearchFrag;
import com.quanetix.android.model.RecordListModel;
import com.quanetix.android.model.SectionsIndexAdapter;
import com.quanetix.android.search.SearchHistoryDB;
import com.quanetix.android.view.RecordView;
import com.quanetix.android.view.RecordViewTablet;
import com.quanetix.android.view.SectionsIndexView;

import java.util.ArrayList;

public class RecordFrag extends Fragment   {
	public static final String TAG = "UB_RecordFrag";
	
	/**
	 * Bundle key under which the caller stores the Parcelable Record in the fragment arguments;
	 * onCreate reads it from there.
	 */
	public static final String PARAM_RECORD = "record";
	private Record record;
	private Category cat;
	/**
	 * Shared by the sections and crosslinks dialogs; each setup method overwrites it, and
	 * showDialog and the section handler act on whichever one was built last.
	 */
	private Dialog dialog = null;
    /**
     * Set only by setupSectionsDialog, so it stays null until the sections dialog is first built,
     * and until then updateSectionsIndexHandler skips selecting the section in the index.
     */
    private SectionsIndexView siv = null;
    /**
     * Created in onCreateView only when both the host activity and the record exist, which is why
     * the public methods below check it for null.
     */
    private RecordViewTablet recordView = null;
    private SectionsIndexAdapter sectionsIndexAdapter = null;
    private GlimpseSearcher glimpseSearcher = null;
    
    /**
     * Returns a fragment with no arguments; a record must be set under PARAM_RECORD before
     * onCreate runs, otherwise record stays null and onCreateView returns no view.
     */
    public static RecordFrag newInstance() {
    	return new RecordFrag();
    }

    /**
     * When the bundle's OPEN_INDEX flag is true, arg1 carries the category code and arg2 the index
     * node, and an index screen is started for them; after each message a SavedItemTabletActivity
     * host also refreshes its recents.
     */
    private Handler navigationHandler = new Handler( new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            Bundle bundle = msg.getData();
            if (bundle.getBoolean(RecordView.BundleKey.OPEN_INDEX.name(), false)) {
                int catcode = msg.arg1;
                int indexnode = msg.arg2;
                FragmentActivity a = getActivity();
                CategoriesDB catDB = CategoriesDB.getCategoriesDB(a);
                ContentCategory cat = catDB.getCategory(a, catcode);
                Intent intent = new Intent();
                // Tab mode opens the combined index-and-record screen; otherwise the plain index
                // screen opens.
                intent.setClass(a, UBActivity.getTabMode()?IndexAndRecActivity.class:IndexActivity.class);
                intent.putExtra(UBActivity.IntentExtraField.category.name(), cat);
                intent.putExtra(UBActivity.IntentExtraField.index_node.name(), indexnode);
                startActivityForResult(intent, 0);
            }

            // refresh nav panel
            FragmentActivity a = getActivity();
            if (a != null && a instanceof SavedItemTabletActivity) {
                ((SavedItemTabletActivity) a).refreshRecents();
            }

            // Returning false lets the Handler's own handleMessage run as well; it does nothing
            // here because Handler is not subclassed.
            return false;
        }
    });

    // shows the sections or crosslinks dialog once the record data is loaded
    private Handler dataLoadedHandler = new Handler( new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            Bundle bundle = msg.getData();
            // A SECTIONS_ARRAY entry takes precedence: when it is present, the crosslinks entry is
            // never read, the section tree is flattened into a list for the sections dialog, and
            // the handler returns.
            IndexRecordSection sections = bundle.getParcelable(RecordView.BundleKey.SECTIONS_ARRAY.name());
            if (sections != null) {
                setupSectionsDialog(sections.flatten());
                showDialog();
                return false;
            }

            // Reached only when no sections were sent; if neither key is present, no dialog is
            // built or shown.
            ArrayList<Parcelable> crosslinks = bundle.getParcelableArrayList(RecordView.BundleKey.CROSSLINKS_ARRAY.name());
            if (crosslinks != null) {
                setupCrosslinksDialog(crosslinks);
                showDialog();
            }

            return false;
        }
    });

    private Handler graspDialogHandler = new Handler( new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // The message contents are ignored; any message opens the Grasp form for the record
            // currently in the view.
            showGraspFormDialog();
            return false;
        }
    });

    private Handler updateActionBarHandler = new Handler( new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            return false;
        }
    });

    private Handler updateNotesHandler = new Handler( new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            return false;
        }
    });

    private Handler updateSectionsIndexHandler = new Handler( new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // msg.obj carries the anchor String, and arg1 equal to 1 asks for the dialog to be
            // closed after the jump.
            String anchor = (String) msg.obj;

            // here we're setting an anchor or a section. in the case of sections,
            // we also need to select it in the sections index view, if there is one;
            // the 'page' text is stripped from the anchor for that

            boolean dismiss = msg.arg1 == 1;

            if (recordView != null) {
                recordView.setSection(anchor);
                if (dismiss && dialog != null) {
                    dialog.dismiss();
                }

                if (siv != null) {
                    try {
                        // The record view has already received the full anchor; only the copy
                        // passed to the index has every "page" removed, so "page12" becomes "12".
                        anchor = anchor.replaceAll("page", "");
                        siv.updateView(anchor);
                    } catch (NumberFormatException e){
                        // A NumberFormatException raised while updating the index is only logged,
                        // so the record has still moved to the section; appending "" turns a null
                        // message into the text "null".
                        Log.e(TAG, e.getMessage() + "");
                    }
                }

            }

            return false;
        }
    });

    private Handler updateSectionsIndexNewRecord = new Handler(  new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            return false;
        }
    });

    private Handler fulltextSearchHandler = new Handler (new Handler.Callback(){

        @Override
        public boolean handleMessage(Message msg) {

            // msg.obj is the search term. The search screen opens with it and the term is then
            // saved to search history; nothing happens when the fragment is detached.
            String searchterm = (String) msg.obj;
            Intent intent = new Intent();
            FragmentActivity a = getActivity();
            if (a != null) {
                intent.setClass(a, SearchActivity.class);
                intent.putExtra(UBActivity.IntentExtraField.search_data.name(), searchterm);
                startActivityForResult(intent, 0);
                SearchHistoryDB hdb = SearchHistoryDB.getInstance(a);
                hdb.addSearchTerm(searchterm);
            }

            return false;
        }
    });

    private Handler showGlimpseDialogHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            return false;
        }
    });



    private Handler medlSearchHandler = new Handler(new Handler.Callback(){
        @Override
        public boolean handleMessage(Message msg) {
            // msg.obj carries the selected text, which becomes the Medline search string.
            MedlSearchFrag.openMedlActivityWithSearchStr(getActivity(), (String) msg.obj);
            return false;
        }
    });

    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing record or category is only logged, and the fields stay as far as they were
        // set. The adapter is prebuilt only for an IndexRecord in a ContentCategory whose section
        // tree is not null; otherwise sectionsIndexAdapter stays null until setupSectionsDialog
        // builds one.
        Bundle args = getArguments();
        if (args != null) {
            record = args.getParcelable(PARAM_RECORD);
            if (record != null) {
                Context context = getContext();
                cat = record.getCategory(context);
                if (cat != null) {
                    if (cat instanceof ContentCategory) {
                        if (record instanceof IndexRecord) {
                            IndexRecord rec = (IndexRecord) record;
                            IndexRecordSection parentsection = rec.getSections(context);
                            if (parentsection != null) {
                                sectionsIndexAdapter = new SectionsIndexAdapter(context, parentsection.flatten(), (ContentCategory)cat);
                                ((ContentCategory)cat).initSectionsIndexLevelStyles();
                            }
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

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The cast requires the host to be a UBActivity, or a ClassCastException is thrown;
        // without an activity or record the method returns null and the fragment shows no UI.
        UBActivity ubActivity = (UBActivity) getActivity();
        LinearLayout rl = null;
        if (ubActivity != null && record != null) {
            rl = (LinearLayout) inflater.inflate(R.layout.record_view_ll_tab, container, false);
            // The handler order must match the RecordViewTablet constructor, since each handler is
            // matched to its event only by position.
            recordView = new RecordViewTablet(ubActivity,rl,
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

            // Setting the record after the handlers are wired means load and navigation messages
            // from the view reach this fragment.
            recordView.setRecord(record);
        }
        return rl;
    }


    private void setupSectionsDialog(ArrayList<IndexRecordSection> sectionsArray) {

        // Closes a dialog that is already showing before the field is replaced, so no visible
        // dialog is left without a reference.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        FragmentActivity a = getActivity();
        if (a != null && a instanceof UBActivity) {
            UBActivity ubActivity = (UBActivity) a;

            dialog =  new Dialog(a, R.style.DialogSlideAnim);

            // Casting cat to ContentCategory requires the record's category to be a content
            // category, or a ClassCastException is thrown; the adapter built in onCreate is
            // replaced by one over the flattened sections just loaded.
            sectionsIndexAdapter = new SectionsIndexAdapter(a, sectionsArray, (ContentCategory) cat);
            // Both handler slots get updateSectionsIndexHandler, so a pick in the index jumps the
            // record to that section and can close this dialog.
            siv = new SectionsIndexView(ubActivity, sectionsIndexAdapter, updateSectionsIndexHandler, (ContentCategory) cat, updateSectionsIndexHandler);

            dialog.setContentView(siv);
            dialog.setTitle(getString(R.string.sections));
            dialog.setCanceledOnTouchOutside(true);


            WindowManager.LayoutParams lp =  dialog.getWindow().getAttributes();
            DisplayMetrics dm = UBActivity.getDisplayMetrics(a);
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            // densityDpi is pixels per inch, so the height is three inches, capped at the screen
            // height minus 40 pixels; at 320 dpi that is 960 pixels, and on an 800-pixel-tall
            // screen it becomes min(960, 760) = 760.
            int height = 3*dm.densityDpi;
            int screenHeight = dm.heightPixels;
            lp.height = Math.min(height, screenHeight-40);
            lp.gravity = Gravity.BOTTOM;
            lp.dimAmount=0.5f;
            // Assigning flags replaces any existing window flags with only FLAG_DIM_BEHIND, giving
            // a full-width sheet anchored at the bottom with half dimming behind it.
            lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;



            dialog.getWindow().setAttributes(lp);
        }
    }

    private void showGraspFormDialog() {
        // Requires an attached activity, an IndexRecord in recordView and a section tree that is
        // not null, or this throws. The form uses the record the view shows now, which after a
        // crosslink jump may differ from the argument record.
        FragmentManager fm = getActivity().getSupportFragmentManager();
        IndexRecord r = (IndexRecord) recordView.getRecord();
        IndexRecordSection root = r.getSections(getActivity());
        ArrayList<IndexRecordSection> sections = root.flatten();
        GraspRecordFormFrag editNameDialogFragment = GraspRecordFormFrag.newInstance("Grasp", recordView.getRecord().getCatCode(), recordView.getRecordCode(), recordView.getRecord().getAnchor(), sections);
        editNameDialogFragment.show(fm, "fragment_grasp_form_dialog");
    }

    private void setupCrosslinksDialog(ArrayList<Parcelable> recs){
        FragmentActivity a = getActivity();
        if (a != null && a instanceof UBActivity) {
            final UBActivity ubActivity = (UBActivity) a;
            dialog =  new Dialog(a, R.style.right_arrow_dialog_style);

            LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout.crosslinks_ll, null);
            ListView crosslinksLV = (ListView) layout.findViewById(R.id.crosslinks_lv);
            RecordListModel crosslinksAdapter  = new RecordListModel(ubActivity);
            crosslinksAdapter.setRecs(recs);
            crosslinksLV.setAdapter(crosslinksAdapter);
            crosslinksLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Loads the chosen record into the same view, records the crosslinks skill the
                    // first time only, and closes the dialog even when recordView is null.
                    RecordListModel recadapter = (RecordListModel)parent.getAdapter();
                    Record rec = (Record) recadapter.getItem(position);
                    if (recordView != null){
                        recordView.setRecord(rec);
                        if (!AppSkillsManager.isSkillCompleted(getActivity(), UBAppSkill.SkillType.crosslinks.name())){
                            AppSkillsManager.recordSkill(getActivity(), UBAppSkill.SkillType.crosslinks.name());
                        }
                    }
                    dialog.dismiss();
                }
            });

            // Dialog requires window features to be requested before setContentView, so this order
            // must be kept.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(layout);
            dialog.setCanceledOnTouchOutside(true);


            WindowManager.LayoutParams lp =  dialog.getWindow().getAttributes();
            DisplayMetrics dm = UBActivity.getDisplayMetrics(a);

            // density is the dp-to-pixel scale; the dialog is 2 by 2.5 inches and, with TOP|RIGHT
            // gravity, x is measured from the right edge. At 320 dpi: density 2, 640 by 800
            // pixels, x = 216, y = 174.
            float density = dm.densityDpi/160f;
            lp.width = dm.densityDpi * 2;
            lp.height = (int)(dm.densityDpi * 2.5);
            lp.x = (int)(108 * density);
            lp.y = (int)(density * 87);
            lp.gravity = Gravity.TOP | Gravity.RIGHT;
            lp.dimAmount=0.5f;
            lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;

            dialog.getWindow().setAttributes(lp);
        }

    }

    /**
     * Toggles the dialog: one already showing is closed, otherwise it is shown. dialog must
     * already be built, as the data-loaded handler ensures; there, the setup methods return a
     * fresh dialog that is not yet showing, so it is shown.
     */
    private void showDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        } else {
            dialog.show();
        }
    }

    public boolean getShowingFind(){
        // Reports false when no record view exists.
        return recordView != null ?  recordView.getShowingFind(): false;
    }

    public void refreshActionBar(){
        if (recordView != null) {
            recordView.refreshActionBar();
        }
    }

    /**
     * Clears the menu the system supplied, then, unless the find bar is showing, inflates the
     * record actions. The note, full-text and Medline items are visible only when those features
     * are available; while find is showing, the menu stays empty.
     */
    public void actionModeStarted(Context context, ActionMode actionMode) {
        Menu menu = actionMode.getMenu();

        if (menu != null) {
            menu.clear();
        }

        if (recordView != null && !recordView.getShowingFind()) {
            boolean noteTool = UBActivity.hasNotesResource(context);
            boolean ftsTool = UBActivity.hasFulltextSearch();
            MenuInflater inflater = new MenuInflater(context);
            inflater.inflate(R.menu.rec_view_action, menu);
            menu.findItem(R.id.action_note).setVisible(noteTool);
            menu.findItem(R.id.action_fts).setVisible(ftsTool);
            menu.findItem(R.id.action_medlsearch).setVisible(new MedlineCategory(context).getMedlineEnabled());
        }
    }

    /**
     * Each action runs JavaScript in the record WebView that raises an alert. The alert text is a
     * tag such as "fts:" or "ubnote:" followed by the selection, its HTML or copy text.
     * getHTMLOfSelection and getTextForCopying must be defined by the loaded page. Unknown item
     * ids do nothing.
     */
    public void onContextualMenuItemClicked(MenuItem item) {
        if(recordView != null){
            WebView wv = recordView.getWV();
            switch (item.getItemId()) {
                case R.id.action_fts:
                    wv.loadUrl("javascript: alert('fts:' + window.getSelection().toString())");
                    break;
                case R.id.action_medlsearch:
                    wv.loadUrl("javascript: alert('medlsearch:' + window.getSelection().toString())");
                    break;
                case R.id.action_note:
                    wv.loadUrl("javascript: alert('ubnote:' + JSON.stringify(getHTMLOfSelection(50)))");
                    break;
                case R.id.action_glimpse:
                    wv.loadUrl("javascript: alert('ubglimpse:' + JSON.stringify(getHTMLOfSelection(50)))");
                    break;
                case R.id.action_copy:
                    wv.loadUrl("javascript: alert('ubcopy:' + JSON.stringify(getTextForCopying()))");
                    break;
                default:
                    break;
            }
        }
    }
}
