// Plain stand-in for Alipay's sign-in SDK, which needs Alipay's hosts and its signed app: every
// execute is refused, unless a test's own call to setGrantedResultForTest makes it grant.
package com.alipay.sdk.app;

import android.app.Activity;
import android.os.Bundle;

import java.util.Map;

public class OpenAuthTask {
    public static final int OK = 9000;
    public static final int REFUSED = 4000;

    private static Bundle grantedResult;

    public enum BizType {
        AccountAuth
    }

    public interface Callback {
        void onResult(int resultCode, String memo, Bundle bundle);
    }

    public OpenAuthTask(Activity activity) {
    }

    /** For tests only: a non-null bundle makes execute grant with it; null restores the refusal. */
    public static void setGrantedResultForTest(Bundle result) {
        grantedResult = result;
    }

    /**
     * The scheme, bizType, params and isShowLoading arguments are ignored, and the answer comes at
     * once on the calling thread. Alipay's SDK instead hands the params to Alipay for the user to
     * approve and reports the result later.
     */
    public void execute(String scheme, BizType bizType, Map<String, String> params, Callback callback, boolean isShowLoading) {
        if (grantedResult != null) {
            callback.onResult(OK, "granted by the test", grantedResult);
        } else {
            callback.onResult(REFUSED, "Alipay sign-in is not available here", null);
        }
    }
}
