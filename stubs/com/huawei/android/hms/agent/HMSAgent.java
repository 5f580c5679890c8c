// Stand-in for Huawei HMSAgent (the real service is not served by any registry and is not rebuilt):
// there is no HMS on this machine, so a token request only reports why no token will arrive.
package com.huawei.android.hms.agent;

import android.app.Application;

import com.huawei.android.hms.agent.push.handler.GetTokenHandler;

public final class HMSAgent {
    public static final int RESULT_NOT_INITIALIZED = -1000;
    public static final int RESULT_SERVICE_MISSING = 1;

    private static Application application;

    private HMSAgent() {
    }

    public static boolean init(Application app) {
        application = app;
        return true;
    }

    public static final class Push {
        private Push() {
        }

        public static void getToken(GetTokenHandler handler) {
            // Answers at once and never asks HMS for a token, unlike the real agent.
            handler.onResult(application == null ? RESULT_NOT_INITIALIZED : RESULT_SERVICE_MISSING);
        }
    }
}
