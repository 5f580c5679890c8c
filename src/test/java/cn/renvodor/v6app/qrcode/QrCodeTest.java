/*
 * Drives the QrCode plugin. A scan starts QrCodeScanActivity with code 10030 when the camera
 * permission is granted, or a permission request with code 10031 when it is not. A test builds the
 * scanner from the started Intent and, for a real scan, feeds a generated QR image through the
 * shadow camera's preview callback. answerWhenDone waits for the scanner to finish, runs the rest
 * of its lifecycle and hands its result back to the main activity. The scanner field links the
 * test body to that helper, so it must be set before answerWhenDone is called.
 */
package cn.renvodor.v6app.qrcode;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.TextureView;

import cn.renvodor.v6app.Bridges;
import cn.renvodor.v6app.RecordingWebView;

import com.getcapacitor.JSObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.journeyapps.barcodescanner.BarcodeView;
import com.szmeizhi.erpApp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class QrCodeTest {
    private final Bridges bridges = new Bridges();
    private final ShadowActivity main = shadowOf(bridges.activity);
    /**
     * Set by each test before answerWhenDone reads it.
     */
    private ActivityController<QrCodeScanActivity> scanner;

    /** Permission dialogs included. */
    private Intent next(int requestCode) {
        Bridges.await(() -> main.peekNextStartedActivityForResult() != null);
        assertEquals(requestCode, main.peekNextStartedActivityForResult().requestCode);
        return main.getNextStartedActivityForResult().intent;
    }

    private JSObject answerWhenDone(String id) {
        // Polls until the scanner has called finish.
        Bridges.await(scanner.get()::isFinishing);
        // Pause, stop and destroy finish the scanner's lifecycle before its result is delivered,
        // as the system would.
        ShadowActivity done = shadowOf(scanner.pause().stop().destroy().get());
        // The scanner's own Intent is the one main started, so receiveResult matches it to the
        // pending request.
        main.receiveResult(scanner.get().getIntent(), done.getResultCode(), done.getResultIntent());
        return bridges.answer(id);
    }

    @Test
    public void scanResolvesWithTheDecodedText() throws Exception {
        main.grantPermissions(Manifest.permission.CAMERA);
        // Adds one camera, id 0, so the scanner has a camera to open.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        String id = bridges.post("QrCode", "scan", null);
        scanner = Robolectric.buildActivity(QrCodeScanActivity.class, next(10030)).setup();
        BarcodeView view = scanner.get().findViewById(R.id.zxing_barcode_surface);
        // The host makes the preview's texture.
        TextureView texture = (TextureView) view.getChildAt(0);
        // The preview waits for its texture; handing one over and calling the listener lets the
        // camera start.
        texture.setSurfaceTexture(new SurfaceTexture(0));
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(texture.getSurfaceTexture(), 1, 1);
        Bridges.await(view::isPreviewActive);
        // Reaches through the camera instance's cameraManager to the android Camera, whose shadow
        // can deliver preview frames.
        Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(view.getCameraInstance(), "cameraManager"), "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // Encoded at the preview size so each code pixel maps to a preview pixel; the margin of 20
        // leaves a blank border around the code.
        BitMatrix code = new QRCodeWriter().encode("order 42", BarcodeFormat.QR_CODE, size.width, size.height,
                Map.of(EncodeHintType.MARGIN, 20));
        // NV21 holds width * height luminance bytes followed by half that again of chroma; a
        // 640x480 preview needs 640 * 480 * 3 / 2 = 460800 bytes. Only the luminance plane is
        // filled, and the chroma stays 0.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        for (int i = 0; i < size.width * size.height; i++) {
            // Byte i is the pixel at column i % width and row i / width; dark modules become 0 and
            // light ones 255.
            nv21[i] = code.get(i % size.width, i / size.width) ? 0 : (byte) 255;
        }
        // Sends the same frame on every poll until the scanner finishes, so the test does not
        // depend on which frame gets decoded.
        Bridges.await(() -> {
            shadowOf(camera).invokePreviewCallback(nv21);
            return scanner.get().isFinishing();
        });
        assertEquals("order 42", answerWhenDone(id).getJSObject("data").getString("content"));
    }

    @Test
    public void aDeniedPermissionACameraFailureOrBackRejects() {
        String id = bridges.post("QrCode", "scan", null);
        // Without the permission, the start is the request dialog with code 10031.
        next(10031);
        bridges.activity.onRequestPermissionsResult(10031, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("User denied permission", bridges.answer(id).getJSObject("error").getString("message"));

        main.grantPermissions(Manifest.permission.CAMERA);
        id = bridges.post("QrCode", "scan", null);
        // The host has no camera.
        scanner = Robolectric.buildActivity(QrCodeScanActivity.class, next(10030)).setup();
        // When the camera cannot open, the scanner finishes by itself with an error result.
        assertEquals("Failed to open camera", answerWhenDone(id).getJSObject("error").getString("message"));
        id = bridges.post("QrCode", "scan", null);
        // Left with back: no result Intent.
        main.receiveResult(next(10030), 0, null);
        assertEquals("Canceled", bridges.answer(id).getJSObject("error").getString("message"));
    }
}
