/*
 * A full-screen tap game in which sprites fly in from the edges and a tap on one counts as a kill.
 * The two-argument constructor starts music and loads sounds; surfaceCreated then starts
 * ImageLoadTask and a render thread, and the task sets world, level and the sprite slots before it
 * turns on running. Each pass of run updates positions, respawns finished slots and draws
 * background, sprites, tap effect and HUD. onTouchEvent calls checkHit, which counts kills in
 * MainActivity.huntCount and lets advanceLevel move MainActivity.currentLevel on. Both threads
 * change this state only while holding the surfaceHolder monitor.
 */
package com.alrotra.killmosquito;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Region;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.util.Random;

/**
 * The render thread (run) and the UI thread (onTouchEvent) share every field below, so both take
 * the surfaceHolder lock before they read or write game state.
 */
public class MainSurfaceView extends SurfaceView implements SurfaceHolder.Callback, Runnable {

	private SurfaceHolder surfaceHolder;
	private Thread thread;
	MediaPlayer music;
	SoundPool soundPool;
	int clapSoundId, completeSoundId;
	int mosquitoSoundId;
	Context context;

	/**
	 * Drawable ids taken from FrameResources.frameIds; index i becomes row i in each of the four
	 * frame arrays.
	 */
	public int[] frameResIds;

	/**
	 * Indexed [row][stretch]. Column j is one image scaled to a height of 1 + 0.1j times its
	 * width, and drawMosquitoes cycles through these columns. The Flipped arrays hold mirror
	 * images, used while movingLeft is false.
	 */
	public Bitmap[][] smallFrames;
	public Bitmap[][] smallFlippedFrames;
	public Bitmap[][] largeFrames;
	public Bitmap[][] largeFlippedFrames;

	/**
	 * Five square copies of the target image, index i sized (0.5 + 0.1i) times half the screen
	 * width. Index 2 also sets the size of the hit box in checkHit.
	 */
	public Bitmap[] targetBitmaps;

	Paint textFillPaint;
	Paint textStrokePaint;

	Paint barFillPaint;
	Paint barOutlinePaint;

	Paint progressPaint;
	Paint progressBackPaint;

	Paint spritePaint;

	Paint particlePaint;

	Paint backgroundPaint;

	/**
	 * Cleared when the first ImageLoadTask completes; running turns on at the same point and gates
	 * drawing in run.
	 */
	boolean needsInit = true;
	boolean running = false;
	boolean paused;

	int screenWidth;
	int screenHeight;

	/**
	 * Set to 30 on each tap and counted down by drawHitEffect, which draws nothing once it is
	 * below 0.
	 */
	int hitAnimFrame = 0;
	/**
	 * Set to 400 on a stage clear; drawHud subtracts 4 per frame, so the banner lasts 100 frames.
	 */
	int clearCountdown = 0;

	/**
	 * Both come from MainActivity.currentLevel: for currentLevel 7, world = 6 / 5 + 1 = 2 and
	 * level = 6 % 5 + 1 = 2.
	 */
	int world;
	int level;
	boolean bonusStage;

	/**
	 * 25 slots cover the largest normal stage, level 5 times 5. Normal stages use the first level
	 * * 5 slots and the bonus stage uses only slot 0.
	 */
	Mosquito[] mosquitoes = new Mosquito[25];
	int spawnIndex = 0;

	float touchX;
	float touchY;

	PointF touchPoint = new PointF();

	/**
	 * One spread factor in 0..29 per burst particle, fixed at load time so each particle keeps a
	 * steady speed.
	 */
	int[] randomOffsets;
	/**
	 * Reused for each label and cleared with setLength(0) before it is filled again.
	 */
	StringBuilder textBuilder = new StringBuilder(100);

	Random random;

	/**
	 * Top colors for the background gradient, which fades to white at the bottom; advanceLevel and
	 * initPaints pick one at random.
	 */
	final String[] colors = {
			"#A0D468", "#8CC152", "#48CFAD", "#37BC9B", "#4FC1E9",
			"#3BAFDA", "#5D9CEC", "#4A89DC", "#16A085", "#2980B9",
			"#34495E", "#1ABC9C", "#C0CF9D", "#53B493", "#7F8C8D" };

	public MainSurfaceView(Context context) {
		super(context);
	}

	/**
	 * Only this constructor sets context, random, the sounds and the surface callback; the other
	 * two just call super. Music starts here, before any surface exists.
	 */
	public MainSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.context = context;
		setFocusable(true);

		random = new Random();

		initSounds();

