package com.quanetix.android.medline;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.record.FavMedRecord;
import com.quanetix.android.record.FavoritesDB;
import com.quanetix.android.record.HistoryDB;
import com.quanetix.android.utility.PalmHelper;
import com.quanetix.android.utility.PropsLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A list of MEDLINE citations: the results of a search (argument "searchData"), or a feed
 * (argument "feedUrl": the "for you" feed, a journal's citations, a saved search's feed). Each
 * row shows the title, authors and source, with buttons to favorite and tag the citation; a tap
 * opens the citation. A search is kept in the recent items and can be saved as a favorite from
 * the list's header; when the server suggests a spelling, tapping it searches again with it.
 *
 * The server's list format (search: SearchData.getURL(MEDLINE base, key) + "&amp;page=&lt;n&gt;"; feed:
 * the feed URL + "page=&lt;n&gt;"), pages of citations from 1:
 * <pre>
 * {"status":1, "title":"..", "total":&lt;n&gt;, "page":&lt;p&gt;, "pages":&lt;n&gt;,
 *  "citations":[{"PMID":&lt;int&gt;, "TITLE":"..", "AUTHORS":"..", "SOURCE":"..", "YEAR":&lt;int&gt;,
 *                "FREE":&lt;bool&gt;, "PDF":&lt;bool&gt;}, ...],
 *  "spelling":{"term":"&lt;corrected query&gt;", "text":"Did you mean: &lt;corrected query&gt;"}}
 * </pre>
 * and {"status":0, "message":".."} on failure (an unknown key). Opening the "for you" feed
 * (listType foru_feed) or a saved search's feed marks it as seen; checkForuUpdates asks how many
 * citations each has that are newer than that (the list URL + "&amp;since=&lt;ms&gt;", its total).
 */
public class MedlResultsFrag extends Fragment {

    public static final String PARAM_MEDL_CAT = "medlCat";
    public static final String PARAM_SEARCH_DATA = "searchData";
    public static final String PARAM_FEED_URL = "feedUrl";
    public static final String PARAM_LIST_TOP_TEXT = "listTopText";
    public static final String PARAM_LIST_TYPE = "listType";
    public static final String PARAM_SAVED_ITEM_TABLET_ACTIVITY = "savedItemTabletAct";

    /** The kinds of feed list (the ordinal travels as argument listType / extra medl_cit_list_type). */
    public enum CitListType {
        feed, foru_feed
    }

    private static final String FORU_PREFS = "medl_foru";
    private static final String FORU_SEEN = "seen";
    private static final String JOURNALS_SEEN = "seenjournals";
    /** The search parameters a query can have (SearchData keeps no list of its own). */
    private static final String[] SEARCH_KEYS = {"st", "keywords", "subject", "FT", "FTFREE", "njournals", "language",
            "mesh", "pubtype", "pubdate", "category", "emphasis"};

    private MedlineCategory mc;
    private SearchData searchData;
    private String feedUrl;
    private String listTopText;
    private CitListType listType = CitListType.feed;
    private boolean savedItemTabletAct = false;

    private final List<Citation> citations = new ArrayList<>();
    private int page = 0, pages = 0, total = 0;
    private boolean loading = false;
    private String errorMessage = null;

    private ResultsAdapter adapter;
    private TextView topTV, spellingTV, emptyTV;
    private Button saveSearchB;
    private View progress;

