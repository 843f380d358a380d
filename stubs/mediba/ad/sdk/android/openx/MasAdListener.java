// Plain stand-in for the mediba ad SDK's listener class, which can't be had: the four callbacks
// that this project overrides, doing nothing by default.
package mediba.ad.sdk.android.openx;

public class MasAdListener {

	public void onReceiveAd() {
	}

	public void onFailedToReceiveAd() {
	}

	public void onReceiveRefreshedAd() {
	}

	public void onFailedToReceiveRefreshedAd() {
	}
}
