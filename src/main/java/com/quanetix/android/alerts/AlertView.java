/*
 * Builds and handles alert cards in two forms: live views inside a given RelativeLayout through
 * the constructor, and RemoteViews rows through setUpRemoteView. Both forms read the same alert
 * fields and share the static color helpers. getBGColorInt and getSuitableFGColor normalize
 * bg_color strings through trimColor before parsing them. Taps on a live card go through
 * doAlertClick, which picks an action from the alert type or its path. The dismiss listener is
 * read only when the close button is tapped, so setAlertDismissListener may be called after
 * construction.
 */
package com.quanetix.android.alerts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.quanetix.android.MainActivity;
import com.quanetix.android.NotifActivity;
import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.UBAndroid;
import com.quanetix.android.billing.Billing;
import com.quanetix.android.category.GraspCategory;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.medline.Citation;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.resource.ResourceRec;
import com.quanetix.android.sync.UBUserSetting;
import com.quanetix.android.sync.UBUserSettingsDB;
import com.quanetix.android.utility.UBUrl;

import java.io.File;

public class AlertView {

    public interface NotifyAllAlertsGone {
        void allAlertsGone();
    }

    /**
     * Root layout holding both the slide and the banner sub-layouts; every child lookup in the
     * constructor goes through it, and getView hands it back.
     */
    private RelativeLayout rl;
    private Handler alertOTLHandler;
    private AlertDismissListener adl = null;

    /**
     * Defaults that stay in place for banner alerts; the constructor replaces both for slide
     * alerts, and the tap handler restores bgColor after its press highlight.
     */
    private int bgColor     = 0xffeeeeee;
    private int fgColor     = 0xff000000;

    public interface AlertDismissListener {
        void onDismiss(UBAlert alert);
        void onDismissType(int tag);
    }
    public void setAlertOTLHandler(Handler altOTLHandler) {
        this.alertOTLHandler = altOTLHandler;
    }
    public void setAlertDismissListener(AlertDismissListener l) {
        adl = l;
    }

    /**
     * Chooses an action by type: skills_prog opens the app skills dialog, external_web opens the
     * path in the browser, and sync goes back and refreshes. Every other type acts only on a
     * non-empty path.
     */
    public static void doAlertClick(AppCompatActivity act, UBAlert alert) {
        String path = (String) alert.getField(UBAlert.Field.path);
        UBAlert.AlertType type = alert.getType();
        switch (type) {

            case skills_prog:
                AppSkillsFragment asf = AppSkillsFragment.newInstance();
                asf.show(act.getSupportFragmentManager(), "APP_SKILLS_FRAG_TAG");
                break;
            case external_web:
                UBUrl.webLaunch(path, act);
                break;
            case sync:
                UBActivity.goBackAndRefresh(act);
                break;

            default:

                // customuri-based action
                if (path != null && path.length() > 0) {

                    // Passed into handleCustomUri, but its text is logged only when none of the
                    // fallback prefixes below matches, so an error for a path that a fallback
                    // handles is not logged.
                    StringBuilder errorMsg = new StringBuilder();

                    // The campaign code comes from the catcode field and is handed to the
                    // custom-uri handler together with the path.
                    int alertCampaign = ((int)(alert.getField(UBAlert.Field.catcode)));

                    Intent ubAlertcustomuriIntent = NotifActivity.handleCustomUri(path, act.getApplicationContext(), errorMsg, alertCampaign);

                    // A non-null intent means the path was turned into an intent; the fallbacks
                    // run only when it is null.
                    if (ubAlertcustomuriIntent != null) {
                        // launch the intent built from the custom uri
                        act.startActivityForResult(ubAlertcustomuriIntent, 0);
                    } else {

                        if (Billing.isBuyUrl(path)) {
                            UBUrl.iapLaunch(path, act);
                        } else if (Citation.isCitationUrl(path)) {
                            MedlineCategory medlineCategory = new MedlineCategory(act);
                            UBUrl.pmidLaunch(path, act, medlineCategory);
                        } else if (path.startsWith("searchdb://")) {
                            MedlineCategory medlineCategory = new MedlineCategory(act);
                            UBUrl.searchDBLaunch(path, act, medlineCategory, null);
                        } else if (path.equalsIgnoreCase("viewdb://grasp")) {
                            ResourceDB mResourceDB = ResourceDB.getResourceDB(act);
                            ResourceRec graspRR = mResourceDB.getResourceByType(act, "FCD");
                            if (graspRR != null) {
                                GraspCategory gc = new GraspCategory(act, graspRR);
                                UBActivity.openGraspActivity(act, gc, null, true);
                            }
                        } else if (path.startsWith("http://") || path.startsWith("https://") || path.startsWith("web:")) {
                            UBUrl.webLaunch(path, act);
                        } else {
                            String errorMsgString = errorMsg.toString();
                            if (!errorMsgString.isEmpty()) {
                                Log.e("Ub_Alerts", "doAlertClick(), custom uri errer: " + errorMsgString);
                            }
                        }
                    }
                }
                break;
        }
    }

