package com.quanetix.android.utility;

/**
 * A Gson model that finishes itself once Gson has filled its fields.
 */
public interface GsonPostProcessable {
    /**
     * Runs each time Gson reads an instance, after every field has been set.
     */
    void gsonPostProcess();
}
