/*
 * Robolectric test that brings the game up as a device would. RateActivity launches MainActivity,
 * and the test fires the surface callbacks by hand and waits for the image loading. It then checks
 * bitmap sizes, the first stage's state, the live game thread and one drawn frame, and that the
 * thread ends on stop. PlayTest reuses its static helpers.
 */
package com.alrotra.killmosquito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GameStartTest {

	// Launches the game from the launcher and plays the system's part for the surface.
	static ActivityController<MainActivity> startGame() throws Exception {
		// Gives every media source a one-second duration with no preparing delay, so the surface's
		// music player can be prepared without real files.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));

		RateActivity rate = Robolectric.buildActivity(RateActivity.class).setup().get();
		// RateActivity must have started MainActivity and finished itself, and that same intent
		// builds the game.
		Intent intent = shadowOf(rate).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		assertTrue(rate.isFinishing());

		ActivityController<MainActivity> game = Robolectric.buildActivity(MainActivity.class, intent).setup();
		// Robolectric creates no surface by itself, so the callbacks are driven here.
		createSurface(game.get().surfaceView);
		return game;
	}

	static void createSurface(MainSurfaceView view) throws Exception {
		for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(view.getHolder());
		}
		// The image task runs on the serial executor: what is queued after it runs once it is done.
		FutureTask<Void> after = new FutureTask<>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(after);
		// Once the marker task has run, every task queued before it is done. The 30-second cap
		// keeps a stuck load from hanging the test.
		after.get(30, TimeUnit.SECONDS);
		// Runs what the finished task posted to the main thread, so its results show in the checks
		// that follow.
		ShadowLooper.idleMainLooper();
	}

	static Thread gameThread(MainSurfaceView view) {
		return ReflectionHelpers.getField(view, "thread");
	}

	static void tap(MainSurfaceView view, float x, float y) {
		// Sends only an ACTION_DOWN, so the view must act on the press alone.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
	}

	// Keeps the texts and bitmaps drawn on it.
	static class RecordingCanvas extends Canvas {
		List<String> texts = new ArrayList<>();
		List<Bitmap> bitmaps = new ArrayList<>();

		RecordingCanvas(MainSurfaceView view) {
			// A screen-sized bitmap backs the canvas, so the real drawing calls behind the
			// recording have a target.
			super(Bitmap.createBitmap(view.screenWidth, view.screenHeight, Bitmap.Config.ARGB_8888));
		}

		@Override
		public void drawText(String text, float x, float y, Paint paint) {
			texts.add(text);
			super.drawText(text, x, y, paint);
		}

		@Override
		public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
			bitmaps.add(bitmap);
			super.drawBitmap(bitmap, left, top, paint);
		}
	}

	@After
	public void stopGameThread() {
		// Ends the game loop even when a test fails before the activity is stopped.
		MainActivity.running = false;
	}

	// The only test in this graphics mode, so its sandbox starts from the game's own first state.
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void gameComesUp() throws Exception {
		ActivityController<MainActivity> game = startGame();
		MainSurfaceView view = game.get().surfaceView;

		int width = view.screenWidth;
		assertTrue(width > 0 && view.screenHeight > 0);
		// Sizes follow the screen width. Small frames are a sixth of it, with the flipped ones 1.3
		// times as tall, large frames are half, and targets are 0.9 of half. For width 480 that
		// gives 80, 104, 240 and 216.
		assertEquals(width / 6, view.smallFrames[0][0].getWidth());
		assertEquals((int) (width / 6 * 1.3f), view.smallFlippedFrames[3][3].getHeight());
		assertEquals(width / 2, view.largeFrames[2][1].getWidth());
		assertEquals((int) (width / 2 * 0.9f), view.targetBitmaps[4].getWidth());
		assertEquals(View.INVISIBLE, MainActivity.loadingView.getVisibility());

		assertEquals(1, view.world);
		assertEquals(1, view.level);
		assertFalse(view.bonusStage);
		// Level 1 puts level × 5 mosquitoes in play, so the first five must not be gone.
		for (int i = 0; i < view.level * 5; i++) {
			assertFalse(view.mosquitoes[i].gone);
		}
		Thread thread = gameThread(view);
		assertTrue(thread.isAlive());

		Bitmap screen = Bitmap.createBitmap(width, view.screenHeight, Bitmap.Config.ARGB_8888);
		// Holds the holder lock as a frame does, so this draw cannot interleave with the game
		// thread's.
		synchronized (view.getHolder()) {
			view.drawFrame(new Canvas(screen));
		}
		// The bitmap starts fully transparent, so an opaque centre pixel shows the frame painted
		// there.
		assertEquals(255, Color.alpha(screen.getPixel(width / 2, view.screenHeight / 2)));

		// Pause then stop clears running, so the thread must leave its loop within five seconds.
		game.pause().stop();
		thread.join(5000);
		assertFalse(thread.isAlive());
	}
}