    /**
     * Only urgent_doc alerts use the bordered subtitle; every other type uses the borderless one,
     * which also takes the title color.
     */
    public static boolean getUseSubtitle(UBAlert alert) {
        UBAlert.AlertType type = alert.getType();
        switch (type) {
            case urgent_doc:
                return true;
            default:
                return false;
        }
    }

    /**
     * Background color for an alert. An explicit bg_color field wins, with alpha dropped by
     * trimColor. Otherwise urgent_doc alerts get red and all others light gray. A non-empty
     * bg_color of a length other than 6 or 8 digits makes trimColor return null, and the
     * type-based color is used instead.
     */
    public static int getBGColorInt(UBAlert alert) {
        String bgColor      = trimColor((String) alert.getField(UBAlert.Field.bg_color));
        if (bgColor != null) {
            return Color.parseColor(bgColor);
        } else {
            UBAlert.AlertType type = alert.getType();
            switch (type) {
                case urgent_doc:
                    return 0xFFCC0033;
                default:
                    return 0xffeeeeee;
            }
        }
    }
    /**
     * Any non-empty bg_color decides the text color through getSuitableFGColor, even one that
     * trimColor rejects, which then yields black. The type-based colors apply only when bg_color
     * is null or empty.
     */
    public static int getFGColorInt(UBAlert alert) {
        String bgColor      = (String) alert.getField(UBAlert.Field.bg_color);
        if (bgColor != null && bgColor.length() > 0) {
            return getSuitableFGColor(bgColor);
        } else {
            UBAlert.AlertType type = alert.getType();
            switch (type) {
                case urgent_doc:
                    return Color.rgb(250,250,250); //0xFFfafafa;
                default:
                    return 0xff000000;
            }
        }
    }
    /**
     * Depends only on the type, never on bg_color: near-white for urgent_doc, mid gray otherwise.
     */
    public static int getDescrFGColorInt(UBAlert alert) {
        UBAlert.AlertType type = alert.getType();
        switch (type) {
            case urgent_doc:
                return Color.rgb(250,250,250);// 0xFFfafafa;
            default:
                return Color.rgb(138, 138, 138); // 0xff8a8a8a;
        }
    }

