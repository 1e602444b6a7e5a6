package com.torlelin.cloud.v2.dump;

/**
 * Bounds with coordinates; the right and bottom edges are outside, as in DumpNode.containsPoint.
 */
public class Rect implements DumpNode.Bounds {
	private final int minX;
	private final int minY;
	private final int width;
	private final int height;

	private Rect(int minX, int minY, int width, int height) {
		this.minX = minX;
		this.minY = minY;
		this.width = width;
		this.height = height;
	}

	public Rect(DumpNode node) {
		this(node.getX(), node.getY(), node.getWidth(), node.getHeight());
	}

	/**
	 * Smallest rectangle covering both; e.g. (0,0,10,10) with (5,5,10,10) gives (0,0,15,15).
	 */
	public Rect union(Rect other) {
		int x = Math.min(minX, other.minX);
		int y = Math.min(minY, other.minY);
		int maxX = Math.max(minX + width, other.minX + other.width);
		int maxY = Math.max(minY + height, other.minY + other.height);
		return new Rect(x, y, maxX - x, maxY - y);
	}

	@Override
	public boolean hasCoordinates() {
		return true;
	}

	@Override
	public boolean intersects(DumpNode dn) {
		// Strict comparisons: touching edges do not intersect, e.g. a node at x 10 against a rect
		// from 0 with width 10.
		return dn.hasCoordinates()
				&& dn.getX() < minX + width && minX < dn.getX() + dn.getWidth()
				&& dn.getY() < minY + height && minY < dn.getY() + dn.getHeight();
	}

	/**
	 * A node without coordinates is not known to be off screen.
	 */
	@Override
	public boolean isOffScreen(DumpNode dn) {
		return dn.hasCoordinates() && !intersects(dn);
	}

	@Override
	public int getMinX() {
		return minX;
	}

	@Override
	public int getMinY() {
		return minY;
	}

	@Override
	public int getWidth() {
		return width;
	}

	@Override
	public int getHeight() {
		return height;
	}
}
