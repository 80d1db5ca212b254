/*
 * Runs on the queue's handler once a task's timeout has passed. Holding the queue's lock, it
 * advances only if that same task is still current, so a timer that outlives its task's reply
 * never skips the next task.
 */
package task;

import app.task.SendTask;
import app.util.AppLog;
import transport.BleClient;

/** Ends a queued task that got no reply in time, so the next one can run. */
public final class TimeoutTask implements Runnable {
    public final BleClient queue;
    public final SendTask task;

    public TimeoutTask(BleClient queue, SendTask task) {
        this.queue = queue;
        this.task = task;
    }

    @Override
    public final void run() {
        synchronized (this.queue) {
            if (this.queue.current == this.task) {
                AppLog.warn(this.task.name + " reply timeout");
                this.queue.next();
            }
        }
    }
}
