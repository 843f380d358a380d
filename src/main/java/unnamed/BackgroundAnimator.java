/*
 * Decodes each wait-animation drawable into a BitmapHolder when constructed and serves the frames
 * by index for the caller to cycle through. Valid indices run from 0 to getFrameCount() - 1.
 * release() recycles every frame, so it should be the last call.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;

import com.openfeint.api.R;

/**
 * The "please wait" animation shown while the ranking service works (states 60 and 61).
 */
public final class BackgroundAnimator {

	private static final int[] frameResIds = { R.drawable.wait_0, R.drawable.wait_1 };

	/**
	 * Sized from frameResIds, so each resource id listed there gets exactly one frame.
	 */
	private final BitmapHolder[] frames = new BitmapHolder[frameResIds.length];

	public BackgroundAnimator(Context context) {
		Resources resources = context.getResources();
		for (int i = 0; i < frames.length; i++) {
			frames[i] = new BitmapHolder(resources,
					BitmapFactory.decodeResource(resources, frameResIds[i]));
		}
	}

	public int getFrameCount() {
		return frames.length;
	}

	public BitmapHolder getFrame(int index) {
		return frames[index];
	}

	public void release() {
		for (BitmapHolder frame : frames) {
			frame.recycle();
		}
	}
}
