/*
 * Receives JPush notification callbacks, turning each notification's JSON extras and body text
 * into a NotificationInfo. The arrival callback hands the result to PushDispatcher.handleArrived,
 * while the tap callback hands it to PushDispatcher.dispatchMessage. A notification whose extras
 * fail to parse goes to neither.
 */
package cn.renvodor.v6app.push;

import android.content.Context;
import android.util.Log;

import cn.jpush.android.api.NotificationMessage;
import cn.jpush.android.service.JPushMessageReceiver;

import com.getcapacitor.JSObject;

import org.json.JSONException;

/**
 * Both notification callbacks parse the same extras and pass the task on to PushDispatcher.
 */
public class JiGuangMessageReceiver extends JPushMessageReceiver {

    /** Builds a push task from the notification's JSON extras; returns null if they can't be parsed. */
    private static NotificationInfo parseNotification(NotificationMessage message) {
        String extrasStr = message.notificationExtras;
        JSObject extras;
        try {
            extras = new JSObject(extrasStr);
        } catch (JSONException e) {
            Log.e("JiGuangMessageReceiver", "解析通知消息失败", e);
            // Returning null is the signal both callbacks check to drop the notification without
            // dispatching it.
            return null;
        }
        // A missing count counts as 0.
        int msgCount = extras.getInteger("msgCount", 0);
        int taskCount = extras.getInteger("taskCount", 0);
        NotificationInfo.Builder builder = new NotificationInfo.Builder();
        builder.setTaskId(extras.getString("taskId"));
        // The content is the notification's own body text, not a field from the extras.
        builder.setContent(message.notificationContent);
        builder.setStartTime(extras.getString("startTime"));
        builder.setComefrom(extras.getString("comefrom"));
        builder.setPriority(extras.getString("priority"));
        builder.setTaskType(extras.getString("taskType"));
        builder.setMsgCount(msgCount);
        builder.setTaskCount(taskCount);
        // The total is the sum of the two counts after defaults, so extras with msgCount 3 and no
        // taskCount give 3 + 0 = 3.
        builder.setTotalCount(msgCount + taskCount);
        return builder.build();
    }

    @Override
    public void onNotifyMessageArrived(Context context, NotificationMessage message) {
        NotificationInfo pushTask = parseNotification(message);
        if (pushTask == null) {
            return;
        }
        // Arrival only hands the task to handleArrived.
        PushDispatcher.handleArrived(context, pushTask);
    }

    @Override
    public void onNotifyMessageOpened(Context context, NotificationMessage message) {
        NotificationInfo pushTask = parseNotification(message);
        if (pushTask == null) {
            return;
        }
        // A tap goes to dispatchMessage instead.
        PushDispatcher.dispatchMessage(context, pushTask);
    }
}
