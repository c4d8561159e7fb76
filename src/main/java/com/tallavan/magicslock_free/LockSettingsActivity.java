/*
 * Lets the user select at most one of three lock modes (shake, air, pocket) and tune that mode's
 * numeric setting, stored in the same MagicLockLite preferences file. LoadSettings fills the
 * fields and passes the stored mode through SelectOneToggle, which keeps the toggles, visible
 * option panels, LOCK_MODE and isLockEnabled consistent. onPause fills empty fields with defaults,
 * clamps each number to its range, commits everything, and restarts MagicService only when a mode
 * is selected.
 */
package com.tallavan.magicslock_free;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

public class LockSettingsActivity extends Activity implements View.OnClickListener {

	private SharedPreferences mSession; 
	private static String SESSION="MagicLockLite"; 
	private boolean isLockEnabled;
	/**
	 * 0 to 2 for the selected toggle and 3 when none is selected; saved under LOCKMODE.
	 */
	private int LOCK_MODE;
	private int mSensitivity;
	private int mMoves;
	private int mDelay;
	private ToggleButton Toggle[] = new ToggleButton[3];
	/**
	 * Each panel holds the options for the toggle with the same index and is shown only while that
	 * toggle is selected.
	 */
	private LinearLayout Container[] = new LinearLayout[3];
	
	private EditText txtShakeSensitivity; 
	private EditText txtAirCount; 
	private EditText txtPocketTime;
	/**
	 * Starts at 3, so loading a stored mode of 0 to 2 selects it, while a stored 3 matches and
	 * stays unselected.
	 */
	private int mCurrentLockMode=3; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		setContentView(R.layout.lock_settings);
		setTitle("Lock Settings");

		Toggle[0] = (ToggleButton) findViewById(R.id.tglShakeOnOff);
		Toggle[1] = (ToggleButton) findViewById(R.id.tglAirOnOff);
		Toggle[2] = (ToggleButton) findViewById(R.id.tglPocketOnOff);

		Toggle[0].setOnClickListener(this);
		Toggle[1].setOnClickListener(this);
		Toggle[2].setOnClickListener(this);

		txtShakeSensitivity = (EditText) findViewById(R.id.txtShakeSensitivity);
		txtAirCount = (EditText) findViewById(R.id.txtAirCount);
		txtPocketTime = (EditText) findViewById(R.id.txtPocketTime);

		Container[0] = (LinearLayout) findViewById(R.id.con_shake);
		Container[1] = (LinearLayout) findViewById(R.id.con_air);
		Container[2] = (LinearLayout) findViewById(R.id.con_pocket);
		mSession = getSharedPreferences(SESSION, MODE_PRIVATE);
		LoadSettings(); 
	}

	private void LoadSettings() {
		// Overwritten by SelectOneToggle below, which derives the flag from the stored mode.
		isLockEnabled=mSession.getBoolean("isLockEnabled",true);
		LOCK_MODE = mSession.getInt("LOCKMODE", 3);
		mSensitivity = mSession.getInt("SENSITIVITY", 7);
		mMoves = mSession.getInt("MOVES", 4);
		mDelay = mSession.getInt("DELAY", 1500);
		SelectOneToggle(LOCK_MODE);
		txtShakeSensitivity.setText(String.valueOf(mSensitivity));
		txtAirCount.setText(String.valueOf(mMoves));
		txtPocketTime.setText(String.valueOf(mDelay));
	}

	@Override
	public void onClick(View v) {
		if (v.equals(Toggle[0]))
			SelectOneToggle(0);
		else if (v.equals(Toggle[1]))
			SelectOneToggle(1);
		else if (v.equals(Toggle[2]))
			SelectOneToggle(2);
	}

	// Mode 3 means no lock mode selected; picking the active mode again turns it off.
	private void SelectOneToggle(int mLockMode) {
		// Resets both outputs first; the loop sets them again only if some index matches.
		isLockEnabled = false;
		LOCK_MODE=3;
		// Example: with mode 0 active, tapping toggle 1 makes the mode 1, while tapping toggle 0
		// again makes it 3.
		if (mCurrentLockMode != mLockMode) 
		{
			mCurrentLockMode = mLockMode; 
		}

		else
		{ 
			mCurrentLockMode = 3;
		}

		// Sets every toggle explicitly, overriding the checked state the ToggleButton gave itself
		// on click.
		for (int i = 0; i < 3; i++) {
			if (i == mCurrentLockMode)
			{
				Toggle[i].setChecked(true);
				Container[i].setVisibility(View.VISIBLE);
				isLockEnabled=true;
				LOCK_MODE=i;
			}
			else
			{
				Toggle[i].setChecked(false);
				Container[i].setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Empty fields fall back to the same defaults LoadSettings uses, so parsing does not see
		// empty text.
		if (txtShakeSensitivity.length()== 0) {
			txtShakeSensitivity.setText("7");
		}
		if (txtAirCount.length() == 0) {
			txtAirCount.setText("4");
		}
		if (txtPocketTime.length()== 0) {
			txtPocketTime.setText("1500");
		}
		mSensitivity = Integer.parseInt(txtShakeSensitivity.getText().toString());
		mMoves = Integer.parseInt(txtAirCount.getText().toString());
		mDelay = Integer.parseInt(txtPocketTime.getText().toString());
		
		// Ranges are sensitivity 7..11, moves 4..12 and delay 1000..3000; for example, 15 becomes
		// 11, 2 becomes 4, and 500 becomes 1000.
		if(mSensitivity<7){
			mSensitivity=7;
		}
		else if(mSensitivity>11){
			mSensitivity=11;
		}
		
		if(mMoves<4){
			mMoves=4;
		}
		else if(mMoves>12){
			mMoves=12;
		}
		if(mDelay<1000){
			mDelay=1000;
		}
		else if(mDelay>3000){
			mDelay=3000;
		}
		mSession.edit().putBoolean("isLockEnabled", isLockEnabled).commit();
		mSession.edit().putInt("LOCKMODE", LOCK_MODE).commit();
		mSession.edit().putInt("SENSITIVITY", mSensitivity).commit();
		mSession.edit().putInt("MOVES", mMoves).commit();
		mSession.edit().putInt("DELAY", mDelay).commit();
		// Runs after the commits so MagicService is started only once the new values are stored.
		RestartService();
	}
	private void RestartService(){
		StopService();
		// With no mode selected, the service stays stopped.
		if(isLockEnabled){
			startService(new Intent(this, MagicService.class));
		}
			
	}
	private void StopService(){
		stopService(new Intent(this, MagicService.class));
	}
}
