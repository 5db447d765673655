/*
 * Routes every link tapped in a record WebView to the app instead of letting the page load it.
 * shouldOverrideUrlLoading checks the URL against a fixed order of link kinds: custom URI, Medline
 * citation or Medline page, purchase, note, JavaScript call, the ubmc dialog, search, and finally
 * plain record, image, web, mail and phone links. Most outcomes are not handled here but are
 * posted as Messages to Handlers the owner registered per CallbackType, often with a Bundle
 * describing the target. The static helpers (hitTest, media detection, citation title lookup, buy
 * handling) can also be called from outside with their own Bundle or handler map.
 */
package com.quanetix.android.record;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebView.HitTestResult;
import android.webkit.WebViewClient;

import com.quanetix.android.ExamActivity;
import com.quanetix.android.NotifActivity;
import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.UBActivity.DialogType;
import com.quanetix.android.UBActivity.IntentExtraField;
import com.quanetix.android.WebActivity;
import com.quanetix.android.billing.Billing;
import com.quanetix.android.billing.InAppAction;
import com.quanetix.android.billing.InAppAction.InAppActionType;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.images.BundleImage;
import com.quanetix.android.medline.SearchData;
import com.quanetix.android.notes.Note;
import com.quanetix.android.utility.PalmHelper;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.view.RecordView;
import com.quanetix.android.view.RecordView.BundleKey;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every branch of shouldOverrideUrlLoading returns true, so the WebView never navigates by itself;
 * the page only changes when a registered handler or a started activity acts on the result.
 */
public class RecordViewClient extends WebViewClient {

	public final static String TAG = "UB_RVClient";
	public final static String UBMC_PREFIX = "ubmc:";
	public final static String UBJS_PREFIX = "ubjs:";
	public final static String NOTE_PREFIX = "ubnote:";
	public final static String COPY_PREFIX = "ubcopy:";
	public final static String GLIMPSE_PREFIX = "ubglimpse:";
	public final static String SEARCH_DB_PREFIX = "searchdb:";
	public final static String MEDLSEARCH_PREFIX = "medlsearch:";
	public final static String SECTIONS_INDEX_PREFIX = "sectionindex";
	public final static String FTS_PREFIX = "fts:";
	/**
	 * One-letter markers that extractMediaLink appends to its StringBuilder so hitTest can pick
	 * the video or audio bundle key.
	 */
	private final static String FLAG_IS_AUDIO="a";
	private final static String FLAG_IS_VIDEO="v";

	/**
	 * Event kinds a caller can subscribe to. A kind with no Handler in the map is dropped without
	 * error.
	 */
	public enum CallbackType {
		note_edit, new_rec, new_section, navigation, loading_finished, close_dialog
	};

	/**
	 * Record currently shown, used to decide whether a record link means a new record or only a
	 * jump within it; stays null until setCurrentRecord is called.
	 */
	private Record curRec = null;
	/**
	 * The constructor replaces this map with the caller's own instance, so addHandler writes into
	 * the caller's map and the caller sees the additions.
	 */
	private HashMap<CallbackType, Handler> handlers = new HashMap<CallbackType, Handler>();
	private UBActivity activity;

	public RecordViewClient(UBActivity activity,
			HashMap<CallbackType, Handler> handlers) {
		super();
		this.activity = activity;
		this.handlers = handlers;
	}

