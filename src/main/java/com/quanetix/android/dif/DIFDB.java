package com.quanetix.android.dif;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.quanetix.android.UBActivity;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.category.DrugInteractionsCategory;
import com.quanetix.android.record.RecordDB;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The drug data of the drug-interaction category, read from its "<catCode>.db": the drugs listed
 * under its tabs (catind rows whose parent is a tab of table id; the row's code is the drug's
 * code), generics(drugid, generic_name, class_name, generic_name_dupe), effects(drugid, effect)
 * and interactions(druga, drugb, signif, severity, code). What it finds among the selected drugs
 * (DIFSelectedDB) is what the finder shows: interactions, additive effects and duplicates.
 */
public class DIFDB {

	private static final String TAG = "UB_DIFDB";

	public enum Tables {
		id, catind, generics, effects, interactions
	}

	public enum Columns {
		drugid, name, generic_name, class_name, generic_name_dupe, effect, druga, drugb, signif, severity, code
	}

	private static DIFDB instance = null;

	private final Context context;
	private int catCode = -1;

	public static synchronized DIFDB getInstance(Context context) {
		if (instance == null)
			instance = new DIFDB(context);
		return instance;
	}

	public static synchronized void resetInstance() {
		instance = null;
	}

	private DIFDB(Context context) {
		// Keeps the application context, so the singleton does not hold an activity.
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	/** The category whose file is read; without one, the account's drug-interaction category is. */
	public synchronized void setCategory(ContentCategory category) {
		// -1 makes getCatCode look the category up again on the next read.
		catCode = category == null ? -1 : category.getCatCode();
	}

	public synchronized int getCatCode() {
		// Looked up only while unset. If the account has no drug-interaction category, catCode
		// stays -1 and the search repeats on the next call.
		if (catCode == -1) {
			ArrayList<Category> cats = new ArrayList<Category>();
			CategoriesDB.getCategoriesDB(context).collectListModelItems(context, cats, false);
			for (Category cat : cats)
				if (cat instanceof DrugInteractionsCategory) {
					catCode = ((DrugInteractionsCategory) cat).getCatCode();
					break;
				}
		}
		return catCode;
	}

	private SQLiteDatabase open() {
		String path = UBActivity.getDataDir(context) + getCatCode() + ".db";
		// A missing file is not an error: each reader then returns its empty result.
		if (!new File(path).exists())
			return null;
		try {
			// NO_LOCALIZED_COLLATORS lets the file open without an android_metadata table.
			return SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		} catch (SQLiteException e) {
			Log.e(TAG, "open " + path + ": " + e);
			return null;
		}
	}

	/**
	 * The category's drugs whose name contains filter (any case; all with an empty or null filter),
	 * sorted by name, one Drug per name with every code listed under it.
	 */
	public ArrayList<Drug> getAllDrugs(String filter) {
		ArrayList<Drug> drugs = new ArrayList<Drug>();
		SQLiteDatabase db = open();
		if (db == null)
			return drugs;
		// A blank filter counts as none. The filter is trimmed before matching.
		boolean filtered = filter != null && filter.trim().length() > 0;
		// Rows with code 0 or less are skipped. LEFT JOIN keeps drugs without a generics row,
		// giving them ''. DISTINCT drops a drug listed under several tabs.
		String query = "SELECT DISTINCT c.text, c.code, IFNULL(g.generic_name, ''), IFNULL(g.class_name, '')"
				+ " FROM catind c LEFT JOIN generics g ON g.drugid = c.code"
				+ " WHERE c.code > 0 AND c.parent_id IN (SELECT drugid FROM id)"
				+ (filtered ? " AND instr(lower(c.text), lower(?)) > 0" : "")
				+ " ORDER BY c.text COLLATE NOCASE, c.code";
		Cursor c = null;
		try {
			c = db.rawQuery(query, filtered ? new String[]{filter.trim()} : new String[]{});
			Drug last = null;
			while (c.moveToNext()) {
				String name = c.getString(0);
				int code = c.getInt(1);
				// Rows come sorted by name regardless of case, so equal names are adjacent and
				// merge. For example, "Aspirin" (5) and "aspirin" (9) become one Drug with codes 5
				// and 9, named, classed and generic as the first row.
				if (last != null && last.getName().equalsIgnoreCase(name)) {
					last.addDrug(code, c.getString(2));
				} else {
					last = new Drug(code, name, c.getString(2));
					last.setClassName(c.getString(3));
					drugs.add(last);
				}
			}
		} catch (SQLiteException e) {
			Log.e(TAG, "getAllDrugs: " + e);
		} finally {
			if (c != null)
				c.close();
			db.close();
		}
		return drugs;
	}

	public String getGenericName(Drug drug) {
		return getGenericsColumn(drug, Columns.generic_name);
	}

	public String getGenericNameDupe(Drug drug) {
		return getGenericsColumn(drug, Columns.generic_name_dupe);
	}

	public String getClassName(Drug drug) {
		return getGenericsColumn(drug, Columns.class_name);
	}

	/** A column of the drug code's generics row; "" when there is none. */
	private String getGenericsColumn(Drug drug, Columns column) {
		String value = "";
		SQLiteDatabase db = open();
		if (db == null)
			return value;
		Cursor c = null;
		try {
			c = db.rawQuery("SELECT " + column.name() + " FROM " + Tables.generics.name() + " WHERE " + Columns.drugid.name() + "=?",
					new String[]{"" + drug.getId()});
			if (c.moveToFirst() && !c.isNull(0))
				value = c.getString(0);
		} catch (SQLiteException e) {
			Log.e(TAG, "getGenericsColumn " + column + ": " + e);
		} finally {
			if (c != null)
				c.close();
			db.close();
		}
		return value;
	}

	/**
	 * The interactions among the selected drugs, one item per pair of drug names and generics; with
	 * single, only those between single and the other selected drugs.
	 */
	public ArrayList<DrugInteractionItem> getInteractions(Drug single) {
		ArrayList<DrugInteractionItem> items = new ArrayList<DrugInteractionItem>();
		DIFSelectedDB selectedDB = DIFSelectedDB.getInstance(context);
		Map<Integer, List<String>> selectedNames = getSelectedNamesById();
		Set<Integer> singleIds = single == null ? null : new HashSet<Integer>(single.getIds());
		Set<Integer> ids = new HashSet<Integer>(selectedNames.keySet());
		if (singleIds != null)
			ids.addAll(singleIds);
		// Fewer than two codes cannot form a pair.
		if (ids.size() < 2)
			return items;

		SQLiteDatabase db = open();
		if (db == null)
			return items;
		ArrayList<int[]> rows = new ArrayList<int[]>();
		ArrayList<String> severities = new ArrayList<String>();
		String in = RecordDB.makePlaceholders(ids.size());
		// The same ids fill both IN lists, so both sides of every row returned are selected (or
		// single's) codes. The unchanged set iterates in the same order both times.
		String[] args = new String[ids.size() * 2];
		int i = 0;
		for (int id : ids)
			args[i++] = "" + id;
		for (int id : ids)
			args[i++] = "" + id;
		Cursor c = null;
		try {
			c = db.rawQuery("SELECT druga, drugb, signif, code, severity FROM " + Tables.interactions.name()
					+ " WHERE druga IN (" + in + ") AND drugb IN (" + in + ")", args);
			while (c.moveToNext()) {
				rows.add(new int[]{c.getInt(0), c.getInt(1), c.getInt(2), c.getInt(3)});
				severities.add(c.isNull(4) ? "" : c.getString(4));
			}
		} catch (SQLiteException e) {
			Log.e(TAG, "getInteractions: " + e);
		} finally {
			if (c != null)
				c.close();
			db.close();
		}

		HashSet<String> seen = new HashSet<String>();
		for (int r = 0; r < rows.size(); r++) {
			int[] row = rows.get(r);
			int a = row[0], b = row[1];
			List<String> namesA, namesB;
			// With single, a row counts only when one side is single's code and the other a
			// selected code.
			if (singleIds != null) {
				// single's side takes single's name; the other side the other selected names
				if (singleIds.contains(a) && selectedNames.containsKey(b)) {
					namesA = Collections.singletonList(single.getName());
					namesB = without(selectedNames.get(b), single.getName());
				} else if (singleIds.contains(b) && selectedNames.containsKey(a)) {
					namesA = without(selectedNames.get(a), single.getName());
					namesB = Collections.singletonList(single.getName());
				} else
					continue;
			} else {
				namesA = selectedNames.get(a);
				namesB = selectedNames.get(b);
			}
			for (String nameA : namesA)
				for (String nameB : namesB) {
					// The same name on both sides is skipped, so a drug never interacts with
					// itself.
					if (nameA.equalsIgnoreCase(nameB))
						continue;
					// The key is the interaction code plus the name pair in case-insensitive
					// order. A pair found as (a,b) and (b,a), or under several codes of the same
					// names, yields one item. For example, code 7 with "Zinc" and "Iron" keys
					// "7|Iron|Zinc".
					String key = row[3] + "|" + (nameA.compareToIgnoreCase(nameB) < 0 ? nameA + "|" + nameB : nameB + "|" + nameA);
					if (!seen.add(key))
						continue;
					DrugInteractionItem item = new DrugInteractionItem(a, nameA, b, nameB, row[2], severities.get(r), row[3]);
					// Items returned by setGenerics take this item's place; an empty list keeps
					// the item itself.
					ArrayList<DrugInteractionItem> perGeneric = selectedDB.setGenerics(item);
					if (perGeneric.isEmpty())
						items.add(item);
					else
						items.addAll(perGeneric);
				}
		}
		return items;
	}

	/** The additive effects that more than one selected drug has, sorted by effect. */
	public ArrayList<DrugEffectItem> getEffects() {
		ArrayList<DrugEffectItem> effects = new ArrayList<DrugEffectItem>();
		Map<Integer, List<String>> selectedNames = getSelectedNamesById();
		// An effect shared by selected drugs needs at least two selected codes.
		if (selectedNames.size() < 2)
			return effects;
		SQLiteDatabase db = open();
		if (db == null)
			return effects;
		LinkedHashMap<String, DrugEffectItem> byEffect = new LinkedHashMap<String, DrugEffectItem>();
		String[] args = new String[selectedNames.size()];
		int i = 0;
		for (int id : selectedNames.keySet())
			args[i++] = "" + id;
		Cursor c = null;
		try {
			c = db.rawQuery("SELECT drugid, effect FROM " + Tables.effects.name() + " WHERE drugid IN ("
					+ RecordDB.makePlaceholders(args.length) + ") ORDER BY effect COLLATE NOCASE", args);
			while (c.moveToNext()) {
				String effect = c.getString(1);
				// Keyed by the exact effect text, so variants that differ only in case stay
				// separate, though sorted together.
				DrugEffectItem item = byEffect.get(effect);
				if (item == null) {
					item = new DrugEffectItem(effect);
					byEffect.put(effect, item);
				}
				for (String name : selectedNames.get(c.getInt(0)))
					item.addDrug(name);
			}
		} catch (SQLiteException e) {
			Log.e(TAG, "getEffects: " + e);
		} finally {
			if (c != null)
				c.close();
			db.close();
		}
		// Only effects listed for more than one drug name are kept.
		for (DrugEffectItem item : byEffect.values())
			if (item.getDrugNames().size() > 1)
				effects.add(item);
		return effects;
	}

	/** Each selected drug code with the selected names that stand for it. */
	private Map<Integer, List<String>> getSelectedNamesById() {
		// LinkedHashMap keeps selection order. Each name is listed once per code.
		Map<Integer, List<String>> names = new LinkedHashMap<Integer, List<String>>();
		for (Drug drug : DIFSelectedDB.getInstance(context).getSelectedDrugItems(context, false).values())
			for (int id : drug.getIds()) {
				List<String> list = names.get(id);
				if (list == null) {
					list = new ArrayList<String>();
					names.put(id, list);
				}
				if (!list.contains(drug.getName()))
					list.add(drug.getName());
			}
		return names;
	}

	private static List<String> without(List<String> names, String name) {
		// Duplicates are dropped first, then the name is removed; the order of the rest is kept.
		ArrayList<String> rest = new ArrayList<String>(new LinkedHashSet<String>(names));
		rest.remove(name);
		return rest;
	}

	/**
	 * Counts, on a worker thread, the selected drugs (distinct names) and what they give:
	 * interactions, effects and duplicates; the handler gets one message whose Bundle holds them
	 * under the DIFDrugsView.DrugKeys names.
	 */
	public static void getBannerData(final Handler handler, final DIFActivity activity) {
		// Only the application context goes to the thread, so the thread does not hold the
		// activity.
		final Context context = activity.getApplicationContext();
		new Thread(new Runnable() {
			@Override
			public void run() {
				DIFSelectedDB selectedDB = DIFSelectedDB.getInstance(context);
				DIFDB difdb = DIFDB.getInstance(context);
				Bundle b = new Bundle();
				b.putInt(DIFDrugsView.DrugKeys.SELECTED_SIZE.name(), selectedDB.size());
				b.putInt(DIFDrugsView.DrugKeys.INTERACTIONS_SIZE.name(), difdb.getInteractions(null).size());
				b.putInt(DIFDrugsView.DrugKeys.EFFECTS_SIZE.name(), difdb.getEffects().size());
				b.putInt(DIFDrugsView.DrugKeys.DUPES_SIZE.name(), selectedDB.getDuplicates(null).size());
				Message msg = handler.obtainMessage();
				msg.setData(b);
				handler.sendMessage(msg);
			}
		}).start();
	}
}
