/*
 * Handles HMS push events. When a notification or one of its buttons is clicked, the system
 * notification with the given id is cancelled. Then, for any event, the pushMsg payload is parsed
 * as a JSON array, and its first object becomes a NotificationInfo. That info goes to
 * PushDispatcher, and its combined message and task count goes to TaskReporter. Events without a
 * usable payload stop after a log line.
 */
package cn.renvodor.v6app.push;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.huawei.hms.support.api.push.PushReceiver;

import org.json.JSONArray;
import org.json.JSONException;

public class  HuaweiPushReceiverEx extends PushReceiver {

    private void onRawMessage(Context context, String msg) {
    }

    /**
     * Only the first object of the JSON array is used. A missing payload gives null; malformed
     * JSON and an empty array are logged and give null.
     */
    private static JSObject parseNotification(String pushMsg) {
        if (pushMsg == null) {
            return null;
        }
        try {
            JSONArray array = new JSONArray(pushMsg);
            if (array.length() > 0) {
                return JSObject.fromJSONObject(array.getJSONObject(0));
            }
            throw new JSONException("\u901a\u77e5\u6570\u636e\u683c\u5f0f\u4e0d\u6b63\u786e");
        } catch (JSONException e) {
            Log.e("HuaweiPushReceiverEx", "\u89e3\u6790\u901a\u77e5\u6d88\u606f\u5931\u8d25",e);
        }
        return null;
    }

    @Override
    public void onEvent(Context context, Event event, Bundle extras) {
        if (Event.NOTIFICATION_OPENED.equals(event) || Event.NOTIFICATION_CLICK_BTN.equals(event)) {
            // A missing id reads as 0, which means there is nothing to cancel.
            int notifyId =  extras.getInt("pushNotifyId", 0);
            Log.i("HuaweiPushReceiverEx", "\u6536\u5230\u901a\u77e5\u680f\u6d88\u606f\u70b9\u51fb\u4e8b\u4ef6,notifyId:" + notifyId);
            if (notifyId != 0) {
                // Only the notification with this id is removed; any others stay visible.
                NotificationManager manager = context.getSystemService(NotificationManager.class);
                manager.cancel(notifyId);
            }
        }
        // This step runs for every event type, not only clicks, so any event that carries pushMsg
        // is dispatched.
        String rawMessage = extras.getString("pushMsg");
        onRawMessage(context,rawMessage);
        JSObject extra = parseNotification(rawMessage);
        if (extra == null) {
            Log.d("HuaweiPushReceiverEx", "onEvent() called with no extras , return");
            return;
        }
        NotificationInfo message = toPushMessage(extra);
        Log.d("HuaweiPushReceiverEx", "onEvent() called");
        PushDispatcher.dispatchMessage(context,message);
        // The reported figure is the sum set in toPushMessage; for example, msgCount 2 and
        // taskCount 3 give 5.
        TaskReporter.report(context,message.getTotalCount());
    }

    private static NotificationInfo toPushMessage(JSObject extra) {
        // Missing counts default to 0; for example, msgCount 4 with no taskCount gives a total of
        // 4.
        int messageCount = extra.getInteger("msgCount", 0);
        int taskCount = extra.getInteger("taskCount", 0);
        String content = extra.getString("content");
        // The text fields are copied unchanged; only the two counts are read as numbers and
        // summed.
        NotificationInfo.Builder builder = new NotificationInfo.Builder();
        builder.setTaskId(extra.getString("taskId"));
        builder.setContent(content);
        builder.setStartTime(extra.getString("startTime"));
        builder.setComefrom(extra.getString("comefrom"));
        builder.setPriority(extra.getString("priority"));
        builder.setTaskType(extra.getString("taskType"));
        builder.setMsgCount(messageCount);
        builder.setTaskCount(taskCount);
        builder.setTotalCount(messageCount+taskCount);
        return builder.build();
    }

}
