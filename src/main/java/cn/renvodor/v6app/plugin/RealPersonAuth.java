/*
 * Capacitor plugin that runs RPSDK identity verification. initialize prepares the SDK with the
 * host activity. start runs verification at once when the camera permission is held; otherwise it
 * saves the call and resumes it from the permission handler after a grant. verify passes the token
 * from the call to RPSDK.start, and its callback answers that same call.
 */
package cn.renvodor.v6app.plugin;

import android.Manifest;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.security.rp.RPSDK;
import com.getcapacitor.JSObject;
import com.getcapacitor.NativePlugin;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;

@NativePlugin(
    permissionRequestCode = RealPersonAuth.REQUEST_PERMISSIONS_CODE,
    permissions = {Manifest.permission.CAMERA}
)
public class RealPersonAuth extends Plugin {
    private static final String LOG_TAG = "RealPersonAuth";
    static final int REQUEST_PERMISSIONS_CODE = 10020;

    // Only AUDIT_PASS answers through success(). Every other status, including one not matched below, is
    // logged if known and then passed to reject as audit.name().
    private void verify(PluginCall call) {
        AppCompatActivity activity = getActivity();

        // A missing verifyToken gives null, which is passed on to RPSDK unchanged.
        String verifyToken = call.getString("verifyToken");

        // The callback runs once the SDK finishes and captures call, so the answer reaches the
        // same call whether it came from start directly or from the saved one.
        RPSDK.start(verifyToken, activity, (audit, verifyCode, taskId) -> {
            if (audit == RPSDK.AUDIT.AUDIT_PASS) {
                Log.i("RealPersonAuth", "认证通过");
                call.success();
                return;
            } else if (audit == RPSDK.AUDIT.AUDIT_FAIL) {
                Log.i("RealPersonAuth", "人脸认证不通过");
            } else if (audit == RPSDK.AUDIT.AUDIT_IN_AUDIT) {
                Log.i("RealPersonAuth", "人脸认证中");
            } else if (audit == RPSDK.AUDIT.AUDIT_NOT) {
                Log.i("RealPersonAuth", "人脸认证取消");
            } else if (audit == RPSDK.AUDIT.AUDIT_EXCEPTION) {
                // 系统异常
                Log.i("RealPersonAuth", "人脸认证失败: 系统异常");
            }

            JSObject verifyResult = new JSObject();
            verifyResult.put("status", audit.name());
            call.reject(audit.name());
        });
    }

    @Override
    protected void handleRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.handleRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.v(LOG_TAG, "handling request perms result");

        PluginCall savedCall = getSavedCall();
        if (savedCall == null) {
            Log.v(LOG_TAG, "No stored plugin call for permissions request result");
            return;
        }

        // A denied result fails the saved call through error rather than reject, and verify never
        // runs.
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_DENIED) {
                savedCall.error("User denied permission");
                return;
            }
        }

        if (requestCode == REQUEST_PERMISSIONS_CODE) {
            this.verify(savedCall);
        }
    }

    // Calls RPSDK.initialize with the host activity and resolves at once, without checking any
    // result.
    @PluginMethod
    public void initialize(PluginCall call) {
        RPSDK.initialize(getActivity());
        call.success();
    }

    @PluginMethod
    public void start(PluginCall call) {
        // With the permission already held, the call is not saved; the verify callback keeps hold
        // of it instead.
        if (hasPermission(Manifest.permission.CAMERA)) {
            this.verify(call);
        } else {
            saveCall(call);
            pluginRequestPermission(Manifest.permission.CAMERA, REQUEST_PERMISSIONS_CODE);
        }
    }
}
