/*
 * Runs loads one at a time on a single background thread, using a deque in which priority tasks go
 * to the front and others to the back. schedule() wraps each runnable in a keyed task, and
 * cancel() removes a task by key while it is still queued.
 */
package com.galvano.browser.home;

import android.os.Process;
import android.text.TextUtils;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class LoadScheduler {

	private static ArrayDeque<NamedTask> pendingTasks = new ArrayDeque<NamedTask>();


	private static final Executor executor =  Executors.newSingleThreadExecutor();

	private static final SerialDispatcher dispatcher = new SerialDispatcher();

    public static void schedule(String key, Runnable runnable, boolean priority) {
        dispatcher.enqueue(key, runnable, priority);
    }

	/**
	 * Removes the first queued task with this key and returns true. A running or finished task
	 * yields false. Returning right after the remove ends the loop before the changed deque is
	 * iterated again.
	 */
	public static boolean cancel(String key) {

		if (TextUtils.isEmpty(key)) {
			return false;
		}

		synchronized (pendingTasks) {

			for (NamedTask task : pendingTasks) {

				if (key.equals(task.getKey())) {
					pendingTasks.remove(task);
					return true;
				}

			}

		}

		return false;

	}

    private static class NamedTask implements Runnable {

        private String key = null;

        public NamedTask(String key){
            this.key = key;
        }

        public String getKey(){
            return key;
        }

        @Override
        public void run() {}

        @Override
        public boolean equals(Object o) {

            if (!(o instanceof NamedTask)) {
                return false;
            }

            return key != null &&  key.equals(((NamedTask) o).key);

        }

    }

	/**
	 * 串行调度器
	 */
	private static class SerialDispatcher {

		private Runnable current = null;

		public SerialDispatcher() {

            super();

		}

		/**
		 * Null keys and runnables are dropped. Among priority tasks the newest runs first: A then
		 * B queued as priority means B runs before A.
		 */
		public synchronized void enqueue(final String key, final Runnable runnable, boolean priority) {

			if (runnable == null || key == null) {
				return;
			}

			NamedTask task = new NamedTask(key) {

				@Override
				public void run() {

					Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

					try {
						runnable.run();
					} finally {
						// This is in finally so that a throwing runnable still frees the slot and
						// the next task starts.
						current = null;
						dispatchNext();
					}

				}

			};

			synchronized (pendingTasks) {

                if (priority) {
                    pendingTasks.offerFirst(task);
                } else {
                    pendingTasks.offerLast(task);
                }
            }

			dispatchNext();

		}

		/**
		 * Starts the head task only when nothing is running.
		 */
		private synchronized void dispatchNext() {

			if (current == null) {

				synchronized (pendingTasks) {
					current = pendingTasks.pollFirst();
				}

				if (current != null)
					executor.execute(current);

			}
		}

	}

}
