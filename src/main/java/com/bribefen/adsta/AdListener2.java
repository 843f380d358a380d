package com.bribefen.adsta;

public interface AdListener2 {
    /**
     * Called when an ad is received.
     */
    void onReceived();

    /**
     * Called when an ad request failed.
     */
    void onFailed();
}
