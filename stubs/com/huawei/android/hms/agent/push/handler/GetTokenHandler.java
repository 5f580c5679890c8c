// Stand-in for Huawei HMSAgent's GetTokenHandler (the real service is not served by any registry
// and is not rebuilt): receives the result code of a token request.
package com.huawei.android.hms.agent.push.handler;

public interface GetTokenHandler {
    void onResult(int rtnCode);
}
