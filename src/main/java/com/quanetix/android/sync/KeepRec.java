package com.quanetix.android.sync;

/**
 * One form submitted inside a record (a survey, a feedback form), kept until the next sync sends
 * it: the form's submit URL with its fields, and where it was filled in.
 */
public class KeepRec {

    private final String url;
    private final int catCode;
    private final String recCode;
    private final String bundleResId;
    private final long time;

    /**
     * @param url         the URL the form submitted, its fields in the query
     * @param catCode     the category of the record holding the form
     * @param recCode     the record's code
     * @param bundleResId the resource bundle the form came from, or null
     */
    public KeepRec(String url, int catCode, String recCode, String bundleResId) {
        // time is when the form was kept, in ms since 1970. The server gets it as a UTC date.
        this(url, catCode, recCode, bundleResId, System.currentTimeMillis());
    }

    /**
     * Package-private, so KeepDB can rebuild stored rows with their saved time.
     */
    KeepRec(String url, int catCode, String recCode, String bundleResId, long time) {
        this.url = url;
        this.catCode = catCode;
        this.recCode = recCode;
        this.bundleResId = bundleResId;
        this.time = time;
    }

    public String getUrl() {
        return url;
    }

    public int getCatCode() {
        return catCode;
    }

    public String getRecCode() {
        return recCode;
    }

    public String getBundleResId() {
        return bundleResId;
    }

    public long getTime() {
        return time;
    }
}
