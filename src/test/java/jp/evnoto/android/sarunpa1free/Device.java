package jp.evnoto.android.sarunpa1free;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Looper;
import android.view.ViewGroup;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

import unnamed.GameView;
import unnamed.OpenFeintManager;

/**
 * Runs the activity as a device would: created and resumed, the game surface created with a
 * canvas to draw on, and the main thread's queue run while the game thread works.
 */
public final class Device {

	private Device() {
	}

	/**
	 * The lifecycle of the activity started last.
	 */
	public static ActivityController<Sarunpa1Activity> controller;

	public static Sarunpa1Activity start() {
		// A new process holds no ranking session from an earlier run.
		OpenFeintManager.getInstance().shutdown();
		controller = Robolectric.buildActivity(Sarunpa1Activity.class).setup();
		Sarunpa1Activity activity = controller.get();
		idle();
		surface(activity.engine).create();
		return activity;
	}

	public static ShadowCanvasSurfaceView surface(GameView view) {
		return Shadow.extract(view);
	}

	public static ViewGroup container(Sarunpa1Activity activity) {
		return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs the main thread's queue until the condition holds; fails after ten seconds.
	 */
	public static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			try {
				Thread.sleep(10);
			}
			catch (InterruptedException ex) {
				throw new AssertionError(ex);
			}
		}
	}

	/**
	 * @return the name of the activity's dialog showing, or "none".
	 */
	public static String dialogShown(Sarunpa1Activity activity) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog == null || !dialog.isShowing()) {
			return "none";
		}
		Context context = dialog.getContext();
		while (context instanceof ContextWrapper && context != activity) {
			context = ((ContextWrapper) context).getBaseContext();
		}
		if (context != activity) {
			return "none";
		}
		if (dialog == activity.settingsDialog) {
			return "settings";
		}
		if (dialog == activity.helpDialog) {
			return "help";
		}
		if (dialog == activity.exitDialog) {
			return "exit";
		}
		if (dialog == activity.noticeDialog) {
			return "notice";
		}
		if (dialog == activity.offlineDialog) {
			return "offline";
		}
		return String.valueOf(shadowOf(dialog).getTitle());
	}
}
