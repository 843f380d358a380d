/*
 * Single-method callback interface for signalling a failure, taking no arguments.
 */
package unnamed;

public interface FailureCallback {
    void onFailed();
}
