/*
 * Drives the ImagePicker plugin through the bridge's main activity and answers each activity it
 * starts as the system would. next waits for the next activity started for a result, checks its
 * request code and removes it from the queue, so a test must consume the starts in the order the
 * plugin makes them. pick posts showImagePicker, answers the picker start (code 10001) with the
 * given result and returns the plugin's reply. The first test covers a permission denial, a
 * two-item pick and a cancel. The second writes PNGs 30 and 40 pixels wide and checks that the
 * preview viewer opens on the requested page.
 */
package cn.renvodor.v6app.imagepicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.renvodor.v6app.Bridges;
import cn.renvodor.v6app.RecordingWebView;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.github.piasy.biv.view.BigImageView;
import com.szmeizhi.erpApp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class ImagePickerTest {
    /**
     * JUnit makes a new instance for each test method, so every test gets its own bridge and its
     * own queue of started activities.
     */
    private final Bridges bridges = new Bridges();
    private final ShadowActivity main = shadowOf(bridges.activity);

    /** Permission dialogs included. */
    private Intent next(int requestCode) {
        // The start can come after post returns, so the helper waits before it peeks; the assert
        // then rejects a start with another code rather than consuming it silently.
        Bridges.await(() -> main.peekNextStartedActivityForResult() != null);
        assertEquals(requestCode, main.peekNextStartedActivityForResult().requestCode);
        return main.getNextStartedActivityForResult().intent;
    }

    private JSObject pick(int resultCode, Intent data) {
        String id = bridges.post("ImagePicker", "showImagePicker", null);
        // The picker start is consumed before the result goes back, so a later next() sees only
        // new starts.
        main.receiveResult(next(10001), resultCode, data);
        return bridges.answer(id);
    }

    @Test
    public void pickerResolvesThePicksInOrderOrRejects() throws Exception {
        // Nothing granted: it asks, and one denial ends the call.
        String id = bridges.post("ImagePicker", "showImagePicker", null);
        // With nothing granted, the first start is the permission request, code 10002, not the
        // picker.
        next(10002);
        // Replies with the permissions the activity actually requested: the first granted, the
        // second denied.
        bridges.activity.onRequestPermissionsResult(10002, main.getLastRequestedPermission().requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals("用户拒绝所需要的权限", bridges.answer(id).getJSObject("error").getString("message"));

        // With both permissions granted, later calls skip the request and go straight to the
        // picker start.
        main.grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        Intent data = new Intent();
        // The items go in as b then a, and the answer keeps that order, mapping each file URI to
        // its path and to a /_capacitor_file_ prefixed portable path.
        data.setClipData(ClipData.newRawUri(null, Uri.parse("file:///b")));
        data.getClipData().addItem(new ClipData.Item(Uri.parse("file:///a")));
        assertEquals(new JSArray("[{portablePath: '/_capacitor_file_/b', path: '/b'},"
                + " {portablePath: '/_capacitor_file_/a', path: '/a'}]").toString(),
                pick(Activity.RESULT_OK, data).getJSObject("data").getJSONArray("imageInfos").toString());
        // A canceled result with no Intent rejects the call with Canceled.
        assertEquals("Canceled", pick(Activity.RESULT_CANCELED, null).getJSObject("error").getString("message"));
    }

    @Test
    public void previewOpensAtTheCurrentPage() throws Exception {
        JSArray urls = new JSArray();
        // The widths 30 and 40 at height 20 let each page be told apart by its decoded width.
        for (int width : new int[]{30, 40}) {
            File png = new File(bridges.activity.getFilesDir(), width + ".png");
            ImageIO.write(new BufferedImage(width, 20, BufferedImage.TYPE_INT_RGB), "png", png);
            urls.put("file://" + png);
        }
        // Both calls are posted before either answer is read; each answer is looked up by its own
        // id.
        String empty = bridges.post("ImagePicker", "showImagePreview", new JSObject().put("urls", new JSArray()));
        String shown = bridges.post("ImagePicker", "showImagePreview", new JSObject().put("urls", urls).put("currentIndex", 1));
        assertEquals("No images to preview", bridges.answer(empty).getJSObject("error").getString("message"));
        assertTrue(bridges.answer(shown).getBoolean("success"));
        Bridges.await(() -> main.peekNextStartedActivity() != null);
        // The empty list opened nothing: this viewer is the second call's.
        ImageViewActivity viewer = Robolectric.buildActivity(ImageViewActivity.class, main.getNextStartedActivity()).setup().get();
        LinearLayoutManager pages = (LinearLayoutManager) viewer.<RecyclerView>findViewById(R.id.recycler).getLayoutManager();
        // Page 1 comes first because currentIndex is 1 and needs width 30 + 10 * 1 = 40; after the
        // scroll to 0 the next pass waits for page 0 at width 30.
        for (int page : new int[]{1, 0}) {
            Bridges.await(() -> {
                BigImageView image = (BigImageView) pages.findViewByPosition(page);
                // getSSIV stays null until the image view has loaded, so the check waits for it
                // before reading the source width.
                return pages.findFirstVisibleItemPosition() == page && image != null && image.getSSIV() != null
                        && image.getSSIV().getSWidth() == 30 + 10 * page;
            });
            pages.scrollToPosition(0);
        }
        // Navigating up must finish the viewer.
        viewer.onSupportNavigateUp();
        assertTrue(viewer.isFinishing());
    }
}
