// Stand-in for the ad SDK's task executor: runs each task on one background thread and reports FINISH.
package com.mobvista.msdk.base.common.task;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaskExecutor {

    private ExecutorService executor = Executors.newSingleThreadExecutor();

    public TaskExecutor(Context context) {
    }

    public void execute(final CommonTask task, final CommonTask.TaskListener listener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                task.doTask();
                if (listener != null) {
                    listener.onStateChanged(CommonTask.TaskState.FINISH);
                }
            }
        });
    }

    public void cancel() {
    }

    public void release() {
        executor.shutdownNow();
    }
}
