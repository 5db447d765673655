package com.quanetix.android.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanetix.android.IndexAndRecActivity;
import com.quanetix.android.R;
import com.quanetix.android.RecordActivity;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.flashcards.CardBox;
import com.quanetix.android.flashcards.GraspDatabaseHelper;
import com.quanetix.android.flashcards.Models.CardboxEntry;
import com.quanetix.android.flashcards.Models.Deck;
import com.quanetix.android.flashcards.Models.FlashCard;
import com.quanetix.android.flashcards.Models.FlashcardData;
import com.quanetix.android.record.IndexRecord;
import com.quanetix.android.record.RecordUrl;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Studies one deck of grasp_db with its Leitner cardbox: the cards come in order of their
 * compartment (least learned first), then of their place in it. Each card shows its question;
 * the answer (text, a link to a record, an image) and the note show on request, and the user says
 * whether he knew it: a known card moves up one compartment, a missed one back to the first. The
 * cardbox keeps each card's compartment and place between sessions.
 */
public class GraspNewStudyView extends LinearLayout {

	private final Activity activity;
	private final int deckId;
	private Deck deck = null;
	private final ArrayList<FlashCard> session = new ArrayList<FlashCard>();
	private final HashMap<Integer, Integer> compartments = new HashMap<Integer, Integer>();
	private int current = 0;
	private int knewCount = 0;

	private final TextView deckTV, countTV, boxTV, questionTV, answerTV, noteTV, messageTV;
	private final ImageView answerIV;
	private final Button linkB, showB, knewB, missedB, restartB;
	private final View answerLL;

