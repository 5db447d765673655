package com.quanetix.android;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;

import com.quanetix.android.category.GraspCategory;
import com.quanetix.android.flashcards.CardBox;
import com.quanetix.android.flashcards.DeckOld;
import com.quanetix.android.flashcards.SyncGrasp;
import com.quanetix.android.view.GraspDecksView;
import com.quanetix.android.view.GraspNewStudyView;

/**
 * The flashcards of a flashcards category (extra category). With extra deck_id it studies that
 * deck: the deck's cards come from grasp_db and the cardbox keeps what the user learned
 * (GraspNewStudyView); a deck that grasp_db does not hold yet is fetched with a flashcard sync,
 * and the result carries deck_id, so the decks list can show the deck's new progress. Without a
 * deck it shows the category's decks (GraspDecksView); a deck tapped there opens in a study
 * screen of its own.
 */
public class GraspStudyActivity extends UBActivity {

	private static final int REQUEST_ADD_REMOVE_DECKS = 0;
	private static final int REQUEST_STUDY = 1;

	private GraspNewStudyView studyView = null;
	private GraspDecksView decksView = null;
	private GraspCategory category;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		int deckId = extras == null ? -1 : extras.getInt(IntentExtraField.deck_id.name(), -1);
		category = extras == null ? null : (GraspCategory) extras.getParcelable(IntentExtraField.category.name());
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
			actionBar.setDisplayHomeAsUpEnabled(true);

		if (deckId == -1) {
			if (category == null) {
				finish();
				return;
			}
			decksView = new GraspDecksView(this, category, deckItemHandler, null);
			setContentView(decksView);
			if (actionBar != null)
				actionBar.setTitle(category.getName());
			return;
		}

		CardBox.getInstance(this).cleanCardboxes();
		studyView = new GraspNewStudyView(this, deckId);
		setContentView(studyView);
		updateTitle();

		Intent result = new Intent();
		result.putExtra(IntentExtraField.deck_id.name(), deckId);
		setResult(RESULT_OK, result);

		((UBAndroid) getApplication()).logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.grasp_study, "" + deckId,
				getClass().getSimpleName(), "");

		if (!studyView.hasDeck() && getConnectionType(this) != -1) {
			studyView.showMessage(getString(R.string.grasp_study_loading));
			SyncGrasp.getInstance(this).sync(false, new Handler(Looper.getMainLooper(), new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					if (!isFinishing()) {
						studyView.load();
						updateTitle();
					}
					return true;
				}
			}));
		}
	}

	// a deck tapped in the decks list: study it
	private final Handler deckItemHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			DeckOld deck = (DeckOld) msg.obj;
			if (deck != null) {
				Intent intent = new Intent(GraspStudyActivity.this, GraspStudyActivity.class);
				intent.putExtra(IntentExtraField.deck_id.name(), deck.getID());
				intent.putExtra(IntentExtraField.category.name(), category);
				startActivityForResult(intent, REQUEST_STUDY);
			}
			return true;
		}
	});

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (data != null && data.getStringExtra(IntentExtraField.go_home.name()) != null) {
			return;
		} else if (decksView == null) {
			return;
		} else if (requestCode == REQUEST_STUDY) {
			if (data != null)
				decksView.updateDeck(data.getIntExtra(IntentExtraField.deck_id.name(), -1));
		} else if (requestCode == REQUEST_ADD_REMOVE_DECKS) {
			// back from the page where decks are added or removed
			decksView.updateDecksFromWeb(this, category);
		}
	}

	@Override
	protected void onDestroy() {
		if (decksView != null)
			decksView.unbind(this);
		super.onDestroy();
	}

	private void updateTitle() {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar == null)
			return;
		if (studyView.hasDeck())
			actionBar.setTitle(studyView.getDeck().getName());
		else if (category != null)
			actionBar.setTitle(category.getName());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
