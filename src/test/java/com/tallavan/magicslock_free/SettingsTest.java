/*
 * Opens Lock Settings and General Settings from the main screen buttons, changes their controls,
 * and pauses each screen, since saving happens on pause. It then reads back the "MagicLockLite"
 * preferences. The cases cover one lock mode at a time, defaults for empty fields, and clamping of
 * values that are out of range, including one too large for an int.
 */
package com.tallavan.magicslock_free;

import static com.tallavan.magicslock_free.MainActivityTest.click;
import static com.tallavan.magicslock_free.MainActivityTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The two settings screens, opened from the main screen, and what they save on pause. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * The same preferences file the service and main screen use.
	 */
	private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("MagicLockLite", Context.MODE_PRIVATE);

	private static <T extends Activity> ActivityController<T> open(int button, Class<T> screen) throws Exception {
		Intent intent = click(started(), button);
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		// Drops the service start made by the main screen, so a later read sees only one made by
		// the settings screen.
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		// setup runs create, start, resume and visible, so the controls are live.
		return Robolectric.buildActivity(screen, intent).setup();
	}

	private static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	private static void enterLockValues(Activity screen, String sensitivity, String moves, String delay) {
		type(screen, R.id.txtShakeSensitivity, sensitivity);
		type(screen, R.id.txtAirCount, moves);
		type(screen, R.id.txtPocketTime, delay);
	}

	private static boolean checked(Activity screen, int id) {
		return ((CompoundButton) screen.findViewById(id)).isChecked();
	}

	/**
	 * The defaults of -1 and the opposite of enabled make a missing key fail the assertion.
	 */
	private void assertLockSaved(int mode, boolean enabled, int sensitivity, int moves, int delay) {
		assertEquals(mode, prefs.getInt("LOCKMODE", -1));
		assertEquals(enabled, prefs.getBoolean("isLockEnabled", !enabled));
		assertEquals(sensitivity, prefs.getInt("SENSITIVITY", -1));
		assertEquals(moves, prefs.getInt("MOVES", -1));
		assertEquals(delay, prefs.getInt("DELAY", -1));
	}

	@Test
	public void lockSettingsTurnsOneModeOnAndSavesDefaultsForEmptyFields() throws Exception {
		ActivityController<LockSettingsActivity> controller = open(R.id.btnLockSettings, LockSettingsActivity.class);
		LockSettingsActivity screen = controller.get();
		assertEquals("Lock Settings", screen.getActionBar().getTitle());
		// Turning shake on shows only its own panel and hides the wave and pocket panels.
		screen.findViewById(R.id.tglShakeOnOff).performClick();
		assertTrue(checked(screen, R.id.tglShakeOnOff));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.con_shake).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.con_air).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.con_pocket).getVisibility());
		enterLockValues(screen, "", "", "");
		controller.pause();
		// The three empty fields save defaults of sensitivity 7, moves 4 and delay 1500, and an
		// enabled mode starts the service.
		assertLockSaved(0, true, 7, 4, 1500);
		assertEquals(MagicService.class.getName(), shadowOf(screen).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void tappingTheModeAgainTurnsAllOffAndValuesClamp() throws Exception {
		ActivityController<LockSettingsActivity> controller = open(R.id.btnLockSettings, LockSettingsActivity.class);
		LockSettingsActivity screen = controller.get();
		screen.findViewById(R.id.tglAirOnOff).performClick();
		// Tapping the active mode a second time turns it off; with no mode on, mode 3 is saved
		// with isLockEnabled false and no service start.
		screen.findViewById(R.id.tglAirOnOff).performClick();
		assertFalse(checked(screen, R.id.tglAirOnOff));
		assertEquals(View.GONE, screen.findViewById(R.id.con_air).getVisibility());
		enterLockValues(screen, "50", "1", "500");
		controller.pause();
		// Values clamp: sensitivity 50 becomes 11, moves 1 becomes 4, and delay 500 becomes 1000.
		assertLockSaved(3, false, 11, 4, 1000);
		assertNull(shadowOf(screen).getNextStartedService());

		controller.resume();
		// Resuming and pausing again saves again: moves 20 becomes 12, and a delay too large for
		// an int still saves the 3000 maximum.
		enterLockValues(screen, "11", "20", "99999999999");
		controller.pause();
		assertLockSaved(3, false, 11, 12, 3000);
	}

	@Test
	public void generalSettingsLoadsAndSavesItsValues() throws Exception {
		// Preloaded values must appear on the screen; with no isEnabledInHomeScreen saved, All
		// Apps is selected.
		prefs.edit().putBoolean("isSound", false).putBoolean("isUnlockVibration", true).putInt("VibrationSpeed", 300).commit();
		ActivityController<GeneralSettingsActivity> controller = open(R.id.btnGeneralSettings, GeneralSettingsActivity.class);
		GeneralSettingsActivity screen = controller.get();
		assertEquals("General Settings", screen.getActionBar().getTitle());
		assertFalse(checked(screen, R.id.tglSoundOnOff));
		assertTrue(checked(screen, R.id.chkUnlockVibration));
		assertTrue(checked(screen, R.id.rdoAllApps));
		assertEquals("300", ((EditText) screen.findViewById(R.id.txtVibrationSpeed)).getText().toString());

		screen.findViewById(R.id.btnLockSound).performClick();
		// List item 2 is saved as LockSoundID 2, the id that plays R.raw.sound_3.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		screen.findViewById(R.id.rdoHomeScreen).performClick();
		type(screen, R.id.txtVibrationSpeed, "");
		controller.pause();
		assertEquals(2, prefs.getInt("LockSoundID", -1));
		// An empty vibration length saves 100.
		assertEquals(100, prefs.getInt("VibrationSpeed", -1));
		assertTrue(prefs.getBoolean("isEnabledInHomeScreen", false));
		assertFalse(prefs.getBoolean("isSound", true));

		controller.resume();
		type(screen, R.id.txtVibrationSpeed, "800");
		controller.pause();
		// 800 is above the 500 maximum, so 500 is saved.
		assertEquals(500, prefs.getInt("VibrationSpeed", -1));
	}
}