	public GraspNewStudyView(Activity activity, int deckId) {
		super(activity);
		this.activity = activity;
		this.deckId = deckId;
		setOrientation(VERTICAL);
		LayoutInflater.from(activity).inflate(R.layout.grasp_study_ll, this, true);
		deckTV = (TextView) findViewById(R.id.grasp_study_deck_tv);
		countTV = (TextView) findViewById(R.id.grasp_study_count_tv);
		boxTV = (TextView) findViewById(R.id.grasp_study_box_tv);
		questionTV = (TextView) findViewById(R.id.grasp_study_question_tv);
		answerLL = findViewById(R.id.grasp_study_answer_ll);
		answerTV = (TextView) findViewById(R.id.grasp_study_answer_tv);
		answerIV = (ImageView) findViewById(R.id.grasp_study_answer_iv);
		noteTV = (TextView) findViewById(R.id.grasp_study_note_tv);
		messageTV = (TextView) findViewById(R.id.grasp_study_message_tv);
		linkB = (Button) findViewById(R.id.grasp_study_link_b);
		showB = (Button) findViewById(R.id.grasp_study_show_b);
		knewB = (Button) findViewById(R.id.grasp_study_knew_b);
		missedB = (Button) findViewById(R.id.grasp_study_missed_b);
		restartB = (Button) findViewById(R.id.grasp_study_restart_b);

		showB.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showAnswer();
			}
		});
		knewB.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				answer(true);
			}
		});
		missedB.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				answer(false);
			}
		});
		restartB.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startSession();
			}
		});
		load();
	}

	public boolean hasDeck() {
		return deck != null;
	}

	public Deck getDeck() {
		return deck;
	}

	/** Reads the deck from grasp_db and starts a session; without it, says the deck is not here. */
	public void load() {
		deck = GraspDatabaseHelper.getInstance(activity).getDeck(deckId);
		if (deck == null) {
			showMessage(activity.getString(R.string.grasp_study_no_deck));
			return;
		}
		deckTV.setText(deck.getName());
		startSession();
	}

	/** Shows text in place of a card (while the deck loads, or when there is none). */
	public void showMessage(String text) {
		setCardViews(false);
		showB.setVisibility(GONE);
		restartB.setVisibility(GONE);
		messageTV.setVisibility(VISIBLE);
		messageTV.setText(text);
	}

	private void startSession() {
		session.clear();
		compartments.clear();
		GraspDatabaseHelper db = GraspDatabaseHelper.getInstance(activity);
		final HashMap<Integer, Integer> positions = new HashMap<Integer, Integer>();
		for (FlashCard card : deck.getFlashCards().values()) {
			CardboxEntry entry = db.getCardboxEntry(deckId, card.getId());
			// A card with no cardbox entry counts as compartment 0, place 0, so it comes with the
			// first compartment.
			compartments.put(card.getId(), entry == null ? 0 : entry.getCompartment());
			positions.put(card.getId(), entry == null ? 0 : entry.getPosition());
			session.add(card);
		}
		Collections.sort(session, new Comparator<FlashCard>() {
			@Override
			public int compare(FlashCard a, FlashCard b) {
				// Unboxing is sound here because every card in the session got both a compartment
				// and a place in the loop above.
				int r = Integer.compare(compartments.get(a.getId()), compartments.get(b.getId()));
				if (r == 0)
					r = Integer.compare(positions.get(a.getId()), positions.get(b.getId()));
				// Equal compartment and place fall back to the card id, so the order is the same
				// each time.
				return r != 0 ? r : Integer.compare(a.getId(), b.getId());
			}
		});
		current = 0;
		knewCount = 0;
		if (session.isEmpty())
			showMessage(activity.getString(R.string.grasp_study_empty));
		else
			showCard();
	}

	private void setCardViews(boolean visible) {
		int v = visible ? VISIBLE : GONE;
		countTV.setVisibility(v);
		boxTV.setVisibility(v);
		questionTV.setVisibility(v);
		// The answer and the knew/missed buttons are always hidden here; showAnswer alone shows
		// them.
		answerLL.setVisibility(GONE);
		knewB.setVisibility(GONE);
		missedB.setVisibility(GONE);
	}

	private void showCard() {
		// Past the last card the session ends with the summary.
		if (current >= session.size()) {
			showSummary();
			return;
		}
		FlashCard card = session.get(current);
		setCardViews(true);
		messageTV.setVisibility(GONE);
		restartB.setVisibility(GONE);
		showB.setVisibility(VISIBLE);
		countTV.setText(activity.getString(R.string.grasp_study_card_count, current + 1, session.size()));
		// Compartments are shown counting from 1: compartment 0 of 5 reads "1 of 5".
		boxTV.setText(activity.getString(R.string.grasp_study_box, compartments.get(card.getId()) + 1, deck.getNumCompartments()));
		questionTV.setText(textOf(card.getQuestion()));
	}

	private void showAnswer() {
		final FlashCard card = session.get(current);
		showB.setVisibility(GONE);
		answerLL.setVisibility(VISIBLE);
		knewB.setVisibility(VISIBLE);
		missedB.setVisibility(VISIBLE);

		FlashcardData answer = card.getAnswer();
		// A null answer gets type "", which matches no type and ends in the text branch as empty
		// text.
		String type = answer == null ? "" : answer.getType();
		answerIV.setVisibility(GONE);
		linkB.setVisibility(GONE);
		if (FlashCard.DATA_TYPE_APP_LINK.equals(type)) {
			// The answer's text is the record url. The title comes from the card's category, and
			// the url itself is shown when there is no category or no title.
			final String url = textOf(answer).toString();
			final ContentCategory cat = CategoriesDB.getCategoriesDB(activity).getCategory(activity, card.getCatcode());
			String title = cat == null ? null : cat.getTitleFromRecordId(activity, new RecordUrl(url).getCode());
			answerTV.setText(activity.getString(R.string.grasp_study_see_record, title != null ? title : url));
			linkB.setVisibility(VISIBLE);
			linkB.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(activity, UBActivity.getTabMode() ? IndexAndRecActivity.class : RecordActivity.class);
					intent.putExtra(UBActivity.IntentExtraField.record.name(), new IndexRecord(new RecordUrl(url), cat));
					activity.startActivityForResult(intent, 0);
				}
			});
		} else if (FlashCard.DATA_TYPE_IMAGE_JPEG.equals(type) && answer.getData() != null) {
			// When decoding fails the bitmap is null and the answer area stays empty.
			Bitmap bm = BitmapFactory.decodeByteArray(answer.getData(), 0, answer.getData().length);
			answerTV.setText("");
			if (bm != null) {
				answerIV.setImageBitmap(bm);
				answerIV.setVisibility(VISIBLE);
			}
		} else {
			answerTV.setText(textOf(answer));
		}

		FlashcardData note = card.getNote();
		CharSequence noteText = textOf(note);
		// An empty note is hidden but still set, so no earlier card's note is left behind.
		noteTV.setVisibility(noteText.length() > 0 ? VISIBLE : GONE);
		noteTV.setText(activity.getString(R.string.grasp_study_note, noteText));
	}

	/** Moves the card in the cardbox: up one compartment when known, back to the first when missed. */
	private void answer(boolean knew) {
		FlashCard card = session.get(current);
		GraspDatabaseHelper db = GraspDatabaseHelper.getInstance(activity);
		// Clamped at 0 so a deck with no compartments still gives a valid index. Example: with 5
		// compartments a known card goes 2 -> 3, stays at 4, and a missed one goes to 0.
		int last = Math.max(deck.getNumCompartments() - 1, 0);
		int compartment = knew ? Math.min(compartments.get(card.getId()) + 1, last) : 0;
		// At least one compartment is asked for so that row 0 exists. The card's new place is one
		// past info[compartment][1].
		int[][] info = db.getCardBoxInfo(deckId, Math.max(deck.getNumCompartments(), 1));
		int position = info[compartment][1] + 1;
		db.addOrUpdateCardboxEntry(new CardboxEntry(deckId, card.getId(), compartment, position));
		// Kept in step with the stored entry for the rest of this session; a restart reads the
		// cardbox again.
		compartments.put(card.getId(), compartment);
		if (knew)
			knewCount++;
		current++;
		showCard();
	}

	private void showSummary() {
		setCardViews(false);
		showB.setVisibility(GONE);
		restartB.setVisibility(VISIBLE);
		messageTV.setVisibility(VISIBLE);
		messageTV.setText(activity.getString(R.string.grasp_study_summary, knewCount, session.size(),
				CardBox.getInstance(activity).getProgress(deck)));
	}

	private static CharSequence textOf(FlashcardData data) {
		if (data == null || data.getData() == null)
			return "";
		// Card bytes are read as UTF-8; only the HTML type is parsed as markup.
		String text = new String(data.getData(), StandardCharsets.UTF_8);
		if (FlashCard.DATA_TYPE_TEXT_HTML.equals(data.getType()))
			return Html.fromHtml(text);
		return text;
	}
}
