package org.inventivetalent.mosaikin.image;

import java.awt.image.BufferedImage;
import java.util.List;

/**
 * A decoded source: its frames, all of one size, and each frame's delay in milliseconds
 * (0 where the source gave none).
 */
public record DecodedImage(List<BufferedImage> frames, int[] frameDelaysMs) {

	/**
	 * Size comes from the first frame; an empty frame list throws here.
	 */
	public int width() { return frames.getFirst().getWidth(); }

	public int height() { return frames.getFirst().getHeight(); }

	/** More than one frame. */
	public boolean isAnimated() { return frames.size() > 1; }
}
