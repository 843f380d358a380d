/*
 * Shows a remote advertisement by hosting a WebView that loads a generated HTML page which pulls
 * in an external ad script with the app and ad-space IDs. Attaching the view starts a worker
 * thread that builds the page and posts the load to the handler. It then waits five seconds and
 * calls the failure listener if no response was counted and the view is still attached. Detaching
 * hides the views and clears the attached flag. IDs must be set before attachment, because the
 * worker reads them when it runs.
 */
package unnamed;

import android.content.Context;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.LinearLayout;

import java.io.UnsupportedEncodingException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Classe View qui permet d'afficher la publicite RTB
 */
public final class RtbView extends LinearLayout {

	/**
	 * Written by the worker thread and read later by the runnable posted to the handler.
	 */
	private String htmlContent;
	private Thread loadThread;
	private String appId = null;
	private String adSpaceNo = null;
	private String uid = null;
	private String origin = null;
	private Context context;
	private WebView webView;
	private boolean attached = false;
	/**
	 * Reset to zero at the start of each load; still being zero after the wait is what counts as a
	 * failed load.
	 */
	private Integer responseCount = 0;
	private FailureCallback failureListener;
	
	/**
	 * Logic to actually load the HTML dynamically
	 */
	private Runnable loadRunnable = new Runnable() {
		@Override
		public void run() {
			// Skipping here ends the thread quietly, with no failure callback, when detached or
			// offline.
			if (!attached || !isNetworkAvailable()) {
				return;
			}
			/*
			 * Load the advertisement, clear the count.
			 */
			responseCount = 0;
			// Placeholders fill in order: platform "app", appId, adSpaceNo, uid, origin; a null ID
			// is rendered as the text "null" by String.format.
			htmlContent = String
					.format(new StringBuilder()
							.append("<!DOCTYPE HTML>\n")
							.append("<html lang='ja'>\n")
							.append("<head>\n")
							.append("<meta charset='UTF-8'>\n")
							.append("<meta name='viewport' content='width=device-width, initial-scale=1.0'>\n")
							.append("<title>Adstir RTB</title>\n")
							.append("<style type='text/css'>\n")
							.append("html, body, body *{ margin:0;\npadding:0;}\n")
							.append("body{ text-align: center;}\n")
							.append("</style>\n")
							.append("</head>\n")
							.append("<body style=\"height:50px;\">\n")
							.append("<script type='text/javascript'>\n")
							.append("var adstir_rtb_vars = {\n")
							.append("platform: '%s',\n")
							.append("app_id: '%s',\n")
							.append("ad_space_no: '%s',\n")
							.append("uid: '%s',\n")
							.append("origin: '%s'")
							.append("};\n").append("</script>\n")
							.append("<script type='text/javascript' src='")
							.append("https://js.ad-stir.com/js/adstir_rtb.js")
							.append("'></script>\n").append("</body>\n")
							.append("</html>").toString(), "app",
							appId, adSpaceNo,
							uid, origin);

			// The handler was built in the constructor, so the WebView call runs on the thread
			// that created the view, not on this worker.
			handler.post(new Runnable() {
				public void run() {
					webView.loadDataWithBaseURL("http://rtb.ad-stir.com",
							htmlContent, "text/html", "UTF8", "");
				}
			});

			// Five-second timeout; an interrupt just ends the wait early and the check below still
			// runs.
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
			}
			
			// Rechecking attached keeps a view detached during the wait from reporting a failure.
			if (attached && responseCount == 0) {
				Log.i("RTBView", "There is no answer from the server for a long time.");
				
				if (failureListener != null) {
					failureListener.onFailed();
				}
			}
		}
	};

	private ConnectivityManager connectivityManager;

	private Handler handler;

	public RtbView(Context context) {
		super(context);
		connectivityManager = (ConnectivityManager) getContext().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		handler = new Handler();
		
		this.context = context;
		this.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
		this.setBackgroundColor(getResources().getColor(android.R.color.transparent));

		/*
		 * Set the cookie
		 */
		CookieSyncManager.createInstance(context);
		// Cookie syncing is started and expired cookies are dropped before any page is loaded.
		CookieSyncManager.getInstance().startSync();
		CookieManager.getInstance().setAcceptCookie(true);
		CookieManager.getInstance().removeExpiredCookie();

		/*
		 * Get Android ID, encrypted and encoded
		 */
		String androidId = null;
		// If ANDROID_ID cannot be read, uid falls back to the empty string below.
		try {
			androidId = Settings.Secure.getString(getContext().getContentResolver(),Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
			Log.e("RTBView", e.getMessage());
			androidId = null;
		}
		if (androidId != null) {
			try {
				// uid stays null if encryption fails, because encryptAndEncode then returns null.
				this.uid = encryptAndEncode(androidId.getBytes("UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		} else {
			this.uid = "";
		}

		this.origin = context.getPackageName();
		this.webView = new WebView(context.getApplicationContext());
		// Reflection looks up the layer-type constant and method by name, so on platforms without
		// them the exception is swallowed and the default layer is kept.
		try {
			// Use reflection to access WebView.setLayerType(), so the call
			// fails silently where it is not available.
			
			final Object VIEW_LAYER_TYPE_SOFTWARE =
					View.class.getField("LAYER_TYPE_SOFTWARE").get(null);
			WebView.class.getMethod("setLayerType", int.class, Paint.class).
					invoke(this.webView, VIEW_LAYER_TYPE_SOFTWARE, null);
		} catch (Exception e) {
			// fail silently
		}
		this.webView.setWebViewClient(new RtbWebViewClient(this.context));
		this.webView.getSettings().setJavaScriptEnabled(true);
		this.webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		this.webView.setHorizontalScrollBarEnabled(false);
		this.webView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
		this.webView.getSettings().setSupportZoom(true);
		this.webView.getSettings().setPluginsEnabled(true);
		// Page scripts can call this view's exposed methods through the object name
		// "adstir_rtb_android".
		this.webView.addJavascriptInterface(this, "adstir_rtb_android");
		addView(this.webView);
	}
	
	/**
	 * AES/CBC with PKCS5 padding under a fixed key and IV, then Base64 without line breaks; the
	 * same input therefore always gives the same output. Returns null if any step throws.
	 */
	private static String encryptAndEncode(byte[] data) {
		String encodedData = null;
		
		try {
			final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, createKey(), createIv());
			final byte[] encryptedData = cipher.doFinal(data);
			encodedData = Base64.encodeToString(encryptedData, Base64.NO_WRAP);
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return encodedData;
	}
	
	/**
	 * Hashes a fixed string with SHA-256, giving 32 bytes and so a 256-bit AES key; returns null
	 * on failure.
	 */
	private static Key createKey() {
		SecretKeySpec secretKeySpec = null;
		try {
			final byte[] source = "AES_KEY_PLACEHOLDER".getBytes("UTF-8");
			final byte[] key = MessageDigest.getInstance("SHA-256").digest(source);
			secretKeySpec = new SecretKeySpec(key, "AES");
		} catch(Exception e) {
			e.printStackTrace();
		}
		return secretKeySpec;
	}
	
	/**
	 * The UTF-8 bytes of this 16-character ASCII string give the 16-byte IV that the AES block
	 * size requires.
	 */
	private static AlgorithmParameterSpec createIv() {
		IvParameterSpec ivParameterSpec = null;
		try {
			ivParameterSpec = new IvParameterSpec("5GUNjveGqIy7x5JW".getBytes("UTF-8"));
		} catch(Exception e) {
			e.printStackTrace();
		}
		return ivParameterSpec;
	}

	/**
	 * A missing manager or no active network gives false; an exception while reading the state
	 * gives true.
	 */
	private boolean isNetworkAvailable() {
		try {
			if (connectivityManager != null) {
				NetworkInfo info = connectivityManager.getActiveNetworkInfo();
				if (info != null) {
					return info.isConnected();
				}
			}
			return false;
		} catch (Exception e) {
			// the state could not be read, assume a connection
			return true;
		}
	}

	/**
	 * Sets the application ID (only once) and the ad space number.
	 * 
	 * @param appId The application Id
	 * @param adSpaceNo The ads space Id
	 */
	public void setIds(String appId, String adSpaceNo) {
		// The first non-null appId is kept for good, while adSpaceNo is overwritten on every call,
		// even with null.
		if (this.appId == null && appId != null) {
			this.appId = appId;
		}
		this.adSpaceNo = adSpaceNo;
	}

	
	
	/**
	 * Register a callback to be invoked when an ad fails to load.
	 * 
	 * @param onFailureListener The callback invoked when an ad fails to load.
	 */
	public void setFailureListener(FailureCallback onFailureListener) {
		this.failureListener = onFailureListener;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		Log.i("RTBView", "adstirRTB is start.");

		this.setVisibility(View.VISIBLE);
		webView.setVisibility(View.VISIBLE);
		attached = true;
		
		// A new thread is needed after each detach because detaching clears the reference and a
		// finished Thread cannot be restarted.
		if (loadThread == null) {
			loadThread = new Thread(loadRunnable);
		}
		// The isAlive check stops a second start() on a running thread, which would throw
		// IllegalThreadStateException.
		if (!loadThread.isAlive()) {
			loadThread.start();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
		// Clearing the flag makes a worker that is still waiting skip its failure callback.
		attached = false;
		Log.i("RTBView", "adstirRTB is stop.");

		webView.setVisibility(View.GONE);
		this.setVisibility(View.GONE);
		
		
		// The running worker is not interrupted; it finishes its wait, and the next attach creates
		// a fresh thread.
		loadThread = null;
	}
}
