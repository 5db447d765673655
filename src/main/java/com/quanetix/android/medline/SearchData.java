/*
 * Holds a literature search as a map of parameter names to values, and renders it as an
 * alphabetically sorted, '&'-joined string for display, lookup keys and the request URL. There are
 * three constructors: a query string, whose values go into URLs unencoded; stored database
 * parameters with a date, form page and title; or parallel name/value arrays. Values from the last
 * two are URL-encoded. The key string is captured once at construction, so later setValue calls do
 * not change getKeyString. The savable type code is MLS when a "keywords" parameter exists and MLC
 * otherwise, and the Parcel path recomputes it the same way.
 */
package com.quanetix.android.medline;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;

import com.quanetix.android.record.SavableContract;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.ParseException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeSet;

public class SearchData
extends MedlineDBSavable
implements Parcelable {

	/**
	 * Separates name=value pairs both when parsing and when building strings.
	 */
	private final String URL_PARAMS_DELIM = "&";

	private HashMap<String, String> params;

	private String searchParams;
	private String rawDBParams;
	private SavableContract.SavableTypeCode savableTypeCode;
	private String title;
	/**
	 * -1 marks a search built from a query string, which has no form page.
	 */
	private int formPage;

	private SpannableString spellingDisplayString;

	/**
	 * True only for searches parsed from a query string. writeToParcel keeps it so a restored
	 * search encodes the same way.
	 */
	private boolean dontEncode;

	public SearchData(String q) throws ParseException {

		super();
		params = new HashMap<String, String>();
		rawDBParams = null;
		title = null;
		spellingDisplayString = null;
		dontEncode = false;

		// Throws ParseException on any malformed pair before any other field is derived.
		parseQuery(q);
		date = System.currentTimeMillis();
		formPage = -1;

		/*
		 * These are set after the parms are parsed
		 */

		searchParams = getParamsString();

		savableTypeCode =
			params.containsKey("keywords") ?
				SavableContract.SavableTypeCode.MLS :
				SavableContract.SavableTypeCode.MLC;

		/*
		 * Values parsed from a query string are put into
		 * URLs as they are.
		 */
		dontEncode = true;
	}

	/**
	 * Keeps the raw database string as given. dontEncode stays false, so these values are encoded
	 * in getURL.
	 */
	public SearchData(
			String rawDBParams,
			long date,
			int formPage,
			String title) throws ParseException {

		super();
		params = new HashMap<String, String>();
		this.rawDBParams = null;

		this.title = null;
		spellingDisplayString = null;
		dontEncode = false;

		this.rawDBParams = rawDBParams;
		parseQuery(rawDBParams);
		this.date = date;
		this.formPage = formPage;

		/*
		 * These are set after the parms are parsed
		 */

		searchParams = getParamsString();

		this.title = title;

		savableTypeCode =
			params.containsKey("keywords") ?
				SavableContract.SavableTypeCode.MLS :
				SavableContract.SavableTypeCode.MLC;
	}

	/**
	 * Blank or null names are skipped, but paramIndex still advances so the values stay aligned.
	 * Example: names {"keywords","","author"} with values {"a","b","c"} give keywords=a and
	 * author=c, and "b" is dropped. A null values array gives every name the value "".
	 */
	public SearchData(
			String params[],
			String values[],
			int formPage) throws IllegalArgumentException {

		super();
		this.params = new HashMap<String, String>();
		rawDBParams = null;
		title = null;
		spellingDisplayString = null;
		dontEncode = false;

		if(params == null) {
			throw new IllegalArgumentException(
					"SearchData() cannot accept "
					+ "null params array");
		}
		if(values != null && params.length != values.length) {
			throw new IllegalArgumentException(
					"SearchData() number of values "
					+ "doesn't match the number of "
					+ "params");
		}

		int paramIndex = 0;
		for(String param : params) {
			if(param != null && param.length() > 0) {
				this.params.put(
						param,
						(values == null ?
								"" :
								values[paramIndex]));
			}
			++paramIndex;
		}

		date = System.currentTimeMillis();
		this.formPage = formPage;

		/*
		 * These are set after the parms are parsed
		 */

		searchParams = getParamsString();

		savableTypeCode =
			this.params.containsKey("keywords") ?
				SavableContract.SavableTypeCode.MLS :
				SavableContract.SavableTypeCode.MLC;
	}

	/**
	 * Builds mainServlet + "modmapi?" + optional "ck=" and then "&name=value" for each non-empty
	 * value in key order. Example: servlet "s/", ck "K", {author="", keywords="heart"} gives
	 * "s/modmapi?ck=K&keywords=heart".
	 */
	public String getURL(String mainServlet, String ck) {

		StringBuilder paramsSb =
			new StringBuilder(mainServlet + "modmapi?");

		String ckString = (ck != null ?
				"ck=" + ck :
				"");
		paramsSb.append(ckString);

		SortedSet<String> sortedParamKeys = getParamKeys();

		for(String paramKey : sortedParamKeys) {
			String paramValue = params.get(paramKey);
			if(paramValue != null && paramValue.length() > 0) {
				paramsSb.append(URL_PARAMS_DELIM + paramKey + "=" +
						(dontEncode ?
							paramValue :
							encode(paramValue)));
			}
		}

		return paramsSb.toString();
	}

	/**
	 * Splits on '&' and then on '='. StringTokenizer merges repeated delimiters, so "a=1&&b=2"
	 * parses as two pairs. A pair must give exactly two tokens, so "a=" or "a=b=c" throws
	 * ParseException at offset 0. A repeated name keeps its last value.
	 */
	private void parseQuery(String q) throws ParseException {

		StringTokenizer paramsTk = new StringTokenizer(
				q,
				URL_PARAMS_DELIM);

		while(paramsTk.hasMoreTokens()) {

			String param = paramsTk.nextToken();
			StringTokenizer paramTk = new StringTokenizer(param, "=");

			if(paramTk.countTokens() != 2) {
				String query =
					"SearchData.parseQuery(): could not "
					+ "determine parameter/value "
					+ "pair, query: "
					+ q + ", "
					+ "delimiters: " + URL_PARAMS_DELIM;
				throw new ParseException(query, 0);
			}

			String paramKey = paramTk.nextToken();
			String paramValue = paramTk.nextToken();

			params.put(paramKey, paramValue);
		}
	}

	private String getUrlParams() {
		return getUrlParams(null);
	}

	/**
	 * queryStr replaces the keywords value, but only when a "keywords" key exists. Empty values
	 * are left out and the trailing '&' is trimmed. Example: {keywords=heart, author=smith} with
	 * queryStr "lung" gives "author=smith&keywords=lung". With nothing left, the text "no search
	 * parameters" is returned.
	 */
	private String getUrlParams(String queryStr) {

		SortedSet<String> sortedParamKeys = getParamKeys();

		StringBuilder paramsSb = new StringBuilder();
		for(String paramKey : sortedParamKeys) {
			String paramValue = params.get(paramKey);

			if(queryStr != null && paramKey.equals("keywords")) {
				paramValue = queryStr;
			}

			if(paramValue != null && paramValue.length() > 0) {
				paramsSb.append(paramKey + "=" + paramValue + URL_PARAMS_DELIM);
			}
		}

		String paramsStr = (paramsSb.length() == 0 ?
				"no search parameters" :
				paramsSb.toString().substring(
						0,
						paramsSb.length() - 1));
		return paramsStr;
	}

	private SortedSet<String> getParamKeys() {
		// A sorted copy keeps the order stable no matter how the HashMap orders keys. Callers may
		// then change the map while iterating over the copy.
		return new TreeSet<String>(params.keySet());
	}

	public String getValue(String key) {
		return params.get(key);
	}

	public void setValue(String key, String value) {
		params.put(key, value);
	}

	/**
	 * True as soon as any value is non-empty; keys with blank values do not count.
	 */
	public boolean hasSearchData() {
		Collection<String> paramVals = params.values();
		for(String paramVal : paramVals) {
			if(paramVal != null && paramVal.length() > 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Keeps every key but blanks its value, so hasSearchData becomes false while the parameter
	 * names remain.
	 */
	public void clearSearchData() {
		SortedSet<String> parmKeys = getParamKeys();
		for(String key : parmKeys) {
			params.remove(key);
			params.put(key, "");
		}
	}

	public void setMainSearchText(boolean advancedSearch, String searchText) {
		params.put("keywords", searchText);
	}

	public SavableContract.SavableType getSavableType() {
		return SavableContract.SavableType.search;
	}

	public SavableContract.SavableTypeCode getSavableTypeCode() {
		return savableTypeCode;
	}

	public String getKeyString() {
		return searchParams;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getParamsString() {
		return getUrlParams(null);
	}

	public String getParamsString(String queryStr) {
		return getUrlParams(queryStr);
	}

	/**
	 * Unlike getDisplayString, an empty but non-null title is returned as it is here.
	 */
	public String getViewKey() {
		String viewKey =
			(title == null ?
					getUrlParams() :
					title);
		return viewKey;
	}

	public int getFormPage() {
		return formPage;
	}

	/*
	 * Implementation of abstract method
	 */
	public String getDisplayString() {

		// A null or empty title falls back to the parameter string.
		String displayString =
			(title == null || title.length() == 0 ?
					getUrlParams() :
					title);

		return displayString;
	}

	/**
	 * Underlines from the first occurrence of queryTerm to the end of the text. Example: "Did you
	 * mean heart attack" with term "heart" underlines "heart attack". If the term is absent, the
	 * text is kept without a span.
	 */
	public void setSpellingString(String correctionHTML, String queryTerm) {
		if(correctionHTML == null) {
			spellingDisplayString = null;
		}
		else {
			int queryIndex = correctionHTML.indexOf(queryTerm);
			spellingDisplayString = new SpannableString(correctionHTML);
			if(queryIndex != -1) {
				UnderlineSpan span = new UnderlineSpan();
				spellingDisplayString.setSpan(
						span,
						queryIndex,
						correctionHTML.length(),
						0);
			}
		}
	}

	public SpannableString getSpellingDisplayString() {
		return spellingDisplayString;
	}

	/**
	 * Any encoding failure returns the input unchanged.
	 */
	private static String encode(String s) {
		String encStr = null;
		try {
			encStr = URLEncoder.encode(s, "UTF-8");
		}
		catch(UnsupportedEncodingException uee) {
			encStr = s;
		}
		catch(NullPointerException npe) {
			encStr = s;
		}
		return encStr;
	}

	/**
	 * A malformed escape such as "a%2" makes URLDecoder throw IllegalArgumentException, and the
	 * input is then returned as it is.
	 */
	public static String decode(String s) {
		String decStr = null;
		try {
			decStr = URLDecoder.decode(s, "UTF-8");
		}
		catch(UnsupportedEncodingException uee) {
			decStr = s;
		}
		catch(IllegalArgumentException iae) {
			decStr = s;
		}
		catch(NullPointerException npe) {
			decStr = s;
		}
		return decStr;
	}

	/*
	 * Implementation of Parcelable Interface
	 */
	public static final Parcelable.Creator<SearchData> CREATOR
		= new Parcelable.Creator<SearchData>() {

			public SearchData createFromParcel(Parcel in) {
				return new SearchData(in);
			}

			public SearchData[] newArray(int size) {
				return new SearchData[size];
			}
	};

	public int describeContents() {
		return 0;
	}

	/**
	 * Must read fields in exactly the order writeToParcel writes them: count, key array, value
	 * array, searchParams, rawDBParams, title, formPage, date, dontEncode flag.
	 */
	public SearchData(Parcel in) {

		super();
		params = new HashMap<String, String>();
		rawDBParams = null;
		title = null;
		spellingDisplayString = null;
		dontEncode = false;

		int paramsSize = in.readInt();
		// readStringArray needs an array already sized to the written length, hence the count read
		// first.
		String[] mapKeys = new String[paramsSize];
		in.readStringArray(mapKeys);
		String[] mapVals = new String[paramsSize];
		in.readStringArray(mapVals);
		for(int i = 0; i < paramsSize; ++i) {
			params.put(mapKeys[i], mapVals[i]);
		}

		searchParams = in.readString();
		rawDBParams = in.readString();
		title = in.readString();
		formPage = in.readInt();
		date = in.readLong();
		dontEncode = (in.readInt() == 1 ?
			true :
			false);

		// Not parceled; it is derived again from the restored keys by the same rule as the other
		// constructors.
		savableTypeCode =
			params.containsKey("keywords") ?
				SavableContract.SavableTypeCode.MLS :
				SavableContract.SavableTypeCode.MLC;
	}

	/**
	 * Writes keys and values as two arrays in the same sorted order, so index i of each forms one
	 * pair.
	 */
	public void writeToParcel(Parcel out, int arg1) {

		Set<String> keys = getParamKeys();
		int paramsSize = keys.size();

		String[] mapKeys = new String[paramsSize];
		int afterSize = keys.size();
		String[] mapVals = new String[afterSize];
		Iterator<String> keysIt = keys.iterator();
		for(int i = 0; keysIt.hasNext(); ++i) {
			String paramKey = keysIt.next();
			mapKeys[i] = paramKey;
			mapVals[i] = params.get(paramKey);
		}

		out.writeInt(paramsSize);
		out.writeStringArray(mapKeys);
		out.writeStringArray(mapVals);

		// searchParams is written as stored, not rebuilt, so the key captured at construction
		// survives the round trip.
		out.writeString(searchParams);
		out.writeString(rawDBParams);
		out.writeString(title);
		out.writeInt(formPage);
		out.writeLong(date);
		out.writeInt(dontEncode ?
			1 :
			0);
	}

}
