package com.quanetix.android.flashcards;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.quanetix.android.UBActivity;
import com.quanetix.android.flashcards.Models.CardboxEntry;
import com.quanetix.android.flashcards.Models.CardboxModel;
import com.quanetix.android.flashcards.Models.Deck;
import com.quanetix.android.flashcards.Models.FlashCard;
import com.quanetix.android.flashcards.Models.FlashcardData;
import com.quanetix.android.flashcards.Models.GraspCourse;
import com.quanetix.android.model.GraspDecksModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Database helper for the grasp service
 **/
public class GraspDatabaseHelper extends SQLiteOpenHelper {

    /** Tag **/
    private final static String TAG = "GRASP_NEW";

	// Instance of the database helper
	private static GraspDatabaseHelper sInstance;

	public final static String FLASHCARDS_ORDER = "flashcards-order";	
	
	// Drops the current instance
	public static void resetInstance() {
		// The old helper is not closed here. The next getInstance call builds a new one.
		sInstance = null;
	}

	// If no database instance is present, create one
	public static synchronized GraspDatabaseHelper getInstance(Context context) {
		// Use the application context, which will ensure that you
		// don't accidentally leak an Activity's context.
		if (sInstance == null) {
			// The application context outlives any Activity, so the singleton does not hold a
			// screen alive.
			sInstance = new GraspDatabaseHelper(context.getApplicationContext());
		}
		return sInstance;
	}

	// Database version
	private static final int DATABASE_VERSION = 22;

	// Database name
	private static final String DATABASE_NAME = "grasp_db";

	// Decks table
	private static final String TABLE_DECKS = "decks";
    private static final String KEY_DECK_ID = "id";
    private static final String KEY_DECK_KEY = "deck_key";
    private static final String KEY_DECK_NAME = "name";
    private static final String KEY_DECK_DESCRIPTION = "description";
    private static final String KEY_DECK_NUM_COMPARTMENTS = "num_compartments";
    private static final String KEY_DECK_DATE = "date";
    private static final String KEY_DECK_CREATOR = "deck_creator";
    private static final String KEY_DECK_CREATED = "created";
    /**
     * The same column name "time" is used both by the last sync table and by the decks table
     * (KEY_DECK_TIME).
     */
    private static final String KEY_LAST_SYNC = "time";
    private static final String KEY_DECK_SUBS = "subs";
    private static final String KEY_DECK_LIKES = "likes";
    /**
     * This matches KEY_LAST_SYNC. The two constants refer to columns in different tables.
     */
    private static final String KEY_DECK_TIME = "time";
    private static final String KEY_DECK_PUBLIC = "public_deck";
    private static final String KEY_DECK_ACTIVE_USER_LIKES = "user_likes";
    private static final String KEY_DECK_COURSE_ID = "course_id";

    // Last sync and sort order tables
    private static final String TABLE_LAST_SYNC_TIME = "LASTSYNC_TABLE";
    private static final String TABLE_SORT = "sort_order";

    // Grasp courses
    private static final String TABLE_GRASP_COURSES = "grasp_courses";
    private static final String KEY_COURSE_ID = "id";
    private static final String KEY_COURSE_NAME = "course_name";

    // Content categories
    private static final String TABLE_GRASP_CATEGORIES = "grasp_content_categories";
    /**
     * Both the categories table and the flashcards table use a column named "catcode".
     */
    private static final String KEY_CATEGORY_CATCODE = "catcode";

    // Sort order
    private static final String KEY_SORT_ORDER = "sortorder";

	// Flashcards table
	private static final String TABLE_FLASHCARDS = "flashcards";
    private static final String KEY_FLASHCARD_ID = "id";
    private static final String KEY_FLASHCARD_DECK_ID = "deck_id";
    private static final String KEY_FLASHCARD_TITLE = "title";
    private static final String KEY_FLASHCARD_CATCODE = "catcode";
    private static final String KEY_FLASHCARD_QUESTION = "question";
    private static final String KEY_FLASHCARD_ANSWER = "answer";
    private static final String KEY_FLASHCARD_NOTE = "note";

	// Flashcard data table
	private static final String TABLE_FLASHCARDS_DATA = "flashcards_data";
    private static final String KEY_FLASHCARD_DATA_ID = "id";
    private static final String KEY_FLASHCARD_DATA_FLASHCARD_ID = "flashcard_id";
    private static final String KEY_FLASHCARD_DATA_TYPE = "type";
    private static final String KEY_FLASHCARD_DATA_DATA = "data";

	// Cardbox table
	private static final String TABLE_CARDBOX = "cardboxes";
    private static final String KEY_CARDBOX_DECK_ID= "deck_id";
    private static final String KEY_CARDBOX_FLASHCARD_ID= "flashcard_id";
    private static final String KEY_CARDBOX_COMPARTMENT = "compartment";
    private static final String KEY_CARDBOX_POSITION = "position";

    // Context of the database
    private Context context;

	private GraspDatabaseHelper(Context context){
		// The file path is built from the app data directory plus the name, not from the name
		// alone. The directory string must therefore end with a separator.
		super(context, UBActivity.getDataDir(context) + DATABASE_NAME, null,
                DATABASE_VERSION);
        this.context = context;
	}

    @Override
    public void onConfigure(SQLiteDatabase db) {super.onConfigure(db);}

