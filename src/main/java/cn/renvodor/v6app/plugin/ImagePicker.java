/*
 * Capacitor plugin with two entry points. showImagePicker opens a Matisse gallery of JPEG, PNG and
 * BMP images, first asking for storage and camera permissions when they are not yet held;
 * showImagePreview opens ImageViewActivity on a list of URLs. The picker call is saved and
 * answered in handleOnActivityResult with one path pair per chosen image, or rejected when the
 * picker returns no Intent. A permission result resumes the flow: any denial fails the saved call,
 * otherwise the picker opens. The static showPicker overloads open the same picker from any
 * Activity.
 */
package cn.renvodor.v6app.plugin;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import cn.renvodor.v6app.imagepicker.GlideImageLoader;
import cn.renvodor.v6app.imagepicker.ImageViewActivity;

import com.getcapacitor.FileUtils;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.NativePlugin;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;

import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.SelectionCreator;
import com.zhihu.matisse.internal.entity.CaptureStrategy;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

@NativePlugin(
    requestCodes = {ImagePicker.PICKER_REQUEST_CODE},
    permissionRequestCode = ImagePicker.REQUEST_PERMISSIONS_CODE,
    permissions = {
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.CAMERA
    }
)
public class ImagePicker extends Plugin {
    // Both codes appear in the NativePlugin annotation, which lets the bridge route the matching
    // activity and permission results to this plugin.
    static final int PICKER_REQUEST_CODE = 10001;
    static final int REQUEST_PERMISSIONS_CODE = 10002;

    // Reject message sent when the picker closes without returning data.
    private static final String CANCELED_KEYWORD = "Canceled";
    private static final String LOG_TAG = "ImagePicker";

    private void showPicker() {
        showPicker(getActivity());
    }

    @Override
    protected void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        super.handleOnActivityResult(requestCode, resultCode, data);

        if (requestCode != PICKER_REQUEST_CODE) {
            return;
        }

        PluginCall savedCall = getSavedCall();
        if (savedCall == null) {
            return;
        }

        if (data == null) {
            savedCall.reject(CANCELED_KEYWORD);
            return;
        }

        List<Uri> uris = Matisse.obtainResult(data);
        if (uris == null) {
            return;
        }

        Context context = getContext();
        JSObject ret = new JSObject();
        JSArray images = new JSArray();

        for (int i = 0; i < uris.size(); i++) {
            Uri uri = uris.get(i);
            JSObject image = new JSObject();

            // portablePath comes from Capacitor FileUtils, built from the content Uri with an
            // empty prefix; path is a file URL for the same image.
            image.put("portablePath", FileUtils.getPortablePath(context, "", uri));
            image.put("path", FileUtils.getFileUrlForUri(context, uri));

            images.put(image);
        }

        ret.put("imageInfos", images);
        savedCall.success(ret);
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

        // A single denial fails the call even if the other permission was granted; an empty result
        // array falls through to the request code check.
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_DENIED) {
                savedCall.error("用户拒绝所需要的权限");
                return;
            }
        }

        if (requestCode == REQUEST_PERMISSIONS_CODE) {
            this.showPicker();
        }
    }

    @PluginMethod
    public void showImagePicker(PluginCall call) {
        // Save the call so we can use it later
        saveCall(call);

        // hasRequiredPermissions checks the permissions listed in the NativePlugin annotation,
        // storage read and camera.
        if (hasRequiredPermissions()) {
            this.showPicker();
        } else {
            pluginRequestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, REQUEST_PERMISSIONS_CODE);
        }
    }

    @PluginMethod
    public void showImagePreview(PluginCall call) {
        saveCall(call);

        ArrayList<String> urls;
        try {
            urls = new ArrayList<>(call.getArray("urls").toList());
        } catch (JSONException e) {
            call.reject(e.getMessage());
            return;
        }

        // An empty list (also a missing or malformed one) opens nothing and rejects the call.
        if (urls.isEmpty()) {
            call.reject("No images to preview");
            return;
        }

        // A missing index opens the viewer on the first image.
        Integer currentIndex = call.getInt("currentIndex");
        if (currentIndex == null) {
            currentIndex = 0;
        }

        Intent intent = new Intent(getContext(), ImageViewActivity.class);
        intent.putStringArrayListExtra("urls", urls);
        intent.putExtra("currentIndex", currentIndex);

        // Started without a request code, so handleOnActivityResult never sees this activity: the
        // call resolves once the viewer is started.
        getActivity().startActivity(intent);
        call.success();
    }

    // Opens the picker with camera capture offered, and returns the request code that its result
    // will carry.
    public static int showPicker(Activity activity) {
        return showPicker(activity, true);
    }

    public static int showPicker(Activity activity, boolean enableCrop) {
        SelectionCreator selectedImage = Matisse.from(activity)
                .choose(MimeType.of(MimeType.JPEG, MimeType.PNG, MimeType.BMP));

        // The flag turns on the camera entry in the grid; captured photos are stored through the
        // FileProvider authority given next.
        selectedImage.capture(enableCrop);
        CaptureStrategy provider = new CaptureStrategy(false, "com.acme.erpApp.fileprovider");
        selectedImage.captureStrategy(provider);

        selectedImage.countable(true);
        // Up to nine images per pick, numbered in selection order because countable is on.
        selectedImage.maxSelectable(9);
        // -1 equals ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, so the picker follows the device
        // orientation.
        selectedImage.restrictOrientation(-1);

        // Thumbnails decode at 85 percent of their cell size.
        selectedImage.thumbnailScale(0.85f);

        selectedImage.imageEngine(new GlideImageLoader());
        // The result returns to the host activity under PICKER_REQUEST_CODE, which
        // handleOnActivityResult matches.
        selectedImage.forResult(PICKER_REQUEST_CODE);

        return PICKER_REQUEST_CODE;
    }
}
