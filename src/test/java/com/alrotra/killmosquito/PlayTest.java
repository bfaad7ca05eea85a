/*
 * Drives gameplay frame by frame on a game whose thread is stopped. It covers flight and spawning,
 * swats that hit or miss, stage clearing, the boss stage, restarting after leaving, the hit box,
 * the level cap and wing frame choice. Each test sets MainActivity's static level and hunt count
 * before start, because the surface takes its stage from them.
 */
package com.alrotra.killmosquito;

import static com.alrotra.killmosquito.GameStartTest.createSurface;
import static com.alrotra.killmosquito.GameStartTest.gameThread;
import static com.alrotra.killmosquito.GameStartTest.startGame;
import static com.alrotra.killmosquito.GameStartTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.alrotra.killmosquito.GameStartTest.RecordingCanvas;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PlayTest {

	// The game at the given level, its thread stopped so that the test drives the frames.
	static MainSurfaceView playing(int currentLevel) throws Exception {
		MainActivity.currentLevel = currentLevel;
		MainActivity.huntCount = 0;
		MainSurfaceView view = startGame().get().surfaceView;
		// Clearing running lets the thread exit, and joining it means no frame runs beside the
		// test's own calls.
		MainActivity.running = false;
		gameThread(view).join(5000);
		return view;
	}

	// Takes every mosquito but the first out of play, and puts that one mid-screen.
	static Mosquito alone(MainSurfaceView view) {
		// Marking every mosquito gone first leaves only the one put back to be hit or drawn.
		for (Mosquito other : view.mosquitoes) {
			other.gone = true;
		}
		Mosquito m = view.mosquitoes[0];
		m.gone = false;
		m.posX = view.screenWidth / 2;
		m.posY = view.screenHeight / 2;
		return m;
	}

	@After
	public void stopGameThread() {
		MainActivity.running = false;
	}

	@Test
	public void mosquitoesFly() throws Exception {
		MainSurfaceView view = playing(1);
		view.resetMosquitoes();
		// Speeds are checked against this height-scaled unit: velocityX must be a whole one to
		// five of it.
		float unit = 0.00055f * view.screenHeight;
		for (Mosquito m : view.mosquitoes) {
			// Each comes in at an edge, heading inward.
			assertTrue(m.posY == -10 && !m.movingUp || m.posY == view.screenHeight + 10 && m.movingUp
					|| m.posX == -10 && !m.movingLeft || m.posX == view.screenWidth + 10 && m.movingLeft);
		}
		Mosquito m = view.mosquitoes[0];
		float startX = m.posX;
		view.updateMosquitoes();
		// One update moves by velocityX in the heading direction.
		assertEquals(startX + (m.movingLeft ? -m.velocityX : m.velocityX), m.posX, 0.001f);

		// Sets a speed that no step count gives. After 99 more updates, both move timers must read
		// zero and velocityX must again be one to five whole units.
		m.velocityX = 99;
		for (int frame = 1; frame < 100; frame++) {
			view.updateMosquitoes();
		}
		assertEquals(0, m.moveTimerX);
		assertEquals(0, m.moveTimerY);
		float steps = m.velocityX / unit;
		assertTrue(steps >= 0.999f && steps <= 5.001f && Math.abs(steps - Math.round(steps)) < 0.001f);

		// Placed left of the screen and still heading left, this one must be marked gone after a
		// single update.
		Mosquito leaving = view.mosquitoes[4];
		leaving.gone = false;
		leaving.posX = -5;
		leaving.posY = view.screenHeight / 2;
		leaving.velocityY = 0;
		leaving.movingLeft = true;
		leaving.velocityX = 10;
		view.mosquitoes[5].gone = true;
		view.updateMosquitoes();
		assertTrue(leaving.gone);

		// Five spawns from index 0 fill slots 0 to 4 and wrap the index back to 0, while slot 5,
		// outside level 1's five, stays gone.
		view.spawnIndex = 0;
		for (int i = 0; i < 5; i++) {
			view.spawnMosquito();
		}
		assertFalse(view.mosquitoes[4].gone);
		assertTrue(view.mosquitoes[5].gone);
		assertEquals(0, view.spawnIndex);
	}

	@Test
	public void swatKillsAndMisses() throws Exception {
		MainSurfaceView view = playing(1);
		Mosquito m = alone(view);

		// A corner tap far from the mid-screen mosquito misses: there is no kill and no count, and
		// the frame draws targetBitmaps[0].
		tap(view, 5, 5);
		assertFalse(m.killed);
		assertEquals(0, MainActivity.huntCount);
		RecordingCanvas canvas = new RecordingCanvas(view);
		view.drawFrame(canvas);
		assertTrue(canvas.bitmaps.contains(view.targetBitmaps[0]));

		// A tap made while a frame holds the holder lock waits for that frame.
		Thread tapping = new Thread(() -> tap(view, m.posX + 10, m.posY - 10));
		synchronized (view.getHolder()) {
			tapping.start();
			// While the test holds the lock, the tap cannot finish, so there is no kill yet.
			tapping.join(500);
			assertFalse(m.killed);
		}
		// Leaving the synchronized block lets the tap finish and count the kill.
		tapping.join(5000);
		assertTrue(m.killed);
		assertEquals(1, MainActivity.huntCount);
		canvas = new RecordingCanvas(view);
		view.drawFrame(canvas);
		assertTrue(canvas.texts.contains(view.getContext().getString(R.string.ouch)));

		float lastY = m.posY;
		// A killed mosquito falls: posY rises on every update until it is past the bottom by more
		// than 10 and marked gone. The 1000-frame cap stops a stuck fall from looping forever.
		for (int frame = 0; frame < 1000 && !m.gone; frame++) {
			view.updateMosquitoes();
			assertTrue(m.posY > lastY);
			lastY = m.posY;
		}
		assertTrue(m.gone && m.posY > view.screenHeight + 10);
	}

	@Test
	public void stageClears() throws Exception {
		MainSurfaceView view = playing(1);
		Mosquito m = alone(view);
		// Level 1 needs level × 10 = 10 kills, so the same mosquito is revived and tapped each
		// round. Before the tenth kill, the HUD must read 9 / 10.
		for (int kill = 1; kill <= 10; kill++) {
			if (kill == 10) {
				RecordingCanvas canvas = new RecordingCanvas(view);
				view.drawHud(canvas);
				assertTrue(canvas.texts.contains("Stage 1-1"));
				assertTrue(canvas.texts.contains("9 / 10"));
			}
			m.killed = false;
			m.gone = false;
			tap(view, m.posX, m.posY);
		}
		// The tenth kill moves to level 2 and resets huntCount, and the HUD then shows the clear
		// text and 0 / 20.
		assertEquals(2, MainActivity.currentLevel);
		assertEquals(2, view.level);
		assertEquals(0, MainActivity.huntCount);
		RecordingCanvas canvas = new RecordingCanvas(view);
		view.drawHud(canvas);
		assertTrue(canvas.texts.contains(view.getContext().getString(R.string.stage_clear)));
		assertTrue(canvas.texts.contains("Stage 1-2"));
		assertTrue(canvas.texts.contains("0 / 20"));
	}

	@Test
	public void bossStage() throws Exception {
		// Level 10 is a bonus stage whose slot 0 is the boss, with 100 points, drawn with a large
		// frame.
		MainSurfaceView view = playing(10);
		assertTrue(view.bonusStage);
		Mosquito boss = view.mosquitoes[0];
		assertEquals(100, boss.hitsLeft);
		RecordingCanvas canvas = new RecordingCanvas(view);
		view.drawFrame(canvas);
		assertTrue(canvas.bitmaps.contains(view.largeFrames[2][0]) || canvas.bitmaps.contains(view.largeFlippedFrames[2][0]));

		// Twenty-five taps take half of 100, so each hit costs 2, which matches the newest
		// splatter's damage.
		for (int hit = 1; hit <= 25; hit++) {
			tap(view, boss.posX, boss.posY);
		}
		assertEquals(0.5f, boss.hitsLeft / boss.hitsTotal, 0.0001f);
		// nextIndex is one past the newest splatter in the ring of ten, so (nextIndex + 9) % 10 is
		// the one just thrown. For example, nextIndex 5 gives slot 4.
		Splatter thrown = boss.splatters[(Splatter.nextIndex + 9) % 10];
		assertEquals(2, thrown.damage);
		float startY = thrown.posY;
		float topY = startY;
		canvas = new RecordingCanvas(view);
		// Each draw moves the splatter and counts down its frames. It must rise, fall back, and be
		// drawn as "-2".
		while (thrown.framesLeft > 0) {
			view.drawMosquitoes(canvas);
			topY = Math.min(topY, thrown.posY);
		}
		assertTrue(topY < startY && thrown.posY > topY);
		assertTrue(canvas.texts.contains("-2"));

		// Hits 26 to 49 leave 2 points, so the boss lives and no interstitial has shown. Hit 50
		// kills it.
		for (int hit = 26; hit < 50; hit++) {
			tap(view, boss.posX, boss.posY);
		}
		assertFalse(boss.killed);
		assertTrue(ShadowLog.getLogsForTag("InterstitialAd").isEmpty());
		tap(view, boss.posX, boss.posY);
		assertTrue(boss.killed);
		// Clearing level 10 gives level 11, shown as world 3, level 1, a normal stage, and the
		// interstitial is shown.
		assertEquals(11, MainActivity.currentLevel);
		assertEquals(3, view.world);
		assertEquals(1, view.level);
		assertFalse(view.bonusStage);
		assertFalse(ShadowLog.getLogsForTag("InterstitialAd").isEmpty());
	}

	@Test
	public void leavingAndComingBack() throws Exception {
		ActivityController<MainActivity> game = startGame();
		MainSurfaceView view = game.get().surfaceView;
		Thread first = gameThread(view);

		// Pause sets paused and stops the music, and stop clears running, so the first thread
		// ends.
		game.pause();
		assertTrue(view.paused);
		assertFalse(view.music.isPlaying());
		game.stop();
		first.join(5000);
		assertFalse(first.isAlive());

		// Restart and resume undo both. Recreating the surface must give a new live thread, since
		// a Java thread cannot be started twice.
		game.restart().resume();
		assertFalse(view.paused);
		assertTrue(view.music.isPlaying());
		createSurface(view);
		Thread second = gameThread(view);
		assertNotSame(first, second);
		assertTrue(second.isAlive());

		game.pause().stop();
		second.join(5000);
		assertFalse(second.isAlive());
	}

	@Test
	public void hitBoxIsHalfOpen() {
		MainSurfaceView view = new MainSurfaceView(RuntimeEnvironment.getApplication());
		// The left and top edges count as inside, the right and bottom edges do not, and a
		// zero-width rectangle holds no point.
		assertTrue(view.isInsideRect(0, 0, 10, 10, 0, 0));
		assertFalse(view.isInsideRect(0, 0, 10, 10, 10, 5));
		assertFalse(view.isInsideRect(0, 0, 10, 10, 5, 10));
		assertFalse(view.isInsideRect(0, 0, 0, 10, 0, 5));
	}

	@Test
	public void progressionStopsAt999() throws Exception {
		MainSurfaceView view = playing(999);
		// Kills enough to clear level 999, yet the level stays 999 and no clear countdown starts.
		MainActivity.huntCount = view.level * 10;
		view.advanceLevel();
		assertEquals(999, MainActivity.currentLevel);
		assertEquals(0, view.clearCountdown);
	}

	@Test
	public void wingFrameStaysInColumns() throws Exception {
		MainSurfaceView view = playing(1);
		Mosquito m = view.mosquitoes[0];
		// The first bitmap drawn is mosquito 0's, flipped or not. Frame 6.9 must give column 0 and
		// 3.2 must give column 2, so the choice stays within the columns.
		m.frame = 6.9f;
		RecordingCanvas canvas = new RecordingCanvas(view);
		view.drawMosquitoes(canvas);
		assertTrue(canvas.bitmaps.get(0) == view.smallFrames[0][0] || canvas.bitmaps.get(0) == view.smallFlippedFrames[0][0]);
		m.frame = 3.2f;
		canvas = new RecordingCanvas(view);
		view.drawMosquitoes(canvas);
		assertTrue(canvas.bitmaps.get(0) == view.smallFrames[0][2] || canvas.bitmaps.get(0) == view.smallFlippedFrames[0][2]);
	}
}
