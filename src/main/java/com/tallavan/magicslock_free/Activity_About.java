/*
 * Shows a static about screen by inflating the layout_aboutus layout when the activity is created.
 */
package com.tallavan.magicslock_free;

import android.app.Activity;
import android.os.Bundle;

public class Activity_About extends Activity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_aboutus);
	
	}
}
