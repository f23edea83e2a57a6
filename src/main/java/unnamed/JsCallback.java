package unnamed;

/**
 * Receives the string result when a JavaScript call finishes.
 */
public interface JsCallback {

    void jsCallFinished(String result);

}
