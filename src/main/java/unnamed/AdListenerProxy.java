/*
 * Forwards the four MasAdListener ad events to an InvocationHandler set through setAdListener;
 * before a handler is set, events are dropped, and whatever the handler throws is swallowed.
 */
package unnamed;

import java.lang.reflect.InvocationHandler;

import mediba.ad.sdk.android.openx.MasAdListener;

public class AdListenerProxy extends MasAdListener {
    private InvocationHandler handler;

    public void setAdListener(final InvocationHandler handler) {
        this.handler = handler;
    }

    private void dispatchEvent(final String name) {
        if (handler == null) {
            return;
        }
        
        try {
            // The event name is passed in the proxy argument, with method and args both null.
            handler.invoke(name, null, null);
        } catch (Throwable ignores) {
        }
    }

    @Override
    public void onFailedToReceiveAd() {
        dispatchEvent("onFailedToReceiveAd");
    }

    @Override
    public void onFailedToReceiveRefreshedAd() {
        dispatchEvent("onFailedToReceiveRefreshedAd");
    }

    @Override
    public void onReceiveAd() {
        dispatchEvent("onReceiveAd");
    }

    @Override
    public void onReceiveRefreshedAd() {
        dispatchEvent("onReceiveRefreshedAd");
    }
}
