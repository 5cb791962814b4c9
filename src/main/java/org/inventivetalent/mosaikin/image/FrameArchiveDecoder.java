package org.inventivetalent.mosaikin.image;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.inventivetalent.mosaikin.model.FitMode;

/**
 * Decodes a frame archive: a ZIP of frame images, played in entry-name order, with an optional
 * {@value #MANIFEST} entry carrying wall hints:
 * {@code {"density": 16, "playbackSpeed": 1.5, "fit": "crop"}} (each field optional).
 * Frames carry no delay of their own; the wall's default frame rate applies.
 */
public final class FrameArchiveDecoder {

	public static final String MANIFEST = "manifest.json";

	/** Wall hints from the manifest; a null field was not given. */
	public record Params(Integer density, Double playbackSpeed, FitMode fitMode) {
		public static final Params EMPTY = new Params(null, null, null);
	}

	public record Decoded(DecodedImage image, Params params) {
	}

	private FrameArchiveDecoder() {
	}

	public static Decoded decode(InputStream in) throws IOException {
		Params params = Params.EMPTY;
		// A TreeMap orders frames by plain string comparison, so "f10.png" plays before "f2.png".
		// Names need zero-padding to play in numeric order. A repeated entry name keeps only the
		// last image.
		Map<String, BufferedImage> byName = new TreeMap<>();
		try (ZipInputStream zip = new ZipInputStream(in)) {
			for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
				if (e.isDirectory()) continue;
				// On a ZipInputStream this reads only the current entry.
				byte[] bytes = zip.readAllBytes();
				// Only an entry named exactly manifest.json counts. One inside a folder is treated
				// as a frame and fails as not an image.
				if (MANIFEST.equals(e.getName())) {
					params = parseManifest(bytes);
					continue;
				}
				BufferedImage img = ImageIO.read(new ByteArrayInputStream(bytes));
				// A single non-image entry fails the whole archive.
				if (img == null) throw new IOException("Archive entry is not an image: " + e.getName());
				byName.put(e.getName(), img);
			}
		}
		if (byName.isEmpty()) throw new IOException("Frame archive holds no frames");
		List<BufferedImage> frames = new ArrayList<>(byName.size());
		// Frames larger than the first are cut at the right and bottom. Smaller ones leave the
		// rest transparent.
		BufferedImage first = byName.values().iterator().next();
		for (BufferedImage img : byName.values()) {
			// Every frame is drawn onto an ARGB canvas the size of the first one.
			BufferedImage canvas = new BufferedImage(first.getWidth(), first.getHeight(), BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = canvas.createGraphics();
			g.drawImage(img, 0, 0, null);
			g.dispose();
			frames.add(canvas);
		}
		// All delays are 0, which FpsCap treats as unknown timing and leaves unchanged.
		return new Decoded(new DecodedImage(frames, new int[frames.size()]), params);
	}

	/**
	 * Reads entries only until the manifest; {@link Params#EMPTY} when there is none.
	 *
	 * @throws IOException when the stream is not a ZIP archive
	 */
	public static Params peekParams(InputStream in) throws IOException {
		// The stream is not closed here, so the caller still owns it.
		ZipInputStream zip = new ZipInputStream(in);
		ZipEntry e = zip.getNextEntry();
		// An archive with no entries is also rejected here.
		if (e == null) throw new IOException("Not a ZIP archive");
		for (; e != null; e = zip.getNextEntry()) {
			if (MANIFEST.equals(e.getName())) return parseManifest(zip.readAllBytes());
		}
		return Params.EMPTY;
	}

	private static Params parseManifest(byte[] bytes) throws IOException {
		try {
			// A non-object root, a non-numeric field or an unknown fit name all throw
			// RuntimeExceptions, which surface as IOException. "crop" matches CROP after
			// upper-casing in the root locale.
			JsonObject o = JsonParser.parseReader(new InputStreamReader(new ByteArrayInputStream(bytes), StandardCharsets.UTF_8)).getAsJsonObject();
			Integer density = o.has("density") ? o.get("density").getAsInt() : null;
			Double speed = o.has("playbackSpeed") ? o.get("playbackSpeed").getAsDouble() : null;
			FitMode fit = o.has("fit") ? FitMode.valueOf(o.get("fit").getAsString().toUpperCase(Locale.ROOT)) : null;
			return new Params(density, speed, fit);
		} catch (RuntimeException ex) {
			throw new IOException("Invalid " + MANIFEST + ": " + ex.getMessage(), ex);
		}
	}
}
