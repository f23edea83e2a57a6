/*
 * Reports a string result on success or a message on error.
 */
package unnamed;

public interface WebResultListener {

    void onSuccess(String result);

    void onError(String message);
}
