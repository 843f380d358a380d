// Plain stand-in for ImageButton2Phase from the outside jp.co.mekira widget library, which
// cannot be had. It keeps an on/off status, flips it on every click and shows it as the image
// level (0 off, 1 on), so a level-list src picks the matching picture.
package jp.co.mekira.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class ImageButton2Phase extends ImageButton {
	private boolean status;

	public ImageButton2Phase(Context context) {
		super(context);
		setStatus(false);
	}

	public ImageButton2Phase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setStatus(false);
	}

	public void setStatus(boolean value) {
		status = value;
		setImageLevel(value ? 1 : 0);
	}

	public boolean getStatus() {
		return status;
	}

	/**
	 * Flips the status before any click listener runs, so no listener is needed for the flip.
	 */
	@Override
	public boolean performClick() {
		setStatus(!status);
		return super.performClick();
	}
}
