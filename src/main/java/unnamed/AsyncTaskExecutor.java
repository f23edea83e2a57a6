/*
 * Starts an AsyncTask on the shared thread pool instead of the default serial executor, so tasks
 * can run in parallel.
 */
package unnamed;

import android.os.AsyncTask;

public final class AsyncTaskExecutor {
   @SafeVarargs
   public static <Params, Progress, Result> AsyncTask<Params, Progress, Result> executeOnThreadPool(
         AsyncTask<Params, Progress, Result> task, Params... params) {
      // A null task is rejected with IllegalArgumentException; a failure to start, such as a task
      // already started, is only printed and the task is still returned.
      if (task == null) throw new IllegalArgumentException("task can not be null");
      try {
         task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
      } catch (Exception e) {
         e.printStackTrace();
      }
      return task;
   }
}
