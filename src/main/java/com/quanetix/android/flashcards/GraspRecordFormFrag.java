package com.quanetix.android.flashcards;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.flashcards.Models.Deck;
import com.quanetix.android.record.IndexRecordSection;
import com.quanetix.android.utility.PropsLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds a flashcard made from a record to one of the user's own decks, through the deck API
 * (SyncGrasp): the user picks a deck (or names a new one, created first), the part of the record
 * the card points to (the whole record or one of its sections), and writes the question, which
 * the server suggests for that part, and an optional note. The card's answer is the link to that
 * part of the record.
 */
public class GraspRecordFormFrag extends DialogFragment {

	/**
	 * Everything the dialog needs travels in its arguments, so a recreated fragment can rebuild
	 * the form.
	 */
	private static final String ARG_TITLE = "title";
	private static final String ARG_CAT_CODE = "catCode";
	private static final String ARG_REC_CODE = "recCode";
	private static final String ARG_ANCHOR = "anchor";
	private static final String ARG_SECTIONS = "sections";

	private int catCode;
	private int recCode;
	private final ArrayList<String> pages = new ArrayList<String>();
	private List<Deck> decks = new ArrayList<Deck>();
	private String suggestedQuestion = "";

	private Spinner deckSp, sectionSp;
	private EditText newDeckET, questionET, noteET;
	private TextView messageTV;
	private ProgressBar progressBar;
	private Button addB;

