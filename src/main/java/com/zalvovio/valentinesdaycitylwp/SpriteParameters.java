package com.zalvovio.valentinesdaycitylwp;

// What a kind of sprite does: its type, its speed in pixels a frame, and whether it moves on a
// random trajectory or keeps a place on the background (given relative to the background's size).
public class SpriteParameters {

	private SpriteType spriteType;
	private boolean trajectoryRandom;
	private int speed;
	/**
	 * Fractions of the background, used only without a random trajectory; speed is used only with
	 * one. Example: 0.6 on a 960 px background gives x 576.
	 */
	private float xPosition, yPosition;

	public SpriteParameters(SpriteType spriteType, boolean trajectoryRandom, int speed,
			float xPosition, float yPosition) {
		this.spriteType = spriteType;
		this.trajectoryRandom = trajectoryRandom;
		this.speed = speed;
		this.xPosition = xPosition;
		this.yPosition = yPosition;
	}

	public SpriteType getSpriteType() {
		return spriteType;
	}

	public boolean isTrajectoryRandom() {
		return trajectoryRandom;
	}

	public int getSpeed() {
		return speed;
	}

	public float getXPosition() {
		return xPosition;
	}

	public float getYPosition() {
		return yPosition;
	}
}
