/*
 * Drives MagicService under Robolectric by committing its settings to the "MagicLockLite"
 * preferences, creating it, and then feeding shadow accelerometer and proximity events while
 * changing the shadowed power, call, display and task state. Each test then checks what Android
 * would show: keyguard lock, wake lock, media player, vibrator, and any started activity or
 * service. setUp registers both sensors, marks the screen interactive and makes MyAdmin an active
 * admin, so every test begins with the screen on and locking allowed. The start helper commits the
 * lock mode before it creates the service; settings such as the purchase flag are changed between
 * events.
 */
package com.tallavan.magicslock_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.view.Surface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The lock itself, driven by the device's sensors, screen, call and task state as Android reports them. */
@RunWith(RobolectricTestRunner.class)
public class MagicServiceTest {
	/**
	 * Standard gravity: one G on the z axis is a phone at rest, and shake sends three.
	 */
	private static final float G = SensorManager.GRAVITY_EARTH;

	private Application app;
	private SharedPreferences prefs;
	private SensorManager sensors;
	private PowerManager power;
	private KeyguardManager keyguard;
	private Sensor accelerometer;
	private Sensor proximity;
	/**
	 * Filled by the create listener set in setUp with the shadow of each MediaPlayer the service
	 * makes, so a test can read its source and state.
	 */
	private final List<ShadowMediaPlayer> players = new ArrayList<>();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Settings reach the service only through this file, so tests write to the same name.
		prefs = app.getSharedPreferences("MagicLockLite", Context.MODE_PRIVATE);
		sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
		shadowOf(sensors).addSensor(accelerometer);
		shadowOf(sensors).addSensor(proximity);
		power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
		// The screen starts on, so a shake locks; a test turns this off to make the next shake
		// wake the device instead.
		shadowOf(power).setIsInteractive(true);
		keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
		DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
		// Makes MyAdmin an active device admin, which the service's locking relies on.
		shadowOf(dpm).setActiveAdmin(new ComponentName(app, MyAdmin.class));
		// Every sound reports 150 ms and no preparation delay, so it ends inside the 200 ms idle
		// of the sound test.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(150, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
	}

	/**
	 * Lock modes as these tests use them: 0 is shake, 1 counts proximity waves, 2 is pocket.
	 */
	private ServiceController<MagicService> start(int lockMode) {
		prefs.edit().putInt("LOCKMODE", lockMode).commit();
		return Robolectric.buildService(MagicService.class).create();
	}

	private void send(Sensor sensor, float... values) {
		// Delivers one event to every listener registered on the sensor manager before returning.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build());
	}

	private void shake() throws InterruptedException {
		// Three G on the z axis is read as a shake; the sleep below makes consecutive calls count
		// as separate shakes.
		send(accelerometer, 0, 0, 3 * G);
		// Shakes less than 200 ms apart count once.
		Thread.sleep(250);
	}

	/**
	 * Woken means the newest wake lock is still held and the keyguard lock reports disabled;
	 * returns false before any wake lock exists.
	 */
	private boolean woken() {
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		return lock != null && lock.isHeld()
				&& !shadowOf(keyguard.newKeyguardLock("test")).isEnabled();
	}

	/**
	 * Makes the given package's activity the only running task, which the launcher-only check
	 * reads.
	 */
	private void setTopTask(String packageName) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(packageName, packageName + ".Home");
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setTasks(Collections.singletonList(task));
	}

	private static void waitPast(int delay) throws InterruptedException {
		// Sleeps 500 ms past the configured delay, long enough for a pending pocket timer to have
		// fired.
		Thread.sleep(delay + 500);
	}

	/** The pocket timers run on their own thread, and its first lock may take a while on a busy machine. */
	private static boolean eventually(BooleanSupplier condition) throws InterruptedException {
		// Polls every 50 ms for up to 10 s; on timeout it returns false so the assertion fails
		// instead of the test hanging.
		for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(50)) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
		}
		return true;
	}

	@Test
	public void shakeLocksWhenOnAndWakesWhenOff() throws InterruptedException {
		ServiceController<MagicService> service = start(0);
		// A resting reading of 1 G must not lock.
		send(accelerometer, 0, 0, G);
		assertFalse(keyguard.isKeyguardLocked());

		shake();
		assertTrue(keyguard.isKeyguardLocked());

		// With the screen off, the same shake now wakes rather than locks.
		shadowOf(power).setIsInteractive(false);
		shake();
		assertTrue(woken());

		// Waking again lets go of the last wake lock, and stopping lets go of the one held.
		PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
		// A second wake must release the first wake lock before taking a new one, so at most one
		// stays held.
		shake();
		assertFalse(first.isHeld());
		assertTrue(woken());
		service.destroy();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void fourthWaveLocks() {
		// Proximity readings alternate near (0) and far (5); with MOVES at 4, the third reading
		// leaves the screen unlocked and the fourth locks it.
		prefs.edit().putInt("MOVES", 4).commit();
		start(1);
		send(proximity, 0);
		send(proximity, 5);
		send(proximity, 0);
		assertFalse(keyguard.isKeyguardLocked());
		send(proximity, 5);
		assertTrue(keyguard.isKeyguardLocked());
	}

	@Test
	public void pocketLocksAfterDelayUnlessTakenOutAndWakesWhenTakenOut() throws InterruptedException {
		// Pocket mode with a 1000 ms delay: covering then uncovering before the delay ends must
		// cancel the pending lock.
		prefs.edit().putInt("DELAY", 1000).commit();
		start(2);
		send(proximity, 0);
		send(proximity, 5);
		waitPast(1000);
		assertFalse(keyguard.isKeyguardLocked());

		// Covering again starts a new timer; the lock comes only after the delay, never
		// synchronously.
		send(proximity, 0);
		assertFalse(keyguard.isKeyguardLocked());
		assertTrue(eventually(keyguard::isKeyguardLocked));

		shadowOf(power).setIsInteractive(false);
		// Uncovering with the screen off wakes the device, also from the timer thread rather than
		// at once.
		send(proximity, 5);
		assertFalse(woken());
		assertTrue(eventually(this::woken));
	}

	@Test
	public void lockPlaysChosenSoundAndVibratesForChosenLength() throws InterruptedException {
		// Sound id 2 is expected to play R.raw.sound_3, so ids count from zero; the vibration
		// length of 300 ms must reach the vibrator unchanged.
		prefs.edit().putBoolean("isSound", true).putBoolean("isLockSound", true).putInt("LockSoundID", 2)
				.putBoolean("isVibration", true).putBoolean("isLockVibration", true).putInt("VibrationSpeed", 300).commit();
		start(0);
		shake();
		assertEquals(1, players.size());
		assertEquals(R.raw.sound_3, players.get(0).getSourceResId());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
		// 200 ms passes the 150 ms sound length, after which the player must have been released.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
		assertEquals(300, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
	}

	@Test
	public void noLockDuringCallInGameRotationOrOutsideTheLauncher() throws InterruptedException {
		// Each blocking condition is switched on alone: an off-hook call, a 90 degree rotation,
		// and then a top task outside the launcher. Only the final shake, with none of them in
		// effect, may lock.
		prefs.edit().putBoolean("isEnabledInHomeScreen", true).commit();
		start(0);
		setTopTask("com.sec.android.app.launcher");
		TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		shake();
		assertFalse(keyguard.isKeyguardLocked());

		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		shake();
		assertFalse(keyguard.isKeyguardLocked());

		shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_0);
		setTopTask("com.example.game");
		shake();
		assertFalse(keyguard.isKeyguardLocked());

		setTopTask("com.sec.android.app.launcher");
		shake();
		assertTrue(keyguard.isKeyguardLocked());
	}

	@Test
	public void wakingShowsAdsUnlessPurchased() throws InterruptedException {
		// With no purchase flag set, waking starts ShowAds, which finishes during its own
		// onCreate.
		start(0);
		shadowOf(power).setIsInteractive(false);
		shake();
		Intent ads = shadowOf(app).getNextStartedActivity();
		assertEquals(ShowAds.class.getName(), ads.getComponent().getClassName());
		assertTrue(Robolectric.buildActivity(ShowAds.class, ads).create().get().isFinishing());

		// The purchase flag is read when the device wakes, not at service creation, so committing
		// it now stops the next ad.
		prefs.edit().putBoolean("is_purchased", true).commit();
		shake();
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void bootStartsTheService() {
		// The main looper must idle for the boot broadcast to reach the app's receiver, which
		// starts the service.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(MagicService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void stoppedServiceRestartsWhileLockEnabled() {
		// Destroying the service restarts it while isLockEnabled is true; clearing the flag before
		// destroy stops the restart.
		prefs.edit().putBoolean("isLockEnabled", true).commit();
		Robolectric.buildService(MagicService.class).create().destroy();
		assertEquals(MagicService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		ServiceController<MagicService> service = Robolectric.buildService(MagicService.class).create();
		prefs.edit().putBoolean("isLockEnabled", false).commit();
		service.destroy();
		assertNull(shadowOf(app).getNextStartedService());
	}
}
