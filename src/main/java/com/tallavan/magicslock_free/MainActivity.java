/*
 * Main screen of the lock app, linking each button to settings, rating, sharing, purchase, about
 * or uninstall actions. On creation it asks for device-admin consent and stops and restarts
 * MagicService according to the stored "isLockEnabled" flag. On start it sets up in-app billing
 * through IabHelper, whose inventory query stores "is_purchased" in the mSession preferences and
 * shows or hides the purchase button. Ads load only while that stored flag is false. mHelper
 * exists from onStart until onDestroy, and purchase results come back through onActivityResult.
 */
package com.tallavan.magicslock_free;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.purplebrain.adbuddiz.sdk.AdBuddiz;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;
import com.util.IabHelper;
import com.util.IabResult;
import com.util.Inventory;
import com.util.Purchase;

import java.util.List;

/**
 * Main entry point of the application.
 * Starts the lock service here.
 */
public class MainActivity extends Activity implements View.OnClickListener
{
	private Button btnGeneralSettings;
	private Button btnLockSettings;
	private Button btnRate;
	private Button btnShareApp;
	private Button btnGetPro;
	private Button btnAbout;
	private Button btnUninstall;
	/**
	 * Starts true and becomes false when Check_uninstall_policy finds an active admin from this
	 * app's package; nothing in this class sets it back to true.
	 */
	private boolean not_found = true;
	private final static String TAG = "com.apps.magicslock";

	/**
	 * Built while the activity object is constructed, holding this activity as its context.
	 */
	private StartAppAd startAppAd = new StartAppAd(this);

	private Intent mSettings;
	private ImageView iv;

	/**
	 * Read once in onCreate from preferences, defaulting to true, so the service starts unless the
	 * user has saved false.
	 */
	private boolean isLockEnabled;
	/**
	 * Product id looked up in the billing inventory and matched against finished purchases.
	 */
	static final String ITEM_SKU = "remove.ads";

	AdView mAdView;
	/**
	 * Name of the private preferences file that holds "isLockEnabled" and "is_purchased".
	 */
	private static String SESSION = "MagicLockLite";
	com.google.android.gms.ads.AdRequest adRequest;

	/**
	 * Created anew in each onStart and disposed and nulled in onDestroy; onClick checks it for
	 * null before use.
	 */
	IabHelper mHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Initialises the ad SDK before the layout is inflated and ad views are used.
		StartAppSDK.init(this, "YOUR_STARTAPP_APP_ID", true);
		setContentView(R.layout.main);
		
		btnLockSettings = (Button) findViewById(R.id.btnLockSettings);
		btnGeneralSettings = (Button) findViewById(R.id.btnGeneralSettings);
		btnRate = (Button) findViewById(R.id.btnRate);
		btnGetPro = (Button) findViewById(R.id.btnGetPro);
		btnAbout = (Button) findViewById(R.id.btnAbout);
		btnUninstall = (Button) findViewById(R.id.btnUninstall);
		mAdView = (AdView) findViewById(R.id.apps_adview);
		iv = (ImageView) findViewById(R.id.imageView111);
		adRequest = new com.google.android.gms.ads.AdRequest.Builder()
				.addTestDevice("YOUR_TEST_DEVICE_ID").build();

		btnLockSettings.setOnClickListener(this);
		btnGeneralSettings.setOnClickListener(this);
		btnRate.setOnClickListener(this);
		btnShareApp = (Button) findViewById(R.id.btnShareApp);
		btnGetPro.setOnClickListener(this);
		btnAbout.setOnClickListener(this);
		btnUninstall.setOnClickListener(this);
		btnShareApp.setOnClickListener(this);

		// Stays hidden until an inventory query reports that ITEM_SKU has not been bought.
		btnGetPro.setVisibility(View.GONE);

		// Must be assigned here because onStart, which runs after onCreate, reads it straight
		// away.
		mSession = getSharedPreferences(SESSION, MODE_PRIVATE);
		isLockEnabled = mSession.getBoolean("isLockEnabled", true);

