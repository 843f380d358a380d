package unnamed;

/**
 * The banner area that the game view shows, hides and places.
 */
public interface HudController {

	void showAd();

	void hideAd();

	/**
	 * @return the banner's height in pixels.
	 */
	int getAdHeight();

	void setTopOffset(int topOffset);
}
