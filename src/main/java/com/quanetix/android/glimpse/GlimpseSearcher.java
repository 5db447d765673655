/*
 * Looks up a word across the app's "QLU" index resources and shows the first matching record in a
 * small preview panel. The constructor loads those resources and sorts them, which fixes the order
 * a search tries them in. search() sets up the web view and shows a loading state, then runs the
 * lookup on a background thread. That thread posts its result to a handler created on the calling
 * thread, which fills in the title, icon and HTML or shows a not-found page. Indexes read during a
 * search are kept in indexMap for later searches, and both link taps and the view button are
 * forwarded to navHandler.
 */
package com.quanetix.android.glimpse;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.alerts.AppSkillsManager;
import com.quanetix.android.alerts.UBAppSkill;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.images.CatImageCache;
import com.quanetix.android.index.Index;
import com.quanetix.android.index.IndexEntry;
import com.quanetix.android.index.IndexManager;
import com.quanetix.android.record.IndexRecord;
import com.quanetix.android.record.Record;
import com.quanetix.android.record.RecordUrl;
import com.quanetix.android.record.RecordViewClient;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.resource.ResourceRec;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.view.RecordView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class GlimpseSearcher {

    private UBActivity activity;
    
    /**
     * Kept in the order set by the constructor's sort; search() walks this list front to back, so
     * an earlier resource wins when several indexes match.
     */
    private ArrayList<ResourceRec> qluResources = new ArrayList<ResourceRec>();
    private String creatorId;
    private ClipboardManagerWrapper cmw = null;
    /**
     * Index per category code (the resource's extra), filled lazily by the search thread; a code
     * whose index reads as null is stored as null, which get() cannot tell from a missing key, so
     * it is read again on the next search.
     */
    private HashMap<String, Index> indexMap = new HashMap<String, Index>();
    /**
     * Callback map handed to RecordViewClient; each search() call replaces its navigation entry
     * with a fresh forwarding handler.
     */
    private HashMap<RecordViewClient.CallbackType, Handler> handlers = new HashMap<RecordViewClient.CallbackType, Handler>();
    private Handler navHandler;
    
    /**
     * Reads the creator ID and all QLU resources up front, so isOK() and search() see a fixed,
     * sorted resource list for the life of this object.
     */
    public GlimpseSearcher(UBActivity activity, Handler postSearchHandler, Handler navHandler) {
        this.activity = activity;
        this.creatorId = PropsLoader.getCreatorId(activity);
        this.navHandler = navHandler;
        
        // Get index-type resources
        ResourceDB resDB = ResourceDB.getResourceDB(activity);
        resDB.getResourcesByType(activity, "QLU", qluResources, true);
        
        // Sort qluResources by the leading number in each blob, ascending
        if (qluResources.size() > 0) {
            // Each blob is text that starts with a comma-separated number, e.g. a blob "3,..."
            // sorts before "10,..." because 3 - 10 is negative; a blob with no leading number is
            // logged and compared as equal.
            Collections.sort(qluResources, new Comparator<ResourceRec>() {
                public int compare(ResourceRec  rr1,  ResourceRec rr2)
                {
                    try {
                        // Trimming first lets a blob such as " 2,abc" still yield "2" as its first
                        // field.
                        String[] s1 = rr1.getBlobAsString().trim().split(",");
                        String[] s2 = rr2.getBlobAsString().trim().split(",");
                        int p1 = Integer.parseInt(s1[0]);
                        int p2 = Integer.parseInt(s2[0]);
                        return p1 - p2;
                    }
                    catch (ArrayIndexOutOfBoundsException e) {
                        Log.e("ub", "GlimpseSearcher comparator " + e + " comparing: " + rr1.getIDasInt() + " and " + rr2.getIDasInt());
                        return 0;
                    }                
                    catch (NumberFormatException e) {
                        Log.e("ub", "GlimpseSearcher comparator " + e + " comparing: " + rr1.getIDasInt() + " and " + rr2.getIDasInt());
                        return 0;
                    }                
                }
            });
        }
    }

    
    /**
     * True only when the constructor found at least one QLU resource; search() has nothing to look
     * in otherwise.
     */
    public boolean isOK() {
        if (qluResources.size() > 0)
            return true;
        return false;
    }

    /**
     * Must be called on a thread with a Looper, since it creates Handlers there; views are only
     * changed on that thread, inside the post-search handler, never on the worker thread.
     */
    public void search(LinearLayout layout, final String matchWord) {
        
        final ImageView catIV = (ImageView) layout.findViewById(R.id.record_list_item_iv);
        final TextView recTitleTV = (TextView) layout.findViewById(R.id.record_list_item_tv);
        final WebView wv = (WebView) layout.findViewById(R.id.glimpse_wv);
        
        // Glimpse handler forwards navigation messages from the web view to navHandler
        handlers.put(RecordViewClient.CallbackType.navigation, new Handler (new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                
                // A fresh Message is built because the incoming one is still being dispatched and
                // cannot be sent again; the record and its bundle are copied across.
                Message msg2 = new Message();
                msg2.obj = (Record) msg.obj;
                msg2.setData(msg.getData());
                
                navHandler.sendMessage(msg2);
                return false;
            }        
        }));
        
        // RecordViewClient receives the handler map, so link navigation inside the preview reaches
        // navHandler through the forwarding handler above.
        wv.setWebViewClient(new RecordViewClient(activity, handlers));
        
        WebSettings webSettings = wv.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);
        
        // Requires API 17
        if (Build.VERSION.SDK_INT >= 17) {
            // Lets media in the preview play without a tap; the setting only exists from API 17,
            // hence the version check.
            webSettings.setMediaPlaybackRequiresUserGesture(false);
        }

        // Hidden until the search result arrives
        wv.setVisibility(WebView.GONE);
        
        final Button viewTopicB = (Button) layout.findViewById(R.id.view_record_b);

        final LinearLayout glimpseLoadingLL = (LinearLayout) layout.findViewById(R.id.glimpse_loading_ll);
        // Shown now and hidden only when the post-search handler runs, whether or not a match was
        // found.
        glimpseLoadingLL.setVisibility(LinearLayout.VISIBLE);

        catIV.setImageDrawable(null); // Rather than prev
        
        recTitleTV.setText(matchWord);  // Until (and unless) successful resolution
        
        // Runs on the thread that called search(); msg.obj is the matched IndexRecord, or null
        // when no index had a usable entry.
        final Handler localPostSearchHandler = new Handler (new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                
                glimpseLoadingLL.setVisibility(LinearLayout.GONE); // Loading done, success or fail
                
                wv.setVisibility(WebView.VISIBLE);
                
                final IndexRecord ir = (IndexRecord) msg.obj;
                
                Context context = viewTopicB.getContext();
                if (ir != null) {
                    viewTopicB.setVisibility(View.VISIBLE);
                    
                    CatImageCache.getCatImageCache().getCatIcon(activity, ir.getCategory(activity), catIV, false);
                    
                    recTitleTV.setText(ir.getTitle(activity));
                    
                    // Using the record's URL as base lets relative links and resources in its HTML
                    // resolve against it.
                    wv.loadDataWithBaseURL(ir.getUrl(), ir.getHTML(), "text/html", "utf-8", null);
                    
                    // Replaces any listener from an earlier search, so the button always opens the
                    // record currently in the panel.
                    viewTopicB.setOnClickListener(new View.OnClickListener() {
    
                        @Override
                        public void onClick(View view) {
                            Message msg = new Message();
                            msg.obj = ir;  // Display the record that is displayed in the glimpse panel
                            msg.setData(new Bundle());
                            msg.getData().putBoolean(RecordView.BundleKey.GLIMPSE_LINK.name(), true);
                            navHandler.sendMessage(msg);
                        }               
                    });  
                    
                    // Marks the glimpse skill complete the first time a search succeeds; later
                    // successes skip the write.
                    if (AppSkillsManager.isSkillCompleted(context, UBAppSkill.SkillType.glimpse.name()) == false) {
                        AppSkillsManager.recordSkill(context, UBAppSkill.SkillType.glimpse.name());
                    }
                }
                else {
                    viewTopicB.setVisibility(View.GONE);
                    // The word is HTML-encoded before being placed between the two message
                    // strings, so characters such as < or & show as text rather than markup.
                    wv.loadDataWithBaseURL("ap:noglimpsefound", context.getString(R.string.glimpse_not_found_msg_1) + TextUtils.htmlEncode(matchWord) + context.getString(R.string.glimpse_not_found_msg_2), "text/html", "utf-8", null);
                }
                return false;
            }        
        });


        // Index reading and HTML processing run here, off the caller's thread; the single message
        // is always sent at the end, with obj left null if no resource matched.
        new Thread(new Runnable(){
            @Override
            public void run() {
                
                Message msg = new Message();
                
                for (ResourceRec rr : qluResources) {
                    
                    // The resource's extra is the category code, used both as the indexMap key and
                    // to look up the record's category.
                    String ccode = rr.getExtra();

                    Index index = indexMap.get(ccode);
                    if (index == null) {
                        IndexManager indexMgr = new IndexManager();
                        indexMgr.read(activity, ccode, false, creatorId);
                        // Only the first index loaded for the code is consulted.
                        index = indexMgr.getIndex(0);
                        indexMap.put(ccode, index);
                    }
                    
                    if (index == null) {
                        continue;
                    }
        
                    IndexEntry entry = index.glimpse(matchWord);
                    // Subindex entries are skipped and the loop moves on to the next resource
                    // rather than stopping.
                    if (entry != null && entry.isSubindex() == false) {
                        RecordUrl url = new RecordUrl(entry.getId(), entry.getPage());
                        IndexRecord ir = new IndexRecord(url, CategoriesDB.getCategoriesDB(activity).getCategory(activity, ccode), null, 0L);
                        // Adds a CSS rule giving the preview body a white background and rounded
                        // bottom corners.
                        ir.processHTML(activity, 0, "body{" +
                                "background-color:#fff;" +
                                "border-bottom-right-radius:20;" +
                                "border-bottom-left-radius:20;" +
                                "}", true);
                        msg.obj = ir;
                        // Stops at the first match, so resource sort order decides which record is
                        // shown.
                        break;
                    }
                }
                
                localPostSearchHandler.sendMessage(msg);
            }
        }).start();
    }
    
    /**
     * Detaches the clipboard listener and its handler when a wrapper is present; does nothing when
     * cmw is null.
     */
    public void unregister() {
        if (cmw != null) {
            cmw.removePrimaryClipChangedListener();
            cmw.setClipChangeHandler(null);
        }
    }
}
