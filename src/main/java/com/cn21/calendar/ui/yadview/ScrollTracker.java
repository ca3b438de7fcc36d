/*
 * Adds each scroll velocity step to running offsets and posts a Vertex for it through the
 * SdkClient owner. reset posts a ResetMarker the same way. Bit 0x20 in flags marks a reset, and
 * isReset reads it. clearState zeroes the flags, the offsets and the last vertex but posts
 * nothing.
 */
package com.cn21.calendar.ui.yadview;

import sdk.client.core.SdkClient;

public class ScrollTracker {

	private SdkClient owner;

	private int flags = 0;
	private float offsetX;
	private float offsetY;
	private Vertex lastVertex;

	public ScrollTracker(final SdkClient owner) {
		this.owner = owner;
	}

	public float getOffsetX() {
		return offsetX;
	}

	public float getOffsetY() {
		return offsetY;
	}

	public Vertex getLastVertex() {
		return lastVertex;
	}

	public boolean isReset() {
		return (flags & 0x20) != 0;
	}

	public void clearState() {
		flags = 0;
		offsetX = 0;
		offsetY = 0;
		lastVertex = null;
	}

	public void reset() {
		// Replaces all flags with the reset bit and leaves the offsets as they are.
		flags = 0x20;
		owner.post(new ResetMarker());
	}

	public void move(float x, float y, float vX, float vY) {
		// Offsets sum every vX and vY since the last clearState: moves of 3 then 4 give offsetX 7.
		offsetX += vX;
		offsetY += vY;
		lastVertex = new Vertex(x, y, vX, vY, offsetX, offsetY);
		owner.post(lastVertex);

	}

	public static class ResetMarker {
	}

	public static class Vertex {
		private float x;
		private float y;

		/**
		 * Only x and y are stored; getters exist for those two alone.
		 */
		public Vertex(float x, float y, float vX, float vY, float oX, float oY) {
			this.x = x;
			this.y = y;
		}

		public float getX() {
			return x;
		}

		public float getY() {
			return y;
		}
	}
}
