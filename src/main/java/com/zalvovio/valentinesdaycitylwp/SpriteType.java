package com.zalvovio.valentinesdaycitylwp;

// How a sprite moves: HEART wanders (or keeps its place on the background), RAIN falls,
// METEOR streaks across.
public enum SpriteType {
	/**
	 * The fixed sign is a HEART too; only trajectoryRandom tells it from the wandering hearts.
	 */
	HEART, RAIN, METEOR
}
