package com.alrotra.killmosquito;

public class Mosquito {
	float posX;
	float posY;
	float velocityX;
	float velocityY;
	float fallSpeed;
	float frame;

	boolean movingLeft;
	boolean movingUp;
	boolean gone;
	boolean killed;

	int moveTimerX;
	int moveTimerY;
	int hitAnim;
	int flashFrames;

	// The boss's points. hitsTotal is a float so that hitsLeft / hitsTotal is its health fraction.
	int hitsLeft;
	float hitsTotal;

	Splatter[] splatters = new Splatter[10];
}