    public MedlResultsFrag() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing arguments read as an empty bundle, so every field takes its default.
        Bundle args = getArguments() == null ? new Bundle() : getArguments();
        mc = args.getParcelable(PARAM_MEDL_CAT);
        if (mc == null)
            mc = new MedlineCategory(getActivity());
        // The type check keeps a parcelable of another type under this key from failing the
        // assignment; searchData stays null then.
        if (args.getParcelable(PARAM_SEARCH_DATA) instanceof SearchData)
            searchData = args.getParcelable(PARAM_SEARCH_DATA);
        feedUrl = args.getString(PARAM_FEED_URL);
        listTopText = args.getString(PARAM_LIST_TOP_TEXT);
        int type = args.getInt(PARAM_LIST_TYPE, 0);
        // An ordinal out of range keeps the default feed type.
        if (type >= 0 && type < CitListType.values().length)
            listType = CitListType.values()[type];
        savedItemTabletAct = args.getBoolean(PARAM_SAVED_ITEM_TABLET_ACTIVITY, false);
        if (searchData != null)
            keepSearch(searchData);
    }

    /** Names the search by its words (unless it has a name) and keeps it in the recent items. */
    private void keepSearch(SearchData sd) {
        String display = sd.getDisplayString();
        // A display string equal to the parameter string means the search has no name of its own.
        // The words become its title, unless they are empty.
        if (display == null || display.equals(sd.getParamsString())) {
            String words = getQueryText(sd);
            if (words.length() > 0)
                sd.setTitle(words);
        }
        Context context = getActivity();
        if (context != null)
            HistoryDB.getInstance(context).addSavable(sd, false);
    }

    /** The words of a search (its keywords, or the subject of a clinical search). */
    public static String getQueryText(SearchData sd) {
        String q = sd.getValue("keywords");
        if (q == null || q.length() == 0)
            q = sd.getValue("subject");
        // Keywords win over subject. The result is "" when both are missing or empty.
        return q == null ? "" : SearchData.decode(q).trim();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.medl_results_frag_rl, container, false);
        topTV = v.findViewById(R.id.results_top_tv);
        spellingTV = v.findViewById(R.id.spelling_tv);
        emptyTV = v.findViewById(R.id.results_empty_tv);
        progress = v.findViewById(R.id.progress_wheel_rl);
        saveSearchB = v.findViewById(R.id.save_search_b);
        saveSearchB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleSavedSearch();
            }
        });
        spellingTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Object term = spellingTV.getTag();
                if (term instanceof String)
                    searchAgain((String) term);
            }
        });

        RecyclerView rv = v.findViewById(R.id.results_rv);
        rv.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        adapter = new ResultsAdapter();
        rv.setAdapter(adapter);

        showHeader();
        // Citations are a fragment field that outlives the view, so a rebuilt view shows the kept
        // list without reloading.
        if (citations.isEmpty())
            load(1);
        else
            showState();
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Views are nulled together; showHeader and showState check topTV and progress, so replies
        // arriving after this do not touch the old views.
        topTV = spellingTV = emptyTV = null;
        saveSearchB = null;
        progress = null;
    }

    /** Rebinds the rows (a citation may have been favorited or tagged elsewhere) and the header. */
    public void notifyDataSetChanged() {
        if (adapter != null)
            adapter.notifyDataSetChanged();
        showHeader();
    }

    public SearchData getSearchData() {
        return searchData;
    }

    public CitListType getListType() {
        return listType;
    }

    // ===========
    // | loading |
    // ===========

    /** The request for a page of the list. */
    public String getListUrl(int page) {
        // A feed URL wins over the search. The separator depends on whether the URL already has a
        // query: ".../foru?ck=K" gives ".../foru?ck=K&page=2", and ".../feed" gives
        // ".../feed?page=2".
        if (feedUrl != null)
            return feedUrl + (feedUrl.contains("?") ? "&" : "?") + "page=" + page;
        String ck = PropsLoader.getProperties(getActivity()).getCustomerKey();
        // The search URL is taken to carry a query already, hence "&page=".
        return searchData.getURL(mc.getBaseUrl(), ck) + "&page=" + page;
    }

    private void load(final int pageToLoad) {
        // Only one request runs at a time: a load asked for while another is in flight is dropped.
        // With neither a feed nor a search there is nothing to load.
        if (loading || (feedUrl == null && searchData == null))
            return;
        loading = true;
        errorMessage = null;
        showState();
        PalmHelper.getWebDataInThread(getListUrl(pageToLoad), new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                loading = false;
                onPageLoaded(pageToLoad, (String) msg.obj);
                return false;
            }
        }));
    }

    private void onPageLoaded(int pageLoaded, String reply) {
        Context context = getActivity();
        // The fragment is detached, so the reply is dropped. Loading was already cleared, so a
        // later load can still run.
        if (context == null)
            return;
        if (reply == null) {
            errorMessage = context.getString(R.string.no_connection_short_msg);
        } else {
            try {
                JSONObject jo = new JSONObject(reply);
                // A reply without "status" reads as 0 and is shown as an error.
                if (jo.optInt("status") != 1) {
                    errorMessage = jo.optString("message", context.getString(R.string.medl_results_error));
                } else {
                    // Page 1 replaces the list and later pages append. Citations parsed before a
                    // JSONException stay in the list.
                    if (pageLoaded == 1)
                        citations.clear();
                    JSONArray ja = jo.optJSONArray("citations");
                    for (int i = 0; ja != null && i < ja.length(); i++) {
                        JSONObject c = ja.getJSONObject(i);
                        citations.add(new ResultCitation(c));
                    }
                    // Fallbacks: page defaults to the page asked for, and pages to page, so no
                    // More row appears. Total defaults to the number of citations loaded so far.
                    page = jo.optInt("page", pageLoaded);
                    pages = jo.optInt("pages", page);
                    total = jo.optInt("total", citations.size());
                    // A feed's title from the server is used only when no top text was passed in.
                    if ((listTopText == null || listTopText.length() == 0) && feedUrl != null)
                        listTopText = jo.optString("title", "");
                    JSONObject spelling = jo.optJSONObject("spelling");
                    // No suggestion in the reply clears the one kept from an earlier page.
                    if (searchData != null)
                        searchData.setSpellingString(spelling == null ? null : spelling.optString("text", null),
                                spelling == null ? "" : spelling.optString("term", ""));
                    // The tag is the term searchAgain gets when the suggestion is tapped.
                    if (spelling != null && spellingTV != null)
                        spellingTV.setTag(spelling.optString("term", null));
                    // && binds tighter than ||: the "for you" feed marks the shared key, a feed
                    // that has a search marks that search's key, and a search's own results mark
                    // nothing. Only page 1 marks, so paging does not move the seen time.
                    if (pageLoaded == 1 && (listType == CitListType.foru_feed || feedUrl != null && searchData != null))
                        markForuSeen(context, listType == CitListType.foru_feed ? null : searchData);
                }
            } catch (JSONException e) {
                errorMessage = context.getString(R.string.medl_results_error);
            }
        }
        if (adapter != null)
            adapter.notifyDataSetChanged();
        showHeader();
        showState();
    }

    /** Searches again with the server's spelling of the words, keeping the limits. */
    private void searchAgain(String term) {
        if (searchData == null || term == null || term.length() == 0)
            return;
        ArrayList<String> keys = new ArrayList<>(), values = new ArrayList<>();
        for (String k : SEARCH_KEYS) {
            String val = searchData.getValue(k);
            if (val == null || val.length() == 0)
                continue;
            keys.add(k);
            // Both keywords and subject are replaced by the server's term as given. Other values
            // are decoded first, as getQueryText does, before building the new SearchData.
            values.add(k.equals("keywords") || k.equals("subject") ? term : SearchData.decode(val));
        }
        // The form page is kept.
        searchData = new SearchData(keys.toArray(new String[0]), values.toArray(new String[0]), searchData.getFormPage());
        keepSearch(searchData);
        citations.clear();
        // Page 0 makes the header show only the words and hides the More row until the new reply.
        page = pages = total = 0;
        if (adapter != null)
            adapter.notifyDataSetChanged();
        showHeader();
        load(1);
    }

    // ==========
    // | header |
    // ==========

    private boolean isSavedSearch() {
        // A search counts as saved when favorites hold a record under its key string.
        return searchData != null && FavoritesDB.getInstance(getActivity()).getFavMedRecord(searchData.getKeyString()) != null;
    }

    private void toggleSavedSearch() {
        Context context = getActivity();
        if (context == null || searchData == null)
            return;
        FavoritesDB fdb = FavoritesDB.getInstance(context);
        if (isSavedSearch()) {
            // Unsaving also removes the search from every tag.
            fdb.removeSavable(searchData);
            fdb.removeRecFromAllTags(searchData);
        } else {
            fdb.addSavable(searchData, true);
        }
        showHeader();
    }

    private void showHeader() {
        if (topTV == null || getActivity() == null)
            return;
        String top;
        // For a search that is not a feed, page 0 means nothing is loaded yet, so only the words
        // show. After that the plural uses total as both quantity and first argument, e.g. total 1
        // picks the singular form.
        if (searchData != null && feedUrl == null)
            top = page == 0 ? getQueryText(searchData)
                    : getResources().getQuantityString(R.plurals.medl_results_count, total, total, getQueryText(searchData));
        else
            top = listTopText == null ? "" : listTopText;
        topTV.setText(top);
        topTV.setVisibility(top.length() > 0 ? View.VISIBLE : View.GONE);
        // A search can be saved from its results or from its feed, but never from the "for you"
        // feed.
        saveSearchB.setVisibility(searchData != null && listType != CitListType.foru_feed ? View.VISIBLE : View.GONE);
        saveSearchB.setText(isSavedSearch() ? R.string.medl_search_saved : R.string.medl_save_search);
        // The spelling suggestion shows only when the search found nothing.
        boolean spelling = searchData != null && searchData.getSpellingDisplayString() != null && citations.isEmpty();
        spellingTV.setVisibility(spelling ? View.VISIBLE : View.GONE);
        if (spelling)
            spellingTV.setText(searchData.getSpellingDisplayString());
    }

    private void showState() {
        if (progress == null)
            return;
        // The wheel shows only for a first load. Later pages show only through the disabled More
        // button.
        progress.setVisibility(loading && citations.isEmpty() ? View.VISIBLE : View.GONE);
        // Once loading ends with no citations, the error shows if there is one, else the "none"
        // text.
        boolean empty = !loading && citations.isEmpty();
        emptyTV.setVisibility(empty ? View.VISIBLE : View.GONE);
        if (empty)
            emptyTV.setText(errorMessage != null ? errorMessage : getString(R.string.medl_results_none));
    }

    // ============
    // | the rows |
    // ============

    private void openCitation(Citation c) {
        Activity a = getActivity();
        if (a != null)
            UBActivity.openMedlineActivity(a, mc, new Citation(c.getPMIDInt(), c.getTitle()));
    }

    private class ResultsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private static final int TYPE_CITATION = 0;
        private static final int TYPE_MORE = 1;

        private boolean hasMore() {
            // The More row appears only after a page has loaded, while page < pages, and with
            // citations shown. E.g. 20 citations on page 1 of 3 give 21 rows.
            return page > 0 && page < pages && !citations.isEmpty();
        }

        @Override
        public int getItemCount() {
            return citations.size() + (hasMore() ? 1 : 0);
        }

        @Override
        public int getItemViewType(int position) {
            // The More row is always the last position.
            return position < citations.size() ? TYPE_CITATION : TYPE_MORE;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater li = LayoutInflater.from(parent.getContext());
            if (viewType == TYPE_MORE)
                return new MoreHolder((Button) li.inflate(R.layout.medl_results_more_b, parent, false));
            return new CitationHolder(li.inflate(R.layout.medl_results_item_rl, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof CitationHolder)
                ((CitationHolder) holder).bind(citations.get(position));
            else
                ((MoreHolder) holder).b.setEnabled(!loading);
        }
    }

    private class MoreHolder extends RecyclerView.ViewHolder {
        final Button b;

        MoreHolder(Button b) {
            super(b);
            this.b = b;
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // It is disabled at once so a second tap does nothing visible. load would also
                    // drop a request made while loading.
                    MoreHolder.this.b.setEnabled(false);
                    load(page + 1);
                }
            });
        }
    }

    private class CitationHolder extends RecyclerView.ViewHolder {
        final TextView titleTV, authorsTV, sourceTV, freeTV;
        final ImageView favIV, tagIV;
        final View tagIndicator;
        Citation citation;

        CitationHolder(View v) {
            super(v);
            titleTV = v.findViewById(R.id.cit_title_tv);
            authorsTV = v.findViewById(R.id.cit_authors_tv);
            sourceTV = v.findViewById(R.id.cit_source_tv);
            freeTV = v.findViewById(R.id.cit_free_tv);
            favIV = v.findViewById(R.id.cit_fav_iv);
            tagIV = v.findViewById(R.id.cit_tag_iv);
            tagIndicator = v.findViewById(R.id.cit_tag_indicator_v);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (citation != null)
                        openCitation(citation);
                }
            });
            favIV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Context context = getActivity();
                    if (context == null || citation == null)
                        return;
                    if (citation.isFavorited(context))
                        MedlCitationFrag.removeFavoriteCitation(context, citation, tagIV, favIV, tagIndicator, true);
                    else
                        MedlCitationFrag.addFavoriteCitation(context, citation, favIV, tagIV, true);
                    // Rebinds so the star and tag icon show the new state.
                    bind(citation);
                }
            });
            tagIV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final Activity a = getActivity();
                    if (a == null || citation == null)
                        return;
                    // The dialog's reply acts on this citation even if the holder has been rebound
                    // to another row meanwhile.
                    final Citation c = citation;
                    new TagDialogView(a, new FavMedRecord(a, c)).show(a, new Handler(new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            // Tagging a citation that is not a favorite makes it one, since rows
                            // show tags only for favorites.
                            if (c.isTagged(a) && !c.isFavorited(a))
                                MedlCitationFrag.addFavoriteCitation(a, c, favIV, tagIV, true);
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                            return false;
                        }
                    }));
                }
            });
        }

        void bind(Citation c) {
            citation = c;
            Context context = itemView.getContext();
            titleTV.setText(c.getTitle());
            boolean fav = c.isFavorited(context);
            // Rows show tags only on favorites.
            boolean tagged = fav && c.isTagged(context);
            favIV.setImageResource(fav ? R.drawable.btn_medl_results_list_fav_on : R.drawable.btn_medl_results_list_fav_off);
            tagIV.setVisibility(fav ? View.VISIBLE : View.GONE);
            tagIV.setImageResource(tagged ? R.drawable.btn_medl_results_list_tag_on : R.drawable.btn_medl_results_list_tag_off);
            tagIndicator.setVisibility(tagged ? View.VISIBLE : View.GONE);
            // A citation without row data shows blank authors and source.
            if (c instanceof ResultCitation) {
                ResultCitation rc = (ResultCitation) c;
                authorsTV.setText(rc.authors);
                sourceTV.setText(rc.source);
                freeTV.setVisibility(rc.free ? View.VISIBLE : View.GONE);
            } else {
                authorsTV.setText("");
                sourceTV.setText("");
                freeTV.setVisibility(View.GONE);
            }
        }
    }

    /** A citation of a list, with what its row shows besides the title. */
    static class ResultCitation extends Citation {
        final String authors, source;
        final boolean free;

        ResultCitation(JSONObject jo) throws JSONException {
            super(jo);
            // Missing fields give "" and false.
            authors = jo.optString("AUTHORS", "");
            source = jo.optString("SOURCE", "");
            free = jo.optBoolean("FREE", false);
        }
    }

    // ====================
    // | the "for you" feed |
    // ====================

    /** The "for you" feed (searchData null) or a saved search's feed is seen now. */
    private static void markForuSeen(Context context, SearchData searchData) {
        // Keys: "seen" for the "for you" feed, "seen" + key string for each saved search, holding
        // ms since the epoch. commit writes before returning.
        context.getSharedPreferences(FORU_PREFS, Context.MODE_PRIVATE).edit()
                .putLong(searchData == null ? FORU_SEEN : FORU_SEEN + searchData.getKeyString(), System.currentTimeMillis()).commit();
        ForuProfile.getInstance(context).setSeen(searchData);
    }

    /** The followed journals' articles are seen now (their list was opened). */
    public static void markJournalsSeen(Context context) {
        context.getSharedPreferences(FORU_PREFS, Context.MODE_PRIVATE).edit().putLong(JOURNALS_SEEN, System.currentTimeMillis()).commit();
        ForuProfile.getInstance(context).setJournalsSeen();
    }

    /**
     * Asks the server (off the calling thread) how many citations are new since each was last
     * seen in the "for you" feed, in the journals' feeds (since their list was last opened) and in
     * the feed of each saved search (never opened: since it was saved), and hands the counts and the feeds' URLs to ForuProfile, which tells its listeners;
     * done (may be null) gets message 0 then, on the main thread. Nothing is read without a
     * MEDLINE resource or an account key.
     */
    public static void checkForuUpdates(final Context context, final Handler done) {
        final Context app = context.getApplicationContext();
        final MedlineCategory mc = new MedlineCategory(app);
        final String ck = PropsLoader.getProperties(app).getCustomerKey();
        final Handler main = new Handler(Looper.getMainLooper());
        // Without MEDLINE or a key, done is still told, so callers are not left waiting;
        // ForuProfile gets no update.
        if (!mc.getMedlineEnabled() || ck == null || ck.length() == 0) {
            if (done != null)
                done.sendEmptyMessage(0);
            return;
        }
        final SharedPreferences prefs = app.getSharedPreferences(FORU_PREFS, Context.MODE_PRIVATE);
        // The saved searches are read on the calling thread, before the request thread starts.
        final List<SearchData> searches = new ArrayList<>();
        for (FavMedRecord f : FavoritesDB.getInstance(app).getList())
            if (f.getMedlineSavable() instanceof SearchData)
                searches.add((SearchData) f.getMedlineSavable());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // "For you" only reports whether anything is new. A feed never seen counts from 0.
                final boolean forU = countNew(mc.getBaseUrl() + "foru?ck=" + ck, prefs.getLong(FORU_SEEN, 0)) > 0;
                int inJournals = 0;
                try {
                    JSONArray ja = new JSONObject(PalmHelper.readUrl(null, MedlJournalsFrag.getJournalsUrl(app, mc))).optJSONArray("journals");
                    for (int i = 0; ja != null && i < ja.length(); i++)
                        inJournals += countNew(MedlJournalsFrag.getJournalFeedUrl(app, mc, ja.getJSONObject(i).optString("id")), prefs.getLong(JOURNALS_SEEN, 0));
                } catch (JSONException e) {
                    // no journals to count
                }
                final int journals = inJournals;
                final Map<String, Integer> counts = new HashMap<>();
                final Map<String, String> feeds = new HashMap<>();
                for (SearchData sd : searches) {
                    String feed = sd.getURL(mc.getBaseUrl(), ck);
                    // A saved search never opened counts from its save date.
                    counts.put(sd.getKeyString(), countNew(feed, prefs.getLong(FORU_SEEN + sd.getKeyString(), sd.getSaveDate())));
                    feeds.put(sd.getKeyString(), feed);
                }
                // ForuProfile is updated and done is told on the main thread.
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        ForuProfile.getInstance(app).setUpdates(journals, forU, counts, feeds);
                        if (done != null)
                            done.sendEmptyMessage(0);
                    }
                });
            }
        }).start();
    }

    /** The citations of a list newer than since (ms), as the server counts them; 0 when it cannot tell. */
    private static int countNew(String listUrl, long since) {
        try {
            JSONObject jo = new JSONObject(PalmHelper.readUrl(null, listUrl + "&since=" + since));
            // A status other than 1, or a reply that is not JSON, counts as nothing new.
            return jo.optInt("status") == 1 ? jo.optInt("total") : 0;
        } catch (JSONException e) {
            return 0;
        }
    }
}
