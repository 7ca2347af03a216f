/*
 * addTask queues under the object lock and starts a consumer thread if none is set. consumeLoop
 * polls with the timeout and, on an empty poll, clears the thread under the same lock and returns.
 * With both steps under one lock, a task added as the thread decides to quit is either still seen
 * in the queue or finds no thread and starts a new one.
 */
package com.dralelix.support.base;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Hands queued tasks, in order, to one consumer thread. The thread ends after it has waited the
 * timeout with nothing to do, and addTask starts a new one when needed.
 */
public class AsyncConsumerTask<T> {

    public interface ConsumerCallback<T> {
        void consume(T task);
    }

    private final LinkedBlockingQueue<T> queue = new LinkedBlockingQueue<T>();
    private final int timeout;
    private final ConsumerCallback<T> callback;
    private Thread consumer;

    private AsyncConsumerTask(int timeout, ConsumerCallback<T> callback) {
        this.timeout = timeout;
        this.callback = callback;
    }

    public void addTask(T task) {
        synchronized (this) {
            queue.offer(task);
            if (consumer == null) {
                consumer = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        consumeLoop();
                    }
                }, "AsyncConsumerTask");
                consumer.start();
            }
        }
    }

    private void consumeLoop() {
        while (true) {
            T task = null;
            try {
                // An interrupt leaves task null and falls through to the same emptiness check as a
                // timeout.
                task = queue.poll(timeout, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
            }
            if (task == null) {
                synchronized (this) {
                    // The queue is checked again under the lock because addTask may have queued a
                    // task after the poll returned empty.
                    if (queue.isEmpty()) {
                        consumer = null;
                        return;
                    }
                }
                continue;
            }
            try {
                // An exception from one task is printed and the loop goes on to the next task.
                callback.consume(task);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static class Builder<T> {
        /**
         * Milliseconds the consumer waits idle before its thread ends.
         */
        private int timeout = 10000;
        private ConsumerCallback<T> callback;

        public Builder<T> setTimeout(int timeout) {
            this.timeout = timeout;
            return this;
        }

        public Builder<T> setCallback(ConsumerCallback<T> callback) {
            this.callback = callback;
            return this;
        }

        public AsyncConsumerTask<T> build() {
            return new AsyncConsumerTask<T>(timeout, callback);
        }
    }
}
