package unnamed;

public abstract interface FailureCallback {
    abstract void onFailed();
}
