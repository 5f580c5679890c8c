package cn.renvodor.v6app;

import static android.app.DownloadManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.location.*;
import android.os.Process;
import android.view.*;

import com.alibaba.security.rp.RPSDK;
import com.getcapacitor.JSObject;

import erpserver.ErpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class PluginsTest {
    private final Bridges page = new Bridges();
    private final MainActivity activity = page.activity;
    private String baseUrl = "http://erp/";

    @After
    public void resetAudit() {
        RPSDK.setAuditForTest(RPSDK.AUDIT.AUDIT_NOT);
    }

    private static String result(JSObject answer) {
        return answer.optBoolean("success") ? answer.optString("data") : answer.optJSONObject("error").optString("message");
    }

    private String call(String plugin, String method, JSObject options) {
        return result(page.call(plugin, method, options));
    }

    private void grant(String... permissions) {
        shadowOf(activity.getApplication()).grantPermissions(permissions);
    }

    private String afterAsking(boolean granted, String plugin, String method) {
        var before = shadowOf(activity).getLastRequestedPermission();
        var id = page.post(plugin, method, null);
        Bridges.await(() -> shadowOf(activity).getLastRequestedPermission() != before);
        var asked = shadowOf(activity).getLastRequestedPermission();
        if (granted) {
            grant(asked.requestedPermissions);
        }
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{granted ? 0 : -1});
        return result(page.answer(id));
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void notchInsetInDp() {
        assertEquals("{\"insetsTop\":24}", call("AndroidNotch", "getInsetsTop", null));
        var insets = activity.getBridge().getWebView().getViewRootImpl().getInsetsController();
        var state = new InsetsState();
        state.setDisplayCutout(new DisplayCutout(android.graphics.Insets.of(0, 150, 0, 0), null, null, null, null));
        insets.onStateChanged(state);
        shadowOf(activity.getMainLooper()).idle();
        assertEquals("{\"insetsTop\":50}", call("AndroidNotch", "getInsetsTop", null));
    }

    @Test
    public void realPersonAuth() {
        assertEquals("{}", call("RealPersonAuth", "initialize", null));
        assertEquals("User denied permission", afterAsking(false, "RealPersonAuth", "start"));
        assertEquals("AUDIT_NOT", afterAsking(true, "RealPersonAuth", "start"));
        for (var audit : RPSDK.AUDIT.values()) {
            RPSDK.setAuditForTest(audit);
            assertEquals(audit == RPSDK.AUDIT.AUDIT_PASS ? "{}" : audit.name(), call("RealPersonAuth", "start", null));
        }
    }

    private String position(boolean highAccuracy) {
        return call("Geolocation", "getCurrentPosition", new JSObject().put("enableHighAccuracy", highAccuracy));
    }

    private long answers(String callbackId) {
        return page.webView().scripts().stream().filter(s -> s.contains("Id\":\"" + callbackId + "\"")).count();
    }

    @Test
    public void geolocation() {
        assertEquals("User denied location permission", afterAsking(false, "Geolocation", "getCurrentPosition"));
        // Answered once: Capacitor's own Geolocation does not handle the call as well.
        assertEquals(1, page.webView().scripts().stream().filter(s -> s.contains("denied location")).count());
        assertEquals("location unavailable", afterAsking(true, "Geolocation", "getCurrentPosition"));
        var locations = shadowOf(activity.getSystemService(LocationManager.class));
        for (var provider : new String[]{"gps", "network"}) {
            var fix = new Location(provider);
            fix.setLatitude(provider.length());
            fix.setAccuracy(9 - provider.length());
            locations.setProviderEnabled(provider, true);
            locations.setLastKnownLocation(provider, fix);
        }
        assertTrue(position(true).contains("\"latitude\":3"));
        assertTrue(position(false).contains("\"latitude\":7"));
        // Past the default maximum age of 10 ms, the gps fix gives way to a fresh, more accurate one.
        var fresh = new Location("network");
        fresh.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        locations.setLastKnownLocation("network", fresh);
        assertTrue(position(true).contains("\"latitude\":0"));
        var first = page.post("Geolocation", "watchPosition", null);
        var second = page.post("Geolocation", "watchPosition", null);
        var third = page.post("Geolocation", "watchPosition", null);
        call("Geolocation", "clearWatch", new JSObject().put("id", first));
        locations.simulateLocation(new Location("network"));
        Bridges.await(() -> answers(second) == 1 && answers(third) == 1);
        assertEquals(0, answers(first));
        call("Geolocation", "clearWatch", new JSObject().put("id", second));
        call("Geolocation", "clearWatch", new JSObject().put("id", third));
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void clearCache() {
        File[] caches = {activity.getCacheDir(), activity.getExternalCacheDir()};
        assertTrue(new File(caches[0], "d").mkdir() && new File(caches[1], "e").mkdir());
        assertEquals("{}", call("YfWebView", "clearCache", null));
        assertEquals(0, caches[0].list().length + caches[1].list().length);
        assertTrue(page.webView().wasClearCacheCalled());
    }

    private String files(String method, String fileName, String fileId) {
        JSObject file = new JSObject().put("baseUrl", baseUrl).put("fileName", fileName).put("fileId", fileId);
        return call("YfFileOperator", method, file);
    }

    private static String toast(String part) {
        Bridges.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains(part));
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void download() {
        files("download", "a.pdf", "7");
        page.controller.pause().resume();
        toast("未授予写入权限");
        grant("android.permission.WRITE_EXTERNAL_STORAGE");
        var downloads = shadowOf(activity.getSystemService(DownloadManager.class));
        for (int status : new int[]{STATUS_SUCCESSFUL, STATUS_FAILED}) {
            files("download", status + ".pdf", "7");
            long id = downloads.getRequestCount() - 1;
            var request = shadowOf(downloads.getRequest(id));
            assertEquals(baseUrl + "common/updownfile/jsp/updownfile.do?action=downByApp&fileId=7", request.getUri().toString());
            assertTrue(request.getDestination().getPath().endsWith("/Download/" + status + ".pdf"));
            request.setStatus(status);
            activity.sendBroadcast(new Intent(ACTION_DOWNLOAD_COMPLETE).putExtra(EXTRA_DOWNLOAD_ID, id));
            assertTrue(toast(status + ".pdf").contains(status == STATUS_FAILED ? "失败" : "已保存"));
        }
    }

    @Test
    public void openWith() throws Exception {
        var server = new ErpServer();
        baseUrl = server.start();
        var id = server.putFile("a.pdf", "%PDF".getBytes());
        var fetched = new File(activity.getExternalCacheDir(), "attachments/" + id + "/a.pdf");
        files("openWith", "a.pdf", id);
        toast("没有可以处理该文件的应用程序");
        files("openWith", "a.pdf", "404");
        toast("获取预览文件失败");
        assertFalse(new File(fetched.getParentFile().getParentFile(), "404/a.pdf").exists());
        server.stop();
        assertEquals("%PDF", Files.readString(fetched.toPath()));
        var view = new Intent(Intent.ACTION_VIEW).setDataAndType(android.net.Uri.parse(
                "content://com.szmeizhi.erpApp.fileprovider/external_attachments/" + id + "/a.pdf"), "application/pdf");
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(view, new android.content.pm.ResolveInfo());
        files("openWith", "a.pdf", id);
        Bridges.await(() -> view.filterEquals(shadowOf(activity).peekNextStartedActivity()));
        assertEquals("获取预览文件失败", files("openWith", "a.pdf", "../x"));
        assertEquals("获取预览文件失败", files("openWith", "..", id));
        page.controller.destroy();
        assertFalse(fetched.getParentFile().exists());
    }

    @Test
    @Config(application = MainApplicationWithXiaomi.class)
    public void xiaomiPushInMainProcessOnly() {
        var app = activity.getApplication();
        var mipush = app.getSharedPreferences("mipush", 0);
        assertEquals("XIAOMI_APP_ID", mipush.getString("app_id", null));
        mipush.edit().clear().commit();
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(java.util.List.of(
                new ActivityManager.RunningAppProcessInfo(app.getPackageName(), Process.myPid() + 1, null),
                new ActivityManager.RunningAppProcessInfo(app.getPackageName() + ":push", Process.myPid(), null)));
        app.onCreate();
        assertTrue(mipush.getAll().isEmpty());
    }

    @Test
    public void preview() {
        assertEquals("{}", call("YfFileOperator", "preview", null));
    }
}