	public void setCurrentRecord(Record rec) {
		curRec = rec;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {

		// strip the android link prefix
		url = url.replaceAll("ubandroidlink:", "");

		// Shared result bundle: branches fill it with BundleKey entries and it is sent to the
		// navigation handler, sometimes later from an asynchronous callback.
		Bundle bundle = new Bundle();
		Log.i("ub", "url: " + url);

		boolean openNavigation = false;
		// Custom URIs win over all other checks; when an Intent comes back it is started and
		// nothing else runs.
		Intent customIntent = NotifActivity.handleCustomUri(url, activity.getApplicationContext(), null, -1);
		if (customIntent != null) {
			activity.startActivityForResult(customIntent, 0);
			return true;

			// ///////////////////////////////////////////////////////////
			// Medline related link check
			// ///////////////////////////////////////////////////////////
		} else {

			MedlineCategory medlCat = new MedlineCategory(activity);
			// With Medline enabled, only URLs carrying a PMID are handled here; other Medline URLs
			// reach the end of the method and are consumed with no action.
			if (medlCat.getMedlineEnabled() && MedlineCategory.isMedlineUrl(url)) {

				// first check if link is a citation link
				final String pmid = MedlineCategory.getPMIDFromUrl(url);

				if (pmid != null) {

					// Yes it is Citation Link

					// create handler for web call to citation API to fetch
					// citation title
					Handler citationHandler = new Handler(new Handler.Callback() {

						@Override
						public boolean handleMessage(Message msg) {

							// citation title fetched from the web
							String JSONStr = (String) msg.obj;
							
							// based on citation title , create citation link url
							String medlineUrl = "viewcit://?id=" + pmid + "&title=" + JSONStr;
							
							// set this link url to navigation handler
							bundle.putString(RecordView.BundleKey.MEDLINE_LINK.name(), medlineUrl);
							// Runs on the citation handler after the title lookup, so the
							// navigation message may arrive well after this method returned true.
							// The title is appended to the viewcit URL unchanged.
							Handler navHandler = handlers.get(CallbackType.navigation);
							if (navHandler != null) {
								Message message = new Message();
								message.setData(bundle);
								navHandler.sendMessage(message);
							}
							return false;
						}
					});

					// Invoke web call to citation API to fetch citation
					// title from web
					getCitationTitleFromJSONGivenPMID(activity, medlCat, pmid, citationHandler);
					// Returns at once; the title fetch continues in the background.
					return true;
				}
			} else if (!medlCat.getMedlineEnabled() && MedlineCategory.isMedlineUrl(url)) {

				// Handle medline link
				Handler navHandler = this.handlers.get(CallbackType.navigation);

				if (url.startsWith("viewdb://")) {
					PropsLoader props = PropsLoader.getProperties(this.activity);
					String baseUrl = props.getBaseUrl(this.activity);
					url = MedlineCategory.convertViewDBUrlToHttpNew(baseUrl, url);
				}

				Intent intent = new Intent();
				intent.setClass(activity, WebActivity.class);
				intent.putExtra(IntentExtraField.url.name(), url);
				intent.putExtra(IntentExtraField.category.name(), medlCat);
				activity.startActivityForResult(intent, 1);
				return true;

				// ///////////////////////////////////////////////////////////
				// IAP related link check
				// ///////////////////////////////////////////////////////////
			} else if (Billing.isBuyUrl(url)) {
				// Purchase handling is asynchronous; this branch falls through to the final return
				// true, and the navigation message is sent later from handleBuyUrl.
				handleBuyUrl(this.handlers, this.activity, url, bundle);

			} else if (Note.isNoteUrl(url)) {

				// ///////////////////////////////////////////////////////////
				// UB link check
				// ///////////////////////////////////////////////////////////
				// Show user note
				String noteUrl = Uri.parse(url).getQueryParameter("noteid");
				// The noteid query value goes both into the bundle and into message.obj for the
				// note editor handler.
				bundle.putString(RecordView.BundleKey.NOTE_ID.name(), noteUrl);
				Handler noteEditHandler = this.handlers.get(CallbackType.note_edit);
				if (noteEditHandler != null) {
					Message message = new Message();
					message.obj = noteUrl;
					message.setData(bundle);
					noteEditHandler.sendMessage(message);
				}
				return true;

			} else if (isUBJSUrl(url)) {
				// Check JS function call
				StringBuilder javaScript = new StringBuilder();
				String inputcurl = url;
				// Everything after the last ubjs: prefix is treated as a JavaScript function name;
				// for "ubjs:getFoo" the page runs android.onData('ubjs:' + getFoo()), handing the
				// function's result back prefixed with ubjs:.
				int pos = inputcurl.lastIndexOf(UBJS_PREFIX);

				// Extract js function string
				inputcurl = inputcurl.substring(pos + UBJS_PREFIX.length());

				// Call js function return
				javaScript.append(" javascript:android.onData('" + UBJS_PREFIX + "' + " + inputcurl + "());");
				view.loadUrl(javaScript.toString());
				return true;
			} else if (isUBMCUrl(url)) {

				PropsLoader props = PropsLoader.getProperties(this.activity);
				String baseUrl = props.getBaseUrl(this.activity);
				String ck = props.getCustomerKey();

				// Only for the creator id "ubub" is the dialog shown; for any other id the branch
				// does nothing and the URL is still consumed.
				if (PropsLoader.getCreatorId(this.activity).equalsIgnoreCase("ubub")) {

					UBActivity.showWebDialog(activity, baseUrl + "apis/mobile?ck=" + ck, new OnDismissListener() {

						@Override
						public void onDismiss(DialogInterface dialog) {
							// Closing the web dialog ends this activity with RESULT_FIRST_USER and
							// a sync_check flag for the caller to act on.
							Intent intent = new Intent();
							intent.putExtra(IntentExtraField.sync_check.name(), true);
							activity.setResult(Activity.RESULT_FIRST_USER, intent);
							activity.finish();
						}
					});
					return true;
				}
			} else if (isSearchDBUrl(url)) {
				// SearchDB url
				Uri uri = Uri.parse(url);
				MedlineCategory category = new MedlineCategory(this.activity);
				SearchData search = null;
				try {
					// The whole query string becomes the SearchData input; a ParseException is
					// logged and the link is swallowed without opening anything.
					search = new SearchData(uri.getQuery().toString());
				} catch (ParseException e) {
					Log.e(TAG, e.getMessage());
					return true;
				}
				UBActivity.openMedlineActivity(this.activity, category, search);
				return true;

			} else {
				// ///////////////////////////////////////////////////////////
				// application specific link check
				// ///////////////////////////////////////////////////////////
				int result = RecordViewClient.hitTest(this.activity, view, url, bundle, true, true);
				// The close_dialog notification goes out before the result is inspected, so it is
				// sent for every fallback link, even when hitTest returned -1.
				Handler dialogHandler = this.handlers.get(CallbackType.close_dialog);
				if (dialogHandler != null) {
					Message message = new Message();
					dialogHandler.sendMessage(message);
				}

				switch (result) {
				case 1: {
					// open navigation

					openNavigation = true;
					break;
				}
				case 0: {

					// Image links carry no record navigation; when processImageUrl yields exactly
					// three parts they go into the bundle, otherwise navigation is sent with
					// whatever the bundle already holds.
					if (url.startsWith("img:") || url.startsWith("cat:")
							|| BundleImage.isProperImageUrl(url)) {
						String[] imageInfo = BundleImage.processImageUrl(url);
						if (imageInfo != null && imageInfo.length == 3) {
							bundle.putStringArray(
									RecordView.BundleKey.IMAGE_LINK_INFO
											.name(), imageInfo);
						}
						openNavigation = true;

					} else {

						String anchor = "";

						// have to deal with links. either section or another
						// record
						if (url.contains("#") && !url.contains("#page")) {
							// A link such as "code#sec2" is split into anchor and record code;
							// links containing "#page" keep their fragment and are treated as
							// whole record URLs.
							anchor = RecordUrl.getAnchorFromURL(url);
							url = RecordUrl.getRecordCodeFromURL(url);
						}

						// irec is built only to classify the link and compare it with curRec; when
						// it is sent as the new record, it carries the anchor set above.
						RecordUrl ru = new RecordUrl(url);
						IndexRecord irec = new IndexRecord(ru, null);
						irec.setAnchor(anchor);

						// type 2 marks exam question records
						if (irec.getType(activity) == 2) {

							// special case - exam links. Open the
							// exam activity.
							Intent intent = new Intent();
							intent.setClass(activity, ExamActivity.class);
							intent.putExtra(IntentExtraField.record.name(), irec);
							intent.putExtra(IntentExtraField.exam_link.name(), url);
							activity.startActivityForResult(intent, 0);
						}

						// record link.
						else if (curRec == null) {
							// With no current record there is nothing to compare against, so a
							// full Record is created from the URL and sent as new_rec; a null
							// result sends nothing.
							Record record = null;
							record = Record.createRecord(this.activity, url, null, null);
							if (record != null) {
								linkToRecord(record);
							}
						}

						else if (curRec instanceof IndexRecord) {

							// A bare or emptied URL refers to a section of the current record; an
							// empty one is rebuilt as "#" plus the anchor taken off earlier.
							if (url.startsWith("#") || url.equals("")) {
								// need to translate record url to
								// #anchor
								if (url.equals("")) {
									url = "#" + anchor;
								}
								linkToSection(url);
							} else {
								// A link to a different record is sent as new_rec; a link back to
								// the same record is reduced to a section jump using irec.section.
								if (!((IndexRecord) curRec).isSameAs(irec)) {
									linkToRecord(irec);
								} else {
									linkToSection(irec.section);
								}
							}
						} else if (curRec instanceof Journal) {
							Journal j = (Journal) curRec;
							// Inside a journal, the toc parameter of the link selects the article
							// to open.
							RecordUrl ruj = new RecordUrl(url);
							String toc = ruj.getToc();
							Record article = j.getArticle(toc);
							linkToRecord(article);
						}
					}
					break;
				}
				}
			}

			// Only result 1 from hitTest or an image link sets openNavigation; the bundle then
			// goes to the navigation handler.
			if (openNavigation) {
				Handler navHandler = this.handlers.get(CallbackType.navigation);
				if (navHandler != null) {
					Message message = new Message();

					message.setData(bundle);
					navHandler.sendMessage(message);
				}
				return true;
			}
			return true;
		}
	}

	// -------------------------------------------------------------------
	@Override
	public void onScaleChanged(WebView view, float oldScale, float newScale) {
	}

	// -------------------------------------------------------------------
	@Override
	public void onPageFinished(WebView view, String url) {
		// The loading_finished handler is notified before the superclass method runs.
		Handler callback = this.handlers.get(CallbackType.loading_finished);
		if (callback != null) {
			Message message = new Message();
			callback.sendMessage(message);
		}

		super.onPageFinished(view, url);

	}

	// -------------------------------------------------------------------
	@Override
	public void onLoadResource(WebView view, String url) {
		Log.i(TAG, "onLoadResource, url: " + url);

		super.onLoadResource(view, url);
	}

	// -------------------------------------------------------------------
	private void linkToRecord(Record record) {
		// Sends the record as message.obj; with no new_rec handler the link is ignored.
		Handler callback = this.handlers.get(CallbackType.new_rec);
		if (callback != null) {
			Message message = new Message();
			message.obj = record;
			callback.sendMessage(message);
		}
	}

	// -------------------------------------------------------------------
	private void linkToSection(String link) {
		// Sends the section link (a "#anchor" string or irec.section) as message.obj to the
		// new_section handler.
		Handler callback = this.handlers.get(CallbackType.new_section);
		if (callback != null) {
			Message message = new Message();
			message.obj = link;
			callback.sendMessage(message);
		}
	}

	// -------------------------------------------------------------------
	public static boolean isAudioFile(String link) {
		// Only the last eight characters are lowercased and checked; for "/media/track.OGG" (16
		// characters) start is 8, giving "rack.ogg", which ends with ".ogg".
		int len = link.length();
		int start = len <= 8 ? 0 : len - 8;
		link = link.substring(start).toLowerCase();
		return link.endsWith(".mp3") || link.endsWith(".ogg")
				|| link.endsWith(".wav");
	}

	// -------------------------------------------------------------------
	public static boolean isVideoFile(String link) {
		int len = link.length();
		int start = len <= 8 ? 0 : len - 8;
		link = link.substring(start).toLowerCase();
		return link.endsWith(".avi") || link.endsWith(".flv")
				|| link.endsWith(".mov") || link.endsWith(".mpeg")
				|| link.endsWith(".mpg") || link.endsWith(".mpe")
				|| link.endsWith(".mp4");
	}

	// -------------------------------------------------------------------
	public static String getExtension(String link){
		// With no dot, lastIndexOf gives -1, substring throws, and the catch returns "". For
		// "clip.MP3" the result is ".MP3", with the original case kept.
		try{
			int pos = link.lastIndexOf(".");
			return link.substring(pos);
		}catch(Exception ex){
			return "";
		}
		
	}

	// -------------------------------------------------------------------
	private static String extractMediaLink(String link, StringBuilder flagValue) {
		// For cmd=audio or cmd=video URLs the flag comes from the URL and the real media link is
		// read from the server's response; otherwise the file extension decides both.
		if (link.contains("cmd=audio") || link.contains("cmd=video")) {
			if (flagValue != null) {
				flagValue.append(link.contains("cmd=audio") ? FLAG_IS_AUDIO : FLAG_IS_VIDEO);
			}
			// This performs a blocking network read on the calling thread.
			link = PalmHelper.readUrl(null, link);
			// The response must be a short snippet with exactly one href; 400 characters or more,
			// no href, or a second href gives null.
			if (link.length() >= 400) {
				return null;
			}
			int pos1 = link.indexOf("href=\"");
			if (pos1 == -1) {
				return null;
			}
			int pos2 = link.lastIndexOf("href=\"");

			if (pos1 < pos2) {
				return null;
			}
			// Skips the six characters of href=" so the link starts at its first character; for <a
			// href="x.mp3"> pos1 goes from 3 to 9 and the result is "x.mp3".
			pos1 += 6;
			pos2 = link.indexOf("\">", pos1);
			link = link.substring(pos1, pos2);
			return link;
		} else if (isAudioFile(link) || isVideoFile(link)) {
			if (flagValue != null) {
				flagValue.append(isAudioFile(link) ? FLAG_IS_AUDIO : FLAG_IS_VIDEO);
			}
			return link;
		}

		return null;
	}

	// -------------------------------------------------------------------
	public static int hitTest(Activity activity, WebView view,
			String link, Bundle bundle, boolean includeMedia,
			boolean resolveViewdbToHttp) {
		// Stays 0 when the link is neither http, mail nor phone, telling the caller to treat it as
		// an app link.
		int result = 0;

		HitTestResult hr = view.getHitTestResult();
		boolean haveConnectivity = connectivityCheck(activity);

		if (resolveViewdbToHttp && link.startsWith("viewdb://")) {
			PropsLoader props = PropsLoader.getProperties(activity);
			String baseUrl = props.getBaseUrl(activity);
			link = MedlineCategory.convertViewDBUrlToHttp(baseUrl, link);
		}

		boolean startedWeb = false;
		// The web: prefix only selects WEB_LINK instead of INTERNAL_WEB_LINK below; the stored
		// link has the prefix removed.
		if (link.startsWith("web:")) {
			link = link.substring("web:".length());
			startedWeb = true;
		}

		if (link.startsWith("http")) {
			if (haveConnectivity) {
				StringBuilder flagValue = new StringBuilder();
				String mediaUrl = extractMediaLink(link, flagValue);
				// Media is recognised and flagged even when bundle is null or includeMedia is
				// false; the link is then stored as a plain web link instead.
				if (bundle != null && includeMedia && mediaUrl != null) {
					String key;
					String s = flagValue.toString();
					// Only an exact "v" flag selects the video key; any other value, including
					// "a", is stored as audio.
					if (s.equals(FLAG_IS_VIDEO)) {
						key = BundleKey.VIDEO_MEDIA_URL.name();
					} else {
						key = BundleKey.AUDIO_MEDIA_URL.name();
					}
					bundle.putString(key, mediaUrl);
				} else {
					if (bundle != null) {
						BundleKey key = startedWeb ? BundleKey.WEB_LINK
								: BundleKey.INTERNAL_WEB_LINK;
						bundle.putString(key.name(), link);
					}
				}
				return 1;
			} else {
				// Every network target needs a connection; without one the dialog is shown and -1
				// is returned without touching the bundle.
				activity.showDialog(DialogType.no_connection.ordinal());
				return -1;
			}
		} else if (hr.getType() == HitTestResult.EMAIL_TYPE
				|| link.startsWith("mailto:")) {
			// Mail is detected either from the WebView's last hit-test result or from a mailto:
			// prefix; phone links are detected only from the hit-test result.
			if (haveConnectivity) {
				if (bundle != null)
					bundle.putString(BundleKey.MAILTO.name(), link);
				return 1;
			} else {
				activity.showDialog(DialogType.no_connection.ordinal());
				return -1;
			}
		} else if (hr.getType() == HitTestResult.PHONE_TYPE) {
			if (haveConnectivity) {
				if (bundle != null)
					bundle.putString(BundleKey.PHONE.name(), link);
				return 1;
			} else {
				activity.showDialog(DialogType.no_connection.ordinal());
				return -1;
			}
		}

		return result;
	}

	// -------------------------------------------------------------------
	private boolean isUBJSUrl(String url) {
		return url.startsWith(UBJS_PREFIX);
	}

	private boolean isUBMCUrl(String url) {
		return url.startsWith(UBMC_PREFIX);
	}

	// -------------------------------------------------------------------
	private boolean isSearchDBUrl(String url) {
		return url.startsWith(SEARCH_DB_PREFIX);
	}

	// -------------------------------------------------------------------
	private static boolean connectivityCheck(Activity activity) {
		// getConnectionType returns -1 when there is no connection; any other value counts as
		// connected.
		int type = UBActivity.getConnectionType(activity);
		return type != -1;
	}

	// -------------------------------------------------------------------
	public void addHandler(CallbackType type, Handler handler) {
		// Replaces any handler already registered for the same type.
		handlers.put(type, handler);
	}

	// -------------------------------------------------------------------
	public static void getCitationTitleFromJSONGivenPMID(Context context,
			MedlineCategory category, String pmid, final Handler postHandler) {
		// Two hops: the raw JSON arrives on citationHandler from the fetch thread, and only the
		// parsed title is passed on to postHandler as message.obj.
		String url = getCitationTitleUrl(context, category, pmid);

		Handler citationHandler = new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {

				// Get JSON string from web
				String JSONStr = (String) msg.obj;

				Message message = new Message();
				message.obj = getTitleFromJSON(JSONStr);
				postHandler.sendMessage(message);

				return false;
			}
		});
		PalmHelper.getWebDataInThread(url, citationHandler);
	}

	// -------------------------------------------------------------------
	public static String getCitationTitleUnthreaded(Context context,
			MedlineCategory category, String pmid) {
		// Blocking counterpart of the method above; it reads the URL on the calling thread and
		// returns the title directly.
		String url = getCitationTitleUrl(context, category, pmid);
		String JSONStr = PalmHelper.readUrl(null, url);
		return getTitleFromJSON(JSONStr);
	}

	// -------------------------------------------------------------------
	private static String getTitleFromJSON(String JSONStr) {
		// Null, empty or malformed JSON and a missing TITLE key all give "", because getString
		// throws JSONException when the key is absent.
		String title = "";
		if (JSONStr != null && JSONStr.length() > 0) {
			try {
				JSONObject medlineJson = new JSONObject(JSONStr);
				title = medlineJson.getString("TITLE");
				return title;
			} catch (JSONException e) {
			}
		}
		return title;
	}

	// -------------------------------------------------------------------
	private static String getCitationTitleUrl(Context context,
			MedlineCategory category, String pmid) {
		String url = "";
		String ck = PropsLoader.getProperties(context).getCustomerKey();
		String ln = context.getString(R.string.country_code);
		// For pmid 12345 the URL is the category base URL followed by "tapi/12345?ck=" plus the
		// customer key and "&ln=" plus the country code string resource.
		url = category.getBaseUrl() + "tapi/" + pmid + "?ck=" + ck + "&ln=" + ln;
		return url;
	}

	// -------------------------------------------------------------------
	public static void handleBuyUrl(final HashMap<CallbackType, Handler> handlers, final UBActivity activity,
			String url, final Bundle bundle) {
		// Read once here and captured by the callbacks so a catalog action can be pointed at the
		// product the button named.
		String productIdFromUrl = Billing.getProductIdFromCatalogButton(url);
		Log.i(TAG, "productIdFromUrl: [" + productIdFromUrl + "]");
		// Runs after Billing.init reports back; only then is the Billing instance fetched and the
		// in-app actions requested, so nothing happens if getInstance returns null.
		Handler actionsHandler = new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				Billing billing = Billing.getInstance();
				if (billing != null) {
					billing.getInAppActions(activity, new Handler(new Handler.Callback() {

						public boolean handleMessage(Message msg) {
							Bundle bundleIaa = msg.getData();
							int errCode = msg.arg1;

							// arg1 carries the outcome: 1 and 2 each show a message dialog and
							// send nothing; any other value means ACTION_LIST is read from the
							// message data.
							if (errCode == 1) {
								// bundle for this device has no data - no
								// in app actions associated with this customer
								UBActivity.showMessageDialog(
										activity,
										activity.getString(R.string.no_actions_message_unbound),
										null);
							} else if (errCode == 2) {
								// no google action available
								UBActivity.showMessageDialog(
										activity,
										activity.getString(R.string.no_actions_message_google),
										null);
							} else {
								ArrayList<InAppAction> actions = bundleIaa.getParcelableArrayList("ACTION_LIST");
								if (actions != null && actions.size() > 0) {
									// Actions are scanned in list order and the first purchase or
									// catalog action wins; it goes into the shared bundle under
									// BUY_ACTION and the loop stops.
									for (InAppAction iaa : actions) {
										Log.i("jjj", " RecordViewClient iaa: " + iaa.toString());
										if (iaa.getType() == InAppActionType.purchase) {

											bundle.putParcelable(BundleKey.BUY_ACTION.name(), iaa);
											Handler navHandler = handlers.get(CallbackType.navigation);
											if (navHandler != null) {
												Message message = new Message();
												message.setData(bundle);
												navHandler.sendMessage(message);
											}
											break;
										} else if (iaa.getType() == InAppActionType.catalog) {

											// An empty product id from the URL leaves the catalog
											// action's own product id in place.
											if (!productIdFromUrl.equals("")) {
												// enter product ID of the
												// actual item from the button
												// click, if available
												iaa.setProductId(productIdFromUrl);
											}

											bundle.putParcelable(BundleKey.BUY_ACTION.name(), iaa);
											Handler navHandler = handlers.get(CallbackType.navigation);
											if (navHandler != null) {
												Message message = new Message();
												message.setData(bundle);
												navHandler.sendMessage(message);
											}
											break;
										}
									}
								}
							}
							return false;
						}
					}));
				}
				return false;
			}

		});
		// Starts the chain; handleBuyUrl returns at once and the navigation message, if any, comes
		// later.
		Billing.init(activity, false, actionsHandler);
	}
}
