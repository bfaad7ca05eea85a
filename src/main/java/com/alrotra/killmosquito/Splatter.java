package com.alrotra.killmosquito;

/**
 * A number thrown up by a hit on the boss.
 */
public class Splatter {
	// The ring index that all mosquitoes share.
	static int nextIndex = 0;

	int framesLeft;
	int damage;

	float posX;
	float posY;
	float velocityX;
	float velocityY;
}
