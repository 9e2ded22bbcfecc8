/*
 * Runs submitted Runnables on one process-wide thread pool sized to the processor count, reached
 * through the INSTANCE singleton.
 */
package app.uniapp;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class TaskExecutor {
   public static final TaskExecutor INSTANCE;

   public static ExecutorService executor;

   static {
      INSTANCE = new TaskExecutor();
      // Up to 10 tasks wait in the bounded queue. When it is full and all threads are busy,
      // CallerRunsPolicy runs the task on the submitting thread instead of rejecting it.
      executor = new ThreadPoolExecutor(Runtime.getRuntime().availableProcessors(),
                      Runtime.getRuntime().availableProcessors(),
                      0L, TimeUnit.SECONDS,
                      new ArrayBlockingQueue(10),
                      new ThreadPoolExecutor.CallerRunsPolicy());
   }

   public final void execute(Runnable runnable) {
      executor.execute(runnable);
   }
}
