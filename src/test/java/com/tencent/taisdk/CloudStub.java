package com.tencent.taisdk;

import org.robolectric.RuntimeEnvironment;

import stubs.CloudApiStub;

/**
 * Starts the cloud API stand-in once for the whole test run, and fills params with its credentials.
 */
final class CloudStub {

    /**
     * The only credentials the stub accepts. Any other key gets a server error.
     */
    static final String SECRET_ID = "AKIDtestsecretid";
    static final String SECRET_KEY = "testsecretkey";

    private CloudStub() {}

    /**
     * System.class is one object across all sandbox class loaders, so the lock and the property
     * hold for the whole JVM.
     */
    static <T extends TAICommonParam> T signedIn(T param) throws Exception {
        // A JVM property, since each Robolectric sandbox loads this class anew.
        synchronized (System.class) {
            if (System.getProperty("cloudstub.started") == null) {
                CloudApiStub.start(SECRET_ID, SECRET_KEY);
                System.setProperty("cloudstub.started", "true");
            }
        }
        param.context = RuntimeEnvironment.getApplication();
        param.appId = "1250000000";
        param.secretId = SECRET_ID;
        param.secretKey = SECRET_KEY;
        return param;
    }
}
