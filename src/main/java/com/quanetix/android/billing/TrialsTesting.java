package com.quanetix.android.billing;

/**
 * The trial check's test switch. While ON is false (always, in this app) the trial check sends
 * the newest store purchase to the purchase service and reads the service's reply; the canned
 * replies below are never used. The only canned reply carries no account key, so even with the
 * switch on it would be refused (reason 5): it grants nothing.
 */
public class TrialsTesting {

    public static final boolean ON = false;

    public enum TestType {
        fake_jsons  // a canned purchase-service reply replaces the network call
    }

    public static final TestType TEST_TYPE = TestType.fake_jsons;

    /**
     * A reply listing no subscriptions grants no entitlement.
     */
    public static final String[] fakeJSONs = {
        "{\"key_status\":\"expired\",\"subscriptions\":[]}"
    };

    /**
     * Indexes fakeJSONs, which holds one entry, so only 0 is in range.
     */
    public static final int CUR_JSON = 0;
}
