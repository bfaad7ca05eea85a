package com.alrotra.killmosquito;

public class FrameResources {
	// One pair a world: the live sprite, then the killed one. Worlds past the last pair cycle back.
	public static int[] frameIds = {
			R.drawable.world1_live, R.drawable.world1_killed,
			R.drawable.world2_live, R.drawable.world2_killed };
}
