package cn.renvodor.v6app.push;

import com.getcapacitor.JSObject;

/**
 * One push notification, as the receivers of every push channel read it. The page gets it as
 * {@link #getJson()}.
 */
public class NotificationInfo {
    private final String taskId;
    private final String content;
    private final String startTime;
    private final String comefrom;
    private final String priority;
    private final String taskType;
    private final int msgCount;
    private final int taskCount;
    private final int totalCount;

    private NotificationInfo(Builder builder) {
        taskId = builder.taskId;
        content = builder.content;
        startTime = builder.startTime;
        comefrom = builder.comefrom;
        priority = builder.priority;
        taskType = builder.taskType;
        msgCount = builder.msgCount;
        taskCount = builder.taskCount;
        totalCount = builder.totalCount;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public JSObject getJson() {
        JSObject json = new JSObject();
        json.put("taskId", taskId);
        json.put("content", content);
        json.put("startTime", startTime);
        json.put("comefrom", comefrom);
        json.put("priority", priority);
        json.put("taskType", taskType);
        json.put("msgCount", msgCount);
        json.put("taskCount", taskCount);
        json.put("totalCount", totalCount);
        return json;
    }

    public static class Builder {
        private String taskId;
        private String content;
        private String startTime;
        private String comefrom;
        private String priority;
        private String taskType;
        private int msgCount;
        private int taskCount;
        private int totalCount;

        public void setTaskId(String taskId) {
            this.taskId = taskId;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public void setStartTime(String startTime) {
            this.startTime = startTime;
        }

        public void setComefrom(String comefrom) {
            this.comefrom = comefrom;
        }

        public void setPriority(String priority) {
            this.priority = priority;
        }

        public void setTaskType(String taskType) {
            this.taskType = taskType;
        }

        public void setMsgCount(int msgCount) {
            this.msgCount = msgCount;
        }

        public void setTaskCount(int taskCount) {
            this.taskCount = taskCount;
        }

        public void setTotalCount(int totalCount) {
            this.totalCount = totalCount;
        }

        public NotificationInfo build() {
            return new NotificationInfo(this);
        }
    }
}