		// SurfaceView is initialized and [surfaceCreated] is automatically called.
		surfaceHolder = getHolder();
		surfaceHolder.addCallback(this);
	}

	public MainSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * Refills at most one slot per call: the slot at spawnIndex, and only if it is gone.
	 * spawnIndex moves on even when the slot is still alive, so a slot is refilled only on a later
	 * pass. screenWidth and screenHeight must be positive, because Random.nextInt throws for a
	 * bound of 0.
	 */
	public void spawnMosquito() {
		if (mosquitoes[spawnIndex].gone) {
			// Picks an edge (0 top, 1 bottom, 2 left, 3 right). The mosquito starts 10 px outside
			// that edge, heads inward on that axis and takes a random direction on the other.
			switch (random.nextInt(4)) {
			case 0:
				mosquitoes[spawnIndex].posX = random.nextInt(screenWidth);
				mosquitoes[spawnIndex].posY = -10;
				mosquitoes[spawnIndex].movingLeft = random.nextBoolean();
				mosquitoes[spawnIndex].movingUp = false;
				break;
			case 1:
				mosquitoes[spawnIndex].posX = random.nextInt(screenWidth);
				mosquitoes[spawnIndex].posY = screenHeight + 10;
				mosquitoes[spawnIndex].movingLeft = random.nextBoolean();
				mosquitoes[spawnIndex].movingUp = true;
				break;
			case 2:
				mosquitoes[spawnIndex].posX = -10;
				mosquitoes[spawnIndex].posY = random.nextInt(screenHeight);
				mosquitoes[spawnIndex].movingLeft = false;
				mosquitoes[spawnIndex].movingUp = random.nextBoolean();
				break;
			case 3:
				mosquitoes[spawnIndex].posX = screenWidth + 10;
				mosquitoes[spawnIndex].posY = random.nextInt(screenHeight);
				mosquitoes[spawnIndex].movingLeft = true;
				mosquitoes[spawnIndex].movingUp = random.nextBoolean();
				break;
			}

			// Speeds are 1 to 5 steps of 0.00055 times the screen height per frame; with a height
			// of 1920 that is about 1.06 to 5.28 px.
			mosquitoes[spawnIndex].velocityX = (random.nextInt(5) + 1) * 0.00055f * screenHeight;
			mosquitoes[spawnIndex].velocityY = (random.nextInt(5) + 1) * 0.00055f * screenHeight;
			mosquitoes[spawnIndex].moveTimerX = 0;
			mosquitoes[spawnIndex].moveTimerY = 0;
			mosquitoes[spawnIndex].gone = false;
			mosquitoes[spawnIndex].killed = false;
			mosquitoes[spawnIndex].hitAnim = 0;
			mosquitoes[spawnIndex].fallSpeed = 0;

			// About one spawn in 30 plays the buzz sound.
			if (random.nextInt(30) == 0) {
				soundPool.play(mosquitoSoundId, 1, 1, 0, 0, 1);
			}
		}

		// Wraps over the slots active at this level, e.g. 15 at level 3, so index 14 goes back to
		// 0. level must be at least 1, which onPostExecute ensures before running is set.
		spawnIndex = (spawnIndex + 1) % (level * 5);
	}

	void drawBackground(Canvas c) {
		c.drawPaint(backgroundPaint);
	}

	/**
	 * Half-open test: the left and top edges count as inside, the right and bottom edges do not.
	 * An empty or inverted rectangle contains no point.
	 */
	public boolean isInsideRect(float left, float top, float right, float bottom,
			float pointX, float pointY) {

		if (left < right && top < bottom) {
			if (pointX >= left && pointX < right && pointY >= top && pointY < bottom) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Called after each kill. It starts the next stage once the kill target is met, updates world
	 * and level from MainActivity.currentLevel, clears huntCount and gives the background a new
	 * gradient.
	 */
	public void advanceLevel() {
		if (bonusStage) {
			// In the bonus stage a single kill clears it. The stage after it is level 1 of the
			// next world, e.g. currentLevel 5 becomes 6, giving world 2 and level 1.
			if (MainActivity.huntCount == 1) {
				clearCountdown = 400;
				soundPool.play(completeSoundId, 0.1f, 0.1f, 0, 0, 1);
				resetMosquitoes();
				MainActivity.currentLevel++;
				MainActivity.huntCount = 0;
				world = (MainActivity.currentLevel - 1) / 5 + 1;
				this.level = (MainActivity.currentLevel - 1) % 5 + 1;
				bonusStage = false;
				backgroundPaint.setShader(new LinearGradient(0, 0, 0, getHeight(),
						Color.parseColor(colors[random.nextInt(colors.length)]), Color.WHITE,
						Shader.TileMode.CLAMP));
				// runOnUiThread runs show() on the activity's UI thread; context must be an
				// Activity, or the cast throws ClassCastException.
				if (RateActivity.interstitial != null) {
					((Activity) context).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							RateActivity.interstitial.show();
						}
					});
				}
			}
		} else {
			// A normal stage needs level * 10 kills, e.g. 30 at level 3; stages stop advancing
			// once currentLevel reaches 999.
			if (MainActivity.currentLevel < 999 && MainActivity.huntCount >= this.level * 10) {
				clearCountdown = 400;
				soundPool.play(completeSoundId, 0.1f, 0.1f, 0, 0, 1);
				MainActivity.currentLevel++;
				MainActivity.huntCount = 0;
				world = (MainActivity.currentLevel - 1) / 5 + 1;
				this.level = (MainActivity.currentLevel - 1) % 5 + 1;
				// Reaching level 5 makes the new stage the bonus one: every slot is rebuilt, so
				// slot 0 is a fresh mosquito with world * 50 hits.
				if (this.level == 5) {
					resetMosquitoes();
					bonusStage = true;
				}
				backgroundPaint.setShader(new LinearGradient(0, 0, 0, getHeight(),
						Color.parseColor(colors[random.nextInt(colors.length)]), Color.WHITE,
						Shader.TileMode.CLAMP));
			}
		}
	}

	/**
	 * Draws every active mosquito first, then their labels in a second pass so the text sits on
	 * top. This also advances each wing-frame counter and the splatter physics, so it must run
	 * once per frame.
	 */
	void drawMosquitoes(Canvas c) {
		textFillPaint.setColor(getResources().getColor(R.color.gold));
		// The text paints are shared. This gold, 35 px setup is what the ouch label uses in normal
		// stages; in the bonus stage the branch below leaves the paints white and at 0.6 times
		// myFontSize.
		textStrokePaint.setTextSize(35);
		textFillPaint.setTextSize(35);
		textStrokePaint.setTextAlign(Paint.Align.CENTER);
		textFillPaint.setTextAlign(Paint.Align.CENTER);

		int mosquitoCount = bonusStage ? 1 : level * 5;
		for (int i = 0; i < mosquitoCount; i++) {
			// Turns the 0..7 counter into a ping-pong column 0..3: 2.4 gives 2, 4.5 gives 6 - 4.5
			// = 1.5, which is 1, and 6.9 gives -0.9, which truncates to 0.
			int frame = (int) (mosquitoes[i].frame <= 3 ? mosquitoes[i].frame : 6
					- mosquitoes[i].frame);
			// Each world uses a pair of rows: row holds the live sprite and row + 1 the killed
			// sprite drawn below. This relies on row + 1 being less than frameIds.length.
			int row = (world * 2 - 2) % FrameResources.frameIds.length;
			Bitmap[][] bitmaps;
			if (bonusStage) {
				bitmaps = mosquitoes[i].movingLeft ? largeFrames : largeFlippedFrames;
			} else {
				bitmaps = mosquitoes[i].movingLeft ? smallFrames : smallFlippedFrames;
			}

			float posX = mosquitoes[i].posX - bitmaps[row][frame].getWidth() / 2.0f;
			float posY = mosquitoes[i].posY - bitmaps[row][frame].getHeight() / 2.0f;

			// flashFrames counts down from 10 after a hit. Values not divisible by 5 tint the sprite,
			// while 5 multiplies by white and leaves it unchanged, which makes the tint flicker.
			spritePaint.setColorFilter(mosquitoes[i].flashFrames > 0 ? mosquitoes[i].flashFrames % 5 == 0 ?
					new PorterDuffColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.MULTIPLY)
					: new PorterDuffColorFilter(getResources().getColor(R.color.pomeGranate), PorterDuff.Mode.MULTIPLY) : null);

			// A killed mosquito draws the next row down, the same world's killed sprite, in the
			// same stretch column.
			c.drawBitmap(mosquitoes[i].killed ? bitmaps[row + 1][frame] : bitmaps[row][frame], posX, posY, spritePaint);

			// The health bar, 15 px tall, hangs below the sprite. Its size comes from column 0, so
			// it does not stretch with the wing frames. A pomegranate base, a gold fill and a dark
			// gray outline are drawn in that order.
			if (bonusStage) {
				barOutlinePaint.setColor(getResources().getColor(R.color.pomeGranate));
				barOutlinePaint.setStyle(Paint.Style.FILL);
				c.drawRect(posX, mosquitoes[i].posY + bitmaps[row][0].getHeight() / 2.0f,
						posX + bitmaps[row][0].getWidth(), mosquitoes[i].posY + bitmaps[row][0].getHeight()
								/ 2.0f + 15, barOutlinePaint);

				// The gold fill spans the sprite width times hitsLeft / hitsTotal, so it shrinks
				// toward the left as hits land.
				c.drawRect(posX, mosquitoes[i].posY + bitmaps[row][0].getHeight() / 2.0f,
						posX + bitmaps[row][0].getWidth()
								* (mosquitoes[i].hitsLeft / mosquitoes[i].hitsTotal),
						mosquitoes[i].posY + bitmaps[row][0].getHeight() / 2.0f + 15, barFillPaint);

				barOutlinePaint.setColor(getResources().getColor(R.color.darkGray));
				barOutlinePaint.setStyle(Paint.Style.STROKE);
				c.drawRect(posX, mosquitoes[i].posY + bitmaps[row][0].getHeight() / 2.0f,
						posX + bitmaps[row][0].getWidth(),
						mosquitoes[i].posY + bitmaps[row][0].getHeight() / 2.0f + 15, barOutlinePaint);

				textFillPaint.setColor(getResources().getColor(R.color.white));
				textStrokePaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.myFontSize) * 0.6f);
				textFillPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.myFontSize) * 0.6f);
				textStrokePaint.setTextAlign(Paint.Align.CENTER);
				textFillPaint.setTextAlign(Paint.Align.CENTER);

				textBuilder.setLength(0);
				textBuilder.append(mosquitoes[i].hitsLeft);

				// The remaining-hits number sits at the right end of the gold fill and moves left
				// with it.
				c.drawText(textBuilder.toString(), posX + bitmaps[row][0].getWidth()
						* (mosquitoes[i].hitsLeft / mosquitoes[i].hitsTotal),
						mosquitoes[i].posY + bitmaps[row][0].getHeight() / 2.0f + 15, textStrokePaint);
				c.drawText(textBuilder.toString(), posX + bitmaps[row][0].getWidth()
						* (mosquitoes[i].hitsLeft / mosquitoes[i].hitsTotal),
						mosquitoes[i].posY + bitmaps[row][0].getHeight() / 2.0f + 15, textFillPaint);

			}

			// Adds 0.3 per frame and wraps at 7, so one 0-to-3-and-back wing cycle takes about 23
			// frames.
			mosquitoes[i].frame = (mosquitoes[i].frame + 0.3f) % 7;
		}

		for (int i = 0; i < mosquitoCount; i++) {
			// The ouch label stays for the 100 frames set in checkHit, centered horizontally on
			// the mosquito at the bottom of its sprite.
			if (mosquitoes[i].hitAnim > 0) {
				int frame = (int) (mosquitoes[i].frame <= 3 ? mosquitoes[i].frame : 6
						- mosquitoes[i].frame);
				int row = (world * 2 - 2) % FrameResources.frameIds.length;
				Bitmap[][] bitmaps;
				if (bonusStage) {
					bitmaps = mosquitoes[i].movingLeft ? largeFrames : largeFlippedFrames;
				} else {
					bitmaps = mosquitoes[i].movingLeft ? smallFrames : smallFlippedFrames;
				}

				float posY = mosquitoes[i].posY + bitmaps[row][frame].getHeight() / 2.0f;

				textBuilder.setLength(0);
				textBuilder.append(context.getString(R.string.ouch));

				c.drawText(textBuilder.toString(), mosquitoes[i].posX, posY, textStrokePaint);
				c.drawText(textBuilder.toString(), mosquitoes[i].posX, posY, textFillPaint);

				mosquitoes[i].hitAnim--;
			}

			// Each live splatter is a damage label thrown from the hit point. It moves by its
			// velocity, gains downward speed each frame and fades out after the 20 frames set in
			// checkHit.
			for (int j = 0; j < mosquitoes[i].splatters.length; j++) {
				if (mosquitoes[i].splatters[j].framesLeft > 0) {
					// The fill color stays carrot after this, so ouch labels drawn later in the
					// same pass use carrot as well.
					textFillPaint.setColor(getResources().getColor(R.color.carrot));

					textBuilder.setLength(0);
					textBuilder.append("-").append(mosquitoes[i].splatters[j].damage);
					mosquitoes[i].splatters[j].posX += mosquitoes[i].splatters[j].velocityX;
					mosquitoes[i].splatters[j].posY += mosquitoes[i].splatters[j].velocityY;
					mosquitoes[i].splatters[j].velocityY += screenHeight * 0.0009f; // gravity.
					c.drawText(textBuilder.toString(), mosquitoes[i].splatters[j].posX,
							mosquitoes[i].splatters[j].posY, textStrokePaint);
					c.drawText(textBuilder.toString(), mosquitoes[i].splatters[j].posX,
							mosquitoes[i].splatters[j].posY, textFillPaint);

					mosquitoes[i].splatters[j].framesLeft--;
				}
			}
		}
	}

	/**
	 * Tests each active mosquito's center against a square box centered on the tap. A non-bonus
	 * hit kills at once; in the bonus stage each hit removes world points and spawns a damage
	 * splatter.
	 */
	void checkHit() {
		int size = bonusStage ? 1 : level * 5;

		for (int i = 0; i < size; i++) {
			// The box has the size of targetBitmaps[2]: 0.7 times half the width, so 378 px square
			// on a 1080 px wide screen.
			float left = touchPoint.x - targetBitmaps[2].getWidth() / 2.0f;
			float top = touchPoint.y - targetBitmaps[2].getHeight() / 2.0f;

			float right = touchPoint.x + targetBitmaps[2].getWidth() / 2.0f;
			float bottom = touchPoint.y + targetBitmaps[2].getHeight() / 2.0f;

			// Only the mosquito's center point is tested, and slots already gone are skipped.
			if (isInsideRect(left, top, right, bottom, mosquitoes[i].posX, mosquitoes[i].posY)
					&& !mosquitoes[i].gone) {
				boolean finished = true;

				// hitsLeft starts at world * 50 and each hit removes world, so the bonus mosquito
				// needs 50 hits in every world.
				if (bonusStage && mosquitoes[i].hitsLeft > 0) {
					mosquitoes[i].flashFrames = 10;
					mosquitoes[i].hitsLeft -= world;
					// Splatter.nextIndex is one shared ring index for all mosquitoes, wrapping at the
					// splatter array length. The oldest splatter is reused first.
					mosquitoes[i].splatters[Splatter.nextIndex].framesLeft = 20;
					mosquitoes[i].splatters[Splatter.nextIndex].posX = mosquitoes[i].posX;
					mosquitoes[i].splatters[Splatter.nextIndex].posY = mosquitoes[i].posY - targetBitmaps[2].getHeight() / 2.0f;
					mosquitoes[i].splatters[Splatter.nextIndex].damage = world;
					// Horizontal speed is -3..3 and vertical speed is -10..-5 steps of 0.001 times
					// the height, so every splatter starts upward; with a height of 1920 the
					// vertical speed is about -19.2 to -9.6 px per frame.
					mosquitoes[i].splatters[Splatter.nextIndex].velocityX = random.nextInt(7) - 3;
					mosquitoes[i].splatters[Splatter.nextIndex].velocityX *= screenHeight * 0.0010f;
					mosquitoes[i].splatters[Splatter.nextIndex].velocityY = random.nextInt(6) - 10;
					mosquitoes[i].splatters[Splatter.nextIndex].velocityY *= screenHeight * 0.0010f;
					Splatter.nextIndex = (Splatter.nextIndex + 1) % mosquitoes[i].splatters.length;
					if (mosquitoes[i].hitsLeft > 0) {
						finished = false;
					}
				}

				// finished stays true for every normal hit, and in the bonus stage only once
				// hitsLeft is 0 or less.
				if (finished) {
					// A mosquito that is already falling is not counted again, so huntCount grows
					// once per kill.
					if (!mosquitoes[i].killed) {
						mosquitoes[i].hitAnim = 100;
						mosquitoes[i].killed = true;
						MainActivity.huntCount++;
						// advanceLevel may call resetMosquitoes and replace every Mosquito object,
						// so later passes of this loop test the new objects.
						advanceLevel();
					}
				}
				// The clap plays for every mosquito under the box that is not gone, including ones
				// already falling.
				soundPool.play(clapSoundId, 0.1f, 0.1f, 0, 0, 1);
			}
		}
	}

	/**
	 * Draws the stage-clear burst and banner while clearCountdown runs, then the stage label at
	 * the top, and in normal stages a kill-progress bar at the bottom.
	 */
	void drawHud(Canvas c) {
		textStrokePaint.setTextAlign(Paint.Align.CENTER);
		textFillPaint.setTextAlign(Paint.Align.CENTER);

		if (clearCountdown > 0) {
			// particles bursting outward from the center while the stage-clear banner shows
			for (int i = 0; i < 30; i++) {
				// setColor resets the alpha as well, so each particle starts opaque before the
				// fade below applies.
				particlePaint.setColor(i % 2 == 0 ? getResources().getColor(R.color.gold)
						: getResources().getColor(R.color.white));

				// In the last 100 units of the countdown the alpha equals clearCountdown, e.g. 96
				// gives 96 of 255.
				if (clearCountdown < 100) {
					particlePaint.setAlpha(clearCountdown);
				}

				// 30 particles at 12-degree steps cover the full 360 degrees.
				double angle = Math.toRadians(i * 12);
				// Distance from center is 0.0001 times height times offset times elapsed units,
				// e.g. 1920 px height, offset 20 and countdown 200 gives 0.192 * 20 * 200 = 768
				// px.
				double centerX = screenWidth / 2.0f + screenHeight * 0.0001f * randomOffsets[i]
						* (400 - clearCountdown) * Math.cos(angle);
				double centerY = screenHeight / 2.0f + screenHeight * 0.0001f * randomOffsets[i]
						* (400 - clearCountdown) * Math.sin(angle);
				c.drawCircle((float) centerX, (float) centerY, 30, particlePaint);
			}

			textFillPaint.setColor(getResources().getColor(R.color.sunflower));
			textStrokePaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.myFontSize) * 2.0f);
			textFillPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.myFontSize) * 2.0f);

			textBuilder.setLength(0);
			textBuilder.append(context.getString(R.string.stage_clear));

			c.drawText(textBuilder.toString(), screenWidth / 2.0f,
					screenHeight / 2.0f, textStrokePaint);
			c.drawText(textBuilder.toString(), screenWidth / 2.0f,
					screenHeight / 2.0f, textFillPaint);
			clearCountdown -= 4;
		}

		textFillPaint.setColor(getResources().getColor(R.color.white));
		textStrokePaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.myFontSize) * 1.5f);
		textFillPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.myFontSize) * 1.5f);

		textBuilder.setLength(0);
		// Reads as the stage string followed by world-level, e.g. 2-3.
		textBuilder.append(context.getString(R.string.stage)).append(" ").append(world).
				append("-").append(level);

		c.drawText(textBuilder.toString(), screenWidth / 2.0f,
				getResources().getDimensionPixelSize(R.dimen.myFontSize) * 2.0f, textStrokePaint);
		c.drawText(textBuilder.toString(), screenWidth / 2.0f,
				getResources().getDimensionPixelSize(R.dimen.myFontSize) * 2.0f, textFillPaint);

		if (!bonusStage) {
			progressBackPaint.setColor(getResources().getColor(R.color.cloud));
			progressBackPaint.setStyle(Paint.Style.FILL);
			progressBackPaint.setAlpha(200);
			c.drawRect(0, screenHeight - getResources().getDimensionPixelSize(R.dimen.myFontSize) * 1.5f, screenWidth, screenHeight, progressBackPaint);
			// The bar fills huntCount / (level * 10) of the width; the float cast avoids integer
			// division, so 5 kills at level 2 fill a quarter.
			c.drawRect(0, screenHeight - getResources().getDimensionPixelSize(R.dimen.myFontSize) * 1.5f,
					(float) MainActivity.huntCount / (this.level * 10) * screenWidth, screenHeight, progressPaint);

			textFillPaint.setColor(getResources().getColor(R.color.sunflower));
			textBuilder.setLength(0);
			textBuilder.append(MainActivity.huntCount).append(" / ").append(this.level * 10);

			c.drawText(textBuilder.toString(), screenWidth / 2.0f,
					screenHeight - getResources().getDimensionPixelSize(R.dimen.myFontSize) * 0.3f, textStrokePaint);
			c.drawText(textBuilder.toString(), screenWidth / 2.0f,
					screenHeight - getResources().getDimensionPixelSize(R.dimen.myFontSize) * 0.3f, textFillPaint);
		}
	}

	/**
	 * Puts a new Mosquito with new Splatters in each of the 25 slots, whether or not the stage
	 * uses it, at a random edge as in spawnMosquito.
	 */
	public void resetMosquitoes() {
		for (int i = 0; i < mosquitoes.length; i++) {
			mosquitoes[i] = new Mosquito();
			for (int j = 0; j < mosquitoes[i].splatters.length; j++) {
				mosquitoes[i].splatters[j] = new Splatter();
			}

			switch (random.nextInt(4)) {
			case 0:
				mosquitoes[i].posX = random.nextInt(screenWidth);
				mosquitoes[i].posY = -10;
				mosquitoes[i].movingLeft = random.nextBoolean();
				mosquitoes[i].movingUp = false;
				break;
			case 1:
				mosquitoes[i].posX = random.nextInt(screenWidth);
				mosquitoes[i].posY = screenHeight + 10;
				mosquitoes[i].movingLeft = random.nextBoolean();
				mosquitoes[i].movingUp = true;
				break;
			case 2:
				mosquitoes[i].posX = -10;
				mosquitoes[i].posY = random.nextInt(screenHeight);
				mosquitoes[i].movingLeft = false;
				mosquitoes[i].movingUp = random.nextBoolean();
				break;
			case 3:
				mosquitoes[i].posX = screenWidth + 10;
				mosquitoes[i].posY = random.nextInt(screenHeight);
				mosquitoes[i].movingLeft = true;
				mosquitoes[i].movingUp = random.nextBoolean();
				break;
			}

			mosquitoes[i].velocityX = (random.nextInt(5) + 1) * 0.00055f * screenHeight;
			mosquitoes[i].velocityY = (random.nextInt(5) + 1) * 0.00055f * screenHeight;
			mosquitoes[i].moveTimerX = 0;
			mosquitoes[i].moveTimerY = 0;
			mosquitoes[i].gone = false;
			mosquitoes[i].killed = false;
			mosquitoes[i].hitAnim = 0;
			// Unlike spawnMosquito, this sets the bonus hit pool, so a bonus mosquito's health
			// comes only from here.
			mosquitoes[i].hitsLeft = world * 50;
			mosquitoes[i].hitsTotal = mosquitoes[i].hitsLeft;
			mosquitoes[i].fallSpeed = 0;
		}
	}

	/**
	 * Plays the tap effect: the target image grows from index 0 to index 4 as hitAnimFrame counts
	 * down from 30.
	 */
	void drawHitEffect(Canvas c) {
		if (hitAnimFrame > 30 || hitAnimFrame < 0) {
			return;
		}

		// Frames 0..5 show index 4 and each band of 6 frames above shows a smaller image, down to
		// index 0 for 24..30, so 31 frames are drawn.
		if (hitAnimFrame < 6) {
			c.drawBitmap(targetBitmaps[4], touchPoint.x - targetBitmaps[4].getWidth() / 2.0f, touchPoint.y
					- targetBitmaps[4].getHeight() / 2.0f, null);
		} else if (hitAnimFrame < 12) {
			c.drawBitmap(targetBitmaps[3], touchPoint.x - targetBitmaps[3].getWidth() / 2.0f, touchPoint.y
					- targetBitmaps[3].getHeight() / 2.0f, null);
		} else if (hitAnimFrame < 18) {
			c.drawBitmap(targetBitmaps[2], touchPoint.x - targetBitmaps[2].getWidth() / 2.0f, touchPoint.y
					- targetBitmaps[2].getHeight() / 2.0f, null);
		} else if (hitAnimFrame < 24) {
			c.drawBitmap(targetBitmaps[1], touchPoint.x - targetBitmaps[1].getWidth() / 2.0f, touchPoint.y
					- targetBitmaps[1].getHeight() / 2.0f, null);
		} else if (hitAnimFrame <= 30) {
			c.drawBitmap(targetBitmaps[0], touchPoint.x - targetBitmaps[0].getWidth() / 2.0f, touchPoint.y
					- targetBitmaps[0].getHeight() / 2.0f, null);
		}

		// After frame 0 the counter reaches -1, and the check at the top stops drawing until the
		// next tap.
		hitAnimFrame--;
	}

	/**
	 * Builds every Paint; runs from ImageLoadTask.onPreExecute before any frame is drawn, because
	 * the draw methods use these without null checks.
	 */
	void initPaints() {
		Typeface font = RateActivity.font;

		textFillPaint = new Paint();
		textFillPaint.setAntiAlias(true);
		textFillPaint.setColor(getResources().getColor(R.color.gold));
		textFillPaint.setTypeface(font);
		textFillPaint.setTextAlign(Paint.Align.CENTER);
		textFillPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.myFontSize));

		// Outline text works by drawing this black 5 px stroke first and then the fill text on
		// top, at the same position.
		textStrokePaint = new Paint();
		textStrokePaint.setAntiAlias(true);
		textStrokePaint.setColor(getResources().getColor(R.color.black));
		textStrokePaint.setTypeface(font);
		textStrokePaint.setTextAlign(Paint.Align.CENTER);
		textStrokePaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.myFontSize));
		textStrokePaint.setStyle(Paint.Style.STROKE);
		textStrokePaint.setStrokeWidth(5);

		barFillPaint = new Paint();
		barFillPaint.setAntiAlias(true);
		barFillPaint.setColor(getResources().getColor(R.color.gold));
		barOutlinePaint = new Paint();
		barOutlinePaint.setAntiAlias(true);
		barOutlinePaint.setStrokeWidth(1);

		progressPaint = new Paint();
		progressPaint.setAntiAlias(true);
		progressPaint.setColor(getResources().getColor(R.color.gold));
		progressPaint.setAlpha(200);
		progressBackPaint = new Paint();
		progressBackPaint.setAntiAlias(true);
		progressBackPaint.setStrokeWidth(1);

		spritePaint = new Paint();
		spritePaint.setAntiAlias(true);

		particlePaint = new Paint();
		particlePaint.setAntiAlias(true);

		backgroundPaint = new Paint();
		// The gradient runs to getHeight() as it is at this moment; advanceLevel makes a new one
		// on each stage change.
		backgroundPaint.setShader(new LinearGradient(0, 0, 0, getHeight(),
				Color.parseColor(colors[random.nextInt(colors.length)]), Color.WHITE,
				Shader.TileMode.CLAMP));
	}

	/**
	 * The draw order puts later layers on top: background, sprites, tap effect, then HUD.
	 */
	public void drawFrame(Canvas c) {
		c.clipRect(0, 0, screenWidth, screenHeight, Region.Op.INTERSECT);

		drawBackground(c);
		drawMosquitoes(c);
		drawHitEffect(c);
		drawHud(c);
	}

	/**
	 * SoundPool allows up to 10 streams at once; the load calls return the ids later passed to
	 * play.
	 */
	void initSounds() {
		music = MediaPlayer.create(context, R.raw.fensters_explanation);
		music.setVolume(0.3f, 0.3f);
		music.setLooping(true);
		music.start();

		soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
		clapSoundId = soundPool.load(context, R.raw.clap, 1);
		mosquitoSoundId = soundPool.load(context, R.raw.mosquito, 1);
		completeSoundId = soundPool.load(context, R.raw.complete, 1);
	}

	/**
	 * Moves each active mosquito one frame. Killed ones fall with growing speed and are marked
	 * gone below the screen; live ones wander and, in normal stages, are marked gone once they
	 * leave, which lets spawnMosquito refill the slot.
	 */
	public void updateMosquitoes() {
		int size = bonusStage ? 1 : level * 5;

		for (int i = 0; i < size; i++) {
			// fallSpeed grows by 0.0003 times height each frame, so a kill drops faster and faster
			// until it passes screenHeight + 10.
			if (mosquitoes[i].killed) {
				mosquitoes[i].fallSpeed += screenHeight * 0.0003f;
				mosquitoes[i].posY += mosquitoes[i].fallSpeed;
				if (mosquitoes[i].posY > screenHeight + 10) {
					mosquitoes[i].gone = true;
				}
				continue;
			}

			// Each axis keeps its own timer; every 100 frames the speed and direction on that axis
			// are drawn again at random.
			if (mosquitoes[i].movingLeft) {
				mosquitoes[i].posX -= mosquitoes[i].velocityX;
				mosquitoes[i].moveTimerX++;
				if (mosquitoes[i].moveTimerX >= 100) {
					mosquitoes[i].velocityX = (random.nextInt(5) + 1) * 0.00055f * screenHeight;
					mosquitoes[i].movingLeft = random.nextBoolean();
					mosquitoes[i].moveTimerX = 0;
				}
			} else {
				mosquitoes[i].posX += mosquitoes[i].velocityX;
				mosquitoes[i].moveTimerX++;
				if (mosquitoes[i].moveTimerX >= 100) {
					mosquitoes[i].velocityX = (random.nextInt(5) + 1) * 0.00055f * screenHeight;
					mosquitoes[i].movingLeft = random.nextBoolean();
					mosquitoes[i].moveTimerX = 0;
				}
			}

			if (mosquitoes[i].movingUp) {
				mosquitoes[i].posY -= mosquitoes[i].velocityY;
				mosquitoes[i].moveTimerY++;
				if (mosquitoes[i].moveTimerY >= 100) {
					mosquitoes[i].velocityY = (random.nextInt(5) + 1) * 0.00055f * screenHeight;
					mosquitoes[i].movingUp = random.nextBoolean();
					mosquitoes[i].moveTimerY = 0;
				}
			} else {
				mosquitoes[i].posY += mosquitoes[i].velocityY;
				mosquitoes[i].moveTimerY++;
				if (mosquitoes[i].moveTimerY >= 100) {
					mosquitoes[i].velocityY = (random.nextInt(5) + 1) * 0.00055f * screenHeight;
					mosquitoes[i].movingUp = random.nextBoolean();
					mosquitoes[i].moveTimerY = 0;
				}
			}

			// The bonus mosquito never leaves: it turns back whenever its large sprite crosses an
			// edge. Because of the else-if chain, only one edge is handled per frame.
			if (bonusStage) {
				if (mosquitoes[i].flashFrames > 0) {
					mosquitoes[i].flashFrames--;
				}

				int frame = (int) (mosquitoes[i].frame <= 3 ? mosquitoes[i].frame
						: 6 - mosquitoes[i].frame);
				int row = (world * 2 - 2) % FrameResources.frameIds.length;

				if (mosquitoes[i].posX - largeFrames[row][frame].getWidth() / 2.0f < 0) {
					mosquitoes[i].movingLeft = false;
				} else if (mosquitoes[i].posX + largeFrames[row][frame].getWidth() / 2.0f > screenWidth) {
					mosquitoes[i].movingLeft = true;
				} else if (mosquitoes[i].posY - largeFrames[row][frame].getHeight() / 2.0f < 0) {
					mosquitoes[i].movingUp = false;
				} else if (mosquitoes[i].posY + largeFrames[row][frame].getHeight() / 2.0f > screenHeight) {
					mosquitoes[i].movingUp = true;
				}
			} else {
				// The margin matches the 10 px spawn offset and the test is strict, so a mosquito
				// placed exactly at -10 or at size + 10 is not marked gone at once.
				if (mosquitoes[i].posX < -10 || mosquitoes[i].posX > screenWidth + 10
						|| mosquitoes[i].posY < -10 || mosquitoes[i].posY > screenHeight + 10) {
					mosquitoes[i].gone = true;
				}
			}
		}
	}

	/**
	 * Only ACTION_DOWN counts as a shot; ACTION_MOVE just records the position. Returning true
	 * keeps the rest of the gesture coming to this view.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();

		if (action == MotionEvent.ACTION_DOWN) {
			touchX = event.getX();
			touchY = event.getY();

			// Takes the same lock as the render loop, so a hit never lands in the middle of an
			// update or a draw.
			synchronized (surfaceHolder) {
				hitAnimFrame = 30;
				touchPoint.x = touchX;
				touchPoint.y = touchY;
				checkHit();
			}
		} else if (action == MotionEvent.ACTION_MOVE) {
			touchX = event.getX();
			touchY = event.getY();
		}
		return true;
	}

	/**
	 * Reads the view size again when focus changes, so the screen bounds stay current.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		screenWidth = getWidth();
		screenHeight = getHeight();
	}

	/**
	 * Loops while MainActivity.running. Updates and drawing happen only after ImageLoadTask has
	 * set running and while paused is false.
	 */
	@Override
	public void run() {
		Canvas c;

		while (MainActivity.running) {
			c = null;
			try {
				if (running && !paused) {
					// lockCanvas can return null; the update still runs, and only the draw is
					// skipped.
					c = surfaceHolder.lockCanvas(null);
					synchronized (surfaceHolder) {
						updateMosquitoes();
						spawnMosquito();
						if (c != null) {
							drawFrame(c);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Posting in finally releases the canvas even when an update or a draw throws,
				// which lets the next lockCanvas succeed.
				if (c != null) {
					surfaceHolder.unlockCanvasAndPost(c);
				}
				try {
					// A 1 ms sleep between passes; there is no fixed frame rate, so speeds are in
					// pixels per frame.
					Thread.sleep(1);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Keeps the last size when a zero width or height is reported, since spawn positions divide by
	 * these.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (width > 0 && height > 0) {
			screenWidth = width;
			screenHeight = height;
		}
	}

	/**
	 * Loading starts here because bitmap sizes depend on screenWidth. The thread starts at once
	 * but draws nothing until onPostExecute sets running.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		screenWidth = getWidth();
		screenHeight = getHeight();

		new ImageLoadTask().execute();

		thread = new Thread(this);
		thread.start();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	/**
	 * AsyncTask runs onPreExecute and onPostExecute on the UI thread and doInBackground on a
	 * worker thread between them. The arrays are created first, filled in the background, and only
	 * then is game state set.
	 */
	public class ImageLoadTask extends AsyncTask<Void, Integer, Void> {
		@Override
		protected void onPreExecute() {
			// After the first load, needsInit is false, so the paints, arrays and game state are
			// not rebuilt.
			if (!MainActivity.running || !needsInit) {
				return;
			}

			initPaints();

			frameResIds = FrameResources.frameIds;

			smallFrames = new Bitmap[frameResIds.length][4];
			smallFlippedFrames = new Bitmap[frameResIds.length][4];
			largeFrames = new Bitmap[frameResIds.length][4];
			largeFlippedFrames = new Bitmap[frameResIds.length][4];
			targetBitmaps = new Bitmap[5];

			randomOffsets = new int[30];
			for (int i = 0; i < randomOffsets.length; i++) {
				randomOffsets[i] = random.nextInt(30);
			}
		}

		/**
		 * Decodes each frame image twice and scales it to small and large sizes, then does the
		 * same for the target image. A mirrored copy of each sprite is made as well.
		 */
		@SuppressWarnings("deprecation")
		@Override
		protected Void doInBackground(Void... params) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// inSampleSize 1 decodes at full resolution; the image is scaled down afterward.
			options.inSampleSize = 1;

			for (int i = 0; i < frameResIds.length; i++) {
				Bitmap source = BitmapFactory.decodeResource(context.getResources(), frameResIds[i], options);
				if (null != source) {
					for (int j = 0; j < 4; j++) {
						// Small sprites are a sixth of the screen width, e.g. 180 px on a 1080 px
						// screen, with heights 180, 198, 216 and 234.
						Bitmap bitmap = Bitmap.createScaledBitmap(source, screenWidth / 6,
								(int) (screenWidth / 6 * (1 + j * 0.1f)), true);
						smallFrames[i][j] = bitmap.copy(bitmap.getConfig(), true);
						Matrix flipHorizontalMatrix = new Matrix();
						// A scale of -1 on x mirrors the image left to right.
						flipHorizontalMatrix.setScale(-1, 1);
						smallFlippedFrames[i][j] = Bitmap.createBitmap(smallFrames[i][j], 0, 0,
								smallFrames[i][j].getWidth(), smallFrames[i][j].getHeight(), flipHorizontalMatrix, false);
					}

					// The decoded source is recycled once its scaled copies exist.
					source.recycle();
					System.gc();
				}
			}

			for (int i = 0; i < frameResIds.length; i++) {
				Bitmap source = BitmapFactory.decodeResource(context.getResources(), frameResIds[i], options);
				if (null != source) {
					for (int j = 0; j < 4; j++) {
						// Large bonus sprites are half the screen width, e.g. 540 px with heights
						// 540 to 702.
						Bitmap bitmap = Bitmap.createScaledBitmap(source, screenWidth / 2,
								(int) (screenWidth / 2 * (1 + j * 0.1f)), true);
						largeFrames[i][j] = bitmap.copy(bitmap.getConfig(), true);
						Matrix flipHorizontalMatrix = new Matrix();
						flipHorizontalMatrix.setScale(-1, 1);
						largeFlippedFrames[i][j] = Bitmap.createBitmap(largeFrames[i][j], 0, 0,
								largeFrames[i][j].getWidth(), largeFrames[i][j].getHeight(), flipHorizontalMatrix, false);
					}

					source.recycle();
					System.gc();
				}
			}

			Bitmap source = BitmapFactory.decodeResource(context.getResources(), R.drawable.target, options);
			if (null != source) {
				for (int i = 0; i < 5; i++) {
					// On a 1080 px screen the five targets are 270, 324, 378, 432 and 486 px
					// square.
					Bitmap bitmap = Bitmap.createScaledBitmap(source, (int) (screenWidth / 2 * (0.5f + 0.1f * i)),
							(int) (screenWidth / 2 * (0.5f + 0.1f * i)), true);
					targetBitmaps[i] = bitmap.copy(bitmap.getConfig(), true);
				}

				source.recycle();
				System.gc();
			}

			return null;
		}

		/**
		 * Derives world, level and bonusStage from MainActivity.currentLevel, so a saved level 5
		 * resumes in the bonus stage.
		 */
		@Override
		protected void onPostExecute(Void result) {
			if (!MainActivity.running || !needsInit) {
				return;
			}

			world = (MainActivity.currentLevel - 1) / 5 + 1;
			level = (MainActivity.currentLevel - 1) % 5 + 1;
			bonusStage = (level == 5);
			resetMosquitoes();

			needsInit = false;
			// Setting running last lets the render loop start only after the slots are filled.
			running = true;

			// Hides the loading overlay once the first frame can be drawn.
			MainActivity.loadingView.setVisibility(View.INVISIBLE);
		}
	}
}
