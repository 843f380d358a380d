package unnamed;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * ビットマップホルダ。
 */
public final class BitmapHolder {

	/**
	 * リソース。
	 */
	private Resources resources;

	/**
	 * ビットマップ。
	 */
	private Bitmap bitmap;

	/**
	 * ビットマップドローアブル。
	 */
	private BitmapDrawable drawable;

	/**
	 * コンストラクタ。
	 * 
	 * @param resources
	 *            リソース。
	 * @param bitmap
	 *            ビットマップ。
	 */
	public BitmapHolder(Resources resources, Bitmap bitmap) {
		this.resources = resources;
		this.bitmap = bitmap;
		drawable = null;
	}

	/**
	 * 資源を開放する。
	 */
	public final void recycle() {
		// Safe to call twice. After it, getBitmap returns null and the width and height getters
		// throw NullPointerException.
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
		resources = null;
		drawable = null;
	}

	/**
	 * ビットマップを取得する。
	 * 
	 * @return ビットマップ。
	 */
	public final Bitmap getBitmap() {
		return bitmap;
	}

	/**
	 * ビットマップ幅を取得する。
	 * 
	 * @return ビットマップ幅。
	 */
	public final int getBitmapWidth() {
		// Needs the bitmap, so call it before recycle.
		return bitmap.getWidth();
	}

	/**
	 * ビットマップ高さを取得する。
	 * 
	 * @return ビットマップ高さ。
	 */
	public final int getBitmapHeight() {
		return bitmap.getHeight();
	}

}
