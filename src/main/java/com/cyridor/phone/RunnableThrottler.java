package com.cyridor.phone;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs posted runnables in order, one at a time, on its own daemon thread. Two runnables start at
 * least periodMillis apart; a runnable posted while the thread is idle starts at once.
 */
public class RunnableThrottler {

    static final Logger logger = Logger.getLogger(RunnableThrottler.class.getName());

    final int periodMillis;
    final LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
    Thread thread;

    public RunnableThrottler(int periodMillis) {
        this.periodMillis = periodMillis;
    }

    public synchronized void start() {
        if (thread != null) {
            return;
        }
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        Runnable runnable = queue.take();
                        long started = System.currentTimeMillis();
                        // A failing runnable is logged and does not stop the ones after it.
                        try {
                            runnable.run();
                        } catch (RuntimeException ex) {
                            logger.log(Level.WARNING, "throttled runnable failed", ex);
                        }
                        long wait = started + periodMillis - System.currentTimeMillis();
                        if (wait > 0) {
                            Thread.sleep(wait);
                        }
                    }
                } catch (InterruptedException ex) {
                    // interrupted: the thread ends and isRunning turns false
                }
            }
        }, "RunnableThrottler");
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized boolean isRunning() {
        return thread != null && thread.isAlive();
    }

    /**
     * Queues the runnable. Before start() it waits in the queue.
     */
    public void post(Runnable runnable) {
        queue.add(runnable);
    }
}
