/*
 * Hosts the game in an Android Activity whose content is an ad container, and the container's game
 * view serves as `engine`. Back and Menu keys are routed by the engine's numeric state. Five
 * custom dialogs are built by id: 0 settings, 1 help, 2 exit, 3 notice and 4 offline, plus a plain
 * error dialog at 10. The public methods start a thread that only posts a Runnable to `handler`,
 * so browser intents, OpenFeint calls and dialogs run on the main thread. The settings dialog
 * loads values from `settings` in onPrepareDialog, and applySettings writes the switch states back
 * and saves them, with `settingsPending` marking a settings dialog whose values are not yet
 * applied.
 */
package jp.evnoto.android.sarunpa1free;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import jp.co.mekira.android.widget.ImageButton2Phase;
import jp.co.mekira.android.widget.ImageButton3Phase;

import unnamed.AdContainerView;
import unnamed.GameSettings;
import unnamed.GameView;
import unnamed.OpenFeintManager;

public class Sarunpa1Activity extends Activity {

	public static final String[] signatureHashes = {
		"XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX",
		"474BA01C133A7CE443F334C2E17BB237",
		"8C4A89394FCF643C5CFBF940B81B8F53",
		"CF95DC53F383F9A836FD749F3EF439CD",
	};

	public static final String[] excludedDevices = {
		"google_sdk",
		"SO-01B",
		"IS03",
		"SC-02B",
	};

	/**
	 * <code>GameView</code> instance.
	 */
	GameView engine;

	/**
	 * <code>AdContainerView</code> instance.
	 */
	private AdContainerView adContainer;

	/**
	 * Activity instance.
	 */
	private Activity activity;

	/**
	 * be used by <code>Handler</code>'s <code>post</code> method.
	 */
	private Handler handler;

	/**
	 * "Settings" Dialog.
	 */
	AlertDialog settingsDialog;

	/**
	 * "Help" Dialog.
	 */
	AlertDialog helpDialog;

	/**
	 * "Exit" Dialog.
	 */
	AlertDialog exitDialog;

	/**
	 * "Offline" Dialog.
	 */
	AlertDialog offlineDialog;

	/**
	 * "Notice" Dialog.
	 */
	AlertDialog noticeDialog;

	/**
	 * true while the settings dialog is open and its settings are not applied yet.
	 */
	boolean settingsPending;

	/**
	 * "Sound" Switch.
	 */
	private ImageButton2Phase soundButton;

	/**
	 * "Single Tap" Switch.
	 */
	private ImageButton2Phase tapButton;

	/**
	 * "Speed" Switch.
	 */
	private ImageButton3Phase speedButton;

	/**
	 * "Tutorial" Switch.
	 */
	private ImageButton2Phase tutorialButton;

	/**
	 * "GotoMenu" Button.
	 */
	private ImageButton gotoMenuButton;

	/**
	 * "Help" Button.
	 */
	private ImageButton gotoHelpButton;

	/**
	 * "Close" Button.
	 */
	private ImageButton setupCloseButton;

	/**
	 * "OK" Button.
	 */
	private ImageButton quitOkButton;

	/**
	 * "No" Button.
	 */
	private ImageButton quitNoButton;

	/**
	 * "Close" Button.
	 */
	private ImageButton helpCloseButton;

	/**
	 * "Close" Button.
	 */
	private ImageButton noticeCloseButton;

	/**
	 * "Close" Button.
	 */
	private ImageButton offlineCloseButton;

	/**
	 * current <code>GameSettings</code> instance.
	 */
	private GameSettings settings;

	/**
	 * <code>OpenFeint</code> instance.
	 */
	private OpenFeintManager openFeint;