	public static GraspRecordFormFrag newInstance(String title, int catCode, int recCode, String anchor,
												  ArrayList<IndexRecordSection> sections) {
		GraspRecordFormFrag frag = new GraspRecordFormFrag();
		Bundle args = new Bundle();
		args.putString(ARG_TITLE, title);
		args.putInt(ARG_CAT_CODE, catCode);
		args.putInt(ARG_REC_CODE, recCode);
		args.putString(ARG_ANCHOR, anchor);
		// A null list becomes an empty one, so onCreateView can loop over the sections without a
		// null check.
		args.putParcelableArrayList(ARG_SECTIONS, sections == null ? new ArrayList<IndexRecordSection>() : sections);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final Context context = getActivity();
		Bundle args = getArguments();
		catCode = args.getInt(ARG_CAT_CODE);
		recCode = args.getInt(ARG_REC_CODE);
		String anchor = args.getString(ARG_ANCHOR);
		ArrayList<IndexRecordSection> sections = args.getParcelableArrayList(ARG_SECTIONS);
		if (getDialog() != null)
			getDialog().setTitle(args.getString(ARG_TITLE));

		View v = inflater.inflate(R.layout.grasp_record_form, container, false);
		deckSp = (Spinner) v.findViewById(R.id.grasp_form_deck_sp);
		newDeckET = (EditText) v.findViewById(R.id.grasp_form_new_deck_et);
		sectionSp = (Spinner) v.findViewById(R.id.grasp_form_section_sp);
		questionET = (EditText) v.findViewById(R.id.grasp_form_question_et);
		noteET = (EditText) v.findViewById(R.id.grasp_form_note_et);
		messageTV = (TextView) v.findViewById(R.id.grasp_form_message_tv);
		progressBar = (ProgressBar) v.findViewById(R.id.grasp_form_pb);
		addB = (Button) v.findViewById(R.id.grasp_form_add_b);

		// the user's own decks, then a new one
		decks = GraspDatabaseHelper.getInstance(context).getCreatedDecks();
		ArrayList<String> deckNames = new ArrayList<String>();
		for (Deck d : decks)
			deckNames.add(d.getName());
		deckNames.add(getString(R.string.grasp_form_new_deck));
		deckSp.setAdapter(spinnerAdapter(context, deckNames));
		deckSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Position decks.size() is the new-deck entry, the only one that needs a title
				// typed.
				newDeckET.setVisibility(position == decks.size() ? View.VISIBLE : View.GONE);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// Set before any selection is reported. With no decks, the new-deck entry is the only one,
		// so its field must show at once.
		newDeckET.setVisibility(decks.isEmpty() ? View.VISIBLE : View.GONE);

		// the whole record, then each section; the section the reader is at comes first selected
		ArrayList<String> sectionTitles = new ArrayList<String>();
		sectionTitles.add(getString(R.string.grasp_form_whole_record));
		pages.clear();
		// pages runs index for index with sectionTitles, and position 0 is the whole record.
		pages.add("");
		int selected = 0;
		for (IndexRecordSection s : sections) {
			// A section without a page or a title is left out of both lists, so the indexes stay
			// aligned.
			if (s.page == null || s.title == null)
				continue;
			sectionTitles.add(s.title);
			pages.add(s.page);
			// The reader's anchor has the form "page" + the section's page.
			if (anchor != null && anchor.equals("page" + s.page))
				selected = pages.size() - 1;
		}
		sectionSp.setAdapter(spinnerAdapter(context, sectionTitles));
		sectionSp.setSelection(selected);
		sectionSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				suggestQuestion(pages.get(position));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		v.findViewById(R.id.grasp_form_cancel_b).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});
		addB.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				submit();
			}
		});
		return v;
	}

	private static ArrayAdapter<String> spinnerAdapter(Context context, ArrayList<String> items) {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		return adapter;
	}

	/** Asks the server for a question about page; it fills the field unless the user wrote his own. */
	private void suggestQuestion(String page) {
		// The handler runs on the main thread, so the callback may touch views. isAdded drops
		// replies that arrive after the dialog has closed.
		SyncGrasp.getInstance(getActivity()).getQuestionText(recCode, page, new Handler(Looper.getMainLooper(), new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				String question = (String) msg.obj;
				if (!isAdded() || question == null)
					return true;
				String typed = questionET.getText().toString().trim();
				// The field is overwritten only while it is empty or still holds the last
				// suggestion. If the user has typed their own question, it stays.
				if (typed.length() == 0 || typed.equals(suggestedQuestion)) {
					questionET.setText(question);
					suggestedQuestion = question;
				}
				return true;
			}
		}));
	}

	private void submit() {
		final Context context = getActivity();
		final String question = questionET.getText().toString().trim();
		if (question.length() == 0) {
			showMessage(getString(R.string.grasp_form_need_question));
			return;
		}
		// All three checks run before anything is sent, and none of them marks the form busy.
		if (!PropsLoader.getProperties(context).containsCustomerKey()) {
			showMessage(getString(R.string.grasp_form_need_account));
			return;
		}
		if (UBActivity.getConnectionType(context) == -1) {
			showMessage(getString(R.string.grasp_form_no_connection));
			return;
		}
		// Math.max turns a position of -1 (nothing selected) into 0, the whole record.
		final String page = pages.get(Math.max(sectionSp.getSelectedItemPosition(), 0));
		final String note = noteET.getText().toString().trim();
		int deckPos = deckSp.getSelectedItemPosition();
		// Any position outside the decks list means the new-deck entry.
		if (deckPos >= 0 && deckPos < decks.size()) {
			// Busy disables the add button until a reply comes back, so a second tap cannot send
			// the card twice.
			setBusy(true);
			addCard(decks.get(deckPos), page, question, note);
			return;
		}
		String title = newDeckET.getText().toString().trim();
		if (title.length() == 0) {
			showMessage(getString(R.string.grasp_form_need_deck_title));
			return;
		}
		setBusy(true);
		SyncGrasp.getInstance(context).createDeck(title, "", null, new Handler(Looper.getMainLooper(), new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				if (!isAdded())
					return true;
				// A success (what 1) carries a string in obj that getDeck looks up in grasp_db. If
				// that lookup finds nothing, it counts as a failure.
				Deck deck = msg.what == 1 && msg.obj != null
						? GraspDatabaseHelper.getInstance(context).getDeck((String) msg.obj) : null;
				if (deck == null) {
					setBusy(false);
					// On failure, the server's text is shown when it is non-empty; otherwise a
					// generic message.
					showMessage(msg.what == 0 && msg.obj != null && ((String) msg.obj).length() > 0
							? (String) msg.obj : getString(R.string.grasp_form_failed));
					return true;
				}
				decks = GraspDatabaseHelper.getInstance(context).getCreatedDecks();
				addCard(deck, page, question, note);
				return true;
			}
		}));
	}

	/**
	 * Every reply clears busy; success shows a toast naming the deck and closes the dialog.
	 */
	private void addCard(final Deck deck, String page, String question, String note) {
		final Context context = getActivity();
		SyncGrasp.getInstance(context).createQuestion(catCode, recCode, page, question, note, deck,
				new Handler(Looper.getMainLooper(), new Handler.Callback() {
					@Override
					public boolean handleMessage(Message msg) {
						if (!isAdded())
							return true;
						setBusy(false);
						if (msg.what == 1) {
							Toast.makeText(context, getString(R.string.grasp_form_card_added, deck.getName()), Toast.LENGTH_SHORT).show();
							dismiss();
						} else {
							showMessage(msg.obj != null && ((String) msg.obj).length() > 0
									? (String) msg.obj : getString(R.string.grasp_form_failed));
						}
						return true;
					}
				}));
	}

	private void setBusy(boolean busy) {
		progressBar.setVisibility(busy ? View.VISIBLE : View.GONE);
		addB.setEnabled(!busy);
		// The message is hidden only when going busy; otherwise an earlier message stays on
		// screen.
		if (busy)
			messageTV.setVisibility(View.GONE);
	}

	private void showMessage(String text) {
		messageTV.setText(text);
		messageTV.setVisibility(View.VISIBLE);
	}
}
