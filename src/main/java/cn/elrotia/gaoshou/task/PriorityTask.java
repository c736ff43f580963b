/*
 * Wraps a Runnable so that TaskExecutor's priority queues can order it. A smaller priority number
 * runs first, and equal priorities run in order of queued time. Running the task lowers the
 * current thread to background priority, runs the wrapped job and then drops the reference to it.
 */
package cn.elrotia.gaoshou.task;

import android.os.Process;
import android.os.SystemClock;
import android.support.annotation.NonNull;

/**
 * 带优先级的任务：先按优先级排序，优先级相同时按入队时间排序
 */
public class PriorityTask implements Comparable, Runnable {
    /**
     * Lower values come first, so HIGH (4) is taken before NORMAL (5), and NORMAL before LOW (6).
     */
    public static final int PRIORITY_HIGH = 4;
    public static final int PRIORITY_NORMAL = PRIORITY_HIGH + 1;
    public static final int PRIORITY_LOW = PRIORITY_HIGH + 2;

    private static final boolean LOG_STACK = false;
    private static final long TIMEOUT_MILLIS = 5000;

    private String tag;
    private int priority;
    private boolean uiTask;
    private Runnable target;
    private long queuedTime;

    public PriorityTask(Runnable target, boolean uiTask) {
        this.priority = PRIORITY_NORMAL;
        this.target = target;
        this.uiTask = uiTask;
        init();
    }

    public PriorityTask(Runnable target, boolean uiTask, int priority) {
        this.target = target;
        this.priority = priority;
        this.uiTask = uiTask;
        init();
    }

    private void init() {
    }

    public String dumpStackTrace() {
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        StringBuilder strBuilder = new StringBuilder();

        strBuilder.append("Thread name: ").append(Thread.currentThread().getName()).append('\n');
        for (StackTraceElement element : stack) {
            strBuilder.append("\tat ").append(element.toString()).append('\n');
        }

        return strBuilder.toString();
    }


    Runnable getTarget() {
        return target;
    }

    int getPriority() {
        return priority;
    }

    /**
     * TaskExecutor sets this in wall-clock ms just before each submit, so tasks queued in the same
     * millisecond compare as equal.
     */
    void setQueuedTime(long queuedTime) {
        this.queuedTime = queuedTime;
    }

    @Override
    public void run() {
        // This applies to every task, including those sent to the UI pool.
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

        long startTime = SystemClock.elapsedRealtime();
        target.run();
        long elapsedTime = SystemClock.elapsedRealtime() - startTime;
        // Clearing the field lets the finished job be garbage-collected while the task object is
        // still referenced.
        target = null;
    }

    /**
     * The cast throws ClassCastException if this is compared with anything other than a
     * PriorityTask.
     */
    @Override
    public int compareTo(@NonNull Object o) {
        return comparePriority((PriorityTask) o);
    }

    /**
     * For example, a priority-4 task queued at time 200 comes before a priority-5 task queued at
     * 100, and two priority-5 tasks queued at 100 and 150 keep that order.
     */
    public int comparePriority(@NonNull PriorityTask another) {
        int res;
        if (priority < another.priority) {
            res = -1;
        } else if (priority > another.priority) {
            res = 1;
        } else {
            //同一个priority，需要比较time
            if (queuedTime < another.queuedTime) {
                res = -1;
            } else if (queuedTime > another.queuedTime) {
                res = 1;
            } else {
                res = 0;
            }
        }
        return res;
    }
}
