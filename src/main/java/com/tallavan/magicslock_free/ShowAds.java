package com.tallavan.magicslock_free;

import android.app.Activity;
import android.os.Bundle;

import com.purplebrain.adbuddiz.sdk.AdBuddiz;

/**
 * Started by MagicService after the screen wakes while the ad free version is not purchased.
 * Shows an interstitial ad and closes.
 */
public class ShowAds extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AdBuddiz.setPublisherKey("YOUR_ADBUDDIZ_PUBLISHER_KEY");
		AdBuddiz.cacheAds(this);
		AdBuddiz.showAd(this);
		finish();
	}
}