	/**
	 * launch the market search for the publisher's applications.
	 */
	public final void openMarketPage() {
		// The new thread does nothing but post to `handler`, so the intent starts on the thread
		// that created `handler` in onCreate; callers may be on any thread, but onCreate must have
		// run first or `handler` is null.
		new Thread(new Runnable() {
			public final void run() {
				handler.post(new Runnable() {
					public final void run() {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri
								.parse("market://search?q=pub:%22example%20publisher%22")));
					}
				});
			}
		}).start();
	}

	/**
	 * launch the Twitter Page by built-in browser.
	 */
	public final void openTwitterPage() {
		// Same thread-to-handler hop as openMarketPage.
		new Thread(new Runnable() {
			public final void run() {
				handler.post(new Runnable() {
					public final void run() {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri
								.parse("http://twitter.com/#!/examplepublisher")));
					}
				});
			}
		}).start();
	}

	/**
	 * launch the Facebook Page by built-in browser.
	 */
	public final void openFacebookPage() {
		// Same thread-to-handler hop as openMarketPage.
		new Thread(new Runnable() {
			public final void run() {
				handler.post(new Runnable() {
					public final void run() {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri
								.parse("http://www.facebook.com/pages/examplepublisher/100000000000000")));
					}
				});
			}
		}).start();
	}

	/**
	 * unlock an OpenFeint achievement.
	 */
	public final void unlockAchievement(final int id) {
		new Thread(new Runnable() {
			public final void run() {
				handler.post(new Runnable() {
					public final void run() {
						// Storing the instance in the field lets getOpenFeintStatus and onDestroy
						// see it; unlike handleAction, this path does not initialize or log in
						// first.
						openFeint = OpenFeintManager.getInstance();
						openFeint.unlockAchievement(id);
					}
				});
			}
		}).start();
	}

	/**
	 * execute OpenFeint API
	 */
	public final void handleAction(final int type, final int score) {
		new Thread(new Runnable() {
			public final void run() {
				handler.post(new Runnable() {
					public final void run() {
						// initialize OpenFeint to use Leaderboard/Achievements.
						openFeint = OpenFeintManager.getInstance();
						// Initialization runs once per manager instance, and it registers `engine`
						// as the listener at that point.
						if (!openFeint.isInitialized()) {
							openFeint.initialize(activity, settings);
							openFeint.setListener(engine);
						}
						if (!OpenFeintManager.isLoggedIn()) {
							OpenFeintManager.login();
						}

						// Type 2 posts `score`, type 1 opens the dashboard, and any other type
						// only performs the initialize and login steps above.
						switch (type) {
						case 2:
							openFeint.postScore(score);
							break;
						case 1:
							// show the offline dialog when the dashboard can't be opened.
							if (!openFeint.openDashboard()) {
								// Id 4 is the offline dialog built in onCreateDialog.
								showDialog(4);
							}
							break;
						default:
						}
					}

				});
			}
		}).start();
	}

	/**
	 * launch Twitter by built-in browser with the given status text.
	 */
	public final void shareOnTwitter(final String text) {
		new Thread(new Runnable() {
			public final void run() {
				handler.post(new Runnable() {
					public final void run() {
						// fire post action.
						StringBuilder sb = new StringBuilder();
						sb.append("http://twitter.com/?status=");
						sb.append(text);
						startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse(sb.toString())));
					}
				});
			}
		}).start();
	}

	/**
	 * Reports the manager's last error code once a posted runnable has fetched the manager.
	 */
	public final int getOpenFeintStatus() {
		// openFeint is null until a runnable from initOpenFeint, handleAction or
		// unlockAchievement has run; until then the action reads as still running (0).
		if (openFeint == null) {
			return 0;
		}
		return openFeint.getLastError();
	}

	/**
	 * Replaces the instance that applySettings writes to and that OpenFeint initialization
	 * receives; creating dialog 0 later overwrites it with engine.getSettings().
	 */
	public final void setSettings(GameSettings settings) {
		this.settings = settings;
	}

	/**
	 * Performs the same one-time setup as handleAction, without logging in or running an action.
	 */
	public final void initOpenFeint() {
		new Thread(new Runnable() {
			public final void run() {
				handler.post(new Runnable() {
					public final void run() {
						openFeint = OpenFeintManager
								.getInstance();
						if (!openFeint.isInitialized()) {
							openFeint.initialize(activity, settings);
							openFeint.setListener(engine);
						}
					}
				});
			}
		}).start();
	}

	/**
	 * show the notice dialog.
	 */
	public final void showNoticeDialog() {
		new Thread(new Runnable() {
			public final void run() {
				handler.post(new Runnable() {
					public final void run() {
						// Activity builds dialog 3 on the first call and reuses it after that.
						showDialog(3);
					}
				});
			}
		}).start();
	}

    /**
     * Back is handled on key down and returns true, so the default Back handling never sees the
     * press: state 16 asks to exit, states 36 and 24 start practice in mode 1 and pause otherwise,
     * state 44 retries, and every other state pauses.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        switch (event.getAction()) {
        case KeyEvent.ACTION_DOWN:
            switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK:
                if ( engine.getState() == 16 ) {
                	showDialog(2);
                } else if ( engine.getState() == 36 || engine.getState() == 24 ) {
                	if ( engine.getMode() == 1 ) {
                		engine.startPractice();
                	} else {
                		engine.pause(false);
                	}
                } else if ( engine.getState() == 44 ) {
                	engine.retryStage();
                } else {
                    engine.pause(false);
                }
                return true;
            case KeyEvent.KEYCODE_MENU:
            	// A Menu press saves the pending switch states before the key continues to the
            	// default dispatch.
            	if ( settingsPending ) {
		            applySettings();
            		settingsPending = false;
            	}
                break;
            }
            break;
        }
        // Key-up events, other keys and the Menu key all reach the default dispatch.
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The posted OpenFeint runnables pass this reference to initialize.
        activity = this;
        // A Handler created without a looper binds to the current thread's looper, here the main
        // thread, and every public action posts through it.
        handler = new Handler();
        settingsPending = false;

        adContainer = new AdContainerView(this);
        engine = adContainer.getGameView();
        // Android requires window features to be requested before setContentView, which is why
        // this call comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(adContainer);
    }

    /**
     * Activity calls this only once per id and caches the result, so later showDialog calls for
     * the same id skip it and go only through onPrepareDialog.
     */
    @Override
    public Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        LayoutInflater inflater;
        // initialize
        switch (id) {
        case 0:
        	// The flag is set only when the dialog is first built, and the dismiss listener clears
        	// it on every close.
        	settingsPending = true;
        	settingsDialog = new AlertDialog.Builder(this).create();
            // This reload from the engine replaces any instance passed to setSettings.
            settings = engine.getSettings();
        	inflater = getLayoutInflater();
        	LinearLayout dialogLayout = (LinearLayout)inflater.inflate(R.layout.setting, null);
	        soundButton = (ImageButton2Phase) dialogLayout.findViewById(R.id.setup_sound_button);
	        tapButton = (ImageButton2Phase) dialogLayout.findViewById(R.id.setup_tap_button);
	        speedButton = (ImageButton3Phase) dialogLayout.findViewById(R.id.setup_speed_button);
	        tutorialButton = (ImageButton2Phase) dialogLayout.findViewById(R.id.setup_tutorial_button);
	        gotoMenuButton = (ImageButton) dialogLayout.findViewById(R.id.setup_goto_menu_button);
	        gotoHelpButton = (ImageButton) dialogLayout.findViewById(R.id.setup_goto_help_button);
	        setupCloseButton = (ImageButton) dialogLayout.findViewById(R.id.setup_close_button);
        	settingsDialog.setView(dialogLayout);
        	// Dismissing fires the dismiss listener, so the settings are applied after the game is
        	// paused.
        	gotoMenuButton.setOnClickListener(new View.OnClickListener() {
	        	public void onClick(final View v) {
	        		engine.pause(true);
	        		settingsDialog.dismiss();
	        	}
	        });
        	// Dismissing first runs the dismiss listener, so settings are saved before help opens.
        	gotoHelpButton.setOnClickListener(new View.OnClickListener() {
	        	public void onClick(final View v) {
	        		settingsDialog.dismiss();
	        		showDialog(1);
	        	}
	        });
        	// applySettings runs here and again in the dismiss listener, which saves the same
        	// values twice.
        	setupCloseButton.setOnClickListener(new View.OnClickListener() {
	        	public void onClick(final View v) {
	        		settingsPending = false;
	        		applySettings();
	        		settingsDialog.dismiss();
	        	}
	        });
        	// Every close of the dialog applies and saves the switch states, whether from a
        	// button, the Back key or onResume, so there is no path that discards changes.
        	settingsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(final DialogInterface dialog) {
					settingsPending = false;
		        	applySettings();

		        	if ((engine.getState() == 36)) {
		        		engine.repaint();
		        	}
				}
			});
            dialog = settingsDialog;
	        break;
        case 1:
            helpDialog = new AlertDialog.Builder(this).create();
        	inflater = getLayoutInflater();
        	ScrollView helpLayout = (ScrollView)inflater.inflate(R.layout.help, null);
        	helpCloseButton = (ImageButton) helpLayout.findViewById(R.id.help_close_button);
            helpDialog.setView(helpLayout);
	        helpCloseButton.setOnClickListener(new View.OnClickListener() {
	        	public void onClick(final View v) {
	        		helpDialog.dismiss();
	        	}
	        });
            dialog = helpDialog;
        	break;
        // The OK listener is empty, so pressing OK only closes the dialog through AlertDialog's
        // default button handling.
        case 10:
            final AlertDialog.Builder pbuilder = new AlertDialog.Builder(this);
            pbuilder.setTitle("Pirated ERROR");
            pbuilder.setMessage("This application looks Pirated edition. Game will not start.");
            pbuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public final void onClick(
                        final DialogInterface dialog, final int which) {
                }
              });
            dialog = pbuilder.create();
        	break;
        case 2:
            exitDialog = new AlertDialog.Builder(this).create();
        	inflater = getLayoutInflater();
        	RelativeLayout exitLayout = (RelativeLayout)inflater.inflate(R.layout.exit, null);
        	quitOkButton = (ImageButton) exitLayout.findViewById(R.id.quit_ok_button);
	        quitNoButton = (ImageButton) exitLayout.findViewById(R.id.quit_no_button);
            exitDialog.setView(exitLayout);
            // Dismissing before finish leaves no showing dialog attached to the finishing
            // activity.
            quitOkButton.setOnClickListener(new View.OnClickListener() {
	        	public void onClick(final View v) {
	        		exitDialog.dismiss();
	        		finish();
	        	}
	        });
            quitNoButton.setOnClickListener(new View.OnClickListener() {
	        	public void onClick(final View v) {
	        		exitDialog.dismiss();
	        	}
	        });
            dialog = exitDialog;
        	break;
        case 3:
            noticeDialog = new AlertDialog.Builder(this).create();
        	inflater = getLayoutInflater();
        	ScrollView noticeLayout = (ScrollView)inflater.inflate(R.layout.notice, null);
        	noticeCloseButton = (ImageButton) noticeLayout.findViewById(R.id.notice_close_button);
        	noticeDialog.setView(noticeLayout);
        	noticeCloseButton.setOnClickListener(new View.OnClickListener() {
	        	public void onClick(final View v) {
	        		noticeDialog.dismiss();
	        	}
	        });
            dialog = noticeDialog;
        	break;
        // handleAction shows this dialog when openDashboard returns false.
        case 4:
            offlineDialog = new AlertDialog.Builder(this).create();
        	inflater = getLayoutInflater();
        	LinearLayout offlineLayout = (LinearLayout)inflater.inflate(R.layout.offline, null);
        	offlineCloseButton = (ImageButton) offlineLayout.findViewById(R.id.offline_close_button);
        	offlineDialog.setView(offlineLayout);
        	offlineCloseButton.setOnClickListener(new View.OnClickListener() {
	        	public void onClick(final View v) {
	        		offlineDialog.dismiss();
	        	}
	        });
            dialog = offlineDialog;
        	break;
		default:
	        break;
        }
        return dialog;
    }

    /**
     * The ad is hidden on every Menu press, and in the listed engine states the settings dialog
     * opens instead, unless one is already pending.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
    	// Option Menu is forbidden.
    	super.onCreateOptionsMenu(menu);
    	// Hide AdStir Banner.
    	if (adContainer != null) {
    		adContainer.hideAd();
    	}
    	// Show the settings dialog instead of the menu in these view states.
        if (!settingsPending
        		&& ((engine.getState() == 36)
        				|| (engine.getState() == 24)
        				|| (engine.getState() == 20)
        				|| (engine.getState() == 27)
        				|| (engine.getState() == 16)
        				|| (engine.getState() == 52)
        		)) {
        	showDialog(0);
        }
        // Returning false tells Android to show no options menu.
        return false;
    }

    @Override
    public void onDestroy() {
        // adContainer is set to null so later lifecycle callbacks skip their ad and view calls.
        if (adContainer != null) {
        	adContainer.destroyAdstir();
            adContainer.release();
            adContainer = null;
        }
        if (openFeint != null) {
        	openFeint.shutdown();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (adContainer != null) {
        	// AdStir Pause.
        	adContainer.pauseAdstir();

            // The game view is asked to run onResumeCheck whenever the activity pauses.
            GameView view = adContainer.getGameView();
            if (view != null) {
            	view.onResumeCheck();
            }
        }
        super.onPause();
    }

    @Override
    public void onPrepareDialog(final int id, final Dialog dialog) {
    	// This runs before every showing of dialog 0, so the switches always reflect the saved
    	// settings rather than the last unsaved positions.
    	if (id == 0) {
            // When neither the field nor the engine has settings, the method returns and the
            // switches keep their previous positions.
            if (settings == null) {
            	settings = engine.getSettings();
            	if (settings == null) {
            		return;
            	}
            }

    		soundButton.setStatus(settings.isSound());
			tapButton.setStatus(settings.isSingleTap());
    		speedButton.setStatus(settings.getSpeed());
    		tutorialButton.setStatus(settings.isTutorial());
   		}
    }

    @Override
    public void onRestart() {
        if (adContainer != null) {
        	AdContainerView.doNothing();
        }
        super.onRestart();
    }

    @Override
    public void onResume() {
        if (adContainer != null) {
            adContainer.resumeAdstir();

            if (adContainer.getGameView() != null) {
              GameView.noop();
            }
        }

        // Dismiss fires a dialog's dismiss listener only if the dialog was showing, so a settings
        // dialog left open is applied and saved here.
        if (exitDialog != null) {
        	exitDialog.dismiss();
        }
        if (settingsDialog != null) {
        	settingsDialog.dismiss();
        }
        if (helpDialog != null) {
        	helpDialog.dismiss();
        }
        if (noticeDialog != null) {
        	noticeDialog.dismiss();
        }
        if (offlineDialog != null) {
        	offlineDialog.dismiss();
        }
        super.onResume();
    }

    /**
     * Apply the Settings dialog status to the current GameSettings and save them.
     */
    final void applySettings() {
		// The switch fields exist only after dialog 0 has been created, and every caller runs only
		// once that dialog exists.
		final boolean isSound = soundButton.getStatus();
		final boolean isSingleTap = tapButton.getStatus();
		final int newSpeed = speedButton.getStatus();
		final boolean isTutorial = tutorialButton.getStatus();

		// When `settings` is null the switch states are read but nothing is stored or saved.
		if (settings != null) {
			settings.setSound(isSound);
			settings.setSingleTap(isSingleTap);
			settings.setSpeed(newSpeed);
			settings.setTutorial(isTutorial);
			// Saving once after all four setters persists the values together.
			settings.save();
		}
	}

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        if (adContainer != null) {
            if (adContainer.getGameView() != null) {
              GameView.idle();
            }
        }
        super.onStop();
    }

    /**
     * The override is a no-op, matching onCreateOptionsMenu, which never lets a menu open.
     */
    @Override
    public void closeOptionsMenu() {
        // Option Menu is forbidden.
        return;
    }

}
