package com.lanlevel.nxsignal.queue;

import com.lanlevel.nxsignal.logging.NxLogger;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * A named task queue, one per key, drained by a worker thread of its own. A new queue starts
 * paused: its tasks wait until setPauseState(false).
 */
public class DispatchQueue {
    private static final String TAG = "DispatchQueue";

    public enum DrainStrategy {
        /** One task at a time, in the order added. */
        SERIAL
    }

    private static final Map<String, DispatchQueue> queues = new HashMap<>();

    private final LinkedList<Runnable> tasks = new LinkedList<>();
    private boolean paused = true;

    private DispatchQueue(String key) {
        Thread worker = new Thread(this::drain, key);
        worker.setDaemon(true);
        worker.start();
    }

    public static synchronized DispatchQueue getQueueWithKey(String key, DrainStrategy strategy) {
        DispatchQueue queue = queues.get(key);
        if (queue == null) {
            queue = new DispatchQueue(key);
            queues.put(key, queue);
        }
        return queue;
    }

    public synchronized void add(Runnable task) {
        tasks.add(task);
        notifyAll();
    }

    /**
     * The number of tasks waiting, not counting one that is running.
     */
    public synchronized int count() {
        return tasks.size();
    }

    public synchronized void setPauseState(boolean paused) {
        this.paused = paused;
        notifyAll();
    }

    private synchronized Runnable next() throws InterruptedException {
        while (paused || tasks.isEmpty()) {
            wait();
        }
        return tasks.poll();
    }

    private void drain() {
        while (true) {
            Runnable task;
            try {
                task = next();
            } catch (InterruptedException e) {
                return;
            }
            try {
                task.run();
            } catch (RuntimeException e) {
                NxLogger.error(TAG, "[drain] Task failed on %s: %s", Thread.currentThread().getName(), e.toString());
            }
        }
    }
}
