package unnamed;

import android.content.SharedPreferences;

/**
 * Stores some settings of game preference.<br />
 * The preferences can be change and save to the device's local preference.
 */
public final class GameSettings {
	
	/**
	 * Animation speed
	 */
	private int speed;
	
	/**
	 * True if the sound is enabled;
	 */
	private boolean sound;
	
	/**
	 * True if the tutorial is enabled
	 */
	private boolean tutorial;
	
	/**
	 * True if the OpenFeint login is enabled
	 */
	private boolean openFeintLogin;
	
	/**
	 * User identifier
	 */
	private String userId;
	
	/**
	 * Trackball sense, this parameter has no setter
	 */
	private int trackballSense;
	
	/**
	 * True if the single tap is enabled
	 */
	private boolean singleTap;
	
	private SharedPreferences prefs;
	
	private SharedPreferences.Editor editor;

	public GameSettings(SharedPreferences prefs, SharedPreferences.Editor editor) {
		this.prefs = prefs;
		this.editor = editor;
		
		userId = this.prefs.getString("userID", "");
		sound = this.prefs.getBoolean("sound", true);
		speed = this.prefs.getInt("speed", 0);
		singleTap = this.prefs.getBoolean("singleTap", false);
		tutorial = this.prefs.getBoolean("tutorial", true);
		openFeintLogin = this.prefs.getBoolean("openFeintLogin", openFeintLogin);
		//Initialiser par défaut à 1.
		trackballSense = this.prefs.getInt("trackballSense", 1);
	}


	public void setSpeed(int value) {
		this.speed = value;
	}


	public void setSound(boolean value) {
		this.sound = value;
	}
	
	/**
	 * Save the setting into the devices local preferences.
	 * @return True if settings have been save, otherwise false.
	 */
	public boolean save() {
		this.editor.putString("userID", this.userId);
		this.editor.putBoolean("sound", this.sound);
		this.editor.putInt("speed", this.speed);
		this.editor.putBoolean("singleTap", this.singleTap);
		this.editor.putBoolean("tutorial", this.tutorial);
		this.editor.putBoolean("openFeintLogin", this.openFeintLogin);
		this.editor.putInt("trackballSense", trackballSense);
		return this.editor.commit();
	}


	public void setSingleTap(boolean value) {
		this.singleTap = value;
	}


	public boolean isSound() {
		return sound;
	}


	public int getSpeed() {
		return speed;
	}

	public void setTutorial(boolean tutorial) {
		this.tutorial = tutorial;
	}

	public boolean isSingleTap() {
		return singleTap;
	}

	public boolean isTutorial() {
		return tutorial;
	}

	public boolean isOpenFeintLogin() {
		return openFeintLogin;
	}

	public void enableOpenFeintLogin() {
		this.openFeintLogin  = true;		
	}
}
