// Stand-in for Alibaba's face verification SDK (the real service is not served by any registry and is
// not rebuilt): nothing is verified, so start answers AUDIT_NOT unless a test set another outcome.
package com.alibaba.security.rp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class RPSDK {
    public enum AUDIT {
        AUDIT_PASS, AUDIT_FAIL, AUDIT_IN_AUDIT, AUDIT_NOT, AUDIT_EXCEPTION
    }

    public interface RPCompletedListener {
        void onAuditResult(AUDIT audit, String code, String taskId);
    }

    private static AUDIT audit = AUDIT.AUDIT_NOT;

    private RPSDK() {
    }

    /** For tests only: the outcome the next start calls report. */
    public static void setAuditForTest(AUDIT outcome) {
        audit = outcome;
    }

    public static void initialize(Context context) {
    }

    /**
     * Ignores the token and context and opens no verification screen, unlike the real SDK, which
     * runs face verification.
     */
    public static void start(String verifyToken, Context context, RPCompletedListener listener) {
        AUDIT outcome = audit;
        new Handler(Looper.getMainLooper()).post(() -> listener.onAuditResult(outcome, outcome.name(), null));
    }
}
