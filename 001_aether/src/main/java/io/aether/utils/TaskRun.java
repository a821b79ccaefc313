package io.aether.utils;

/**
 * A Runnable whose work is given by runTask.
 */
public abstract class TaskRun implements Runnable {
    @Override
    public void run() {
        runTask();
    }

    protected abstract void runTask();
}
