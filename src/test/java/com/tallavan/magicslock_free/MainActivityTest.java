/*
 * Starts the app's launcher activity the way a launcher would, by resolving MAIN/LAUNCHER for this
 * package through the manifest. It then checks the main screen: its buttons, the permission dialog
 * and device admin request, the about, rate and share intents, billing state, and uninstall. The
 * launch, started and click helpers are shared with SettingsTest. The billing test drives
 * MainActivity's own helper and listeners directly. That IabHelper answers synchronously: set-up
 * succeeds, the inventory is empty unless ownForTest adds an item, and every purchase flow fails.
 */
package com.tallavan.magicslock_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.util.IabResult;
import com.util.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The main screen, started as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * The store page for this package, which Rate opens and Share ends with.
	 */
	static final String MARKET_LINK = "market://details?id=com.tallavan.magicslock_free";

	/** Resolves the launcher intent through the manifest and creates what it names. */
	static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
		Context app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app.getPackageName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
		return Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent).create();
	}

	static MainActivity started() throws ClassNotFoundException {
		// Runs through start, resume and visible, so the views accept clicks and the billing query
		// has already answered.
		return (MainActivity) launch().start().resume().visible().get();
	}

	static Intent click(Activity activity, int id) {
		// Returns the intent the click started, or null if it started none.
		activity.findViewById(id).performClick();
		return shadowOf(activity).getNextStartedActivity();
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("MagicLockLite", Context.MODE_PRIVATE);
	}

	@Test
	public void launcherShowsMainScreenPermissionDialogAndStartsService() throws Exception {
		// Stops after create: the dialog and the service start must already have happened there.
		ActivityController<? extends Activity> controller = launch();
		MainActivity main = (MainActivity) controller.get();
		assertEquals(View.VISIBLE, main.findViewById(R.id.btnLockSettings).getVisibility());
		// Get Pro stays hidden after create alone; the billing test sees it visible once the
		// activity has been started and the empty inventory read.
		assertEquals(View.GONE, main.findViewById(R.id.btnGetPro).getVisibility());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Access Permission", text(dialog, android.support.v7.appcompat.R.id.alertTitle));
		assertEquals(MagicService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());
		controller.start();
	}

	@Test
	public void agreeingAsksForDeviceAdminOnlyWhenNotYetActive() throws Exception {
		MainActivity main = (MainActivity) launch().get();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs any work the click posted to the main looper before the request is read.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.intent.getAction());
		// The admin request is sent with request code 15 and names MyAdmin as the admin to add.
		assertEquals(15, request.requestCode);
		assertEquals(new ComponentName(main, MyAdmin.class),
				request.intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));

		DevicePolicyManager dpm = (DevicePolicyManager) main.getSystemService(Context.DEVICE_POLICY_SERVICE);
		// Once MyAdmin is active, agreeing must start no request at all.
		shadowOf(dpm).setActiveAdmin(new ComponentName(main, MyAdmin.class));
		main = (MainActivity) launch().get();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(main).getNextStartedActivityForResult());
	}

	@Test
	public void aboutOpensItsScreen() throws Exception {
		Intent about = click(started(), R.id.btnAbout);
		assertEquals(Activity_About.class.getName(), about.getComponent().getClassName());
		Activity screen = Robolectric.buildActivity(Activity_About.class, about).setup().get();
		// The About screen's first content child must show the app name.
		TextView name = (TextView) ((ViewGroup) shadowOf(screen).getContentView()).getChildAt(0);
		assertEquals(screen.getString(R.string.app_name), name.getText().toString());
	}

	@Test
	public void rateOpensTheMarketPage() throws Exception {
		Intent rate = click(started(), R.id.btnRate);
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals(MARKET_LINK, rate.getDataString());
	}

	@Test
	public void shareSendsTextEndingWithTheMarketLink() throws Exception {
		Intent share = click(started(), R.id.btnShareApp);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(MARKET_LINK));
	}

	@Test
	public void billingAnswersUnpaidUnlessTheTestOwnsRemoveAds() throws Exception {
		MainActivity main = started();
		View getPro = main.findViewById(R.id.btnGetPro);
		// The default of true means this passes only if the activity wrote false after the empty
		// inventory answer.
		assertFalse(prefs().getBoolean("is_purchased", true));
		assertEquals(View.VISIBLE, getPro.getVisibility());

		// The purchase flow fails here, so neither the flag nor the button may change.
		getPro.performClick();
		assertFalse(prefs().getBoolean("is_purchased", true));
		assertEquals(View.VISIBLE, getPro.getVisibility());

		// Owning the item and querying again sets the flag and hides Get Pro, all within the
		// synchronous listener.
		main.mHelper.ownForTest(MainActivity.ITEM_SKU);
		main.mHelper.queryInventoryAsync(main.mGotInventoryListener);
		assertTrue(prefs().getBoolean("is_purchased", false));
		assertEquals(View.GONE, getPro.getVisibility());

		// A successful result must produce a dialog whose message says the item was successfully
		// purchased.
		main.mPurchaseFinishedListener.onIabPurchaseFinished(new IabResult(0, "OK"), new Purchase(MainActivity.ITEM_SKU));
		assertTrue(text(ShadowDialog.getLatestDialog(), android.R.id.message).contains("successfully purchased"));
	}

	@Test
	public void uninstallStopsServiceRemovesAdminAndAsksToDelete() throws Exception {
		MainActivity main = started();
		DevicePolicyManager dpm = (DevicePolicyManager) main.getSystemService(Context.DEVICE_POLICY_SERVICE);
		ComponentName admin = new ComponentName(main, MyAdmin.class);
		shadowOf(dpm).setActiveAdmin(admin);
		// Drains the services stopped so far, so the next read sees only the stop caused by
		// uninstall.
		while (shadowOf(main).getNextStoppedService() != null) {
		}

		// Uninstall stops MagicService, removes MyAdmin as admin, and then asks to delete this
		// package.
		Intent delete = click(main, R.id.btnUninstall);
		assertEquals(MagicService.class.getName(), shadowOf(main).getNextStoppedService().getComponent().getClassName());
		assertFalse(dpm.isAdminActive(admin));
		assertEquals(Intent.ACTION_DELETE, delete.getAction());
		assertEquals("package:com.tallavan.magicslock_free", delete.getDataString());
	}
}
