/*
 * Decodes a GIF into fully composited frames through the JDK's ImageIO GIF reader, reading sizes,
 * offsets, disposal and delay from its standard metadata trees. Each frame is drawn at its offset
 * onto one persistent ARGB canvas the size of the logical screen, and a copy of that canvas
 * becomes the output frame. The canvas is then cleared or rolled back as the frame's disposal
 * method asks, ready for the next frame. The reader is released whatever happens.
 */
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
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;

import org.w3c.dom.Node;

/**
 * Decodes every frame of a GIF, composited on the full logical screen as each frame's disposal
 * method says, with the frame's delay (in ms) from its graphic control extension.
 */
public final class GifDecoder {

	private GifDecoder() {
	}

	public static DecodedImage decode(InputStream in) throws IOException {
		Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("gif");
		if (!readers.hasNext()) throw new IOException("No ImageIO reader registered for GIF");
		ImageReader reader = readers.next();
		try (ImageInputStream iis = ImageIO.createImageInputStream(in)) {
			reader.setInput(iis, false, false);
			// Passing true lets the reader scan the whole stream to count the frames.
			int count = reader.getNumImages(true);
			if (count <= 0) throw new IOException("GIF has no frames");
			int width = 0, height = 0;
			IIOMetadata streamMeta = reader.getStreamMetadata();
			if (streamMeta != null) {
				Node screen = child(streamMeta.getAsTree("javax_imageio_gif_stream_1.0"), "LogicalScreenDescriptor");
				width = intAttr(screen, "logicalScreenWidth", 0);
				height = intAttr(screen, "logicalScreenHeight", 0);
			}
			// A missing or zero logical screen size falls back to the first frame's own size.
			if (width <= 0 || height <= 0) {
				width = reader.getWidth(0);
				height = reader.getHeight(0);
			}

			// This canvas carries the composited state from one frame to the next, so frames must
			// be drawn in index order.
			BufferedImage canvas = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
			List<BufferedImage> frames = new ArrayList<>(count);
			int[] delays = new int[count];
			for (int i = 0; i < count; i++) {
				BufferedImage raw = reader.read(i);
				Node tree = reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
				Node desc = child(tree, "ImageDescriptor");
				int x = intAttr(desc, "imageLeftPosition", 0);
				int y = intAttr(desc, "imageTopPosition", 0);
				Node gce = child(tree, "GraphicControlExtension");
				// A frame without a graphic control extension counts as having no disposal, and
				// its delay falls back to 0, which FpsCap reads as unknown timing.
				String disposal = gce == null ? "none" : attr(gce, "disposalMethod");
				// The delay is stored in hundredths of a second.
				delays[i] = intAttr(gce, "delayTime", 0) * 10;

				// The snapshot is taken before this frame is drawn, so restoring it drops just
				// this frame's pixels.
				BufferedImage previous = "restoreToPrevious".equals(disposal) ? copy(canvas) : null;
				Graphics2D g = canvas.createGraphics();
				g.drawImage(raw, x, y, null);
				g.dispose();
				// A copy is stored because the canvas keeps changing with later frames.
				frames.add(copy(canvas));

				// The frame's rectangle is cleared to transparent rather than filled with a
				// background colour.
				if ("restoreToBackgroundColor".equals(disposal)) {
					Graphics2D clear = canvas.createGraphics();
					clear.setComposite(AlphaComposite.Clear);
					clear.fillRect(x, y, raw.getWidth(), raw.getHeight());
					clear.dispose();
				} else if (previous != null) {
					canvas = previous;
				}
			}
			return new DecodedImage(frames, delays);
		} finally {
			// The reader is disposed even when reading fails; the input stream itself is closed by
			// the try block.
			reader.dispose();
		}
	}

	/**
	 * The Src composite copies alpha as it is instead of blending it onto the new image.
	 */
	private static BufferedImage copy(BufferedImage src) {
		BufferedImage out = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = out.createGraphics();
		g.setComposite(AlphaComposite.Src);
		g.drawImage(src, 0, 0, null);
		g.dispose();
		return out;
	}

	/**
	 * Returns the first direct child with that name, or null when there is none or the parent is
	 * null.
	 */
	private static Node child(Node parent, String name) {
		for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (name.equals(n.getNodeName())) return n;
		}
		return null;
	}

	private static String attr(Node node, String name) {
		Node a = node == null ? null : node.getAttributes().getNamedItem(name);
		return a == null ? null : a.getNodeValue();
	}

	/**
	 * A missing attribute or a value that is not an integer both give the fallback.
	 */
	private static int intAttr(Node node, String name, int fallback) {
		String v = attr(node, name);
		try {
			return v == null ? fallback : Integer.parseInt(v);
		} catch (NumberFormatException e) {
			return fallback;
		}
	}
}