    /**
     * Fills a RemoteViews row with the same content the constructor puts into a live view, using
     * setInt to call view setters by name because a RemoteViews holds no view references. Unlike
     * the constructor, it sets no description line limit and no close button; a tap is reported
     * only through the fill-in intent.
     */
    public static void setUpRemoteView(Context ctx, RemoteViews rv, UBAlert alert) {

        int id = ((int)(alert.getField(UBAlert.Field.id)));
        String title        = (String) alert.getField(UBAlert.Field.title);
        String subTitle     = (String) alert.getField(UBAlert.Field.sub_title);
        String descr        = (String) alert.getField(UBAlert.Field.description);
        // Colors are computed for every type, though skills_prog rows use none of them.
        int bgColor         = getBGColorInt(alert);
        int fgColor         = getFGColorInt(alert);
        int descrFGColor    = getDescrFGColorInt(alert);
        boolean useSubtitle = getUseSubtitle(alert);

        // skills_prog rows hide the default block and let AppSkillsFragment fill the header,
        // passing the RemoteViews in place of a layout.
        if (alert.getType() == UBAlert.AlertType.skills_prog) {
            rv.setInt(R.id.slide_default_rl, "setVisibility", View.GONE);
            rv.setInt(R.id.slide_app_skills_header_rl, "setVisibility", View.VISIBLE);
            AppSkillsFragment.setUpAppSkillsHeader(ctx, new AppSkillsManager(), null, rv);
        } else {
            rv.setInt(R.id.slide_default_rl, "setVisibility", View.VISIBLE);
            rv.setInt(R.id.slide_app_skills_header_rl, "setVisibility", View.GONE);

            rv.setTextViewText(R.id.title_tv, title);
            rv.setInt(R.id.title_tv, "setTextColor", fgColor);

            // background is a rounded drawable tinted with the alert color
            rv.setImageViewResource(R.id.bg_iv, R.drawable.rounded_border);
            rv.setInt(R.id.bg_iv, "setVisibility", View.VISIBLE);
            // The rounded drawable is tinted with the alert background through a color filter, so
            // one drawable serves every color.
            rv.setInt(R.id.bg_iv, "setColorFilter", bgColor);

            boolean hasSubTitle = (subTitle != null && !subTitle.isEmpty());
            if (useSubtitle) {
                rv.setInt(R.id.sub_title_with_border_tv, "setVisibility", (hasSubTitle ? View.VISIBLE : View.GONE));
                rv.setTextViewText(R.id.sub_title_with_border_tv, subTitle);

                rv.setInt(R.id.sub_title_no_border_tv, "setVisibility", View.GONE);
            } else {
                rv.setInt(R.id.sub_title_no_border_tv, "setVisibility", (hasSubTitle ? View.VISIBLE : View.GONE));
                rv.setTextViewText(R.id.sub_title_no_border_tv, subTitle);
                rv.setInt(R.id.sub_title_no_border_tv, "setTextColor", fgColor);

                rv.setInt(R.id.sub_title_with_border_tv, "setVisibility", View.GONE);
            }

            rv.setTextViewText(R.id.descr_tv, descr);
            rv.setInt(R.id.descr_tv, "setTextColor", descrFGColor);

            // Images are cached per alert id under the data directory, and only a non-empty file
            // is decoded. An alert that has an image but no cached file shows a placeholder, and
            // one with no image shows the buffer frame in place of the image view.
            File imgFile = new File(UBActivity.getDataDir(ctx) + "a_img/" + id);
            if (imgFile.exists() && imgFile.length() > 0) {
                Bitmap imgBM = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                rv.setInt(R.id.iv, "setVisibility", View.VISIBLE);
                rv.setImageViewBitmap(R.id.iv, imgBM);

                rv.setInt(R.id.buffer_fl, "setVisibility", View.GONE);
            } else {
                if (alert.hasImage()) {
                    rv.setInt(R.id.iv, "setVisibility", View.VISIBLE);
                    rv.setImageViewResource(R.id.iv, R.drawable.alert_default_image);
                    rv.setInt(R.id.buffer_fl, "setVisibility", View.GONE);
                } else {
                    rv.setInt(R.id.iv, "setVisibility", View.GONE);
                    rv.setInt(R.id.buffer_fl, "setVisibility", View.VISIBLE);
                }
            }
        }

        // When the row's root is tapped, the collection merges this id extra into its pending
        // intent template, which is how the receiver learns which alert was chosen.
        Bundle extras = new Bundle();
        extras.putInt("extra_alert_id", id);
        Intent fillInIntent= new Intent();
        fillInIntent.putExtras(extras);
        // Make it possible to distinguish the individual on-click
        // action of a given item
        rv.setOnClickFillInIntent(R.id.alertslide_ll, fillInIntent);

    }

