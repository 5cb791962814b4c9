package org.inventivetalent.mosaikin.image;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Generic multi-frame decoder that uses the first {@link ImageIO} reader registered for
 * the given format name ("tiff", "bmp", etc.). Every frame is drawn onto an ARGB canvas
 * sized like the first frame and gets the default delay (at least 10 ms).
 */
public final class MultiFrameImageIoDecoder {

	private MultiFrameImageIoDecoder() {
	}

	public static DecodedImage decode(InputStream in, String formatName, int defaultDelayMs) throws IOException {
		Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName(formatName);
		if (!readers.hasNext()) {
			throw new IOException("No ImageIO reader registered for format: " + formatName);
		}
		ImageReader reader = readers.next();
		try (ImageInputStream iis = ImageIO.createImageInputStream(in)) {
			reader.setInput(iis, false, false);
			// The true flag lets the reader scan the whole stream to count frames. Frame-by-index
			// reads work because setInput above was not limited to seeking forward only.
			int count = reader.getNumImages(true);
			if (count <= 0) {
				throw new IOException("Reader reported 0 frames for " + formatName);
			}
			List<BufferedImage> frames = new ArrayList<>(count);
			int[] delays = new int[count];
			int canvasWidth = reader.getWidth(0);
			int canvasHeight = reader.getHeight(0);
			for (int i = 0; i < count; i++) {
				BufferedImage raw = reader.read(i);
				// Every canvas takes frame 0's size and each frame is drawn at the origin. Larger
				// later frames are cropped, and smaller ones leave transparent margins.
				BufferedImage normalized = new BufferedImage(canvasWidth, canvasHeight, BufferedImage.TYPE_INT_ARGB);
				Graphics2D g = normalized.createGraphics();
				// Src copies each source pixel's alpha instead of blending it with the canvas.
				g.setComposite(AlphaComposite.Src);
				g.drawImage(raw, 0, 0, null);
				g.dispose();
				frames.add(normalized);
				// Every frame gets the same delay, raised to at least 10 ms. For example, a
				// default of 0 yields 10.
				delays[i] = Math.max(10, defaultDelayMs);
			}
			return new DecodedImage(frames, delays);
		} finally {
			reader.dispose();
		}
	}

}
