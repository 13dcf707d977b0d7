/*
 * For kind 0, updates the accessibility label of the compact overlay button and reposts itself
 * every 3 seconds for as long as that button is shown. For any other kind, it drains a Defaults
 * dispatcher: it takes each queued LogEvent under the dispatcher's lock, runs it, and logs start,
 * finish or failure times when FINE logging is enabled.
 */
package app.license;

import android.widget.ImageButton;

import c.AuthChecker;

import com.vallerio.receiver.ReceiveService;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.logging.Level;

import p.Defaults;
import p.LogEvent;
import p.LogSource;

public final class ServiceTask implements Runnable {
    public final int kind;
    public final Object target;

    public ServiceTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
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
                Defaults dispatcher = (Defaults) target;
                while (true) {
                    LogEvent event;
                    synchronized (dispatcher) {
                        event = dispatcher.awaitTask();
                    }
                    // A null event means the queue is empty, so this runner exits.
                    if (event == null) {
                        return;
                    }
                    LogSource source = event.queue;
                    Defaults defaults = (Defaults) target;
                    boolean loggable = Defaults.logger.isLoggable(Level.FINE);
                    long duration = -1L;
                    if (loggable) {
                        SyncHeaders backend = source.runner.backend;
                        // Timing starts only when FINE logging is on; otherwise duration stays at
                        // -1 and is never read.
                        duration = System.nanoTime();
                        RemoteHelper.logMessage(event, source, "starting");
                    }
                    try {
                        Defaults.runTask(defaults, event);
                    } catch (Throwable e) {
                        try {
                            ((ThreadPoolExecutor) defaults.backend.executor).execute(this);
                            throw e;
                        } finally {
                            if (loggable) {
                                SyncHeaders backend = source.runner.backend;
                                RemoteHelper.logMessage(event, source, "failed a run in ".concat(RemoteHelper.formatDuration(System.nanoTime() - duration)));
                            }
                        }
                    }
                    if (loggable) {
                        SyncHeaders backend = source.runner.backend;
                        RemoteHelper.logMessage(event, source, "finished run in ".concat(RemoteHelper.formatDuration(System.nanoTime() - duration)));
                    }
                }
        }
    }
}
