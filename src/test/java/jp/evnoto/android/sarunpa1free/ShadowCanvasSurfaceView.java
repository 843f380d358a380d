package jp.evnoto.android.sarunpa1free;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * A surface as a device gives one: its canvas draws into a bitmap of the view's size, and the
 * last frame posted stays readable.
 */
@Implements(SurfaceView.class)
public class ShadowCanvasSurfaceView extends ShadowSurfaceView {

	@RealObject
	private SurfaceView view;

	private final CanvasHolder holder = new CanvasHolder();

	@Implementation
	@Override
	protected SurfaceHolder getHolder() {
		return holder;
	}

	/**
	 * Fires the callbacks that a device fires when the surface appears.
	 */
	public void create() {
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, 0, view.getWidth(), view.getHeight());
		}
	}

	/**
	 * @return the last frame posted, or null before the first.
	 */
	public Bitmap getFrame() {
		return holder.frame;
	}

	public class CanvasHolder extends FakeSurfaceHolder {
		private Bitmap drawing;
		private volatile Bitmap frame;

		@Override
		public Canvas lockCanvas() {
			drawing = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
					Bitmap.Config.ARGB_8888);
			return new Canvas(drawing);
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			frame = drawing;
		}
	}
}
