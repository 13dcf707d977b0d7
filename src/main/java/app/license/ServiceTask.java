/*
 * For kind 0, updates the accessibility label of the compact overlay button and reposts itself
 * every 3 seconds for as long as that button is shown. For any other kind, it drains an okhttp
 * TaskRunner: it takes each queued Task under the runner's lock, runs it, and logs start,
 * finish or failure times when FINE logging is enabled.
 */
package app.license;

import android.widget.ImageButton;

import app.auth.AuthChecker;

import com.vallerio.receiver.ReceiveService;

import java.lang.reflect.InvocationTargetException;
import java.util.logging.Level;

import okhttp3.internal.concurrent.Task;
import okhttp3.internal.concurrent.TaskQueue;
import okhttp3.internal.concurrent.TaskRunner;

public final class ServiceTask implements Runnable {
    public final int kind;
    public final Object target;

    public ServiceTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * TaskRunner.runTask is private to okhttp; its generated bridge access$runTask is public in the
     * class file but hidden from javac, so it is called by reflection. A failure of the task
     * itself is thrown on unchanged.
     */
    static void runTask(TaskRunner runner, Task task) {
        try {
            TaskRunner.class.getMethod("access$runTask", TaskRunner.class, Task.class).invoke(null, runner, task);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof Error) throw (Error) e.getCause();
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new RuntimeException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                ReceiveService self = (ReceiveService) target;
                if (!(self.overlayView instanceof ImageButton) || !self.compact) return;
                // The label changes depending on whether authorization currently passes.
                self.overlayView.setContentDescription(AuthChecker.isAuthorized(self) ? "BOSS计时器，点击展开，按住拖动" : "BOSS计时器，授权待验证，点击展开");
                // The task reschedules itself, and the loop ends once the overlay is no longer a
                // compact ImageButton.
                self.handler.postDelayed(this, 3000);
                return;
            default:
                // Run queued tasks until none remain; if one fails, hand this runner back to the executor
                TaskRunner dispatcher = (TaskRunner) target;
                while (true) {
                    Task task;
                    synchronized (dispatcher) {
                        task = dispatcher.awaitTaskToRun();
                    }
                    // A null task means the queue is empty, so this runner exits.
                    if (task == null) {
                        return;
                    }
                    TaskQueue queue = task.getQueue$okhttp();
                    boolean loggable = TaskRunner.Companion.getLogger().isLoggable(Level.FINE);
                    long duration = -1L;
                    if (loggable) {
                        // Timing starts only when FINE logging is on; otherwise duration stays at
                        // -1 and is never read.
                        duration = System.nanoTime();
                        DeviceInfo.logMessage(task, queue, "starting");
                    }
                    try {
                        runTask(dispatcher, task);
                    } catch (Throwable e) {
                        try {
                            dispatcher.getBackend().execute(this);
                            throw e;
                        } finally {
                            if (loggable) {
                                DeviceInfo.logMessage(task, queue, "failed a run in ".concat(DeviceInfo.formatDuration(System.nanoTime() - duration)));
                            }
                        }
                    }
                    if (loggable) {
                        DeviceInfo.logMessage(task, queue, "finished run in ".concat(DeviceInfo.formatDuration(System.nanoTime() - duration)));
                    }
                }
        }
    }
}
