// Stand-in for the ad SDK's task base: a Runnable that does its work in doTask.
package com.mobvista.msdk.base.common.task;

public abstract class CommonTask implements Runnable {

    public enum TaskState {
        RUNNING, CANCEL, FINISH
    }

    public interface TaskListener {
        void onStateChanged(TaskState state);
    }

    public abstract void doTask();

    public abstract void cancelTask();

    @Override
    public void run() {
        doTask();
    }
}
