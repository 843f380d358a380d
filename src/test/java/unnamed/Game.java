package unnamed;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import jp.evnoto.android.sarunpa1free.Device;
import jp.evnoto.android.sarunpa1free.Sarunpa1Activity;

/**
 * Builds a game view on the started activity as AdContainerView builds it, but without the stop
 * that the integrity checker asked for, joins it to the activity and its container, and plays it
 * with touches.
 */
final class Game {

	private Game() {
	}

	static GameView start(Sarunpa1Activity activity) {
		AdContainerView hud = (AdContainerView) Device.container(activity);
		// The player has logged in to the ranking once, so no notice comes up over the game.
		activity.getSharedPreferences("Sarunpa1.0", 0).edit().putBoolean("openFeintLogin", true).commit();
		GameView view = new GameView(activity, hud);
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 480, 800);
		set(activity, "engine", view);
		hud.gameView = view;
		Device.surface(view).create();
		waitState(view, 16);
		// The title hands its banner and dialog work to short threads that post to the main
		// thread; a player's first touch comes after they have landed.
		settle();
		return view;
	}

	/**
	 * New game from the title (what the title's button does behind the APK check), stage 1, and
	 * the board built. The tutorial is turned off, so no message takes the next touch.
	 */
	static void playStage(GameView view) {
		call(view, "resetGame", false);
		waitState(view, 20);
		tap(view, 58, 70);
		waitState(view, 24);
		tap(view, 240, 400);
		waitState(view, 36);
		view.settings.setTutorial(false);
		view.uiMode = 0;
	}

	/**
	 * Fills the board with filler blocks, then sets the given cells (row, col, value).
	 */
	static void board(GameView view, int... cells) {
		for (int row = 0; row < 7; row++) {
			for (int col = 0; col < 8; col++) {
				view.tiles[row][col].reset();
				view.tiles[row][col].value = 12;
			}
		}
		for (int i = 0; i < cells.length; i += 3) {
			view.tiles[cells[i]][cells[i + 1]].value = cells[i + 2];
		}
	}

	static void tap(GameView view, int x, int y) {
		long now = SystemClock.uptimeMillis();
		Device.idle();
		view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		Device.idle();
	}

	static void tap(GameView view, ButtonGroup button) {
		Bounds b = button.getLayout();
		tap(view, b.getLeft() + b.getRight() / 2, b.getTop() + b.getBottom() / 2);
	}

	/**
	 * A quick swipe left from (x, y) that starts at the given time: a fling, so the cursor slides.
	 */
	static void flingLeft(GameView view, long time, int x, int y) {
		// The game thread waits on the view between moves. Once it waits, holding the view's lock
		// until the release is handled keeps a slide that ends at once from finishing first.
		Thread thread = (Thread) get(view, "gameThread");
		Device.waitFor("the game thread to wait", () -> thread.getState() == Thread.State.WAITING);
		synchronized (view) {
			view.onTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
			view.onTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, x - 40, y, 0));
			view.onTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_MOVE, x - 120, y, 0));
			view.onTouchEvent(MotionEvent.obtain(time, time + 25, MotionEvent.ACTION_UP, x - 120, y, 0));
		}
	}

	/**
	 * Turns the block at (left, top) with the rotate button and waits for the board to settle.
	 */
	static void rotate(GameView view, int left, int top) {
		view.cursor.left = left;
		view.cursor.top = top;
		tap(view, view.controlPanel.getMainButton());
		waitState(view, 36);
	}

	static void settle() {
		try {
			Thread.sleep(300);
		}
		catch (InterruptedException ex) {
			throw new AssertionError(ex);
		}
		Device.idle();
	}

	static void waitState(GameView view, int state) {
		Device.waitFor("state " + state + " (now " + view.getState() + ")",
				() -> view.getState() == state);
	}

	static Object get(Object target, String name) {
		try {
			return field(target.getClass(), name).get(target);
		}
		catch (ReflectiveOperationException ex) {
			throw new AssertionError(ex);
		}
	}

	static void set(Object target, String name, Object value) {
		try {
			field(target.getClass(), name).set(target, value);
		}
		catch (ReflectiveOperationException ex) {
			throw new AssertionError(ex);
		}
	}

	private static Field field(Class<?> type, String name) throws NoSuchFieldException {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	/**
	 * Calls the named private method of the game view.
	 */
	static Object call(Object target, String name, Object... args) {
		for (Method method : target.getClass().getDeclaredMethods()) {
			if (method.getName().equals(name) && method.getParameterCount() == args.length) {
				try {
					method.setAccessible(true);
					return method.invoke(target, args);
				}
				catch (ReflectiveOperationException ex) {
					throw new AssertionError(ex);
				}
			}
		}
		throw new AssertionError("no method " + name);
	}
}
