/*
 * Tests YfWebViewActivity, the form screen that YfWebView.open starts, against a live ERP server
 * holding the account li/pw. open() builds a bridge, listens for webViewClosed, calls open with a
 * form URL, the base URL and a credential, then builds the activity from the Intent that was
 * started. Pages talk to the activity by navigating: go() passes a URL through the WebView
 * client's shouldOverrideUrlLoading and drains the main looper, and the scripts the activity runs
 * are read back from RecordingWebView. The fields bridges, started, webViewId and listener are set
 * by open() and used later when results are handed back and events checked.
 */
package cn.renvodor.v6app.yfwebview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import cn.renvodor.v6app.Bridges;
import cn.renvodor.v6app.RecordingWebView;

import com.getcapacitor.JSObject;
import com.google.common.io.Files;
import com.szmeizhi.erpApp.R;

import erpserver.ErpServer;

import java.io.File;
import java.net.URLEncoder;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class YfWebViewActivityTest {
    /**
     * A new server for each test, started in startServer and stopped in stopServer even when the
     * test fails.
     */
    private final ErpServer server = new ErpServer();
    private String baseUrl;
    private Bridges bridges;
    private Intent started;
    private String webViewId;
    private String listener;

    @Before
    public void startServer() throws Exception {
        baseUrl = server.start();
        // open() sends this account as the credential; a later addAccount with another password
        // makes the next re-login fail.
        server.addAccount("li", "pw");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private ActivityController<YfWebViewActivity> open() {
        bridges = new Bridges();
        // The listener is posted before open so the later close event has a callback to answer.
        listener = bridges.post("YfWebView", "addListener", new JSObject().put("eventName", "webViewClosed"));
        JSObject options = new JSObject().put("url", baseUrl + "form.do?id=1").put("baseUrl", baseUrl)
                .put("credential", "{\"userName\":\"li\",\"password\":\"pw\"}");
        // call returns at once with the new form's id, and the close event must carry the same id.
        webViewId = bridges.call("YfWebView", "open", options).getJSObject("data").getString("webViewId");
        // The form is started for a result; started is kept so the form's result can be returned
        // against the same Intent.
        started = shadowOf(bridges.activity).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(YfWebViewActivity.class, started).setup();
    }

    private static RecordingWebView web(Activity activity) {
        // Gives the RecordingWebView shadow that @Config installs on this activity's WebView.
        return Shadow.extract(activity.findViewById(R.id.webview));
    }

    private static String lastScript(Activity activity) {
        List<String> scripts = web(activity).scripts();
        // Returns an empty string when nothing has run, so checks inside await get a value rather
        // than an exception.
        return scripts.isEmpty() ? "" : scripts.get(scripts.size() - 1);
    }

    private static boolean go(Activity activity, String url) {
        WebView webView = activity.findViewById(R.id.webview);
        // True means the client handled the URL itself; false leaves the load to the WebView.
        boolean consumed = shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
        // Follow-up work posted by the client runs before the test looks at the results.
        ShadowLooper.idleMainLooper();
        return consumed;
    }

    @Test
    public void closingTheFormFiresWebViewClosedThenTaskCompleted() {
        YfWebViewActivity form = open().get();
        go(form, "result://removeclose.com");
        assertTrue(form.isFinishing());
        shadowOf(bridges.activity).receiveResult(started, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        assertEquals(webViewId, bridges.answer(listener).getJSObject("data").getString("webViewId"));
        // On return, the main page first answers webViewClosed, and the last script it runs
        // triggers taskCompleted on document.
        assertEquals("window.Capacitor.triggerEvent(\"taskCompleted\", \"document\")", lastScript(bridges.activity));
    }

    @Test
    public void formButtonsBecomeTheMenu() {
        YfWebViewActivity form = open().get();
        go(form, "result://open.com");
        // Once opened, the form asks the page for its buttons.
        assertEquals("getFormSystemButton && getFormSystemButton()", lastScript(form));
        // The answer is a JSON string of lines, each a title, a tab and a script; only the first
        // callback is answered here.
        web(form).callbacks.get(0).onReceiveValue("\"保存\\tsave()\\n退出\\tclose()\\n提交\\tsubmit()\\n打印\\tprint()\"");
        // A page without the function answers null: the buttons stay.
        web(form).callbacks.get(0).onReceiveValue("null");
        ShadowLooper.idleMainLooper();
        Menu menu = ((Toolbar) form.findViewById(R.id.toolbar)).getMenu();
        // Of the four buttons only 保存 and 提交 reach the menu, in that order, and the second item
        // runs submit() on the page.
        assertEquals(2, menu.size());
        assertEquals("保存", menu.getItem(0).getTitle());
        menu.performIdentifierAction(menu.getItem(1).getItemId(), 0);
        assertEquals("submit()", lastScript(form));
    }

    @Test
    public void subFormReturnDataReachesTheParent() {
        YfWebViewActivity form = open().get();
        // The url is percent-encoded and relative: sub.do%3Fid%3D2 decodes to sub.do?id=2 and is
        // resolved against baseUrl.
        go(form, "result://request?action=openSubForm&url=sub.do%3Fid%3D2");
        Intent sub = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(baseUrl + "sub.do?id=2", sub.getStringExtra("url"));
        YfWebViewActivity child = Robolectric.buildActivity(YfWebViewActivity.class, sub).setup().get();
        // returnData a%22b decodes to a"b.
        go(child, "result://request?action=setReturnData&returnData=a%22b");
        // Navigating up finishes the child with the return data as its result.
        child.onSupportNavigateUp();
        shadowOf(form).receiveResult(sub, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        // The parent gets the value as a quoted JSON string, with the quote escaped.
        assertEquals("ipadSetWindowSubParam(\"a\\\"b\")", lastScript(form));
    }

    private static void pick(YfWebViewActivity form, String attachment, String name) {
        go(form, attachment);
        // The choices sit in a fragment tagged actions whose view is a RecyclerView; the loop
        // clicks each row whose text equals name.
        RecyclerView list = (RecyclerView) form.getSupportFragmentManager().findFragmentByTag("actions").getView();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.contentEquals(((TextView) list.getChildAt(i)).getText())) {
                list.getChildAt(i).performClick();
            }
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void attachmentIsDownloadedOrOpenedWithAnotherApp() throws Exception {
        YfWebViewActivity form = open().get();
        shadowOf(form.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The server's id for the stored file completes the stream path, which is then
        // percent-encoded into downloadStream.
        String stream = "common/updownfile/jsp/updownfile.do?action=downByApp&fileId=" + server.putFile("a.txt", "hi".getBytes());
        // fileId 7 picks the cache folder attachments/7; each pick adds its own file name.
        String attachment = "result://request?action=openAttachment&fileId=7&downloadStream="
                + URLEncoder.encode(stream, "UTF-8") + "&fileName=";
        // ..%2Fa.txt decodes to ../a.txt, and the download fails with a toast.
        pick(form, attachment + "..%2Fa.txt", "下载");
        assertEquals("下载文件失败", ShadowToast.getTextOfLatestToast());
        pick(form, attachment + "a.txt", "下载");
        DownloadManager manager = form.getSystemService(DownloadManager.class);
        Cursor download = manager.query(new DownloadManager.Query());
        download.moveToFirst();
        // The download URL is baseUrl plus the stream path, and the file goes to Download/a.txt.
        assertEquals(baseUrl + stream, download.getString(download.getColumnIndex(DownloadManager.COLUMN_URI)));
        assertTrue(download.getString(download.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)).endsWith("/Download/a.txt"));
        long id = download.getLong(download.getColumnIndex(DownloadManager.COLUMN_ID));
        // The test marks the request successful and sends the completion broadcast itself.
        shadowOf(shadowOf(manager).getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        form.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        ShadowLooper.idleMainLooper();
        assertEquals("文件[a.txt]已保存到下载目录", ShadowToast.getTextOfLatestToast());

        // Installs an app that can view text/plain so opening with another app has a target.
        ComponentName viewer = new ComponentName("viewer", "viewer.View");
        shadowOf(form.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(form.getPackageManager()).addIntentFilterForActivity(viewer, IntentFilter.create(Intent.ACTION_VIEW, "text/plain"));
        // Earlier starts are cleared so the await sees only the viewer launch.
        shadowOf(form).clearNextStartedActivities();
        pick(form, attachment + "a.txt", "用其他应用打开");
        Bridges.await(() -> shadowOf(form).peekNextStartedActivity() != null);
        Intent view = shadowOf(form).getNextStartedActivity();
        // The file is fetched into the external cache under attachments/7/a.txt and shared through
        // the FileProvider URI built from that path.
        assertEquals("content://com.szmeizhi.erpApp.fileprovider/external_attachments/7/a.txt", view.getData().toString());
        assertEquals("hi", new String(Files.toByteArray(new File(form.getExternalCacheDir(), "attachments/7/a.txt"))));
        // The id becomes 8 and the stream's encoded %3D1 becomes %3D404, so the fetch fails and
        // attachments/8/a.txt is never written.
        pick(form, attachment.replace("7", "8").replace("%3D1", "%3D404") + "a.txt", "用其他应用打开");
        Bridges.await(() -> "获取预览文件失败".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(new File(form.getExternalCacheDir(), "attachments/8/a.txt").exists());
    }

    @Test
    public void imagesAreUploadedAndHandedToThePage() throws Exception {
        ActivityController<YfWebViewActivity> controller = open();
        YfWebViewActivity form = controller.get();
        go(form, "result://request?action=imageUpload&callback=fn");
        shadowOf(form.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // After the permissions are granted, a pause and resume lead the form to start the image
        // picker for a result.
        controller.pause().resume();
        Intent picker = shadowOf(form).getNextStartedActivityForResult().intent;
        File a = new File(form.getCacheDir(), "a.png");
        File b = new File(form.getCacheDir(), "b.png");
        Files.write(new byte[]{1}, a);
        Files.write(new byte[]{2}, b);
        Intent chosen = new Intent();
        // Two files are picked in order a then b; the page callback gets their fileIds 1 and 2 in
        // that order.
        chosen.setClipData(ClipData.newRawUri("", Uri.fromFile(a)));
        chosen.getClipData().addItem(new ClipData.Item(Uri.fromFile(b)));
        shadowOf(form).receiveResult(picker, Activity.RESULT_OK, chosen);
        // The upload runs asynchronously, so the test waits for the callback script.
        Bridges.await(() -> lastScript(form).startsWith("fn && fn(["));
        assertEquals("fn && fn([{\"fileId\":\"1\",\"fileName\":\"a.png\"},{\"fileId\":\"2\",\"fileName\":\"b.png\"}])", lastScript(form));

        // With the server stopped the upload fails: fn is still called, with no argument, and a
        // toast shows the error.
        server.stop();
        go(form, "result://request?action=imageUpload&callback=fn");
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivityForResult().intent, Activity.RESULT_OK, chosen);
        Bridges.await(() -> lastScript(form).equals("fn && fn()"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("上传文件失败: "));
    }

    @Test
    public void loginRedirectLogsInAgainOrClosesTheForm() {
        YfWebViewActivity form = open().get();
        // An ordinary page on the server is not intercepted.
        assertFalse(go(form, baseUrl + "list.do?page=2"));
        // The login page is intercepted: the form logs in again with the credential and reloads
        // the page it was on, keeping page=2 and adding an accessID.
        assertTrue(go(form, baseUrl + "system/mobileapp/jsp/login.do?action=load"));
        Uri reloaded = Uri.parse(web(form).getLastLoadedUrl());
        assertEquals("2", reloaded.getQueryParameter("page"));
        go(form, "result://request?action=openSubForm&url=sub.do");
        // Sub-forms opened after the re-login carry the new accessID.
        assertEquals(reloaded.getQueryParameter("accessID"),
                shadowOf(form).getNextStartedActivityForResult().intent.getStringExtra("accessID"));

        // After the password changes, the re-login with pw fails and an alert appears; its
        // positive button closes the form.
        server.addAccount("li", "changed");
        go(form, baseUrl + "system/mobileapp/jsp/login.do?action=load");
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("用户授权出现了问题", shadowOf(alert).getMessage());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(form.isFinishing());
    }
}
