/*
 * Starts the activity on a simulated 480 x 800 screen and waits for the title, state 16, with a
 * frame posted and the notice dialog up. It then checks that this build fails the signature check,
 * and that a tap on Start shows the piracy error dialog while the game stays at the title.
 */
package jp.evnoto.android.sarunpa1free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import unnamed.ApkIntegrityChecker;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi", shadows = ShadowCanvasSurfaceView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

	@Test
	public void startReachesTitleAndUnsignedBuildIsRefusedOnFirstTap() {
		Sarunpa1Activity activity = Device.start();
		Device.waitFor("the title", () -> activity.engine.getState() == 16);
		assertNotNull(Device.surface(activity.engine).getFrame());
		Device.waitFor("the notice", () -> "notice".equals(Device.dialogShown(activity)));
		// checkApk reports tampering unless a signature hash is in the known list and the model is
		// not excluded; for this build it must come out tampered.
		ApkIntegrityChecker checker = new ApkIntegrityChecker();
		checker.checkApk(activity);
		assertTrue(checker.isTampered());

		// Tap "Start": the unsigned build is stopped by the integrity checks.
		long now = SystemClock.uptimeMillis();
		activity.engine.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 200, 350, 0));
		// The release comes 50 ms after the press, at the same point, so the two events form a
		// tap.
		activity.engine.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 200, 350, 0));
		Device.idle();
		assertEquals("Pirated ERROR", Device.dialogShown(activity));
		assertEquals(16, activity.engine.getState());
	}
}
