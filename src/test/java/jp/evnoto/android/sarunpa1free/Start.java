package jp.evnoto.android.sarunpa1free;

import android.view.ViewGroup;

import java.io.File;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import adserver.AdServerStandIn;

/**
 * Starts the game as a device would and prints what the screen holds once the title shows.
 * Run with: mvn -q test -Dtest=Start [-Dlocale=ja]
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi", shadows = ShadowCanvasSurfaceView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		if ("ja".equals(System.getProperty("locale"))) {
			// The banner comes from the ad service, here its stand-in on this machine.
			new AdServerStandIn(new File("stubs/adserver")).start();
			RuntimeEnvironment.setQualifiers("+ja-rJP");
			Locale.setDefault(Locale.JAPAN);
		}
		Sarunpa1Activity activity = Device.start();
		Device.waitFor("the title", () -> activity.engine.getState() == 16);
		Thread.sleep(300); // what the title start posts to the screen
		Device.idle();
		ViewGroup container = Device.container(activity);
		System.out.println("game state: " + activity.engine.getState());
		System.out.println("screen: " + container.getWidth() + "x" + container.getHeight()
				+ ", frame drawn: " + (Device.surface(activity.engine).getFrame() != null));
		System.out.println("dialog shown: " + Device.dialogShown(activity));
		System.out.println("banner shown: " + (container.getChildCount() > 1
				? container.getChildAt(1).getClass().getSimpleName() : "none"));
	}
}
