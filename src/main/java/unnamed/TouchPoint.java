package unnamed;

import android.view.MotionEvent;

/**
 * The last position of a touch and its speed in pixels per second.
 */
public final class TouchPoint {

	/**
	 * Speed from which a release continues as a slide.
	 */
	private static final float FLING_VELOCITY = 1000f;

	private float lastX;
	private float lastY;
	private long lastTime;
	private float velocityX;
	private float velocityY;

	public TouchPoint() {
	}

	public TouchPoint(MotionEvent event) {
		update(event);
	}

	/**
	 * A press starts a new track; later events give the speed since the one before.
	 */
	public void update(MotionEvent event) {
		long time = event.getEventTime();
		if (event.getAction() == MotionEvent.ACTION_DOWN || time <= lastTime) {
			velocityX = 0;
			velocityY = 0;
		}
		else {
			velocityX = (event.getX() - lastX) * 1000f / (time - lastTime);
			velocityY = (event.getY() - lastY) * 1000f / (time - lastTime);
		}
		lastX = event.getX();
		lastY = event.getY();
		lastTime = time;
	}

	public float getLastX() {
		return lastX;
	}

	public float getLastY() {
		return lastY;
	}

	public float getVelocityX() {
		return velocityX;
	}

	public float getVelocityY() {
		return velocityY;
	}

	public boolean isFling() {
		return Math.hypot(velocityX, velocityY) >= FLING_VELOCITY;
	}
}
