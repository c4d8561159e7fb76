// Stand-in for the in-app billing helper, which talks to the store's billing service; neither is
// served here. It reaches no network and answers unpaid: set-up succeeds, the inventory holds no
// purchase and every purchase flow fails. Only a test's own call to ownForTest makes an item owned.
package com.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class IabHelper {
	private static final int BILLING_RESPONSE_RESULT_OK = 0;
	private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private final Inventory mInventory = new Inventory();

	public IabHelper(Context context, String base64PublicKey) {
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), mInventory);
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing is unavailable."), null);
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		boolean owned = purchase != null && mInventory.mPurchases.remove(purchase.getSku()) != null;
		listener.onConsumeFinished(purchase, new IabResult(owned ? BILLING_RESPONSE_RESULT_OK
				: BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, owned ? "Consumed." : "Item not owned."));
	}

	/** No purchase flow is ever started here, so no activity result is the helper's. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void dispose() {
	}

	/** For tests only: makes the item owned, as if the store had recorded its purchase. */
	public void ownForTest(String sku) {
		mInventory.mPurchases.put(sku, new Purchase(sku));
	}
}
