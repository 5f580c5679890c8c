/*
 * Bridges push events and registration info, posted through static methods by code outside the
 * plugin, into the web layer. Static subjects hold values that may arrive before the plugin loads:
 * reg info is replayed to each getRegInfo call, and the latest event is replayed to the
 * subscription made in load, which passes it on to JavaScript listeners. Badge changes and reg id
 * requests go out as broadcasts for other app components to handle.
 */
package cn.renvodor.v6app.plugin;

import android.content.Intent;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.NativePlugin;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;

import cn.renvodor.v6app.push.NotificationInfo;

import com.google.common.base.MoreObjects;

import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.ReplaySubject;

@NativePlugin()
public class YfPushNotifications extends Plugin {
    private static final String TAG = "YfPushNotifications";
    /**
     * Set in load; while it is null the plugin has not loaded yet.
     */
    private static YfPushNotifications instance;
    private static final ReplaySubject<String> regInfoJsonSubject = ReplaySubject.create();
    private static final BehaviorSubject<PushEvent> eventSubject = BehaviorSubject.create();
    public static final String EVENT_RECEIVE_NOTIFICATION = "yfPushNotifications.receiveNotification";
    public static final String EVENT_OPEN_NOTIFICATION = "yfPushNotifications.openNotification";
    public static final String EVENT_LAUNCHING_FROM_NOTIFICATION = "yfPushNotifications.launchingFromNotification";
    public static final String ACTION_SET_BADGE_NUMBER = "com.szmeizhi.erpApp.SET_BADGE_NUMBE";
    public static final String ACTION_REG_ID_REQUEST = "com.szmeizhi.erpApp.REG_ID_REQUEST";
    public static final String KEY_BADGE_NUMBER = "BADGE_NUMBER";

    /**
     * An open event that arrives before load is renamed to the launching event, so the web side
     * can tell a start from a notification apart from a tap while running.
     */
    public static void fireNotifiEvent(String event, NotificationInfo notificationInfo) {
        if (instance == null && EVENT_OPEN_NOTIFICATION.equals(event)) {
            Log.d(TAG, "fireNotifiEvent() check app not start");
            event = EVENT_LAUNCHING_FROM_NOTIFICATION;
        }
        PushEvent pushEvent = new PushEvent(event, notificationInfo);
        Log.d(TAG, "fireNotifiEvent() called with: event = [" + event + "]");
        eventSubject.onNext(pushEvent);
    }

    private void fireNotification(final String eventName, NotificationInfo notificationInfo) {
        // Only the launching event sets the flag that asks Capacitor to keep the event until a
        // listener is added, since it may fire before the web layer listens.
        boolean remove = EVENT_LAUNCHING_FROM_NOTIFICATION.equals(eventName);
        notifyListeners(eventName, notificationInfo.getJson(), remove);
    }

    public static void setupRegId(String regInfoJson) {
        Log.d(TAG, "setupRegId() called with: regInfoJson = [" + regInfoJson + "]");
        regInfoJsonSubject.onNext(regInfoJson);
    }

    @PluginMethod()
    public void getRegInfo(final PluginCall call) {
        Intent intent = new Intent(ACTION_REG_ID_REQUEST);
        getContext().sendBroadcast(intent);

        // Waits for the first value the replay subject holds; if reg info was posted earlier, the
        // earliest value is delivered at once.
        regInfoJsonSubject.take(1).subscribe(regInfoJson -> call.success(new JSObject(regInfoJson)));
    }

    @Override
    public void load() {
        instance = this;

        // BehaviorSubject gives this subscriber the last event posted before load, then every
        // later one.
        eventSubject.subscribe(pushEvent -> {
            String name = pushEvent.name;
            Log.d(TAG, "event subscript with: " + name);
            fireNotification(name, pushEvent.notificationInfo);
        });
    }

    @PluginMethod()
    public void setApplicationIconBadgeNumber(final PluginCall call) {
        // Defaults to 0 when badgeNumber is absent.
        int badgeNumber = call.getInt("badgeNumber", 0);

        Intent intent = new Intent(ACTION_SET_BADGE_NUMBER);
        intent.putExtra(KEY_BADGE_NUMBER, badgeNumber);
        getContext().sendBroadcast(intent);

        call.success();
    }


    private static class PushEvent {
        private final String name;
        private final NotificationInfo notificationInfo;

        PushEvent(String name, NotificationInfo notificationInfo) {
            this.name = name;
            this.notificationInfo = notificationInfo;
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                    .add("name", name)
                    .add("notificationInfo", notificationInfo)
                    .toString();
        }
    }
}
