// Plain stand-in for the bridge to the ranking, score and achievement service, which can't be
// had. It keeps the player's login consent in GameSettings, reports unlocked achievements back to
// the game, and runs each action as finished at once; nothing is sent anywhere.
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class OpenFeintManager {

	/**
	 * getLastError values: an action is running, it ended well, it failed.
	 */
	public static final int BUSY = 0;
	public static final int DONE = 1;
	public static final int FAILED = 2;

	private static final int ACHIEVEMENT_COUNT = 11;

	private static OpenFeintManager instance;

	private Activity activity;

	private GameSettings settings;

	private GameView listener;

	private boolean initialized;

	private volatile int lastError = BUSY;

	private OpenFeintManager() {
	}

	public static synchronized OpenFeintManager getInstance() {
		if (instance == null) {
			instance = new OpenFeintManager();
		}
		return instance;
	}

	public static int getAchievementCount() {
		return ACHIEVEMENT_COUNT;
	}

	public boolean isInitialized() {
		return initialized;
	}

	public void initialize(Activity activity, GameSettings settings) {
		this.activity = activity;
		this.settings = settings;
		initialized = true;
	}

	public void setListener(GameView listener) {
		this.listener = listener;
	}

	public static boolean isLoggedIn() {
		GameSettings settings = getInstance().settings;
		return settings != null && settings.isOpenFeintLogin();
	}

	/**
	 * Logging in records the player's consent, so the notice is not shown again.
	 */
	public static void login() {
		GameSettings settings = getInstance().settings;
		if (settings != null) {
			settings.enableOpenFeintLogin();
			settings.save();
		}
	}

	public void postScore(int score) {
		lastError = DONE;
	}

	/**
	 * @return false when the device has no network connection.
	 */
	public boolean openDashboard() {
		NetworkInfo network = ((ConnectivityManager) activity
				.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		if (network == null || !network.isConnected()) {
			lastError = FAILED;
			return false;
		}
		lastError = DONE;
		return true;
	}

	public void unlockAchievement(int id) {
		if (listener != null && id < ACHIEVEMENT_COUNT) {
			listener.markAchievement(id);
			listener.clearAchievement(id);
		}
	}

	public int getLastError() {
		return lastError;
	}

	public void shutdown() {
		initialized = false;
		activity = null;
		settings = null;
		listener = null;
	}
}
