/*
 * Shows the example layout when started and holds no state or logic of its own.
 */
package com.evnono.instadown;

import android.app.Activity;
import android.os.Bundle;

public class Example extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.example);
	}
}
