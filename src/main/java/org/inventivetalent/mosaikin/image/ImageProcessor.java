package org.inventivetalent.mosaikin.image;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.inventivetalent.mosaikin.model.FitMode;

/**
 * Resizes every frame to the wall's processed size by its fit mode and writes the frames as
 * PNGs directly in the wall's cache directory.
 */
public final class ImageProcessor {

	/** Processed size in pixels. */
	public record Target(int width, int height) {
	}

	private ImageProcessor() {
	}

	/** Returns the written frame PNGs, in frame order. */
	public static List<Path> process(DecodedImage image, Target target, FitMode fit, Path cacheDir) throws IOException {
		Files.createDirectories(cacheDir);
		List<Path> out = new ArrayList<>(image.frames().size());
		for (int i = 0; i < image.frames().size(); i++) {
			BufferedImage resized = resize(image.frames().get(i), target, fit);
			// Zero-padding keeps file names in frame order up to 10000 frames.
			Path file = cacheDir.resolve(String.format("frame_%04d.png", i));
			ImageIO.write(resized, "PNG", file.toFile());
			out.add(file);
		}
		return out;
	}

	static BufferedImage resize(BufferedImage src, Target target, FitMode fit) {
		int tw = target.width();
		int th = target.height();
		int dw = tw, dh = th;
		if (fit != FitMode.STRETCH) {
			double sx = (double) tw / src.getWidth();
			double sy = (double) th / src.getHeight();
			// FIT keeps the whole image inside the target; CROP covers the target.
			double s = fit == FitMode.FIT ? Math.min(sx, sy) : Math.max(sx, sy);
			// At least one pixel each way, even for extreme aspect ratios.
			dw = Math.max(1, (int) Math.round(src.getWidth() * s));
			dh = Math.max(1, (int) Math.round(src.getHeight() * s));
		}
		// The output is always exactly the target size, whatever the fit.
		BufferedImage out = new BufferedImage(tw, th, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = out.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		// Centred: FIT leaves transparent borders, CROP cuts the overhang evenly on both sides.
		g.drawImage(src, (tw - dw) / 2, (th - dh) / 2, dw, dh, null);
		g.dispose();
		return out;
	}
}