	/**
	 * Creates all tables for a fresh install. onUpgrade also calls it after dropping every table.
	 */
	public void onCreate(SQLiteDatabase db) {

        // Execute deck creation query
		String CREATE_DECKS_TABLE =
                "CREATE TABLE " + TABLE_DECKS + "("
                    + KEY_DECK_ID + " INT(11) PRIMARY KEY,"
                    + KEY_DECK_KEY + " VARCHAR(11),"
                    + KEY_DECK_NAME + " VARCHAR(100),"
                    + KEY_DECK_DESCRIPTION + " TEXT,"
                    + KEY_DECK_NUM_COMPARTMENTS + " INT(11),"
                    + KEY_DECK_DATE + " DATE,"
                    + KEY_DECK_TIME + " INTEGER,"
                    + KEY_DECK_CREATOR + " VARCHAR(32),"
                    + KEY_DECK_CREATED + " BOOLEAN NOT NULL,"
                    + KEY_DECK_SUBS + " INTEGER,"
				    + KEY_DECK_LIKES + " INTEGER,"
                    + KEY_DECK_PUBLIC+ " BOOLEAN,"
                    + KEY_DECK_ACTIVE_USER_LIKES + " BOOLEAN,"
                    + KEY_DECK_COURSE_ID + " INT(11) NOT NULL"
                    + ")";
		db.execSQL(CREATE_DECKS_TABLE);

        // Execute flashcard creation query
        String CREATE_FLASHCARDS_TABLE =
                "CREATE TABLE " + TABLE_FLASHCARDS + "("
                    + KEY_FLASHCARD_ID + " INT(11) NOT NULL PRIMARY KEY,"
                    + KEY_FLASHCARD_DECK_ID + " INT(11),"
                    + KEY_FLASHCARD_TITLE + " VARCHAR(100),"
                    + KEY_FLASHCARD_CATCODE + " INT(11),"
                    + KEY_FLASHCARD_QUESTION + " INT(11),"
                    + KEY_FLASHCARD_ANSWER + " INT(11),"
                    + KEY_FLASHCARD_NOTE + " INT(11)" + ")";
        db.execSQL(CREATE_FLASHCARDS_TABLE);

        // Execute flashcard data creation query
        String CREATE_FLASHCARDS_DATA_TABLE =
                "CREATE TABLE " + TABLE_FLASHCARDS_DATA + "("
                    + KEY_FLASHCARD_DATA_ID + " INT(11) PRIMARY KEY,"
                    + KEY_FLASHCARD_DATA_FLASHCARD_ID + " INT(11),"
                    + KEY_FLASHCARD_DATA_TYPE + " VARCHAR(100),"
                    + KEY_FLASHCARD_DATA_DATA + " blob)";
        db.execSQL(CREATE_FLASHCARDS_DATA_TABLE);

        // Execute cardbox entry creation query
        String CREATE_CARDBOX_TABLE =
                "CREATE TABLE " + TABLE_CARDBOX + "("
                    + KEY_CARDBOX_DECK_ID + " INT(11),"
                    + KEY_CARDBOX_FLASHCARD_ID + " INT(11),"
                    + KEY_CARDBOX_COMPARTMENT + " INT(11),"
                    + KEY_CARDBOX_POSITION + " INT(11), PRIMARY KEY (" + KEY_CARDBOX_DECK_ID + ", " + KEY_CARDBOX_FLASHCARD_ID + ")" + ")";
        db.execSQL(CREATE_CARDBOX_TABLE);

        // Execute sort order creation query
        String CREATE_SORT_ORDER_TABLE =
                "CREATE TABLE " + TABLE_SORT + "("
                    + KEY_SORT_ORDER + " INT(11)"
                    + ")";
        db.execSQL(CREATE_SORT_ORDER_TABLE);

        // Execute content categories creation query
        String CREATE_CONTENT_CATEGORIES_TABLE =
                "CREATE TABLE " + TABLE_GRASP_CATEGORIES + "("
                    + KEY_CATEGORY_CATCODE + " INT(11) PRIMARY KEY"
                    + ")";
        db.execSQL(CREATE_CONTENT_CATEGORIES_TABLE);

        // Execute grasp courses creation query
        String CREATE_GRASP_COURSES_TABLE =
                "CREATE TABLE " + TABLE_GRASP_COURSES + "("
                    + KEY_COURSE_ID + " INT(11) PRIMARY KEY, "
                    + KEY_COURSE_NAME + " VARCHAR(255) NOT NULL UNIQUE"
                    + ")";
        db.execSQL(CREATE_GRASP_COURSES_TABLE);

        // Execute last sync table creation query
        String CREATE_LAST_SYNC_TABLE =
                "CREATE TABLE " + TABLE_LAST_SYNC_TIME + "("
                    + KEY_LAST_SYNC + " LONG" + ")";
        db.execSQL(CREATE_LAST_SYNC_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// Check if a new database version is available
		if (oldVersion != newVersion) {

			// Delete grasp database
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_DECKS);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_FLASHCARDS);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_FLASHCARDS_DATA);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_CARDBOX);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_SORT);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_GRASP_CATEGORIES);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_GRASP_COURSES);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_LAST_SYNC_TIME);

			// Re-init and create grasp database
			onCreate(db);
		}
	}

	// Add a new grasp course in the courses table
    public void addGraspCourse(int courseId, String courseName) {

        SQLiteDatabase db = getWritableDatabase();
        // A failed insert is logged and rolled back, and is not reported to the caller.
        db.beginTransaction();
        try {

            // Create content values to insert
            ContentValues values = new ContentValues();
            values.put(KEY_COURSE_ID, courseId);
            values.put(KEY_COURSE_NAME, courseName);

            // Notice OnConflictStrategy
            db.insertWithOnConflict(TABLE_GRASP_COURSES, null, values, SQLiteDatabase.CONFLICT_IGNORE);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.d(TAG, "Error while trying to add grasp category", e);
        } finally {
            db.endTransaction();
        }
    }

    // Clears the grasp courses
    public void clearGraspCourses() {

        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete(TABLE_GRASP_COURSES, null, null);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.d(TAG, "Error while trying to delete grasp courses");
        } finally {
            db.endTransaction();
        }
    }

	// Add a new grasp category in the categories table
	public void addGraspCategory(int catCode) {

        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {

            // Create content values to insert
            ContentValues values = new ContentValues();
            values.put(KEY_CATEGORY_CATCODE, catCode);

            // Notice OnConflictStrategy
            db.insertWithOnConflict(TABLE_GRASP_CATEGORIES, null, values, SQLiteDatabase.CONFLICT_IGNORE);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.d(TAG, "Error while trying to add grasp category", e);
        } finally {
            db.endTransaction();
        }
	}

	// Clears the grasp categories
    public void clearGraspCategories() {

        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete(TABLE_GRASP_CATEGORIES, null, null);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.d(TAG, "Error while trying to delete grasp categories");
        } finally {
            db.endTransaction();
        }
    }

	// Is grasp category
	public boolean isGraspCategory(int catCode) {

		// Used query
		String GET_GRASP_CATEGORY_QUERY =
				String.format("SELECT * FROM %s WHERE %s = ?",
						TABLE_GRASP_CATEGORIES, KEY_CATEGORY_CATCODE);

		// Execute query and get cursor
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(GET_GRASP_CATEGORY_QUERY,
				new String[] { "" + catCode });

		// Only whether a row exists matters here, so no columns are read.
		try {
			// Get first entry
			return cursor.moveToFirst();
		} finally {

			// Close cursor if still open
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}

 	// Insert or update a deck with its flashcards
	public void addOrUpdateDeck(Deck deck) {

        // Get database instance and deck
        SQLiteDatabase db = getWritableDatabase();
        // The previous copy is read before the transaction starts. It is needed to find the
        // flashcards that the incoming deck has dropped. It is null for a deck that has never been
        // stored.
        Deck oldDeck = getDeck(deck.getId());

		db.beginTransaction();
		try {

            // Create content values to insert
            ContentValues decksValues = new ContentValues();

            // Insert all values from deck
            decksValues.put(KEY_DECK_ID, deck.getId());
            decksValues.put(KEY_DECK_KEY, deck.getDeckKey());
            decksValues.put(KEY_DECK_NAME, deck.getName());
            decksValues.put(KEY_DECK_DESCRIPTION, deck.getDescription());
            decksValues.put(KEY_DECK_NUM_COMPARTMENTS, deck.getNumCompartments());
            // The date is stored as its toString text. A null date throws here, and the whole deck
            // write is rolled back.
            decksValues.put(KEY_DECK_DATE, deck.getDate().toString());
            decksValues.put(KEY_DECK_TIME, deck.getTime());
            decksValues.put(KEY_DECK_CREATOR, deck.getCreator());
            // A Boolean put into ContentValues is stored as 1 or 0. The readers compare against 1
            // and query created = "1".
            decksValues.put(KEY_DECK_CREATED, deck.getCreatedByMe());
            decksValues.put(KEY_DECK_LIKES, deck.getLikes());
            decksValues.put(KEY_DECK_SUBS, deck.getSubs());
            decksValues.put(KEY_DECK_PUBLIC, deck.isPublicDeck());
            decksValues.put(KEY_DECK_ACTIVE_USER_LIKES, deck.doesUserLike());
            decksValues.put(KEY_DECK_COURSE_ID, deck.getCourseId());

            // Update decks table and insert deck if no rows affected
            int rows = db.update(TABLE_DECKS, decksValues, KEY_DECK_ID + "= ?", new String[] { Integer.toString(deck.getId()) });
            // The deck id is the primary key, so the update touches either 0 or 1 row. When it
            // touches none, the row is inserted. If that insert fails, it throws, the catch below
            // swallows it, and endTransaction rolls back every step of this method.
            if (rows != 1) {
                db.insertOrThrow(TABLE_DECKS, null, decksValues);
            }

            // Remove old flashcards if not included in the deck anymore
            if (oldDeck != null) {
                // The old cards are copied into a new list so that removeAll does not change the
                // old deck's own map. Whether a card counts as still present depends on
                // FlashCard's equals.
                List<FlashCard> removeCards = new ArrayList<>(oldDeck.getFlashCards().values());
                removeCards.removeAll(deck.getFlashCards().values());
                for (FlashCard removeCard : removeCards) {
                    // removeFlashcard opens its own transaction, which nests inside this one. If a
                    // nested transaction ends without being marked successful, the outer
                    // transaction is rolled back as well when it ends.
                    removeFlashcard(removeCard);
                }
            }

            // Add or update flashcard data after deleting old ones no longer used
            for (FlashCard flashCard : deck.getFlashCards().values()) {
                // Runs after the removals, so the data rows of dropped cards are deleted before
                // the current cards' rows are written again.
                addOrUpdateFlashcard(flashCard);
            }

            // Remove old cardbox cards not included in the deck anymore
            CardboxModel cardbox = getCardbox(deck.getId());
            List<Integer> removeCards = cardbox.getCardIds();
            // Cardbox entries are matched against the flashcard ids of the incoming deck. Entries
            // for ids the deck no longer has are removed, and every other entry is left as it is.
            removeCards.removeAll(new ArrayList<>(deck.getFlashCards().keySet()));
            for (Integer cardId : removeCards) {
                removeCardboxCard(deck.getId(), cardId);
            }

            // Cards in compartments beyond the deck's compartment count are moved to the last compartment.
            moveCardboxPositionsToLastIfGreater(deck.getId(), deck.getNumCompartments() - 1);

            // Mark transaction successful
			db.setTransactionSuccessful();
		} catch (Exception e) {
            Log.d(TAG, "Error while trying to add or update deck", e);
        } finally {
			db.endTransaction();
		}
	}

    // Insert or update a cardbox entry
    public void addOrUpdateCardboxEntry(CardboxEntry cardboxEntry) {

        // Get database instance
        SQLiteDatabase db = getWritableDatabase();

        // Try to execute the following
        db.beginTransaction();
        try {

            // Create content values to insert
            ContentValues cardboxValues = new ContentValues();

            // Insert all values from the entry
            cardboxValues.put(KEY_CARDBOX_DECK_ID, cardboxEntry.getDeckId());
            cardboxValues.put(KEY_CARDBOX_FLASHCARD_ID, cardboxEntry.getFlashcardId());
            cardboxValues.put(KEY_CARDBOX_COMPARTMENT, cardboxEntry.getCompartment());
            cardboxValues.put(KEY_CARDBOX_POSITION, cardboxEntry.getPosition());

            // Update cardboxes table and insert entry if no rows affected
            int rows = db.update(TABLE_CARDBOX, cardboxValues, KEY_CARDBOX_DECK_ID + "= ? AND " + KEY_CARDBOX_FLASHCARD_ID + " = ?",
                    new String[] {Integer.toString(cardboxEntry.getDeckId()), Integer.toString(cardboxEntry.getFlashcardId())});
            if (rows != 1) {
                // If the update found no row for this deck and flashcard, this is a new entry and
                // is inserted.
                db.insertOrThrow(TABLE_CARDBOX, null, cardboxValues);
            }

             // Mark transaction successful
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.d(TAG, "Error while trying to add or update cardbox entry", e);
        } finally {

            // End transaction
            db.endTransaction();
        }
    }

    // Insert a sort order into the database
    public void addSortOrder(int sortOrder) {

        // Get database instance
        SQLiteDatabase db = getWritableDatabase();

        // Try to execute the following
        db.beginTransaction();
        try {

            ContentValues sortOrdersValue = new ContentValues();
            sortOrdersValue.put(KEY_SORT_ORDER, sortOrder);
            // This inserts without clearing the table first, but getCurSortOrder reads only the
            // first row returned.
            db.insertOrThrow(TABLE_SORT, null, sortOrdersValue);

            // Mark transaction successful
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.d(TAG, "Error while trying to add or update cardbox entry", e);
        } finally {

            // End transaction
            db.endTransaction();
        }
    }

	/**
	 * Gets all decks created by the user
	 **/
	public List<Deck> getCreatedDecks() {

        // Prepare decks and flashcards
        List<Deck> decks = new ArrayList<>();

        // Used query
        String SELECT_CREATED_DECKS_QUERY = "SELECT " + TABLE_DECKS + ".*, IFNULL(courses." + KEY_COURSE_NAME + ", '')" + " " + KEY_COURSE_NAME + " FROM " + TABLE_DECKS
                + " " + TABLE_DECKS + " LEFT JOIN " + TABLE_GRASP_COURSES + " courses ON " + TABLE_DECKS + "." + KEY_DECK_COURSE_ID + " = courses." + KEY_COURSE_ID + " "
                + " WHERE " + KEY_DECK_CREATED + " = ?";

        // Execute query and get cursor
        SQLiteDatabase db = getReadableDatabase();
        // "1" matches decks whose created flag was stored from true.
        Cursor cursor = db.rawQuery(SELECT_CREATED_DECKS_QUERY, new String[]{"1"});

        try {

            // Get first entry
            if (cursor.moveToFirst()) {

                // Iterate and fill decks
                do {

                    // Get deck content values
                    int id = cursor.getInt(cursor.getColumnIndex(KEY_DECK_ID));
                    String deckKey = cursor.getString(cursor.getColumnIndex(KEY_DECK_KEY));
                    String name = cursor.getString(cursor.getColumnIndex(KEY_DECK_NAME));
                    String description = cursor.getString(cursor.getColumnIndex(KEY_DECK_DESCRIPTION));
                    int numCompartments = cursor.getInt(cursor.getColumnIndex(KEY_DECK_NUM_COMPARTMENTS));
                    String date = cursor.getString(cursor.getColumnIndex(KEY_DECK_DATE));
                    long time = cursor.getLong(cursor.getColumnIndex(KEY_DECK_TIME));
                    String creator = cursor.getString(cursor.getColumnIndex(KEY_DECK_CREATOR));
                    boolean created = cursor.getInt(cursor.getColumnIndex(KEY_DECK_CREATED)) == 1;
                    int subs = cursor.getInt(cursor.getColumnIndex(KEY_DECK_SUBS));
                    int likes = cursor.getInt(cursor.getColumnIndex(KEY_DECK_LIKES));
                    boolean publicDeck = cursor.getInt(cursor.getColumnIndex(KEY_DECK_PUBLIC)) == 1;
                    boolean userLikes = cursor.getInt(cursor.getColumnIndex(KEY_DECK_ACTIVE_USER_LIKES)) == 1;
                    int courseId = cursor.getInt(cursor.getColumnIndex(KEY_DECK_COURSE_ID));
                    // The alias from IFNULL is "course_name". A deck with no matching course gets
                    // an empty string rather than null.
                    String courseName = cursor.getString(cursor.getColumnIndex(KEY_COURSE_NAME));

                    // Build new deck
                    Deck deck = new Deck(id, deckKey, name, description, numCompartments, date, time, creator, created, subs, likes, publicDeck, userLikes, courseId, courseName);

                    // Add deck to the list
                    decks.add(deck);

                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.d(TAG, "Error while trying to get decks from database");
        }

        // Close cursor if still open
        finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        // Progress and flashcards are loaded after the cursor is closed, and each deck runs its
        // own further queries. Here progress is computed before the flashcards are attached.
        // getDeck does these in the opposite order.
        for (Deck deck : decks) {
            deck.setProgress(CardBox.getInstance(context).getProgress(deck));
            deck.setFlashCards(getFlashcardsForDeck(deck.getId()));
        }

		// Return decks and flashcards
		return decks;
	}

    /**
     * Gets all decks
     **/
    public List<Deck> getAllDecks() {

        // Prepare decks and flashcards
        List<Deck> decks = new ArrayList<>();

        // Used query
        String SELECT_CREATED_DECKS_QUERY = "SELECT " + TABLE_DECKS + ".*, IFNULL(courses." + KEY_COURSE_NAME + ", '')" + " " + KEY_COURSE_NAME + " FROM " + TABLE_DECKS
                + " " + TABLE_DECKS + " LEFT JOIN " + TABLE_GRASP_COURSES + " courses ON " + TABLE_DECKS + "." + KEY_DECK_COURSE_ID + " = courses." + KEY_COURSE_ID;

        // Execute query and get cursor
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(SELECT_CREATED_DECKS_QUERY, null);

        try {

            // Get first entry
            if (cursor.moveToFirst()) {

                // Iterate and fill decks
                do {

                    // Get deck content values
                    int id = cursor.getInt(cursor.getColumnIndex(KEY_DECK_ID));
                    String deckKey = cursor.getString(cursor.getColumnIndex(KEY_DECK_KEY));
                    String name = cursor.getString(cursor.getColumnIndex(KEY_DECK_NAME));
                    String description = cursor.getString(cursor.getColumnIndex(KEY_DECK_DESCRIPTION));
                    int numCompartments = cursor.getInt(cursor.getColumnIndex(KEY_DECK_NUM_COMPARTMENTS));
                    String date = cursor.getString(cursor.getColumnIndex(KEY_DECK_DATE));
                    long time = cursor.getLong(cursor.getColumnIndex(KEY_DECK_TIME));
                    String creator = cursor.getString(cursor.getColumnIndex(KEY_DECK_CREATOR));
                    boolean created = cursor.getInt(cursor.getColumnIndex(KEY_DECK_CREATED)) == 1;
                    int subs = cursor.getInt(cursor.getColumnIndex(KEY_DECK_SUBS));
                    int likes = cursor.getInt(cursor.getColumnIndex(KEY_DECK_LIKES));
                    boolean publicDeck = cursor.getInt(cursor.getColumnIndex(KEY_DECK_PUBLIC)) == 1;
                    boolean userLikes = cursor.getInt(cursor.getColumnIndex(KEY_DECK_ACTIVE_USER_LIKES)) == 1;
                    int courseId = cursor.getInt(cursor.getColumnIndex(KEY_DECK_COURSE_ID));
                    String courseName = cursor.getString(cursor.getColumnIndex(KEY_COURSE_NAME));

                    // Build new deck
                    Deck deck = new Deck(id, deckKey, name, description, numCompartments, date, time, creator, created, subs, likes, publicDeck, userLikes, courseId, courseName);

                    // Add deck to the list
                    decks.add(deck);

                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.d(TAG, "Error while trying to get decks from database");
        }

        // Close cursor if still open
        finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        for (Deck deck : decks) {
            // Progress is computed before setFlashCards, the same order as in getCreatedDecks.
            deck.setProgress(CardBox.getInstance(context).getProgress(deck));
            deck.setFlashCards(getFlashcardsForDeck(deck.getId()));
        }

        // Return decks and flashcards
        return decks;
    }

    /**
     * Gets the ids of all decks
     **/
    public List<Integer> getAllDecksIds() {

        // Prepare deck ids
        List<Integer> decks = new ArrayList<>();

        // Used query
        String SELECT_CREATED_DECKS_QUERY =
                String.format("SELECT %s FROM %s",
                        KEY_DECK_ID, TABLE_DECKS);

        // Execute query and get cursor
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(SELECT_CREATED_DECKS_QUERY, null);

        try {

            // Get first entry
            if (cursor.moveToFirst()) {

                // Iterate and fill deck ids
                do {

                    // Get deck id
                    int id = cursor.getInt(cursor.getColumnIndex(KEY_DECK_ID));

                    // Add deck id to the list
                    decks.add(id);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.d(TAG, "Error while trying to get decks from database");
        }

        // Close cursor if still open
        finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        // Return deck ids
        return decks;
    }

    public Deck getDeck(String deckKey) {

        Deck deck = null;

        // Used query
        String SELECT_DECK_QUERY = "SELECT " + TABLE_DECKS + ".*, IFNULL(courses." + KEY_COURSE_NAME + ", '')" + " " + KEY_COURSE_NAME + " FROM " + TABLE_DECKS + " " + TABLE_DECKS
                + " LEFT JOIN " + TABLE_GRASP_COURSES + " courses ON " + TABLE_DECKS + "." + KEY_DECK_COURSE_ID + " = courses." + KEY_COURSE_ID + " "
                + " WHERE " + KEY_DECK_KEY + " = ?";

        // Execute query and get cursor
        SQLiteDatabase db = getReadableDatabase();
        // Deck keys are not declared unique, so only the first matching row is used.
        Cursor cursor = db.rawQuery(SELECT_DECK_QUERY, new String[]{deckKey});

        try {

            // Get first entry
            if (cursor.moveToFirst()) {

                // Get deck content values
                int id = cursor.getInt(cursor.getColumnIndex(KEY_DECK_ID));
                // This is read back from the row rather than taken from the argument.
                String deckKeyn = cursor.getString(cursor.getColumnIndex(KEY_DECK_KEY));
                String name = cursor.getString(cursor.getColumnIndex(KEY_DECK_NAME));
                String description = cursor.getString(cursor.getColumnIndex(KEY_DECK_DESCRIPTION));
                int numCompartments = cursor.getInt(cursor.getColumnIndex(KEY_DECK_NUM_COMPARTMENTS));
                String date = cursor.getString(cursor.getColumnIndex(KEY_DECK_DATE));
                long time = cursor.getLong(cursor.getColumnIndex(KEY_DECK_TIME));
                String creator = cursor.getString(cursor.getColumnIndex(KEY_DECK_CREATOR));
                boolean created = cursor.getInt(cursor.getColumnIndex(KEY_DECK_CREATED)) == 1;
                int subs = cursor.getInt(cursor.getColumnIndex(KEY_DECK_SUBS));
                int likes = cursor.getInt(cursor.getColumnIndex(KEY_DECK_LIKES));
                boolean publicDeck = cursor.getInt(cursor.getColumnIndex(KEY_DECK_PUBLIC)) == 1;
                boolean userLikes = cursor.getInt(cursor.getColumnIndex(KEY_DECK_ACTIVE_USER_LIKES)) == 1;
                int courseId = cursor.getInt(cursor.getColumnIndex(KEY_DECK_COURSE_ID));
                String courseName = cursor.getString(cursor.getColumnIndex(KEY_COURSE_NAME));

                // Build new deck
                deck = new Deck(id, deckKeyn, name, description, numCompartments, date, time, creator, created, subs, likes, publicDeck, userLikes, courseId, courseName);
            }
        } catch (Exception e) {
            Log.d(TAG, "Error while trying to get deck from database");
        }

        // Close cursor if still open
        finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        // Fill flashcards and return deck
        if (deck != null) {
            // In this method the flashcards are attached before progress is computed.
            deck.setFlashCards(getFlashcardsForDeck(deck.getId()));
            deck.setProgress(CardBox.getInstance(context).getProgress(deck));
        }

        // Return deck
        return deck;
    }

    /**
	 * Gets a deck by deck id with its flashcards
	 **/
	public Deck getDeck(int deckId) {

		Deck deck = null;

		// Used query
		String SELECT_DECK_QUERY = "SELECT " + TABLE_DECKS + ".*, IFNULL(courses." + KEY_COURSE_NAME + ", '')" + " " + KEY_COURSE_NAME+ " FROM " + TABLE_DECKS + " " + TABLE_DECKS
                + " LEFT JOIN " + TABLE_GRASP_COURSES + " courses ON " + TABLE_DECKS + "." + KEY_DECK_COURSE_ID + " = courses." + KEY_COURSE_ID + " "
                + " WHERE " + TABLE_DECKS + "." + KEY_DECK_ID + " = ?";

		// Execute query and get cursor
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(SELECT_DECK_QUERY,
				new String[] { Integer.toString(deckId) });

		try {

			// Get first entry
			if (cursor.moveToFirst()) {

                // Get deck content values
                int id = cursor.getInt(cursor.getColumnIndex(KEY_DECK_ID));
                String deckKey = cursor.getString(cursor.getColumnIndex(KEY_DECK_KEY));
                String name = cursor.getString(cursor.getColumnIndex(KEY_DECK_NAME));
                String description = cursor.getString(cursor.getColumnIndex(KEY_DECK_DESCRIPTION));
                int numCompartments = cursor.getInt(cursor.getColumnIndex(KEY_DECK_NUM_COMPARTMENTS));
                String date = cursor.getString(cursor.getColumnIndex(KEY_DECK_DATE));
                long time = cursor.getLong(cursor.getColumnIndex(KEY_DECK_TIME));
                String creator = cursor.getString(cursor.getColumnIndex(KEY_DECK_CREATOR));
                boolean created = cursor.getInt(cursor.getColumnIndex(KEY_DECK_CREATED)) == 1;
                int subs = cursor.getInt(cursor.getColumnIndex(KEY_DECK_SUBS));
                int likes = cursor.getInt(cursor.getColumnIndex(KEY_DECK_LIKES));
                boolean publicDeck = cursor.getInt(cursor.getColumnIndex(KEY_DECK_PUBLIC)) == 1;
                boolean userLikes = cursor.getInt(cursor.getColumnIndex(KEY_DECK_ACTIVE_USER_LIKES)) == 1;
                int courseId = cursor.getInt(cursor.getColumnIndex(KEY_DECK_COURSE_ID));
                String courseName = cursor.getString(cursor.getColumnIndex(KEY_COURSE_NAME));

                // Build new deck
                deck = new Deck(id, deckKey, name, description, numCompartments, date, time, creator, created, subs, likes, publicDeck, userLikes, courseId, courseName);
 			}
		} 
		catch (Exception e) {
			Log.d(TAG, "Error while trying to get deck from database");
		} 
		
		// Close cursor if still open
		finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		
		// Fill flashcards and return deck
		if (deck != null) {
            deck.setFlashCards(getFlashcardsForDeck(deck.getId()));
            deck.setProgress(CardBox.getInstance(context).getProgress(deck));
		}

		// Return deck
		return deck;
	}

	/**
	 * Gets a flashcard by deck id and flashcard id
	 **/
	public FlashCard getFlashcard(int deckId, int flashcardId) {

		FlashCard flashCard = null;

		// Used query
		String SELECT_FLASHCARD_QUERY = String.format("SELECT * FROM %s WHERE %s = ? AND %s = ?",
				TABLE_FLASHCARDS, KEY_FLASHCARD_DECK_ID, KEY_FLASHCARD_ID);

		// Execute query and get cursor
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(SELECT_FLASHCARD_QUERY, new String[] { Integer.toString(deckId), Integer.toString(flashcardId) });

		try {

			// Get first entry
			if (cursor.moveToFirst()) {

				// Create and add flashcard with answer and question data
				int id = cursor.getInt(cursor.getColumnIndexOrThrow(KEY_FLASHCARD_ID));
				String title = cursor.getString(cursor.getColumnIndexOrThrow(KEY_FLASHCARD_TITLE));
				// This uses getColumnIndex while the other columns use getColumnIndexOrThrow.
				int catcode = cursor.getInt(cursor.getColumnIndex(KEY_FLASHCARD_CATCODE));
				int question = cursor.getInt(cursor.getColumnIndexOrThrow(KEY_FLASHCARD_QUESTION));
				int answer = cursor.getInt(cursor.getColumnIndexOrThrow(KEY_FLASHCARD_ANSWER));
				int note = cursor.getInt(cursor.getColumnIndexOrThrow(KEY_FLASHCARD_NOTE));

				// Build new flashcard
				flashCard = new FlashCard(id, deckId, title, catcode, question, answer, note);
			}
		}
		catch (Exception e) {
			Log.d(TAG, "Error while trying to get flashcard from database");
		}
		
		// Close cursor if still open
		finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		// Fill flashcard data
		if (flashCard != null) {
			// Each part is fetched with its own query by its data id. A part with no stored row is
			// set to null.
			flashCard.setAnswer(getFlashcardData(flashCard.getAnswerId()));
			flashCard.setQuestion(getFlashcardData(flashCard.getQuestionId()));
			flashCard.setNote(getFlashcardData(flashCard.getNoteId()));
		}

		// Return flashcard
		return flashCard;
	}

	/**
	 * Gets all flashcards of a deck mapped by flashcard id
	 **/
	public Map<Integer, FlashCard> getFlashcardsForDeck(int deckId) {

		// Prepare map
		Map<Integer, FlashCard> flashcards = new HashMap<>();

		// Used query
		String SELECT_FLASHCARD_QUERY = String.format("SELECT * FROM %s WHERE %s = ?",
				TABLE_FLASHCARDS, KEY_FLASHCARD_DECK_ID);

		// Execute query and get cursor
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(SELECT_FLASHCARD_QUERY, new String[] { Integer.toString(deckId) });

		try {

			// Get first entry
			if (cursor.moveToFirst()) {

				// Iterate and fill flashcards
				do {

					// Create and add flashcard with answer and question data
					int id = cursor.getInt(cursor.getColumnIndexOrThrow(KEY_FLASHCARD_ID));
					String title = cursor.getString(cursor.getColumnIndexOrThrow(KEY_FLASHCARD_TITLE));
					int catcode = cursor.getInt(cursor.getColumnIndex(KEY_FLASHCARD_CATCODE));
					int question = cursor.getInt(cursor.getColumnIndexOrThrow(KEY_FLASHCARD_QUESTION));
					int answer = cursor.getInt(cursor.getColumnIndexOrThrow(KEY_FLASHCARD_ANSWER));
					int note = cursor.getInt(cursor.getColumnIndexOrThrow(KEY_FLASHCARD_NOTE));

					// Build new flashcard
					FlashCard flashCard = new FlashCard(id, deckId, title, catcode, question, answer, note);

					// Add flashcard to map
					flashcards.put(id, flashCard);

				} while (cursor.moveToNext());
			}
		}
		catch (Exception e) {
			Log.d(TAG, "Error while trying to get decks from database");
		}
		
		// Close cursor if still open
		finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		// Fill flashcard data
		for (FlashCard flashCard : flashcards.values()) {
			// Each card needs three more queries, so a deck of n cards runs 3n queries in total.
			flashCard.setAnswer(getFlashcardData(flashCard.getAnswerId()));
			flashCard.setQuestion(getFlashcardData(flashCard.getQuestionId()));
			flashCard.setNote(getFlashcardData(flashCard.getNoteId()));
		}

		// Return flashcard data
		return flashcards;
	}

	/**
	 * Gets a flashcard data part by id
	 **/
	public FlashcardData getFlashcardData(int id) {
		
		FlashcardData flashcardData = null;

		// Used query
		String SELECT_FLASHCARD_DATA_QUERY = String.format("SELECT * FROM %s WHERE %s = ?",
				TABLE_FLASHCARDS_DATA, KEY_FLASHCARD_DATA_ID);

		// Execute query and get cursor
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(SELECT_FLASHCARD_DATA_QUERY, new String[] { Integer.toString(id) });

		try {

			// Get first entry
			if (cursor.moveToFirst()) {

				// Get flashcard data content values
				String type = cursor.getString(cursor.getColumnIndex(KEY_FLASHCARD_DATA_TYPE));
				// The payload is read as raw bytes, with no decoding at this level.
				byte[] data = cursor.getBlob(cursor.getColumnIndex(KEY_FLASHCARD_DATA_DATA));
				int flashcardId = cursor.getInt(cursor.getColumnIndex(KEY_FLASHCARD_DATA_FLASHCARD_ID));

				// Build new flashcard data
				flashcardData = new FlashcardData(id, flashcardId, type, data);
			}
		} catch (SQLException e) {
			// Only SQLException is caught here. Other runtime errors reach the caller, after the
			// cursor has been closed in finally.
			Log.e(TAG, "GraspDatabaseHelper.getFlashcardData exception on query" + e.toString());
		} finally {
			// Close cursor if still open
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		
		// Return flashcard data
		return flashcardData;
	}

    /**
     * Returns the ids of all decks that have cardbox entries
     */
    public List<Integer> getAllCardboxDeckIds() {

        // Prepare deck ids
        List<Integer> deckIds = new ArrayList<>();

        // Used query
        String GET_CARDBOX_QUERY = String.format("SELECT DISTINCT deck_id FROM %s", TABLE_CARDBOX);

        // Execute cardbox query and get cursor
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(GET_CARDBOX_QUERY, null);

        try {

            // Get first entry
            if (cursor.moveToFirst()) {

                // Iterate
                do {

                    // Add deckId to list
                    deckIds.add(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_CARDBOX_DECK_ID)));

                } while (cursor.moveToNext());
            }

        } catch (SQLException e) {
            Log.e(TAG, "GraspDatabaseHelper.getAllCardboxDeckIds exception on query" + e.toString());
        }

        // Close cursor if still open
        finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        // Return all deck ids
        return deckIds;
    }


    /**
     * Returns the cardbox with all entries of a deck
     */
    public CardboxModel getCardbox(int deckId) {

        // Prepare cardbox
        CardboxModel cardbox = new CardboxModel(deckId);

        // Used query
        String GET_CARDBOX_QUERY = String.format("SELECT * FROM %s WHERE %s = ?", TABLE_CARDBOX, KEY_CARDBOX_DECK_ID);

        // Execute cardbox query and get cursor
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(GET_CARDBOX_QUERY, new String[] { Integer.toString(deckId) });

        try {

            // Get first entry
            if (cursor.moveToFirst()) {

                // Iterate and create entries
                do {

                    // Get cardbox entry id and data contentValues
                    int flashcardId = cursor.getInt(cursor.getColumnIndexOrThrow(KEY_CARDBOX_FLASHCARD_ID));
                    int compartment = cursor.getInt(cursor.getColumnIndexOrThrow(KEY_CARDBOX_COMPARTMENT));
                    int position = cursor.getInt(cursor.getColumnIndexOrThrow(KEY_CARDBOX_POSITION));

                    // Build new cardbox entry
                    CardboxEntry entry = new CardboxEntry(deckId, flashcardId, compartment, position);

                    // Add to cardbox
                    cardbox.addEntry(entry);

                } while (cursor.moveToNext());
            }

        } catch (SQLException e) {
            Log.e(TAG, "GraspDatabaseHelper.getCardbox exception on query" + e.toString());
        }

        // Close cursor if still open
        finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        // Return cardbox
        return cardbox;
    }

    /**
     * Returns a cardbox entry by its deck and flashcard id
     */
    public CardboxEntry getCardboxEntry(int deckId, int flashcardIdQuestion) {

        // Get cardbox content values
        CardboxEntry entry = null;

        // Used query
        String GET_CARDBOX_QUERY = String.format("SELECT * FROM %s WHERE %s = ? AND %s = ?", TABLE_CARDBOX, KEY_CARDBOX_DECK_ID, KEY_CARDBOX_FLASHCARD_ID);

        // Execute cardbox query and get cursor
        SQLiteDatabase db = getReadableDatabase();
        // The pair of deck id and flashcard id is the table's primary key, so there is at most one
        // row.
        Cursor cursor = db.rawQuery(GET_CARDBOX_QUERY, new String[]{Integer.toString(deckId), Integer.toString(flashcardIdQuestion)});

        try {

            // Get first entry
            if (cursor.moveToFirst()) {

                // Extract compartment
                int compartment = cursor.getInt(cursor.getColumnIndexOrThrow(KEY_CARDBOX_COMPARTMENT));
                int position = cursor.getInt(cursor.getColumnIndexOrThrow(KEY_CARDBOX_POSITION));

                // Build cardbox entry
                entry = new CardboxEntry(deckId, flashcardIdQuestion, compartment, position);
            }

        } catch (SQLException e) {
            Log.e(TAG, "GraspDatabaseHelper.getCardboxEntry exception on query" + e.toString());
        }

        // Close cursor if still open
        finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        // Return cardbox entry if found, null otherwise
        return entry;
    }

    /**
     * Looks up which card sits at a given compartment and position in a deck. Returns null when
     * none does.
     */
    public CardboxEntry getCardboxEntryByPosition(int deckId, int compartment, int position) {

        // Get cardbox content values
        CardboxEntry entry = null;

        // Used query
        String GET_CARDBOX_QUERY = String.format("SELECT * FROM %s WHERE %s = ? AND %s = ? AND %s = ?", TABLE_CARDBOX, KEY_CARDBOX_DECK_ID, KEY_CARDBOX_COMPARTMENT, KEY_CARDBOX_POSITION);

        // Execute cardbox query and get cursor
        SQLiteDatabase db = getReadableDatabase();
        // Nothing keeps compartment and position unique, so the first matching row is returned.
        Cursor cursor = db.rawQuery(GET_CARDBOX_QUERY, new String[]{Integer.toString(deckId), Integer.toString(compartment), Integer.toString(position)});

        try {

            // Get first entry
            if (cursor.moveToFirst()) {

                // Extract flashcard id
                int flashcardId = cursor.getInt(cursor.getColumnIndexOrThrow(KEY_CARDBOX_FLASHCARD_ID));

                // Build cardbox entry
                entry = new CardboxEntry(deckId, flashcardId, compartment, position);
            }

        } catch (SQLException e) {
            Log.e(TAG, "GraspDatabaseHelper.getCardboxEntry exception on query" + e.toString());
        }

        // Close cursor if still open
        finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        // Return cardbox entry if found, null otherwise
        return entry;
    }

    /**
     * Inserts a new flashcard or updates one if existing
     *
     * @param flashCard the flashcard to insert or update
     */
    public void addOrUpdateFlashcard(FlashCard flashCard) {

        // Get database instance
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        // Writes the card row and its data parts in one transaction, so either all of them are
        // stored or none.
        try {

            // Create content values to insert
            ContentValues flashcardValues = new ContentValues();

            // Insert all values from flashcard
            flashcardValues.put(KEY_FLASHCARD_ID, flashCard.getId());
            flashcardValues.put(KEY_FLASHCARD_DECK_ID, flashCard.getDeckId());
            flashcardValues.put(KEY_FLASHCARD_TITLE, flashCard.getTitle());
            flashcardValues.put(KEY_FLASHCARD_CATCODE, flashCard.getCatcode());
            flashcardValues.put(KEY_FLASHCARD_QUESTION, flashCard.getQuestionId());
            flashcardValues.put(KEY_FLASHCARD_ANSWER, flashCard.getAnswerId());
            flashcardValues.put(KEY_FLASHCARD_NOTE, flashCard.getNoteId());

            // Update flashcard table and insert flashcard if no rows affected
            int flashcardRows = db.update(TABLE_FLASHCARDS, flashcardValues, KEY_FLASHCARD_ID + "= ?", new String[] { Integer.toString(flashCard.getId()) });
            // Flashcard ids are the table's primary key across all decks, so the update matches on
            // the id alone.
            if (flashcardRows != 1) {
                db.insertOrThrow(TABLE_FLASHCARDS, null, flashcardValues);
            }

            // Add question
            ContentValues questionValues = new ContentValues();
            // The question and answer must not be null. A null value throws, and this whole
            // flashcard write is rolled back. Only the note is optional.
            FlashcardData question = flashCard.getQuestion();

            // Insert all values
            questionValues.put(KEY_FLASHCARD_DATA_ID, question.getId());
            questionValues.put(KEY_FLASHCARD_DATA_TYPE, question.getType());
            questionValues.put(KEY_FLASHCARD_DATA_DATA, question.getData());
            questionValues.put(KEY_FLASHCARD_DATA_FLASHCARD_ID, question.getFlashcardId());

            // Update question data and insert if no rows affected
            int questionRows = db.update(TABLE_FLASHCARDS_DATA, questionValues, KEY_FLASHCARD_DATA_ID + " = ?", new String[] { Integer.toString(question.getId()) });
            if (questionRows != 1) {
                db.insertOrThrow(TABLE_FLASHCARDS_DATA, null, questionValues);
            }

            // Add answer
            ContentValues answerValues = new ContentValues();
            FlashcardData answer = flashCard.getAnswer();

            // Insert all values
            answerValues.put(KEY_FLASHCARD_DATA_ID, answer.getId());
            answerValues.put(KEY_FLASHCARD_DATA_TYPE, answer.getType());
            answerValues.put(KEY_FLASHCARD_DATA_DATA, answer.getData());
            answerValues.put(KEY_FLASHCARD_DATA_FLASHCARD_ID, answer.getFlashcardId());

            // Update answer data and insert if no rows affected
            int answerRows = db.update(TABLE_FLASHCARDS_DATA, answerValues, KEY_FLASHCARD_DATA_ID + " = ?", new String[] { Integer.toString(answer.getId()) });
            if (answerRows != 1) {
                db.insertOrThrow(TABLE_FLASHCARDS_DATA, null, answerValues);
            }

            if (answer.getData() == null)
                System.out.println("wait");

            // Add note
            ContentValues noteValues = new ContentValues();
            // A missing note writes nothing. A note row stored earlier is left in place.
            FlashcardData note = flashCard.getNote();

            // Only add note if available
           if (note != null) {

                // Insert all values
                noteValues.put(KEY_FLASHCARD_DATA_ID, note.getId());
                noteValues.put(KEY_FLASHCARD_DATA_TYPE, note.getType());
                noteValues.put(KEY_FLASHCARD_DATA_DATA, note.getData());
                noteValues.put(KEY_FLASHCARD_DATA_FLASHCARD_ID, note.getFlashcardId());

                // Update note data and insert if no rows affected
                int noteRows = db.update(TABLE_FLASHCARDS_DATA, noteValues, KEY_FLASHCARD_DATA_ID + " = ?", new String[] { Integer.toString(note.getId()) });
                if (noteRows != 1) {
                    db.insertOrThrow(TABLE_FLASHCARDS_DATA, null, noteValues);
                }
            }

            // Mark transaction successful
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.d(TAG, "Error while trying to add or update flashcard", e);
        } finally {
            db.endTransaction();
        }

    }

    /**
     * Removes a deck with its flashcards and cardbox entries
     *
     * @param deck the deck to be deleted
     */
    public void removeDeck(Deck deck) {

        // Get database instance
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {

            // Remove deck from decks table
            db.delete(TABLE_DECKS, KEY_DECK_ID + " = ?", new String[]{Integer.toString(deck.getId())});

            // Remove all flashcards and flashcard data
            for (FlashCard flashCard : deck.getFlashCards().values()) {

                // Remove flashcard
                db.delete(TABLE_FLASHCARDS, KEY_FLASHCARD_ID + " = ?", new String[]{Integer.toString(flashCard.getId())});

                // Remove flashcard data
                db.delete(TABLE_FLASHCARDS_DATA, KEY_FLASHCARD_DATA_FLASHCARD_ID + " = ?", new String[]{Integer.toString(flashCard.getId())});
            }

            // Remove cardbox
            resetDeckCardbox(deck.getId());

            // Mark transaction successful
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.d(TAG, "Error while trying to delete all posts and users", e);
        } finally {
            db.endTransaction();
        }

    }

    /**
     * Removes all cardbox entries of a deck
     */
    public void resetDeckCardbox(int deckId) {

        // Get database instance
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {

            // Remove deck entries from cardbox table
            db.delete(TABLE_CARDBOX, KEY_CARDBOX_DECK_ID + " = ?", new String[]{Integer.toString(deckId)});

            // Mark transaction successful
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.d(TAG, "Error while trying to delete cardbox entries");
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Removes a flashcard and its data
     *
     * @param flashCard the flashcard to be deleted
     */
    public void removeFlashcard(FlashCard flashCard) {

        // Get database instance
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {

            // Remove flashcard
            db.delete(TABLE_FLASHCARDS, KEY_FLASHCARD_ID + " = ?", new String[]{Integer.toString(flashCard.getId())});

            // Remove flashcard data
            db.delete(TABLE_FLASHCARDS_DATA, KEY_FLASHCARD_DATA_FLASHCARD_ID + " = ?", new String[]{Integer.toString(flashCard.getId())});

            // Mark transaction successful
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.d(TAG, "Error while trying to delete flashcard");
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Removes a single cardbox entry
     *
     * @param deckId      the deckId to be deleted from
     * @param flashcardId the flashcardId to be deleted
     */
    public void removeCardboxCard(int deckId, int flashcardId) {

        // Get database instance
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {

            // Delete entry from cardbox
            db.delete(TABLE_CARDBOX, KEY_CARDBOX_DECK_ID + " = ? " + " AND " + KEY_CARDBOX_FLASHCARD_ID + " = ?", new String[]{Integer.toString(deckId), Integer.toString(flashcardId)});

            // Mark transaction successful
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.d(TAG, "Error while trying to delete cardbox entry");
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns arrays containing for each compartment the min(position) and max(position)
     */
    public int[][] getCardBoxInfo(int deckId, int numComparments) {

        // Initialize array
        int[][] boxInfo = new int[numComparments][2];
        // Java already fills new int arrays with 0. A compartment with no entries reports min and
        // max as 0.
        for (int i = 0; i < numComparments; i++) {
            boxInfo[i][0] = 0;
            boxInfo[i][1] = 0;
        }

        // Get cardbox content values
        Cursor cursor = this.getReadableDatabase().query(TABLE_CARDBOX,
                new String[]{KEY_CARDBOX_COMPARTMENT, "min(" + KEY_CARDBOX_POSITION + ")", "max(" + KEY_CARDBOX_POSITION + ")"},
                KEY_CARDBOX_DECK_ID + "= ?",
                new String[]{Integer.toString(deckId)},
                KEY_CARDBOX_COMPARTMENT,
                null,
                null
        );

        // Columns are read by index in the order listed in the projection: compartment, min, max.
        try {

            // Get first entry
            if (cursor.moveToFirst()) {

                // Iterate and insert
                do {

                    // Get compartment and set min and max positions
                    int compartment = cursor.getInt(0);
                    // The compartment value read from the row is used directly as an array index.
                    // Every stored compartment must therefore be below numComparments. For
                    // example, with 3 compartments only 0, 1 and 2 fit.
                    boxInfo[compartment][0] = cursor.getInt(1);
                    boxInfo[compartment][1] = cursor.getInt(2);

                } while (cursor.moveToNext());
            }

        } catch (SQLException e) {
            Log.e(TAG, "GraspDatabaseHelper.getCardBoxInfo exception on query" + e.toString());
        }

        // Close cursor if still open
        finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        // Return compartment ranges
        return boxInfo;
    }

    /**
     * Moves all cardbox entries of a deck whose compartment is greater than
     * the given last compartment index into that last compartment
     */
    public void moveCardboxPositionsToLastIfGreater(int deckId, int lastCompartmentIndex) {

        // Get database
        SQLiteDatabase db = getWritableDatabase();

        db.beginTransaction();
        try {

            // Create update parameters
            ContentValues cardboxValues = new ContentValues();
            cardboxValues.put(KEY_CARDBOX_COMPARTMENT, lastCompartmentIndex);

            // Only the compartment column is rewritten. Entries at or below the given index are
            // left alone.
            db.update(TABLE_CARDBOX,
                    cardboxValues,
                    KEY_CARDBOX_DECK_ID + " = ? AND " + KEY_CARDBOX_COMPARTMENT + " > ?",
                    new String[]{Integer.toString(deckId), Integer.toString(lastCompartmentIndex)}
            );

            // Mark transaction successful
            db.setTransactionSuccessful();

        } catch (Exception e) {
            Log.d(TAG, "Error while trying to move cardbox positions cardbox");
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Falls back to deck_title when no sort order has been stored.
     */
    public GraspDecksModel.SortOrderType getCurSortOrder() {

        // Used to return SortOrderType
        GraspDecksModel.SortOrderType sortOrderType = null;

        // Query the stored sort order
        Cursor cursor = this.getReadableDatabase().query(TABLE_SORT,
                new String[]{KEY_SORT_ORDER},
                null,
                null,
                null,
                null,
                null
        );

        try {

            // Get first entry of cursor
            if (cursor.moveToFirst()) {

                // Get integer for the SortOrderType
                int sortOrderInt = cursor.getInt(0);
                // The stored value is the enum ordinal, so reordering SortOrderType changes what
                // rows already on disk mean. The stored value must lie within the range of
                // values(). An index out of that range is not a SQLException, so the catch below
                // does not handle it.
                sortOrderType = GraspDecksModel.SortOrderType.values()[sortOrderInt];
            }

        } catch (SQLException e) {

            // Log thrown exception
            Log.e("jjj", "CardBox.getCurSortOrder(): " + e.toString());

        } finally {

            // Close cursor if still open
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        // Return value or default if none available
        return sortOrderType == null ? GraspDecksModel.SortOrderType.deck_title : sortOrderType;
    }

    // Store the current sort order
    public void storeCurSortOrder(Context context, GraspDecksModel.SortOrderType sortOrderType) {

        // Get database instance
        SQLiteDatabase db = getWritableDatabase();

        // Start transaction
        db.beginTransaction();

        // Try to do SQL operation
        try {

            // Create application insert values
            ContentValues sortOrdersValue = new ContentValues();
            // The ordinal is what getCurSortOrder turns back into the enum.
            sortOrdersValue.put(KEY_SORT_ORDER, sortOrderType.ordinal());

            // Update sort order table and insert if no rows affected
            int posTimesRows = db.update(TABLE_SORT, sortOrdersValue, null, null);
            if (posTimesRows != 1) {
                db.insertOrThrow(TABLE_SORT, null, sortOrdersValue);
            }

            // Mark transaction successful
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.d(TAG, "Error while trying to move cardbox positions cardbox");
        } finally {

            // End transaction
            db.endTransaction();
        }
    }


    // Set likes and subscriber counts of a deck
    public void setCounts(String deckKey, int likes, int subscribers) {

        // Get database instance
        SQLiteDatabase db = getWritableDatabase();

        // Start transaction
        db.beginTransaction();

        // Try to do SQL operation
        try {

            // Create application insert values
            ContentValues deckValues = new ContentValues();
            deckValues.put(KEY_DECK_LIKES, likes);
            deckValues.put(KEY_DECK_SUBS, subscribers);

            // An unknown deck key updates 0 rows, and nothing else happens.
            db.update(TABLE_DECKS, deckValues, KEY_DECK_KEY + " = ?", new String[] { deckKey });

            // Mark transaction successful
            db.setTransactionSuccessful();

        } catch (Exception e) {
            Log.d(TAG, "Error while trying to set counts");
        } finally {

            // End transaction
            db.endTransaction();
        }
    }

    // Delete all data except the cardbox progress
    public void deleteAllExceptProgress() {

        // Get database instance
        SQLiteDatabase db = getWritableDatabase();

        db.beginTransaction();

        // Cardbox rows, courses and categories are kept. Only decks, cards, card data, sort order
        // and sync time are cleared.
        try {

            // Remove deck from decks table
            db.delete(TABLE_DECKS, null, null);

            // Remove all flashcards
            db.delete(TABLE_FLASHCARDS, null, null);

            // Remove all flashcard data
            db.delete(TABLE_FLASHCARDS_DATA, null, null);

            // Remove sort order
            db.delete(TABLE_SORT, null, null);

            // Remove last sync time
            db.delete(TABLE_LAST_SYNC_TIME, null, null);

            // Mark transaction successful
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.d(TAG, "Error while trying to delete all");
        } finally {
            db.endTransaction();
        }
    }

    // Store sync time in database (the current time is stored, not the passed value)
    public void setLastSync(long time) {

        // Get database instance
        SQLiteDatabase db = getWritableDatabase();

        // Start transaction
        db.beginTransaction();

        // Try to do SQL operation
        try {

            // First delete old value before setting a new one
            db.delete(TABLE_LAST_SYNC_TIME, null, null);

            // Create application insert values
            ContentValues timeStampValue = new ContentValues();
            timeStampValue.put(KEY_LAST_SYNC, System.currentTimeMillis());

            // Insert new timestamp value to table
            db.insert(TABLE_LAST_SYNC_TIME, null, timeStampValue);

            // Mark transaction successful
            db.setTransactionSuccessful();

        } finally {

            // End transaction
            db.endTransaction();
        }
    }

	public List<GraspCourse> getGraspCourses() {

	    List<GraspCourse> graspCourses = new ArrayList<>();
	    // A fixed entry with id 0 always comes first, ahead of the stored courses. The list is
	    // never empty, even when the table is.
	    graspCourses.add(new GraspCourse(0, "Course"));

		// Used query
        Cursor cursor = this.getReadableDatabase().query(
			TABLE_GRASP_COURSES,
			new String[] { KEY_COURSE_ID, KEY_COURSE_NAME },
			null,
			null,
			null,
            null,
			KEY_COURSE_ID + " ASC"
		);

		try {

			// Get first entry
			if (cursor.moveToFirst()) {

				// Iterate courses
				do {

			        // Get course id and name
			        int id = cursor.getInt(cursor.getColumnIndex(KEY_COURSE_ID));
			        String name = cursor.getString(cursor.getColumnIndex(KEY_COURSE_NAME));

                    graspCourses.add(new GraspCourse(id, name));

				} while (cursor.moveToNext());
			}
		}
		catch (Exception e) {
			Log.d(TAG, "Error while trying to get courses from database");
		} finally {

			// Close cursor if still open
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		// Return courses
		return graspCourses;
	}

    // Get the last sync time
    public long getLastSync() {

        // Initialize variable
        Long lastSync = 0L;

        // Query the last sync time
        Cursor cursor = this.getReadableDatabase().query(TABLE_LAST_SYNC_TIME,
                new String[]{KEY_LAST_SYNC},
                null,
                null,
                null,
                null,
                KEY_LAST_SYNC + " DESC"
        );

        // There is no catch here, so query errors reach the caller. With no stored row, 0 is
        // returned.
        try {

            // Get first entry of cursor
            if (cursor.moveToFirst()) {

                // Get last sync time
                lastSync = cursor.getLong(cursor.getColumnIndex(KEY_LAST_SYNC));
            }

        } finally {

            // Close cursor if still open
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        // Return last sync time
        return lastSync;
    }
}
