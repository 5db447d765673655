package com.quanetix.android.medline;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.quanetix.android.R;
import com.quanetix.android.UBAndroid;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.utility.PalmHelper;
import com.quanetix.android.utility.PropsLoader;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The format chooser of a citation shared to a mail or file app: the citation alone, the citation
 * with its abstract, or (when the citation has a PDF) the citation with a link to the PDF. The
 * chosen text comes from the server (MEDLINE base + "ecitformat", JSON {"subject", "text"}) and
 * is handed to the app's share intent. For mail apps (commentAllowed) a comment typed above the
 * formats leads the text, and (subjectAllowed) the article title becomes the subject.
 */
public class SocialFormatListView extends ListView implements AdapterView.OnItemClickListener {

    public static final String API_NAME = "ecitformat";

    /** The formats the server knows, in list order. */
    public enum Format {
        citation, abstract_text, pdf;

        String param() {
            // The server calls this format "abstract". The constant cannot be named abstract
            // because that is a Java keyword.
            return this == abstract_text ? "abstract" : name();
        }
    }

    private final Activity activity;
    private final String pmid;
    private final String appTitle;
    private final boolean subjectAllowed;
    private final Intent shareIntent;
    private final MedlineCategory mc;
    /**
     * This is kept in the same order as the adapter's labels, and onItemClick maps a row to a
     * format by this index.
     */
    private final ArrayList<Format> formats = new ArrayList<>();
    private EditText commentET = null;
    private AlertDialog dialog;

    public SocialFormatListView(Activity activity, String pmid, boolean hasPDF, String appTitle, boolean commentAllowed,
                                boolean subjectAllowed, Intent shareIntent, MedlineCategory mc) {
        super(activity);
        this.activity = activity;
        this.pmid = pmid;
        this.appTitle = appTitle;
        this.subjectAllowed = subjectAllowed;
        this.shareIntent = shareIntent;
        this.mc = mc;
        setBackgroundColor(0xFFFFFFFF);
        setCacheColorHint(0xFFFFFFFF);

        ArrayList<String> labels = new ArrayList<>();
        formats.add(Format.citation);
        labels.add(activity.getString(R.string.social_format_citation));
        formats.add(Format.abstract_text);
        labels.add(activity.getString(R.string.social_format_abstract));
        if (hasPDF) {
            formats.add(Format.pdf);
            labels.add(activity.getString(R.string.social_format_pdf));
        }
        if (commentAllowed) {
            commentET = new EditText(activity);
            commentET.setHint(R.string.social_comment_hint);
            // The comment field is a non-selectable header. It shifts every row position by one,
            // which onItemClick undoes.
            addHeaderView(commentET, null, false);
        }
        setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, labels));
        setOnItemClickListener(this);
    }

    /** The dialog this list sits in; it is closed once a format is chosen. */
    public void setDialog(AlertDialog dialog) {
        this.dialog = dialog;
    }

    /** The request for a format's text. */
    public String getFormatUrl(Format format) {
        String ck = PropsLoader.getProperties(activity).getCustomerKey();
        // Only type is URL-encoded. It is lowercased with Locale.ROOT so the result does not
        // depend on the device language.
        return mc.getBaseUrl() + API_NAME + "?ck=" + ck + "&pmid=" + pmid + "&format=" + format.param()
                + "&type=" + Uri.encode(appTitle == null ? "" : appTitle.toLowerCase(Locale.ROOT));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A tap outside the format rows, such as on the header, is ignored.
        int index = position - getHeaderViewsCount();
        if (index < 0 || index >= formats.size())
            return;
        final Format format = formats.get(index);
        // The comment is read at tap time; text typed while the request runs is not used.
        final String comment = commentET == null ? "" : commentET.getText().toString().trim();
        // A Handler made here posts to the calling thread's looper, so share runs on the UI thread
        // once the background fetch is done.
        PalmHelper.getWebDataInThread(getFormatUrl(format), new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                share(format, comment, (String) msg.obj);
                return false;
            }
        }));
    }

    private void share(Format format, String comment, String reply) {
        String text = null, subject = null;
        // Text is taken only from a reply with status 1. An empty reply, bad JSON or empty text
        // all end in the error toast, and the dialog stays open.
        if (reply != null && reply.length() > 0) {
            try {
                JSONObject jo = new JSONObject(reply);
                if (jo.optInt("status") == 1) {
                    text = jo.optString("text", null);
                    subject = jo.optString("subject", null);
                }
            } catch (JSONException e) {
                text = null;
            }
        }
        if (text == null || text.length() == 0) {
            Toast.makeText(activity, R.string.social_share_error, Toast.LENGTH_SHORT).show();
            return;
        }
        // The comment leads the text, separated by a blank line.
        if (comment.length() > 0)
            text = comment + "\n\n" + text;
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        if (subjectAllowed && subject != null && subject.length() > 0)
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // The dialog is closed before the chosen app is launched.
        if (dialog != null)
            dialog.dismiss();
        ((UBAndroid) activity.getApplication()).logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.medline_share,
                "pmid:" + pmid + " share via:" + appTitle + " format:" + format.param(),
                activity.getClass().getSimpleName(), null);
        // If no app can take the intent, the user gets the error toast instead of a crash.
        try {
            activity.startActivity(shareIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, R.string.social_share_error, Toast.LENGTH_SHORT).show();
        }
    }
}
