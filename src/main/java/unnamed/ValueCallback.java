/*
 * Callback that receives a result value along with a type string.
 */
package unnamed;

public interface ValueCallback {

    void onResult(String type, ResultValue value);
}
