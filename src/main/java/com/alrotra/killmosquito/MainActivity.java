/*
 * Hosts the game surface and ties the activity lifecycle to it. onStart and onStop set the static
 * running flag that ends the game loop, while onResume and onPause flip the surface's paused flag
 * and start or pause its music.
 */
package com.alrotra.killmosquito;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public class MainActivity extends Activity {

	// The game thread loops while this is true, from onStart to onStop.
	static boolean running = false;
	static int currentLevel = 1;
	static int huntCount = 0;
	static View loadingView;

	MainSurfaceView surfaceView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		surfaceView = findViewById(R.id.surface);
		loadingView = findViewById(R.id.loading);
	}

	@Override
	protected void onStart() {
		super.onStart();
		running = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// surfaceView is assigned in onCreate, which Android always runs before onResume.
		surfaceView.paused = false;
		surfaceView.music.start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		surfaceView.paused = true;
		surfaceView.music.pause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		running = false;
	}
}
