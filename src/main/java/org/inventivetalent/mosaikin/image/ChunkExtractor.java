/*
 * Reads each processed frame PNG back and slices it into a cols × rows grid of 8×8 ARGB tiles,
 * tagging each kept tile with its frame index, column, row and the value of Hashing.sha256OfArgb
 * over its pixels. The list runs frame by frame, row by row within a frame, then column by column,
 * and skips tiles whose every pixel has alpha 0, so it can hold fewer than frames × cols × rows
 * entries.
 */
package org.inventivetalent.mosaikin.image;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.inventivetalent.mosaikin.model.Chunk;
import org.inventivetalent.mosaikin.util.Hashing;

/**
 * Cuts each processed frame into 8×8 tiles. Fully transparent tiles are left out.
 */
public final class ChunkExtractor {

	/** One tile's chunk and its 64 ARGB pixels, row-major. */
	public record ChunkImage(Chunk chunk, int[] argb) {
		/**
		 * Rebuilds the tile as an 8×8 image, reading the array with a scan width of 8.
		 */
		public BufferedImage toBufferedImage() {
			BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB);
			img.setRGB(0, 0, 8, 8, argb, 0, 8);
			return img;
		}
	}

	private ChunkExtractor() {
	}

	public static List<ChunkImage> extract(List<Path> framePaths, int cols, int rows) throws IOException {
		List<ChunkImage> out = new ArrayList<>();
		for (int f = 0; f < framePaths.size(); f++) {
			BufferedImage frame = ImageIO.read(framePaths.get(f).toFile());
			if (frame == null) throw new IOException("Unreadable frame: " + framePaths.get(f));
			for (int row = 0; row < rows; row++) {
				for (int col = 0; col < cols; col++) {
					// The frame must be at least cols × 8 pixels wide and rows × 8 high for this
					// region to lie inside it.
					int[] argb = frame.getRGB(col * 8, row * 8, 8, 8, null, 0, 8);
					if (transparent(argb)) continue;
					out.add(new ChunkImage(new Chunk(f, col, row, Hashing.sha256OfArgb(argb)), argb));
				}
			}
		}
		return out;
	}

	/**
	 * The unsigned shift leaves only the alpha byte, so a pixel such as 0x01000000 gives 1 and
	 * keeps the whole tile.
	 */
	private static boolean transparent(int[] argb) {
		for (int v : argb) {
			if ((v >>> 24) != 0) return false;
		}
		return true;
	}
}
