/*
 * Lists the installed apps that accept a plain-text ACTION_SEND, keeping only those whose label
 * matches a fixed name list, sorted by display name. Tapping one starts a background thread. For
 * social, messaging, translate and clipboard targets, the thread fetches the article text for the
 * pmid from the server's ecittext endpoint. The result goes to a handler created on the tapping
 * thread. That handler builds the share intent, or opens a format chooser for mail and storage
 * targets. If text exists and no chooser was shown, it logs an analytics event and starts the
 * share; otherwise it shows an error toast.
 */
package com.quanetix.android.medline;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.app.ShareCompat;

import com.quanetix.android.R;
import com.quanetix.android.UBAndroid;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.utility.PalmHelper;
import com.quanetix.android.utility.PropsLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class SocialListView
extends ListView
implements AdapterView.OnItemClickListener {

	private Activity activity;

	private String pmid;

	private boolean hasPDF;

	private MedlineCategory mc;

	/**
	 * Labels are tested with String.matches, so each entry must match the whole label as a regular
	 * expression; these plain words act as exact names.
	 */
	private String[] programs = {
			"Gmail",
			"Google Mail",
			"Dropbox",
			"Add to Dropbox",
			"Drive",
			"Save to Drive",
			"Facebook",
			"Twitter",
			"Tweet",
			"Messaging",
			"Translate"
			};

	private String key;

	private ArrayList<ResolveInfo> listItems;

	public static final String API_NAME = "ecittext";

	public SocialListView(Activity activity, String pmid, boolean hasPDF, MedlineCategory mc) {

		super(activity);
		this.activity = activity;
		this.pmid = pmid;
		this.hasPDF = hasPDF;
		setBackgroundColor(0xFFFFFFFF);
		setCacheColorHint(0xFFFFFFFF);
		// Customer key read once here and sent as ck on every text request.
		key = PropsLoader.getProperties(activity).getCustomerKey();
		
		PackageManager pm = activity.getPackageManager();

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        // Only apps that accept plain-text ACTION_SEND can appear in the list.
        List<ResolveInfo> resList= pm.queryIntentActivities(shareIntent, 0);

        Collections.sort(resList, new ResolveInfo.DisplayNameComparator(pm));
        Iterator<ResolveInfo> apps = resList.iterator();

        listItems = new ArrayList<ResolveInfo>();

        while(apps.hasNext()) {
        	boolean validApp = false;

        	ResolveInfo app = apps.next();
        	String name = (String)app.loadLabel(pm);

        	for(int i = 0; i < programs.length; i++) {

        		// An app is kept if any entry matches. The loop keeps going after a match, but
        		// that does not change the result.
        		if(name.matches(programs[i])) {
        			validApp = true;
        		}

        	}

        	if(validApp == true) {
        		listItems.add(app);
        	}

        }

		this.setOnItemClickListener(this);
		// The adapter gets the same filtered list, so a clicked position indexes listItems
		// directly.
		this.setAdapter(new ResolvePackageInfoAdapter(activity, this, listItems, pm));
		this.mc = mc;
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		ResolveInfo app = listItems.get(position);
		final String packageName = app.activityInfo.packageName;

		final String title = (String)app.loadLabel(this.getContext().getPackageManager());

		final Handler postThreadHandler = new Handler(new Handler.Callback(){

			public boolean handleMessage(Message msg) {

				String xml = (String)msg.obj;
				boolean formatChooserShown = false;
	        	Context c = SocialListView.this.getContext();

				// Returns early when the view no longer has a context to start an activity from.
				if(c == null) {
					return false;
				}

            	Intent shareIntent = null;

				/* Open up the app using the TranslateActivity
        		 */
        		if(title.equals("Translate")) {
        			shareIntent = new Intent();
        			shareIntent.setAction(Intent.ACTION_SEND);
            		shareIntent.putExtra(Intent.EXTRA_TEXT, xml);
            		ComponentName tekComponentName =
            			new ComponentName(
            					"com.google.android.apps.translate",
            					"com.google.android.apps.translate.TranslateActivity");
            		shareIntent.setComponent(tekComponentName);
        		}
        		else if(title.toLowerCase().contains("clipboard")) {
        			shareIntent = new Intent();
        			shareIntent.setAction(Intent.ACTION_SEND);
        			shareIntent.setType("text/plain");
            		shareIntent.putExtra(Intent.EXTRA_TEXT, xml);
            		ComponentName tekComponentName =
            			new ComponentName(
            					"com.google.android.apps.docs",
            					"com.google.android.apps.docs.app.SendTextToClipboardActivity");
            		shareIntent.setComponent(tekComponentName);
        		}

            	/*
            	 * The simplest case of most SEND
            	 * actions that take in straight text.
            	 */
            	else {
            		// For other targets the send is limited to the chosen package, and its text
            		// extras are added below.
            		shareIntent =
            			ShareCompat.IntentBuilder.from(activity)
                   .setType("text/plain")
                   .getIntent()
                   .setPackage(packageName);

            		/*
            		 * Start the share in a new task.
            		 */
                	shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            		shareIntent.setAction(Intent.ACTION_SEND);

            		// Mail gets a fixed subject, and its chooser passes true to allow the author
            		// options. The thread fetches no text for this target, so the chooser handles
            		// what is sent.
            		if(title.equals("Gmail") || title.equals("Google Mail")) {
            			shareIntent.putExtra(
                        		Intent.EXTRA_SUBJECT,
								"Prime PubMed article");
            			formatChooserShown =
            				showFormatChooserDialog(
            	          			shareIntent,
        	        				title,
        	        				true);
            		}
            		else if(title.contains("Dropbox") || title.contains("Drive") ||
            				title.contains("Evernote")) {
            			formatChooserShown =
            				showFormatChooserDialog(
            	          			shareIntent,
        	        				title,
        	        				false);
            		}
            		else if(xml != null) {
            			shareIntent.setType("text/plain");
                		shareIntent.putExtra("sms_body", xml);
                		shareIntent.putExtra(Intent.EXTRA_TEXT, xml);
            		}

            	}

        		// When the chooser is showing, the intent was handed to it, so nothing is started
        		// here.
        		if(formatChooserShown == true) {

        		}
        		else if(xml != null && !("").equals(xml)){

            		UBAndroid ubApp = (UBAndroid)SocialListView.this.activity.getApplication();
					// Example action: pmid "123" shared via "Twitter" gives "pmid:123 share
					// via:Twitter".
					String endAction =
						"pmid:" + SocialListView.this.pmid +
						" share via:" + title;
					ubApp.logFirebaseAnalyticsEvent(
							UBAndroid.AnalyticsView.medline_share,
            				endAction,
            				SocialListView.this.activity.getClass().getSimpleName(),
            				null);
					c.startActivity(shareIntent);

        		}
        		else {
               	  	Toast.makeText(activity, "ERROR: Unable to Contact Server", Toast.LENGTH_SHORT).show();
        		}

         		return false;
			}});

		// The network read runs off the UI thread, and the handler receives the result on the
		// thread that created it.
		Thread thread = new Thread(new Runnable(){

			public void run() {
        		Message msg = new Message();
        		String xml = null;
        		Log.i("jjj", "SocialListView thread, title: " + title);

        		if(title.equals("Facebook") || title.equals("Twitter") || title.contains("Tweet")
        				|| title.contains("Messaging") || title.contains("Translate")
        				|| title.toLowerCase().contains("clipboard")) {
        			// Clipboard requests ask for the "messaging" format, and the rest send the
        			// label in lowercase, so "Tweet" becomes "tweet".
        			String mode = title.toLowerCase().contains("clipboard") ? "messaging" : title.toLowerCase();
            		// Example: pmid 123 via Twitter requests base +
            		// "ecittext?ck=<key>&pmid=123&type=twitter&mode=text".
            		String url = mc.getBaseUrl() + "ecittext?ck=" + key + "&pmid=" + pmid
            			+ "&type=" + mode + "&mode=text";
            		xml = PalmHelper.readUrl(null, url);
        		}

        		msg.obj = xml;
       	   		// The message is sent even when no text was fetched; a null obj then makes the
       	   		// handler show the toast unless a chooser opens.
       	   		postThreadHandler.sendMessage(msg);

			}});
		 thread.start();
	}

	/**
	 * Returns true only if the dialog actually appeared. BadTokenException, which show() throws
	 * when the activity's window is gone, makes it return false. The same flag is passed for both
	 * author options of the format list.
	 */
	private boolean showFormatChooserDialog(final Intent shareIntent,
			final String title, boolean toAuthorAllowed) {

		boolean dialogShown = false;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        SocialFormatListView formatCommentListView =
        	new SocialFormatListView(
        			activity,
        			pmid,
        			hasPDF,
        			title,
        			toAuthorAllowed,
        			toAuthorAllowed,
        			shareIntent,
        			mc);

        builder.setTitle(R.string.social_choose_format);
        builder.setView(formatCommentListView);
        AlertDialog dialog = builder.create();
        formatCommentListView.setDialog(dialog);
        try {
	        dialog.show();
	        dialogShown = true;
        }
        catch(WindowManager.BadTokenException bte) {
        	return dialogShown;
        }

        return dialogShown;
	}

}
