// Plain stand-in for ImageButton3Phase from the outside jp.co.mekira widget library, which
// cannot be had. It keeps a status of 0, 1 or 2, steps it 0 -> 1 -> 2 -> 0 on every click and
// shows it as the image level, so a level-list src picks the matching picture.
package jp.co.mekira.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class ImageButton3Phase extends ImageButton {
	private int status;

	public ImageButton3Phase(Context context) {
		super(context);
		setStatus(0);
	}

	public ImageButton3Phase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setStatus(0);
	}

	/**
	 * Values outside 0..2 are wrapped into that range.
	 */
	public void setStatus(int value) {
		status = ((value % 3) + 3) % 3;
		setImageLevel(status);
	}

	public int getStatus() {
		return status;
	}

	/**
	 * Steps the status before any click listener runs, so no listener is needed for the step.
	 */
	@Override
	public boolean performClick() {
		setStatus(status + 1);
		return super.performClick();
	}
}
