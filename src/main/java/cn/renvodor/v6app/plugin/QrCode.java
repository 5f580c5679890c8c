/*
 * Capacitor plugin that scans a QR code through QrCodeScanActivity and returns its text. scan
 * saves the call, then opens the scanner at once when the camera permission is held, or asks for
 * it first. The permission handler opens the scanner only if nothing was denied. The scanner's
 * result Intent carries either an error string or the decoded content under the two public keys,
 * and handleOnActivityResult turns these into a reject or into a success with a content field.
 */
package cn.renvodor.v6app.plugin;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import cn.renvodor.v6app.qrcode.QrCodeScanActivity;

import com.getcapacitor.JSObject;
import com.getcapacitor.NativePlugin;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;

import com.google.common.base.Strings;

@NativePlugin(
    requestCodes = {QrCode.QR_CODE_REQUEST_CODE},
    permissionRequestCode = QrCode.REQUEST_PERMISSIONS_CODE,
    permissions = {Manifest.permission.CAMERA}
)
public class QrCode extends Plugin {
    static final int QR_CODE_REQUEST_CODE = 10030;
    static final int REQUEST_PERMISSIONS_CODE = 10031;
    private static final String TAG = "QrCode";

    // Extra keys shared with QrCodeScanActivity's result Intent; QR_CODE_CONTENT also names the
    // field in the JavaScript result.
    public static final String QR_CODE_CAMERA_ERROR = "cameraError";
    public static final String QR_CODE_CONTENT = "content";

    private void openScaner() {
        Intent intent = new Intent(getContext(), QrCodeScanActivity.class);
        // Started through the host activity with QR_CODE_REQUEST_CODE, which the annotation
        // registers so that the result reaches handleOnActivityResult.
        getActivity().startActivityForResult(intent, QR_CODE_REQUEST_CODE);
    }

    @Override
    protected void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        super.handleOnActivityResult(requestCode, resultCode, data);
        if (requestCode != QR_CODE_REQUEST_CODE) {
            return;
        }

        PluginCall savedCall = getSavedCall();
        if (savedCall == null) {
            return;
        }

        // No Intent: the scanner was left with back, and the saved call is rejected as canceled.
        if (data == null) {
            savedCall.reject("Canceled");
            return;
        }

        String cameraError = data.getStringExtra(QR_CODE_CAMERA_ERROR);
        // When Strings.isNullOrEmpty(cameraError) is false, the error string goes to reject and no content is read.
        if (!Strings.isNullOrEmpty(cameraError)) {
            savedCall.reject(cameraError);
            return;
        }

        // A missing content extra gives null here, and the call still succeeds.
        String content = data.getStringExtra(QR_CODE_CONTENT);
        JSObject ret = new JSObject();
        ret.put(QR_CODE_CONTENT, content);

        savedCall.success(ret);
    }

    @Override
    protected void handleRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.handleRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.v(TAG, "handling request perms result");

        PluginCall savedCall = getSavedCall();
        if (savedCall == null) {
            Log.v(TAG, "No stored plugin call for permissions request result");
            return;
        }

        // Any denied entry fails the call before the request code is checked.
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_DENIED) {
                savedCall.error("User denied permission");
                return;
            }
        }

        if (requestCode == REQUEST_PERMISSIONS_CODE) {
            this.openScaner();
        }
    }

    @PluginMethod
    public void scan(PluginCall call) {
        saveCall(call);

        if (hasPermission(Manifest.permission.CAMERA)) {
            this.openScaner();
        } else {
            pluginRequestPermission(Manifest.permission.CAMERA, REQUEST_PERMISSIONS_CODE);
        }
    }
}