		iv.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
			}
		});

		final String text = "This permission is required to protect applock from uninstalled by others."
				+ "<br>"
				+ "<br>"
				+ "User should allow access to device admin to access this feature."
				+ "<br>"
				+ "By clicking 'I Agree' button you are agree to grant permission to access your phone setting";
		// Shown on every creation of this activity; only "I Agree" runs the admin check, while
		// "Don't Agree" just closes the dialog.
		new AlertDialog.Builder(MainActivity.this)
				.setTitle("Access Permission")
				.setMessage(Html.fromHtml(text))
				.setPositiveButton("I Agree",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								Check_uninstall_policy();
							}
						})
				.setNegativeButton("Don't Agree",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).show();

		// The dialog does not block, so the service restart happens whatever the user answers.
		RestartService();
	}

	@Override
	protected void onStart() {
		super.onStart();
		String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
		mHelper = new IabHelper(this, base64EncodedPublicKey);
		// Setup finishes asynchronously; the inventory is queried only after a successful setup,
		// and any exception from the query is ignored.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					Log.d(TAG, "In-app Billing setup failed: " + result);
				} else {
					Log.d(TAG, "In-app Billing is set up OK");
					try {
						mHelper.queryInventoryAsync(mGotInventoryListener);
					} catch (Exception e) {
					}
				}
			}
		});

		// The inventory query has not finished yet, so this reads the value stored by an earlier
		// check or purchase.
		if (!mSession.getBoolean("is_purchased", false)) {
			mAdView.loadAd(adRequest);
			AdBuddiz.setPublisherKey("YOUR_ADBUDDIZ_PUBLISHER_KEY");
			AdBuddiz.cacheAds(this);
			AdBuddiz.showAd(this);
			startAppAd.showAd();
			startAppAd.loadAd();
		}
	}

	/**
	 * On success it writes the result and toggles the button: with ITEM_SKU owned it stores true
	 * and hides btnGetPro, otherwise it stores false and shows it. On failure it only shows a
	 * toast, leaving the stored flag unchanged.
	 */
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {
			if (result.isFailure()) {
				Toast.makeText(MainActivity.this, "Error while check purchase",
						Toast.LENGTH_SHORT).show();
			} else if (result.isSuccess()) {
				if (inventory.hasPurchase(ITEM_SKU)) {
					mSession.edit().putBoolean("is_purchased", true).commit();
					btnGetPro.setVisibility(View.GONE);
				} else {
					mSession.edit().putBoolean("is_purchased", false).commit();
					btnGetPro.setVisibility(View.VISIBLE);
				}
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The helper gets the result first, and only results it does not handle reach the default
		// handling.
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Acts only on a successful purchase whose SKU equals ITEM_SKU. The OK button of the dialog
	 * restarts this activity, so onStart runs again with "is_purchased" true and skips the ads.
	 */
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			if (result.isFailure()) {
			} else if (purchase.getSku().equals(ITEM_SKU)) {
				btnGetPro.setVisibility(View.GONE);
				mSession.edit().putBoolean("is_purchased", true).commit();
				ShowDialog(
						MainActivity.this,
						"You have successfully purchased Ad free version of Magic screen lock");

			}
		}
	};
	private SharedPreferences mSession;

	/**
	 * Started by consumeItem; after a successful query it consumes the ITEM_SKU purchase, provided
	 * mHelper has not been disposed.
	 */
	IabHelper.QueryInventoryFinishedListener mReceivedInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {
			if (result.isFailure()) {

			} else {
				if (mHelper != null)
					mHelper.consumeAsync(inventory.getPurchase(ITEM_SKU),
							mConsumeFinishedListener);
			}
		}
	};

	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			if (result.isSuccess()) {

			}
		}
	};

	/**
	 * Checks whether this app already holds device admin rights and asks the
	 * user to grant them if not.
	 */
	private void Check_uninstall_policy() {
		DevicePolicyManager mDevicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
		// Scans every active admin and clears not_found if any of them belongs to this app's
		// package.
		List<ComponentName> admins = mDevicePolicyManager.getActiveAdmins();
		if (admins != null && !admins.isEmpty()) {
			for (int i = 0; i < admins.size(); i++) {
				if (admins.get(i).getPackageName()
						.equals(getApplication().getPackageName())) {
					not_found = false;
				}
			}
		}
		if (not_found) {
			ComponentName compName = new ComponentName(MainActivity.this,
					MyAdmin.class);
			Intent intent = new Intent(
					DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
			intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, compName);
			intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
					"Allow Magic screen lock to add some really cool lock/unlock types for you.");
			// The system admin screen opens with the explanation text; request code 15 is not a
			// billing request.
			startActivityForResult(intent, 15);
		}
	}

	public void onClick(View v) {

		// Matches the clicked view by identity against the button fields; only the first match
		// runs.
		if (v.equals(btnLockSettings)) {
			mSettings = new Intent(MainActivity.this, LockSettingsActivity.class);
			startActivity(mSettings);
		} else if (v.equals(btnGeneralSettings)) {
			mSettings = new Intent(MainActivity.this,
					GeneralSettingsActivity.class);
			startActivity(mSettings);
		} else if (v.equals(btnRate)) {
			Intent rateIntent = new Intent(Intent.ACTION_VIEW);
			rateIntent.setData(Uri.parse("market://details?id="
					+ getApplicationContext().getPackageName()));
			// Goes through MyStartActivity so that a device with no handler for market links does
			// not crash.
			MyStartActivity(rateIntent);
		} else if (v.equals(btnShareApp)) {
			String mShareMessage = "Magical way to Lock / Unlock screen.Now Impress your friends by using this cool screen lock app. ";
			mShareMessage += "market://details?id="
					+ getApplicationContext().getPackageName();

			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.putExtra(Intent.EXTRA_TEXT, mShareMessage);
			sendIntent.setType("text/plain");
			startActivity(sendIntent);
		} else if (v.equals(btnGetPro)) {
			if (mHelper != null) {
				// Request code 10001 comes back through onActivityResult to mHelper, which then
				// calls mPurchaseFinishedListener.
				mHelper.launchPurchaseFlow(this, ITEM_SKU, 10001,
						mPurchaseFinishedListener, "mypurchasetoken");
			}
		} else if (v.equals(btnAbout)) {
			startActivity(new Intent(MainActivity.this, Activity_About.class));
		} else if (v.equals(btnUninstall)) {
			// The lock service is stopped and this app's admin rights are removed before the
			// system uninstall screen opens, because Android does not uninstall a package while it
			// is an active device admin.
			StopService();
			{
				ComponentName devAdminReceiver = new ComponentName(this,
						MyAdmin.class);
				DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
				dpm.removeActiveAdmin(devAdminReceiver);
			}
			Intent intent = new Intent(Intent.ACTION_DELETE);
			intent.setData(Uri.parse("package:com.tallavan.magicslock_free"));
			startActivity(intent);
		}
	}

	public void consumeItem() {
		mHelper.queryInventoryAsync(mReceivedInventoryListener);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mHelper != null)
			mHelper.dispose();
		// Nulled so the null checks in onClick and mReceivedInventoryListener skip a disposed
		// helper.
		mHelper = null;
	}

	/**
	 * Simplify way for start activity.
	 * 
	 * @param aIntent
	 *            intent to start
	 * @return boolean True if success else false.
	 */
	private boolean MyStartActivity(Intent aIntent) {
		// Returns false instead of throwing when no activity can handle the intent.
		try {
			startActivity(aIntent);
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}

	/**
	 * Stops the lock service and starts it again if the lock is enabled.
	 */
	private void RestartService() {
		// Stopping first means a running service instance is replaced rather than left alone; with
		// the lock disabled the service simply stays stopped.
		StopService();
		Log.e("TEST", "Status : " + isLockEnabled);
		if (isLockEnabled)
			startService(new Intent(MainActivity.this, MagicService.class));
	}

	/**
	 * Common function to show dialog and return to main activity
	 * @param mContext
	 * @param mMsg
	 */
	public void ShowDialog(Context mContext, String mMsg) {
		new AlertDialog.Builder(mContext)
				.setIcon(R.drawable.new_icon)
				.setTitle(R.string.app_name)
				.setMessage(mMsg)
				.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								try {
									// Finishing and then starting a new instance reloads the
									// screen, so onCreate and onStart run again with the current
									// preferences.
									MainActivity.this.finish();
									startActivity(new Intent(
											MainActivity.this,
											MainActivity.class));
								} catch (Exception e) {
								}
							}
						}).show();
	}

	/**
	 * Shows a help dialog that returns to the main activity
	 * @param mContext
	 */
	public void ShowHelp(Context mContext) {
		// Same restart-on-OK behaviour as ShowDialog, but with no message text.
		new AlertDialog.Builder(mContext)
				.setIcon(R.drawable.lock)
				.setTitle(R.string.app_name)
				.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								try {
									MainActivity.this.finish();
									startActivity(new Intent(
											MainActivity.this,
											MainActivity.class));
								} catch (Exception e) {
								}
							}
						}).show();

	}
	
	/**
	 * Helper function to stop the lock service
	 */
	private void StopService() {
		stopService(new Intent(MainActivity.this, MagicService.class));
	}
}
