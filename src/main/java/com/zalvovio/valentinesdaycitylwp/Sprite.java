package com.zalvovio.valentinesdaycitylwp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.util.Random;

// One moving copy of a sprite in wallpaper space, the area that spans every home page.
public class Sprite {

	private int layerID;
	private Bitmap bitmap;
	private SpriteParameters parameters;
	private int areaWidth, areaHeight, areaLeft;
	private float xPosition, yPosition;
	private int xDirection, yDirection;
	private int tempCounter, tempXDirection, tempYDirection;
	private Random randomGenerator = new Random();

	// A random-trajectory sprite starts anywhere in the area; a fixed one keeps its place on a
	// background of backgroundWidth x backgroundHeight.
	public Sprite(Context context, int layerID, Bitmap bitmap, SpriteParameters parameters,
			int areaWidth, int areaHeight, int areaLeft, int backgroundWidth, int backgroundHeight) {
		this.layerID = layerID;
		this.bitmap = bitmap;
		this.parameters = parameters;
		this.areaWidth = areaWidth;
		this.areaHeight = areaHeight;
		this.areaLeft = areaLeft;

		if (parameters.isTrajectoryRandom()) {
			// nextInt needs a positive bound, so areaWidth and areaHeight must be above 0.
			xPosition = areaLeft + randomGenerator.nextInt(areaWidth);
			yPosition = randomGenerator.nextInt(areaHeight);
			// turn sets each axis to 1 or -1, so a wandering sprite always moves diagonally.
			turn();
		} else {
			xPosition = parameters.getXPosition() * backgroundWidth;
			yPosition = parameters.getYPosition() * backgroundHeight;
		}
	}

	private void turn() {
		xDirection = randomGenerator.nextBoolean() ? 1 : -1;
		yDirection = randomGenerator.nextBoolean() ? 1 : -1;
	}

	// Moves the sprite one step and draws it at its x plus the offset.
	public void render(Canvas c, int offset) {
		if (parameters.isTrajectoryRandom()) {
			int speed = parameters.getSpeed();

			if (parameters.getSpriteType() == SpriteType.RAIN) {
				// Rain only falls; the wrap below brings it back at the top.
				yPosition += speed;
			} else if (parameters.getSpriteType() == SpriteType.METEOR) {
				xPosition += speed;
				// Speed 8 moves a meteor 8 px right and 4 px down a frame.
				yPosition += speed / 2f;
			} else if (tempCounter > 0) {
				// pushed away by a clap
				tempCounter--;
				// A push moves at twice the speed along the direction given by the setters, for
				// tempCounter frames.
				xPosition += tempXDirection * speed * 2;
				yPosition += tempYDirection * speed * 2;
			} else {
				// About one frame in 50 picks a new direction, which may be the same one.
				if (randomGenerator.nextInt(50) == 0) {
					turn();
				}
				xPosition += xDirection * speed;
				yPosition += yDirection * speed;
			}

			// a sprite that leaves the area comes back in on the other side; one that falls out
			// at the bottom starts again at the top
			if (xPosition > areaLeft + areaWidth) {
				xPosition = areaLeft - getWidth();
			} else if (xPosition < areaLeft - getWidth()) {
				xPosition = areaLeft + areaWidth;
			}
			if (yPosition < -getHeight()) {
				yPosition = areaHeight;
			} else if (yPosition > areaHeight) {
				yPosition = -getHeight();
				xPosition = areaLeft + randomGenerator.nextInt(areaWidth);
			}
		}
		// The offset is added only when drawing; positions stay in wallpaper space, and fixed
		// sprites still scroll.
		c.drawBitmap(bitmap, xPosition + offset, yPosition, null);
	}

	public boolean isTrajectoryRandom() {
		return parameters.isTrajectoryRandom();
	}

	public SpriteType getSpriteType() {
		return parameters.getSpriteType();
	}

	public float getXPosition() {
		return xPosition;
	}

	public float getYPosition() {
		return yPosition;
	}

	public int getWidth() {
		return bitmap.getWidth();
	}

	public int getHeight() {
		return bitmap.getHeight();
	}

	public int getLayerID() {
		return layerID;
	}

	public void setTempCounter(int tempCounter) {
		this.tempCounter = tempCounter;
	}

	public void setTempXDirection(int tempXDirection) {
		this.tempXDirection = tempXDirection;
	}

	public void setTempYDirection(int tempYDirection) {
		this.tempYDirection = tempYDirection;
	}
}
