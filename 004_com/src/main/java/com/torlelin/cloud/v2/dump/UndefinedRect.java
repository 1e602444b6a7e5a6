package com.torlelin.cloud.v2.dump;

/**
 * Bounds with no coordinates: nothing intersects them and nothing is off them.
 */
public final class UndefinedRect implements DumpNode.Bounds {
	/**
	 * The only instance, since the constructor is private.
	 */
	public static final UndefinedRect UNDEFINED_BOUNDING_BOX = new UndefinedRect();

	private UndefinedRect() {
	}

	@Override
	public boolean hasCoordinates() {
		return false;
	}

	@Override
	public boolean intersects(DumpNode dn) {
		return false;
	}

	@Override
	public boolean isOffScreen(DumpNode dn) {
		return false;
	}

	@Override
	public int getMinX() {
		// These zeros are no real position; hasCoordinates tells them apart from a Rect at the
		// origin.
		return 0;
	}

	@Override
	public int getMinY() {
		return 0;
	}

	@Override
	public int getWidth() {
		return 0;
	}

	@Override
	public int getHeight() {
		return 0;
	}
}
