/*
 * Lets the user edit sound, vibration, animation, game-mode and scope preferences kept in the
 * MagicLockLite shared preferences file. onCreate binds the widgets, and LoadSettings fills them
 * from the stored values; picks made in the onClick dialogs only update in-memory IDs. When the
 * activity pauses, SaveSettings writes every widget state and ID back. RestartService then stops
 * MagicService and starts it again only if the stored lock flag was true. The lock flag is read
 * here but not written; LockSettingsActivity writes it.
 */
package com.tallavan.magicslock_free;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.ToggleButton;

public class GeneralSettingsActivity extends Activity implements View.OnClickListener
{
	private SharedPreferences mSession;
	/**
	 * Preferences file name shared with LockSettingsActivity, so both screens read and write the
	 * same keys.
	 */
	private static String SESSION = "MagicLockLite";
	/**
	 * Read once in LoadSettings (default false) and used only to decide whether RestartService
	 * starts MagicService again.
	 */
	private boolean isLockEnabled;
	private boolean isSoundEnabled = true;
	private boolean isVibrationEnabled = true;
	private boolean isAnimationEnabled = true;
	private boolean isGameModeEnabled = true;
	private boolean isLockSoundEnabled = true;
	private boolean isUnlockSoundEnabled = false;
	/**
	 * Zero-based index of the chosen entry in the five-item sound list, so index 2 is the entry
	 * labelled Sound-3.
	 */
	private int LockSoundID = 0;
	private int UnlockSoundID = 0;
	private boolean isLockVibrationEnabled = true;
	private boolean isUnlockVibrationEnabled = false;
	/**
	 * Holds the loaded value for display only; SaveSettings reads the text field instead of this
	 * field.
	 */
	private int VibrationSpeed = 10;
	private int AnimationID=0;
	private boolean isEnabledInHomeScreen = false;
	/**
	 * Indexed 0 to 3 as sound, vibration, animation and game mode, matching the key order used in
	 * LoadSettings and SaveSettings.
	 */
	private ToggleButton Toggle[] = new ToggleButton[4];
	private Checkable chkLockSound;
	private Checkable chkUnlockSound;
	private Checkable chkLockVibration;
	private Checkable chkUnlockVibration;
	private RadioButton rdoHomeScreen;
	private RadioButton rdoAllApps;
	private Button btnLockSound;
	private Button btnUnlockSound;
	private Button btnAnimation;
	private EditText txtVibrationSpeed;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Keeps the keyboard closed on entry even though the screen contains the vibration speed
		// text field.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		setTitle("General Settings");
		setContentView(R.layout.general_settings);
		mSession = getSharedPreferences(SESSION, MODE_PRIVATE);
		Toggle[0] = (ToggleButton) findViewById(R.id.tglSoundOnOff);
		Toggle[1] = (ToggleButton) findViewById(R.id.tglVibrationOnOff);
		Toggle[2] = (ToggleButton) findViewById(R.id.tglAnimationOnOff);
		Toggle[3] = (ToggleButton) findViewById(R.id.tglGameOnOff);
		chkLockSound = (Checkable) findViewById(R.id.chkLockSound);
		chkUnlockSound = (Checkable) findViewById(R.id.chkUnlockSound);
		chkLockVibration = (Checkable) findViewById(R.id.chkLockVibration);
		chkUnlockVibration = (Checkable) findViewById(R.id.chkUnlockVibration);
		rdoHomeScreen = (RadioButton) findViewById(R.id.rdoHomeScreen);
		rdoAllApps = (RadioButton) findViewById(R.id.rdoAllApps);
		btnLockSound = (Button) findViewById(R.id.btnLockSound);
		btnUnlockSound = (Button) findViewById(R.id.btnUnlockSound);
		btnAnimation = (Button) findViewById(R.id.btnAnimation);
		// Only the three picker buttons get this listener; toggles, checkboxes and radio buttons
		// are read back when saving.
		btnLockSound.setOnClickListener(this);
		btnUnlockSound.setOnClickListener(this);
		btnAnimation.setOnClickListener(this);
		txtVibrationSpeed = (EditText) findViewById(R.id.txtVibrationSpeed);