    /**
     * Binds the alert to the views under _rl. Banner alerts only switch visibility here; slide
     * alerts get colors, texts, image, close button and a tap handler.
     */
    public AlertView(final Activity act, final UBAlert alert, RelativeLayout _rl) {

        this.rl = _rl;

        RelativeLayout slideRL  = (RelativeLayout) rl.findViewById(R.id.slide_rl);
        RelativeLayout bannerRL = (RelativeLayout) rl.findViewById(R.id.banner_rl);
        if (alert.getIsAppBanner()) {
            slideRL.setVisibility(View.GONE);
            bannerRL.setVisibility(View.VISIBLE);
        } else {
            slideRL.setVisibility(View.VISIBLE);
            bannerRL.setVisibility(View.GONE);
        }

        if (alert.getIsAppBanner()) {
        } else { // slide view setup

            int id              = ((int)(alert.getField(UBAlert.Field.id)));

            ImageView iv        = (ImageView) rl.findViewById(R.id.iv);
            FrameLayout buffer_fl = (FrameLayout) rl.findViewById(R.id.buffer_fl);

            RelativeLayout appASHeaderRL = (RelativeLayout) rl.findViewById(R.id.slide_app_skills_header_rl);
            RelativeLayout defaultRL     = (RelativeLayout) rl.findViewById(R.id.slide_default_rl);

            if (alert != null) {

                // Stored in the fields so the tap handler can restore this exact color after its
                // highlight.
                bgColor         = getBGColorInt(alert);
                fgColor         = getFGColorInt(alert);
                boolean useSubtitle = getUseSubtitle(alert);

                ImageView bg_iv = (ImageView) rl.findViewById(R.id.bg_iv);
                bg_iv.setColorFilter(bgColor);

                if (alert.getType() == UBAlert.AlertType.skills_prog) {
                    defaultRL.setVisibility(View.GONE);
                    appASHeaderRL.setVisibility(View.VISIBLE);
                    AppSkillsFragment.setUpAppSkillsHeader(act, new AppSkillsManager(), rl, null);
                } else {
                    defaultRL.setVisibility(View.VISIBLE);
                    appASHeaderRL.setVisibility(View.GONE);
                    TextView title_tv    = (TextView) rl.findViewById(R.id.title_tv);
                    TextView subTitleWithBorder_tv = (TextView) rl.findViewById(R.id.sub_title_with_border_tv);
                    TextView subTitleNoBorder_tv  = (TextView) rl.findViewById(R.id.sub_title_no_border_tv);
                    TextView descr_tv    = (TextView) rl.findViewById(R.id.descr_tv);

                    String title        = (String) alert.getField(UBAlert.Field.title);
                    String subTitle     = (String) alert.getField(UBAlert.Field.sub_title);
                    String descr        = (String) alert.getField(UBAlert.Field.description);

                    title_tv.setText(title);
                    title_tv.setTextColor(fgColor);

                    boolean hasSubTitle = (subTitle != null && !subTitle.isEmpty());
                    if (useSubtitle) {
                        subTitleWithBorder_tv.setVisibility((hasSubTitle ? View.VISIBLE : View.GONE));
                        subTitleWithBorder_tv.setText(subTitle);

                        subTitleNoBorder_tv.setVisibility(View.GONE);
                    } else {
                        subTitleNoBorder_tv.setVisibility((hasSubTitle ? View.VISIBLE : View.GONE));
                        subTitleNoBorder_tv.setText(subTitle);
                        subTitleNoBorder_tv.setTextColor(fgColor);

                        subTitleWithBorder_tv.setVisibility(View.GONE);
                    }

                    descr_tv.setText(descr);
                    descr_tv.setTextColor(getDescrFGColorInt(alert));

                    // The description gets one line fewer when a subtitle is shown: 2 lines with a
                    // subtitle, 3 without.
                    int maxLines = (hasSubTitle ? 2 : 3);
                    descr_tv.setMaxLines(maxLines);

                    // Same image lookup as setUpRemoteView. Both branches log the id, and the
                    // missing-file branch also logs image_path.
                    File imgFile = new File(UBActivity.getDataDir(act) + "a_img/" + id);
                    if (imgFile.exists() && imgFile.length() > 0) {
                        Bitmap imgBM = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                        iv.setVisibility(View.VISIBLE);
                        iv.setImageBitmap(imgBM);

                        buffer_fl.setVisibility(View.GONE);
                        Log.i("Ub_Alerts", "imgFile exists, alert id: " + id);
                    } else {
                        if (alert.hasImage()) {
                            iv.setVisibility(View.VISIBLE);
                            iv.setImageResource(R.drawable.alert_default_image);
                            buffer_fl.setVisibility(View.GONE);
                        } else {
                            iv.setVisibility(View.GONE);
                            buffer_fl.setVisibility(View.VISIBLE);
                        }
                        Log.i("Ub_Alerts", "imgFile doesn't exist, alert id: " + id + ", img url: " + alert.getField(UBAlert.Field.image_path));
                    }
                }

                Button close_b    = (Button) rl.findViewById(R.id.close_b);
                // can_dismiss is read as a Boolean; only when it is true is the close button shown
                // and wired.
                boolean canDismiss = (Boolean) alert.getField(UBAlert.Field.can_dismiss);
                if (canDismiss) {
                    close_b.setVisibility(View.VISIBLE);
                    close_b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (act != null) {

                            StringBuilder alertString = new StringBuilder();
                            int alertDescrInt = alert.getAlertTypeDescription(act, alertString, true);
                            Log.i("Ub_Alerts", "alerts dismiss button, alert: " + alertString.toString() + ", alertDescrInt: " + alertDescrInt);

                            if (act != null) {
                                int id = ((int) (alert.getField(UBAlert.Field.id)));
                                // Hiding is recorded as a hide_alert user setting keyed by the
                                // alert id with the value "true", stored locally and marked for
                                // syncing later. It is stored before the listener is told about
                                // the dismissal.
                                UBUserSetting setting = new UBUserSetting(UBUserSetting.UserSettingType.hide_alert.ordinal(), "" + id, "true");
                                UBUserSettingsDB.getInstance(act).addUserSetting(setting, UBUserSettingsDB.SettingChangeProtocol.mark_for_syncing_later);

                                // notify the dismiss listener
                                if (adl != null) {
                                    adl.onDismiss(alert);
                                }

                                // sync user settings
                                if (act instanceof MainActivity) {
                                    // An immediate sync is requested only while MainActivity
                                    // reports itself active; otherwise the setting waits for a
                                    // later sync.
                                    if (MainActivity.activityIsActive) {
                                        ((MainActivity) act).callSyncSettings();
                                    }
                                }

                                ((UBAndroid) act.getApplication()).logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.alertdismissal, "", this.getClass().getSimpleName(), "hide alert: " + id);
                            }
                        }
                    }
                });
            } else {
                close_b.setVisibility(View.GONE);
                }

                // The whole card is the tap target. Taps are ignored unless the activity is a
                // UBActivity, which is what doAlertClick receives as its AppCompatActivity.
                rl.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (act != null && act instanceof UBActivity) {

                            AlertView.doAlertClick((UBActivity)act, alert);

                            // brief press highlight on the background:
                            final ImageView bg_iv = (ImageView) v.findViewById(R.id.bg_iv);

                            // Press feedback: the background turns light gray, and a Handler bound
                            // to the calling thread's looper restores bgColor 100 ms later.
                            bg_iv.setColorFilter(0xffd8d8d8);

                            Handler h = new Handler(new Handler.Callback() {
                                @Override
                                public boolean handleMessage(Message msg) {
                                    bg_iv.setColorFilter(bgColor);
                                    return false;
                                }});
                            h.sendEmptyMessageDelayed(0, 100);

                            // The campaign is appended to the analytics label only when present,
                            // e.g. "id: 12, campaign: x" or just "id: 12".
                            String campaign = alert.getCampaign();
                            String logLabel = campaign != null ? ", campaign: " + campaign : "";

                            ((UBAndroid) act.getApplication()).logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.alerttapped, "", this.getClass().getSimpleName(), "id: " + ((int)(alert.getField(UBAlert.Field.id))) + logLabel);
                        }
                    }
                });
            }
        }

    }

    public RelativeLayout getView() {
        return rl;
    }

    /**
     * Picks black or white text for a background by counting the channels below 128, where two or
     * more dark channels give white. For example, "#336699" has red 51 and green 102 below 128, so
     * the text is white, while "#FFCC00" has only blue below 128, so it is black. Strings that
     * trimColor rejects also give black.
     */
    public static int getSuitableFGColor(String bgColor) {
        String bgColorTrimmed = trimColor(bgColor);
        if (bgColorTrimmed != null) {
            int bgColorInt = Color.parseColor(bgColorTrimmed);
            int red         = Color.red(bgColorInt);
            int green       = Color.green(bgColorInt);
            int blue        = Color.blue(bgColorInt);

            int over_half   = 0;
            if (red < 128) {
                over_half++;
            }
            if (green < 128) {
                over_half++;
            }
            if (blue < 128) {
                over_half++;
            }

            if (over_half >= 2) {
                return 0xFFffffff;
            }
        }
        return 0xff000000;
    }

    /**
     * Normalizes a color string to "#RRGGBB" for Color.parseColor. An optional leading '#' is
     * dropped first. Eight hex digits are read as AARRGGBB and the first two (alpha) are
     * discarded, so "#80FF0000" becomes "#FF0000". Six digits are kept as is. Any other length,
     * a non-hex character, null or empty input gives null.
     */
    public static String trimColor(String bgColor) {
        // The '#' is removed before the hex check, so "#" alone leaves an empty string, which
        // fails the pattern and returns null.
        if (bgColor != null && bgColor.length() > 0) {
            if (bgColor.startsWith("#")) {
                bgColor = bgColor.substring(1);
            }
            if (!bgColor.matches("[0-9A-Fa-f]+")) {
                return null;
            }
            if (bgColor.length() == 8) {
                return "#"  + bgColor.substring(2);
            } else if (bgColor.length() == 6) {
                return "#" + bgColor;
            }
        }
        return null;
    }
}
