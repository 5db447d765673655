/*
 * Shows the recently viewed records held by HistoryDB in a vertical list, with an empty-state
 * layout and a button that clears the history. The host activity must implement both
 * SavedItemFragmentListener and OnSavedItemClickListener. onAttach captures it, onCreate passes
 * the click listener to the inner adapter, and onViewCreated wires up the adapter, layout manager,
 * divider and clear button. The adapter reads rows directly from HistoryDB's list on every count
 * and bind. For that reason update refreshes the list first and then calls notifyDataSetChanged.
 * Each row shows either a Medline search or citation, or a category record with its category icon.
 */
package com.quanetix.android.savables;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.quanetix.android.R;
import com.quanetix.android.SavedItemActivity;
import com.quanetix.android.UBActivity;
import com.quanetix.android.UBAndroid;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.images.CatImageCache;
import com.quanetix.android.medline.MedlineDBSavable;
import com.quanetix.android.record.FavMedRecord;
import com.quanetix.android.record.HistoryDB;
import com.quanetix.android.record.Record;
import com.quanetix.android.record.SavableContract;
import com.quanetix.android.utility.LineDividerItemDecoration;

import java.util.Comparator;

public class RecentsOnlyFragment extends Fragment implements Updatable {

    /**
     * The host activity, cast in onAttach. onAttach runs before onCreate, so this is already set
     * when onCreate passes it to the adapter.
     */
    private OnSavedItemClickListener onRecentItemClickListener;
    private SavedItemFragmentListener listener;
    private RecentsOnlyAdapter recentsOnlyAdapter;

    public RecentsOnlyFragment() {
        // Required empty public constructor
    }

