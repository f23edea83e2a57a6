/*
 * Declares a single post method that takes a Runnable for an implementation to schedule.
 */
package unnamed;

public interface MainThreadPoster {

    void post(Runnable runnable);

}
