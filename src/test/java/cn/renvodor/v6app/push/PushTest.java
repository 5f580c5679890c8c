/*
 * Tests the YfPushNotifications plugin from four sides: the registration token from a push
 * registration broadcast, the launcher badge written through a content provider, events from
 * JiGuangMessageReceiver, and the notification-open broadcast. run posts a call and then makes a
 * blocking call to another plugin, so the post has been handled by the time it returns. listen
 * keeps an addListener call open, total reads totalCount from its answer, and answers counts the
 * scripts sent to one callback id. The plugin keeps a static instance that outlives a bridge, so
 * the last test clears it by reflection to receive a click with no plugin loaded.
 */
package cn.renvodor.v6app.push;

import static cn.renvodor.v6app.plugin.YfPushNotifications.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import cn.jpush.android.api.NotificationMessage;
import cn.renvodor.v6app.Bridges;
import cn.renvodor.v6app.RecordingWebView;
import cn.renvodor.v6app.plugin.YfPushNotifications;

import com.getcapacitor.JSObject;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class PushTest {
    /**
     * msgCount 3 plus taskCount 2, so every total read from these extras is 5.
     */
    private static final String COUNTS = "{\"msgCount\":3,\"taskCount\":2}";
    /**
     * The badge string Launcher.call records before the number: method, package and activity
     * class, each followed by a space.
     */
    private static final String BADGE = "change_badge com.szmeizhi.erpApp cn.renvodor.v6app.MainActivity ";
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void getRegInfoAnswersWithTheHuaweiTokenBeforeOrAfterTheCall() {
        Bridges bridges = new Bridges();
        // Posted before any token exists, so the call stays pending until the broadcast answers
        // it.
        String before = run(bridges, "getRegInfo", null);
        app.sendBroadcast(new Intent("com.huawei.android.push.intent.REGISTRATION").putExtra("device_token", "t1"));

        String regInfo = "{\"token\":\"t1\",\"channel\":\"huawei\"}";
        assertEquals(regInfo, bridges.answer(before).getJSObject("data").toString());
        // A call made after the broadcast answers at once with the same token and channel.
        assertEquals(regInfo, bridges.call("YfPushNotifications", "getRegInfo", null).getJSObject("data").toString());
    }

    @Test
    public void setApplicationIconBadgeNumberSetsTheLauncherBadge() {
        Bridges bridges = new Bridges();
        // Registers Launcher under the authority the plugin writes badges to, so each call ends up
        // in launcher.badge.
        Launcher launcher = Robolectric.setupContentProvider(Launcher.class, "com.huawei.android.launcher.settings");

        bridges.call("YfPushNotifications", "setApplicationIconBadgeNumber", new JSObject().put("badgeNumber", 7));
        assertEquals(BADGE + 7, launcher.badge);
        // Without a badgeNumber option the badge is set to 0.
        bridges.call("YfPushNotifications", "setApplicationIconBadgeNumber", null);
        assertEquals(BADGE + 0, launcher.badge);
    }

    @Test
    public void jPushNotificationsReachThePageAndOpenTheApp() {
        Bridges bridges = new Bridges();
        // Each listener id stays open; every event it receives adds one more script answering that
        // id.
        String received = listen(bridges, EVENT_RECEIVE_NOTIFICATION);
        String opened = listen(bridges, EVENT_OPEN_NOTIFICATION);
        NotificationMessage message = new NotificationMessage();
        message.notificationExtras = COUNTS;
        JiGuangMessageReceiver receiver = new JiGuangMessageReceiver();

        receiver.onNotifyMessageArrived(app, message);
        assertEquals(5, total(bridges, received));
        receiver.onNotifyMessageOpened(app, message);
        assertEquals(5, total(bridges, opened));
        // Opening the notification also starts the main activity.
        assertEquals(bridges.activity.getComponentName(), shadowOf(app).getNextStartedActivity().getComponent());

        // Extras that are not JSON fire no event: each listener keeps its one earlier answer,
        // which makes 2, and no activity starts.
        message.notificationExtras = "not json";
        receiver.onNotifyMessageArrived(app, message);
        receiver.onNotifyMessageOpened(app, message);
        assertEquals(2, answers(bridges, received) + answers(bridges, opened));
        assertNull(shadowOf(app).getNextStartedActivity());
        // A missing count counts as 0.
        received = listen(bridges, EVENT_RECEIVE_NOTIFICATION);
        message.notificationExtras = "{\"msgCount\":3}";
        receiver.onNotifyMessageArrived(app, message);
        assertEquals(3, total(bridges, received));
    }

    @Test
    public void aHuaweiClickCancelsTheNotificationOpensAndSetsTheBadge() throws Exception {
        // Clears the static instance so the click below arrives while no plugin is loaded, as
        // before any page has started.
        Field instance = YfPushNotifications.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Launcher launcher = Robolectric.setupContentProvider(Launcher.class, "com.huawei.android.launcher.settings");
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Posts notification 9 so the click with pushNotifyId 9 has one to cancel.
        manager.notify(9, new Notification());

        // pushMsg is a JSON array that holds the counts object; the click cancels notification 9
        // and sets the badge to 3 + 2 = 5.
        click("[" + COUNTS + "]", 9);
        assertEquals(0, shadowOf(manager).size());
        assertEquals(BADGE + 5, launcher.badge);
        // The page, loaded later, still hears of the launch once it listens.
        Bridges bridges = new Bridges();
        String launching = listen(bridges, EVENT_LAUNCHING_FROM_NOTIFICATION);
        // The counts from the click made before this bridge existed are delivered once the
        // listener is added: 5.
        assertEquals(5, total(bridges, launching));

        String opened = listen(bridges, EVENT_OPEN_NOTIFICATION);
        // No notification is posted under id 0, but the click still fires the open event with 5.
        click("[" + COUNTS + "]", 0);
        assertEquals(5, total(bridges, opened));
        // The badge is reset to null so the next two clicks can be shown to leave it untouched.
        launcher.badge = null;
        click("not json", 0);
        click(null, 0);
        // Only the first click answered this listener; bad JSON and a missing pushMsg fire
        // nothing.
        assertEquals(1, answers(bridges, opened));
        assertNull(launcher.badge);
    }

    private void click(String pushMsg, int notifyId) {
        app.sendBroadcast(new Intent("com.huawei.intent.action.PUSH").putExtra("event", "NOTIFICATION_OPENED")
                .putExtra("pushNotifyId", notifyId).putExtra("pushMsg", pushMsg));
        // Broadcast receivers run on the main looper, so it is drained before the test checks the
        // effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String listen(Bridges bridges, String event) {
        return run(bridges, "addListener", new JSObject().put("eventName", event));
    }

    /** Posts a call and waits until the plugins' thread, which takes calls in order, has run it. */
    private static String run(Bridges bridges, String method, JSObject options) {
        String callbackId = bridges.post("YfPushNotifications", method, options);
        bridges.call("YfAppPlatform", "getAppBrand", null);
        return callbackId;
    }

    private static int total(Bridges bridges, String callbackId) {
        // Reads the event's totalCount; with COUNTS that is 5.
        return bridges.answer(callbackId).getJSObject("data").getInteger("totalCount");
    }

    private static long answers(Bridges bridges, String callbackId) {
        // Drains the main looper so scripts posted there are recorded first; any script that
        // carries the callbackId counts as one answer.
        shadowOf(Looper.getMainLooper()).idle();
        return bridges.webView().scripts().stream().filter(s -> s.contains("\"callbackId\":\"" + callbackId + "\"")).count();
    }

    /** The Huawei launcher's badge provider. */
    public static class Launcher extends ContentProvider {
        /**
         * The last badge call, recorded as method, package, class and number; null until the first
         * call.
         */
        String badge;

        /**
         * Bundle.getInt gives 0 when badgenumber is absent.
         */
        public Bundle call(String method, String arg, Bundle extras) {
            badge = method + " " + extras.getString("package") + " " + extras.getString("class") + " "
                    + extras.getInt("badgenumber");
            return null;
        }

        /**
         * Returning true registers the provider; the data methods below return empty values
         * because only call is used.
         */
        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            return null;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String where, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String where, String[] args) {
            return 0;
        }
    }
}