    public static RecentsOnlyFragment newInstance() {
        return new RecentsOnlyFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Both interfaces are required. A host that lacks either one makes attach fail with a
        // RuntimeException rather than attaching with a null listener.
        if (context instanceof SavedItemFragmentListener && context instanceof OnSavedItemClickListener){
            listener = (SavedItemFragmentListener) context;
            onRecentItemClickListener = (OnSavedItemClickListener) context;
        }else{
            throw new RuntimeException(context.toString() + " must implement FavoritesOnlyFragmentListener and " +
                    "FavoritesOnlyAdapter.OnSavedItemClickListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter is built in onCreate rather than onCreateView. It is made once per fragment
        // instance and carries the listener from onAttach into every view the fragment later
        // creates.
        recentsOnlyAdapter = new RecentsOnlyAdapter(getActivity());
        recentsOnlyAdapter.setOnRecentItemClickListener(onRecentItemClickListener);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_recents_only, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        View emptyLayout = view.findViewById(R.id.recent_empty_ll);

        SavedItemRecyclerView recyclerView = (SavedItemRecyclerView)view
                .findViewById(R.id.recycler_recent);
        recyclerView.setAdapter(recentsOnlyAdapter);
        recyclerView.setHasFixedSize(true);
        recyclerView.setEmptyView(emptyLayout, null);

        final Button clearB = (Button)view.findViewById(R.id.clear_recents_b);
        // Visibility is decided once, from the count when the view is created: zero rows hides the
        // button and one or more shows it. After that, only the clear callback changes it.
        clearB.setVisibility((recentsOnlyAdapter.getItemCount() > 0) ? View.VISIBLE : View.GONE);
        clearB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The callback Handler is passed to the dialog helper. When a message reaches it,
                // the list reloads from HistoryDB and the button is hidden.
                SavedItemActivity.getClearHistoryDialogHandler((UBActivity) getActivity(), null, new Handler(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {

                        RecentsOnlyFragment.this.update(true);
                        // Hide button
                        if (clearB != null) {
                            clearB.setVisibility(View.GONE);
                        }
                        // Returning false lets the Handler's own handleMessage run as well. A
                        // plain Handler does nothing there.
                        return false;
                    }
                })).sendEmptyMessage(0);
            }
        });

        LinearLayoutManager sLayoutManager = new LinearLayoutManager(getContext());
        sLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(sLayoutManager);
        recyclerView.addItemDecoration(new LineDividerItemDecoration
                (getResources().getDrawable(R.drawable.list_item_divider_gray)));

        ((UBAndroid)getActivity().getApplication()).logFirebaseAnalyticsEvent
                (UBAndroid.AnalyticsView.recents_view, "", getClass().getSimpleName(), "");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Only this reference is cleared. The adapter keeps its own reference to the click
        // listener.
        listener = null;
    }

    @Override
    public void update(boolean updateAsset) {
        // Reloads HistoryDB and redraws every row. updateAsset is forwarded to the adapter as
        // given.
        recentsOnlyAdapter.updateRecentAdapterItems(getContext(), updateAsset);
    }

    /**
     * An inner (non-static) class, so its view holder can call the fragment's getActivity to load
     * category data and icons.
     */
    public class RecentsOnlyAdapter extends SavedItemAdapter {

        private OnSavedItemClickListener clickListener;
        private HistoryDB hdb;

        public RecentsOnlyAdapter(Activity activity) {
            hdb = HistoryDB.getInstance(activity);
        }

        public void setOnRecentItemClickListener(OnSavedItemClickListener clickListener) {
            this.clickListener = clickListener;
        }

        public void updateRecentAdapterItems(Context context, boolean updateAsset) {
            // The refresh must come before notifyDataSetChanged so that the counts and binds that
            // follow see the new list.
            hdb.refresh();
            notifyDataSetChanged();
        }

        private FavMedRecord getItem(int position) {
            // The position indexes directly into the same HistoryDB list that getItemCount
            // measures. Bound positions stay in range as long as the list only changes through
            // refresh and notify.
            return hdb.getList().get(position);
        }

        @Override
        public RecentsOnlyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.record_list_item_rl,
                    parent, false);
            return new RecentsOnlyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(SavedItemViewHolder holder, int position) {

            // Captured for the click listener. Each bind installs a fresh listener, so a recycled
            // row never opens the record it showed before.
            final FavMedRecord fmr = getItem(position);

            holder.updateUI(fmr, position);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (fmr != null) {
                        // Marks the record as clicked this session, keyed by its toString, before
                        // forwarding the click to the host.
                        setClickedOnThisSession(fmr.toString());
                        clickListener.onSavedItemClick(fmr);
                    }
                }
            });
        }


        @Override
        public int getItemCount() {
            return hdb.getList().size();
        }

        @Override
        public int getUnfilteredItemCount() {
            // Recents are never filtered, so the unfiltered count is the same as the count.
            return getItemCount();
        }

        @Override
        public int getItemViewType(int position) {
            // There is a single view type, so every row uses record_list_item_rl and
            // RecentsOnlyViewHolder.
            return 0;
        }

        private Comparator<FavMedRecord> recentDateComparator = new Comparator<FavMedRecord>() {
            @Override
            public int compare(FavMedRecord lhs, FavMedRecord rhs) {
                return lhs.compareDateTo(rhs);
            }
        };

        public class RecentsOnlyViewHolder extends SavedItemViewHolder {

            public RecentsOnlyViewHolder(View itemView) {
                super(itemView);
            }

            @Override
            public void updateUI(Object savableObject, int position) {

                // Any object other than a FavMedRecord leaves the row untouched, including
                // whatever a recycled row showed before.
                if (!(savableObject instanceof FavMedRecord)){

                    return;
                }

                FragmentActivity activity = getActivity();

                ImageView icon = ((ImageView)itemView.findViewById(R.id.record_list_item_iv));
                TextView textView = ((TextView)itemView.findViewById(R.id.record_list_item_tv));

                FavMedRecord fmr = (FavMedRecord)savableObject;

                MedlineDBSavable mdbs = fmr.getMedlineSavable();
                Record record = fmr.getRecord();

                // A Medline savable takes precedence over a record. If both are null, the row is
                // left as it was.
                if (mdbs != null) {
                    // save search, citation
                    // Set the text
                    textView.setText(mdbs.getDisplayString());

                    // Search savables get the search icon, and every other savable type gets the
                    // citation icon.
                    if (mdbs.getSavableType() == SavableContract.SavableType.search) {
                        // Set icon here
                        icon.setImageResource(R.drawable.medl_favs_search_icon);
                    } else {
                        icon.setImageResource(R.drawable.medl_favs_citation_icon);
                    }
                } else if (record != null) {
                    CategoriesDB cdb = CategoriesDB.getCategoriesDB(activity);
                    // The record's category code picks the category whose icon CatImageCache loads
                    // into the row.
                    ContentCategory catModel = cdb.getCategory(activity, record.getCatCode());
                    textView.setText(record.getTitle(activity));
                    CatImageCache.getCatImageCache().getCatIcon(activity, catModel, icon, false);
                }
            }

            @Override
            public void setSelected(boolean isSelected) {

            }
        }
    }
}
