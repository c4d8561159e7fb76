/*
 * Runs as a background service that turns the screen off and on from sensor gestures. It uses
 * accelerometer shakes, counted proximity waves, or a pocket mode driven by proximity distance.
 * onCreate gets the system services, registers both sensors and loads the saved settings once.
 * Each sensor event first checks the lock mode, that no call is active and the home-screen
 * restriction, then refreshes the cached screen state. ScreenOff locks through the device policy
 * manager and drops the wake lock, while ScreenOn takes a fresh bright wake lock and disables the
 * keyguard. onDestroy cancels timers and starts the service again when the saved lock flag is set.
 */
package com.tallavan.magicslock_free;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MagicService extends Service implements SensorEventListener {
	private static String SESSION = "MagicLockLite";
	private SharedPreferences mSession;

	private SensorManager mManager;
	private Sensor mSensor;

	private MediaPlayer mPlayer;
	private Timer mTimerOn, mTimerOff;

	/**
	 * LOCKMODE picks the gesture: 0 for shake, 1 for proximity wave count and 2 for pocket. The
	 * default of 3 matches no branch in onSensorChanged, so nothing toggles until a mode is saved.
	 * DELAY is in milliseconds and is used only by pocket mode.
	 */
	private int LOCKMODE = 3, SENSITIVITY = 7, MOVES = 4, DELAY = 1500;
	/**
	 * Counts proximity events in mode 1 and is reset to 0 each time it reaches MOVES.
	 */
	private int mHandCount = 0;

	private PowerManager pm;
	PowerManager.WakeLock wakeLock;
	private KeyguardManager.KeyguardLock kl;

	private DevicePolicyManager deviceManager;
	private Vibrator mVibration;
	private TelephonyManager mTeleManager;
	private WindowManager windowService;

	/**
	 * Cached screen state, refreshed from PowerManager before each gesture decision and set
	 * directly by ScreenOff and ScreenOn.
	 */
	private boolean isScreenOn = true;

	private boolean isSoundEnabled = true;
	private boolean isVibrationEnabled = true;
	private boolean isGameModeEnabled = true;

	private boolean isLockSoundEnabled = false;
	private boolean isUnlockSoundEnabled = false;
	private int LockSoundID = 0;
	private int UnlockSoundID = 0;

	private boolean isLockVibrationEnabled = false;
	private boolean isUnlockVibrationEnabled = false;
	private int VibrationSpeed = 100;

	private boolean isEnabledInHomeScreen = false;
	private ActivityManager am;

	private Context mContext;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		mContext = getApplicationContext();
		// Settings are read from here only in LoadSettings, which runs once per onCreate, so saved
		// changes apply only to a new instance.
		mSession = getSharedPreferences(SESSION, MODE_PRIVATE);

		mTeleManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

		// Any exception here is swallowed, which leaves the services after the failing call as
		// null for the rest of the service's life.
		try {
			deviceManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
			pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
					| PowerManager.ACQUIRE_CAUSES_WAKEUP, "MagicLock");
			KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
			kl = km.newKeyguardLock("MagicLock");

			windowService = (WindowManager) getSystemService(WINDOW_SERVICE);

			am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

			mManager = (SensorManager) getSystemService(SENSOR_SERVICE);
			mSensor = mManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
			// Both sensors are registered whatever the mode; the mode is checked on each event
			// instead.
			mManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_UI);
			mManager.registerListener(this, mManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
			mVibration = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		} catch (Exception e) {
		}
		LoadSettings();
	}

	/**
	 * Fires the system request to activate MyAdmin as device admin, which
	 * DevicePolicyManager.lockNow in ScreenOff depends on.
	 */
	private void CheckAndAddAdmin() {
		ComponentName mDeviceAdmin = new ComponentName(MagicService.this,
				MyAdmin.class);
		Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
		intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, mDeviceAdmin);
		intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
				"Make sure to accept in order to provide support for lock and wipe");
		PendingIntent pendingIntent = PendingIntent.getActivity(MagicService.this, 0, intent,
				PendingIntent.FLAG_CANCEL_CURRENT);
		try {
			pendingIntent.send();
		} catch (PendingIntent.CanceledException e1) {
			e1.printStackTrace();
		}
	}

	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
	}

	/**
	 * Each default here matches its field initialiser, except that the lock sound and lock
	 * vibration flags default to true.
	 */
	private void LoadSettings() {
		LOCKMODE = mSession.getInt("LOCKMODE", 3);
		SENSITIVITY = mSession.getInt("SENSITIVITY", 7);
		MOVES = mSession.getInt("MOVES", 4);
		DELAY = mSession.getInt("DELAY", 1500);

		isSoundEnabled = mSession.getBoolean("isSound", true);
		isLockSoundEnabled = mSession.getBoolean("isLockSound", true);
		isUnlockSoundEnabled = mSession.getBoolean("isUnlockSound", false);
		LockSoundID = mSession.getInt("LockSoundID", 3);
		UnlockSoundID = mSession.getInt("UnlockSoundID", 3);

		isVibrationEnabled = mSession.getBoolean("isVibration", true);
		isLockVibrationEnabled = mSession.getBoolean("isLockVibration",
				true);
		isUnlockVibrationEnabled = mSession.getBoolean(
				"isUnlockVibration", false);
		VibrationSpeed = mSession.getInt("VibrationSpeed", 100);

		isEnabledInHomeScreen = mSession.getBoolean("isEnabledInHomeScreen", false);
		isGameModeEnabled = mSession.getBoolean("isGameModeEnabled", true);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * Time of the last shake that passed the threshold, used to ignore shakes that come within 200
	 * ms of it.
	 */
	private long lastUpdate;

	@Override
	public void onSensorChanged(SensorEvent event) {

		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			if (LOCKMODE == 0 && isPhoneFree() && isValidMode()) {

				CheckScreenStatus();

				float x = event.values[0];
				float y = event.values[1];
				float z = event.values[2];

				// Squared acceleration relative to earth gravity squared
				float accelerationSquared = (x * x + y * y + z * z)
						/ (SensorManager.GRAVITY_EARTH * SensorManager.GRAVITY_EARTH);

				long actualTime = System.currentTimeMillis();
				if (accelerationSquared >= SENSITIVITY) {

					Log.e("Shake", accelerationSquared + "");

					// lastUpdate is only moved on accepted shakes, so a burst of strong readings
					// gives one toggle per 200 ms at most.
					if (actualTime - lastUpdate < 200) {
						return;
					}
					lastUpdate = actualTime;

					if (isScreenOn) {
						ScreenOff();
						return;
					}

					ScreenOn();
				}
			}

		} else if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
			if (LOCKMODE == 1 && isPhoneFree() && isValidMode()) {
				CheckScreenStatus();
				// Every proximity event counts, whether near or far, so with MOVES 4 the fourth
				// event toggles the screen.
				mHandCount++;
				if (mHandCount == MOVES) {
					if (isScreenOn) {
						ScreenOff();
					} else {
						ScreenOn();
					}
					mHandCount = 0;
				}
			} else if (LOCKMODE == 2 && isPhoneFree() && isValidMode()) {
				CheckScreenStatus();
				float mDistance = event.values[0];
				// A distance of 0 is taken as covered, meaning the phone is in a pocket.
				if (mDistance == 0) {
					// In Pocket
					try {
						// Cancel pending screen-on timer
						mTimerOn.cancel();
					} catch (Exception e) {
					}
					if (isScreenOn) {
						// The screen goes off only if it stays covered for DELAY ms. Uncovering
						// cancels this timer in the else branch below.
						mTimerOff = new Timer();
						mTimerOff.schedule(new TimerTask() {
							@Override
							public void run() {
								ScreenOff();
								try {
									mTimerOff.cancel();
								} catch (Exception e) {
								}
							}
						}, DELAY);
					}
				} else {
					// Cancel Timer off
					try {
						mTimerOff.cancel();
					} catch (Exception e) {
					}
					// Out Of Pocket
					if (!isScreenOn) {
						// This mirrors the off timer: the screen comes on after DELAY ms uncovered
						// unless it is covered again first.
						mTimerOn = new Timer();
						mTimerOn.schedule(new TimerTask() {
							@Override
							public void run() {
								ScreenOn();
								try {
									mTimerOn.cancel();
								} catch (Exception e) {
								}
							}
						}, DELAY);
					}
				}
			}
		}
	}

	private boolean isValidMode() {
		if (isEnabledInHomeScreen) {
			// Takes only the top task and compares its package with one fixed launcher package
			// name, so any other foreground app blocks every gesture.
			List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);

			if (taskInfo.get(0).topActivity.getPackageName().equals("com.sec.android.app.launcher")){
				return true;
			}
			else return false;
		}
		return true;
	}

	private void CheckScreenStatus() {
		if (pm.isScreenOn()) {
			isScreenOn = true;
		} else {
			isScreenOn = false;
		}
	}

	private boolean isPhoneFree() {
		// Gestures act only in the idle call state, so a ringing or active call leaves the screen
		// alone.
		if (mTeleManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
			return true;
		}
		return false;
	}

	private int[] sounds = new int[]{R.raw.sound_1, R.raw.sound_2, R.raw.sound_3, R.raw.sound_4, R.raw.sound_5} ;
	
	private void ScreenOff() {
		// In game mode a landscape rotation (90 or 270) makes this return before any sound,
		// vibration or lock.
		if (isGameModeEnabled) {
			int rotation = windowService.getDefaultDisplay().getRotation();
			if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
				return;
			}
		}
		if (isSoundEnabled && isLockSoundEnabled) {

			// Each lock plays a new MediaPlayer, and its completion listener releases it.
			mPlayer = MediaPlayer.create(MagicService.this, sounds[LockSoundID]);
			mPlayer.setLooping(false);
			mPlayer.setOnCompletionListener(MediaPlayer::release);
			mPlayer.setVolume(100, 100);
			mPlayer.start();
		}
		if (isVibrationEnabled && isLockVibrationEnabled) {
			mVibration.vibrate(VibrationSpeed);
		}

		// lockNow requires the app to be an active device admin.
		deviceManager.lockNow();
		try {
			// Release the wake lock held since the last ScreenOn
			if (wakeLock.isHeld()) {
				wakeLock.release();
			}
		} catch (Exception e) {

		}
		isScreenOn = false;
	}

	private void ScreenOn() {
		if (isGameModeEnabled) {
			int rotation = windowService.getDefaultDisplay().getRotation();
			if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
				return;
			}
		}
		if (isSoundEnabled && isUnlockSoundEnabled) {

			mPlayer = MediaPlayer.create(MagicService.this, sounds[UnlockSoundID]);
			mPlayer.setLooping(false);
			mPlayer.setOnCompletionListener(MediaPlayer::release);
			mPlayer.setVolume(100, 100);
			mPlayer.start();
		}
		if (isVibrationEnabled && isUnlockVibrationEnabled) {
			mVibration.vibrate(VibrationSpeed);
		}

		// The old lock is released before it is replaced, so the previous one cannot be left held.
		if (wakeLock.isHeld()) {
			wakeLock.release();
		}
		wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
				| PowerManager.ACQUIRE_CAUSES_WAKEUP, "tag");
		wakeLock.acquire();
		// disableKeyguard lifts the keyguard so the screen comes on without the lock screen, until
		// ScreenOff locks again.
		kl.disableKeyguard();
		isScreenOn = true;


		// Unless is_purchased is saved as true, every screen-on opens ShowAds. NEW_TASK is needed
		// because the start comes from a non-activity context.
		if (!mSession.getBoolean("is_purchased",false)) {
			Intent i = new Intent(mContext,ShowAds.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getApplicationContext().startActivity(i);
		}
	}

	@Override
	public void onDestroy() {
		if (mManager != null) {
			mManager.unregisterListener(this);
		}

		try {
			// The timers may still be null or already cancelled, so each step sits in its own try
			// to keep the rest of the cleanup running.
			mTimerOn.cancel();
		} catch (Exception e) {
		}
		try {
			mTimerOff.cancel();
		} catch (Exception e) {
		}
		try {
			if (wakeLock.isHeld()) {
				wakeLock.release();
			}
		} catch (Exception e) {
		}

		// Read at destroy, not at create: the settings screens turn the lock off and then stop this service.
		if (mSession.getBoolean("isLockEnabled", false)) {
			// The new instance runs onCreate again and so reloads every saved setting.
			startService(new Intent(MagicService.this, MagicService.class));
		}
		super.onDestroy();
	}
}
