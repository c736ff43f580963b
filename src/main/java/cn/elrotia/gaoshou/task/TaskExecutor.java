/*
 * Runs jobs on two thread pools, one for UI work and one for background work. Each job is wrapped
 * in a PriorityTask stamped with its queue time. Both pools read from an unbounded
 * PriorityBlockingQueue, so waiting jobs are taken by priority and then by age, while a job that
 * arrives when a core thread is free may start at once. The holder class builds the shared
 * instance lazily on the first getInstance call.
 */
package cn.elrotia.gaoshou.task;

import android.support.annotation.NonNull;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 这是一个有优先级的任务线程池，分为 UI 池和后台池
 */
public class TaskExecutor {
    private ThreadPoolExecutor bkgExecutor;
    private ThreadPoolExecutor uiExecutor;

    public static TaskExecutor getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder {
        public static final TaskExecutor INSTANCE = new TaskExecutor();
    }

    private TaskExecutor() {
        // Half the cores with a floor of 2: 8 cores give 4 threads, and 2 cores give 2.
        int uiThreadsCount = computeDefaultPoolSize();

        // With a single background thread, background jobs run one at a time until resizePools
        // raises the count.
        int bkgThreadsCount = 1;
        // Core and maximum sizes are equal and the queue is unbounded, so the pool never adds
        // threads beyond the core size and the 1-second keep-alive does not apply to them.
        uiExecutor = new ThreadPoolExecutor(uiThreadsCount, uiThreadsCount,
                1, TimeUnit.SECONDS, new PriorityBlockingQueue(), new NamedThreadFactory(true));
        bkgExecutor = new ThreadPoolExecutor(bkgThreadsCount, bkgThreadsCount,
                1, TimeUnit.SECONDS, new PriorityBlockingQueue(), new NamedThreadFactory(false));
    }

    private int computeDefaultPoolSize() {
        return Math.max(2, Runtime.getRuntime().availableProcessors() / 2);
    }

    public void resizePools() {
        int cpuCores = Runtime.getRuntime().availableProcessors();
        // Both pools get half the cores with a floor of 4. For example, 8 cores gives 4 and 16
        // cores gives 8. The pools only grow here, so the maximum is raised before the core size,
        // which may not exceed it.
        int uiPoolSize = Math.max(4, cpuCores / 2);
        uiExecutor.setMaximumPoolSize(uiPoolSize);
        uiExecutor.setCorePoolSize(uiPoolSize);

        int bkgPoolSize = Math.max(4, cpuCores / 2);
        bkgExecutor.setMaximumPoolSize(bkgPoolSize);
        bkgExecutor.setCorePoolSize(bkgPoolSize);
    }

    public void executeUi(Runnable job) {
        PriorityTask task = new PriorityTask(job, true);
        task.setQueuedTime(System.currentTimeMillis());
        uiExecutor.execute(task);
    }

    public void executeUiWithPriority(Runnable job, int priority) {
        PriorityTask task = new PriorityTask(job, true, priority);
        task.setQueuedTime(System.currentTimeMillis());
        uiExecutor.execute(task);
    }

    public void executeBkg(Runnable job) {
        PriorityTask task = new PriorityTask(job, false);
        task.setQueuedTime(System.currentTimeMillis());
        bkgExecutor.execute(task);
    }

    public void executeBkgWithPriority(Runnable job, int priority) {
        PriorityTask task = new PriorityTask(job, false, priority);
        task.setQueuedTime(System.currentTimeMillis());
        bkgExecutor.execute(task);
    }

    public void setLogPrefix(String logPrefix) {

    }

    /**
     * Counts only jobs that are running now, not those still waiting in the queues, and
     * getActiveCount is an approximate figure.
     */
    public boolean hasActiveTasks() {
        return uiExecutor.getActiveCount() > 0 || bkgExecutor.getActiveCount() > 0;
    }

    /**
     * Names threads with the pool label and a counter that starts at 1, one counter per factory,
     * for example "BkgThreadPool#1".
     */
    private static class NamedThreadFactory implements ThreadFactory {
        private AtomicInteger threadCounter = new AtomicInteger(1);
        private boolean uiTask;

        public NamedThreadFactory(boolean uiTask) {
            this.uiTask = uiTask;
        }

        @Override
        public Thread newThread(@NonNull Runnable r) {
            return uiTask
                    ? new Thread(r, "UiThreadPool#" + threadCounter.getAndIncrement())
                    : new Thread(r, "BkgThreadPool#" + threadCounter.getAndIncrement());
        }
    }
}