		// Must run after all findViewById calls, because it writes into every bound widget.
		LoadSettings();
	}

	@Override
	public void onClick(View v) {
		if (v.equals(btnLockSound))
		{
			// Builds the labels Sound-1 to Sound-5; the dialog's which argument is the zero-based
			// position, so tapping Sound-1 stores 0.
			String[] mLockSound = new String[5];
			for (int i = 0; i < mLockSound.length; i++) {
				mLockSound[i]="Sound-"+(i+1);
			}
			AlertDialog.Builder Build = new AlertDialog.Builder(GeneralSettingsActivity.this);
			Build.setTitle("Lock Sound");
			Build.setItems(mLockSound, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Only updates the field; the choice reaches preferences when onPause calls
					// SaveSettings.
					LockSoundID=which;
					
				}
			}).create().show();
		}
		else if (v.equals(btnUnlockSound))
		{
			String[] mUnlockSound = new String[5];
			for (int i = 0; i < mUnlockSound.length; i++) {
				mUnlockSound[i]="Sound-"+(i+1);
			}
			AlertDialog.Builder Build = new AlertDialog.Builder(GeneralSettingsActivity.this);
			Build.setTitle("Unlock Sound");
			Build.setItems(mUnlockSound, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					UnlockSoundID=which;
					
				}
			}).create().show();
		}
		else if (v.equals(btnAnimation))
		{
			// List order defines the stored AnimationID: Fade out is 0 and Old TV style is 4.
			String[] mAnimations = new String[] {"Fade out","Fade in","Zoom in","Zoom out","Old TV style"};
			AlertDialog.Builder Build = new AlertDialog.Builder(GeneralSettingsActivity.this);
			Build.setTitle("Lock Animation");
			Build.setItems(mAnimations, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					AnimationID=which;
					
				}
			}).create().show();
		}
		
	}

	private void LoadSettings()
	{
		isLockEnabled = mSession.getBoolean("isLockEnabled", false);
		isSoundEnabled = mSession.getBoolean("isSound", true);
		isVibrationEnabled = mSession.getBoolean("isVibration", true);
		isAnimationEnabled = mSession.getBoolean("isAnimation", true);
		isGameModeEnabled = mSession.getBoolean("isGameModeEnabled", true);
		
		Toggle[0].setChecked(isSoundEnabled);
		Toggle[1].setChecked(isVibrationEnabled);
		Toggle[2].setChecked(isAnimationEnabled);
		Toggle[3].setChecked(isGameModeEnabled);
		
		isLockSoundEnabled = mSession.getBoolean("isLockSound", true);
		isUnlockSoundEnabled = mSession.getBoolean("isUnlockSound", false);
		chkLockSound.setChecked(isLockSoundEnabled);
		chkUnlockSound.setChecked(isUnlockSoundEnabled);
		isLockVibrationEnabled = mSession.getBoolean("isLockVibration", true);
		isUnlockVibrationEnabled = mSession.getBoolean("isUnlockVibration", false);
		chkLockVibration.setChecked(isLockVibrationEnabled);
		chkUnlockVibration.setChecked(isUnlockVibrationEnabled);
		// Default 4 selects the last list entry, Sound-5, when nothing has been stored yet.
		LockSoundID=mSession.getInt("LockSoundID", 4);
		UnlockSoundID=mSession.getInt("UnlockSoundID", 0);
		AnimationID=mSession.getInt("AnimationID", 0);
		VibrationSpeed = mSession.getInt("VibrationSpeed", 10);
		txtVibrationSpeed.setText(""+VibrationSpeed);
		isEnabledInHomeScreen = mSession.getBoolean("isEnabledInHomeScreen", false);
		
		// Exactly one of the two radio buttons is checked here; SaveSettings stores true only when
		// the home-screen one is checked.
		if (isEnabledInHomeScreen)
		{
			rdoHomeScreen.setChecked(true);
		}
		else
		{
			rdoAllApps.setChecked(true);
		}

	}

	private void SaveSettings()
	{
		// Each line opens its own editor and commits synchronously, so every key is written before
		// the next one.
		mSession.edit().putBoolean("isSound", Toggle[0].isChecked()).commit();
		mSession.edit().putBoolean("isVibration", Toggle[1].isChecked()).commit();
		mSession.edit().putBoolean("isAnimation", Toggle[2].isChecked()).commit();
		mSession.edit().putBoolean("isGameModeEnabled", Toggle[3].isChecked()).commit();
		
		mSession.edit().putBoolean("isLockSound", chkLockSound.isChecked()).commit();
		mSession.edit().putBoolean("isUnlockSound", chkUnlockSound.isChecked()).commit();
		mSession.edit().putBoolean("isLockVibration", chkLockVibration.isChecked()).commit();
		mSession.edit().putBoolean("isUnlockVibration", chkUnlockVibration.isChecked()).commit();
		mSession.edit().putInt("LockSoundID", LockSoundID).commit();
		mSession.edit().putInt("UnlockSoundID", UnlockSoundID).commit();
		mSession.edit().putInt("AnimationID", AnimationID).commit();
		
		// An empty field is treated as 100 before parsing.
		if(txtVibrationSpeed.length()==0){
			txtVibrationSpeed.setText("100");
		}
		int mVibrationSpeed = Integer.parseInt(txtVibrationSpeed.getText().toString().trim());
		// Clamps the value to 100..500. For example, 50 is saved as 100, 800 is saved as 500, and
		// 250 is saved unchanged.
		if(mVibrationSpeed<100){
			mVibrationSpeed=100;
		}
		else if(mVibrationSpeed>500){
			mVibrationSpeed=500;
		}
		mSession.edit().putInt("VibrationSpeed", mVibrationSpeed).commit();
		if (rdoHomeScreen.isChecked())
		mSession.edit().putBoolean("isEnabledInHomeScreen", true).commit();
		else
		mSession.edit().putBoolean("isEnabledInHomeScreen", false).commit();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Saving comes first so that the preferences are committed before MagicService is started
		// again.
		SaveSettings();
		RestartService();
	}

	private void RestartService()
	{
		// Stopping first means the service is recreated even if it was already running; when the
		// flag is false, it stays stopped.
		StopService();
		if (isLockEnabled)
		{
			startService(new Intent(this, MagicService.class));
		}
	}

	private void StopService()
	{
		stopService(new Intent(this, MagicService.class));
	}

}
