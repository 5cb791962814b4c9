package org.inventivetalent.mosaikin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemDisplay;
import org.inventivetalent.mosaikin.model.Wall;
import org.inventivetalent.mosaikin.model.WallStatus;

import standin.StandInServer;

/** The stand-in server run the way an operator runs it, with its output captured, and test images. */
final class ServerHarness implements AutoCloseable {
	final Path dir;
	final StandInServer server;
	/**
	 * Server threads may append lines while a test reads them, so a copy-on-write list lets run()
	 * and await() iterate without locking.
	 */
	final List<String> out = new CopyOnWriteArrayList<>();

	private ServerHarness(Path dir) throws Exception {
		this.dir = dir;
		this.server = StandInServer.start(dir, out::add);
	}

	static ServerHarness start(Path dir) throws Exception {
		return new ServerHarness(dir);
	}

	/** Runs a console line ({@code /...} as the player) and returns what it printed meanwhile. */
	List<String> run(String line) {
		// The list only grows, so its size before the command marks where this command's output
		// starts. Lines printed meanwhile by other work are included too.
		int from = out.size();
		server.handle(line);
		// Lines printed after handle() returns, such as those from background work, are left out;
		// runToEnd waits for those.
		return out.stream().skip(from).toList();
	}

	String runText(String line) {
		return String.join("\n", run(line));
	}

	MosaikinPlugin plugin() { return (MosaikinPlugin) server.plugin(); }

	Path dataDir() { return dir.resolve("plugins/Mosaikin"); }

	Wall wall(String name) { return plugin().walls().get(name); }

	/** The wall's saved file, or "" while it is not there. */
	String wallFile(String name) {
		// Any read failure gives "", not only a missing file.
		try {
			return Files.readString(dataDir().resolve("walls/" + name + ".json"));
		} catch (IOException e) {
			return "";
		}
	}

	List<ItemDisplay> displays() {
		List<ItemDisplay> list = new ArrayList<>();
		for (Entity e : server.world().getEntities()) if (e instanceof ItemDisplay d) list.add(d);
		return list;
	}

	/**
	 * Polls every 20 ms for up to 20 s. On timeout the test fails with all output captured so far,
	 * and an interrupt is rethrown unchecked.
	 */
	void await(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20_000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what + "; output:\n" + String.join("\n", out));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	void awaitStatus(String wall, WallStatus status) {
		// The wall may not exist yet, so null is checked before its status. Each call looks the
		// wall up again.
		await(wall + " " + status, () -> wall(wall) != null && wall(wall).status() == status);
	}

	/** Creates a wall from the source and packs it. */
	Wall packed(String name, Path source) {
		// Create and image run from the console. Confirm runs as the player, whose message marks
		// the end of packing.
		run("mosaikin create " + name);
		run("mosaikin " + name + " image " + source);
		runToEnd("/mosaikin " + name + " confirm", "Image packed:");
		return wall(name);
	}

	/** Creates, packs and generates a wall. */
	Wall ready(String name, Path source) {
		packed(name, source);
		runToEnd("/mosaikin " + name + " generate", "Wall '" + name + "' is ready.");
		return wall(name);
	}

	/** Runs a player's line and waits for the message that tells the player its run is over. */
	void runToEnd(String line, String message) {
		// Taken before running, so a message printed inside handle() itself is still found.
		int from = out.size();
		run(line);
		await(message, () -> out.stream().skip(from).anyMatch(l -> l.contains(message)));
	}

	@Override
	public void close() {
		server.stop();
	}

	// ---- test images ----

	/** A w×h image of 8×8 tiles, each its own colour, shifted by the seed. */
	static BufferedImage tiles(int w, int h, int seed) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				// Tile index, e.g. x=8, y=0, seed=4: t = 31 + 0 + 212 = 243, red = 243×67 & 0xFF =
				// 153. Alpha is always 0xFF. Blue also steps by 9 with x inside a tile, so no tile
				// is flat.
				int t = (x / 8) * 31 + (y / 8) * 17 + seed * 53;
				img.setRGB(x, y, 0xFF000000 | ((t * 67) & 0xFF) << 16 | ((t * 131) & 0xFF) << 8 | ((t * 29 + x % 8 * 9) & 0xFF));
			}
		}
		return img;
	}

	static Path png(Path file, BufferedImage img) throws IOException {
		ImageIO.write(img, "png", file.toFile());
		return file;
	}

	/** An animated GIF; each frame with its delay in hundredths of a second and disposal method. */
	static Path gif(Path file, List<BufferedImage> frames, int delayCs, String[] disposal, int[][] offsets) throws IOException {
		// next() throws if no GIF writer is installed.
		ImageWriter w = ImageIO.getImageWritersByFormatName("gif").next();
		try (ImageOutputStream ios = ImageIO.createImageOutputStream(file.toFile())) {
			w.setOutput(ios);
			w.prepareWriteSequence(null);
			for (int i = 0; i < frames.size(); i++) {
				BufferedImage f = frames.get(i);
				// Starts from default metadata for each frame. A null disposal gives "none" for
				// every frame, and null offsets keep the default position. When given, both need
				// an entry per frame.
				IIOMetadata md = w.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(f), null);
				String fmt = md.getNativeMetadataFormatName();
				IIOMetadataNode root = (IIOMetadataNode) md.getAsTree(fmt);
				IIOMetadataNode gce = (IIOMetadataNode) root.getElementsByTagName("GraphicControlExtension").item(0);
				gce.setAttribute("delayTime", Integer.toString(delayCs));
				gce.setAttribute("disposalMethod", disposal == null ? "none" : disposal[i]);
				if (offsets != null) {
					IIOMetadataNode desc = (IIOMetadataNode) root.getElementsByTagName("ImageDescriptor").item(0);
					desc.setAttribute("imageLeftPosition", Integer.toString(offsets[i][0]));
					desc.setAttribute("imageTopPosition", Integer.toString(offsets[i][1]));
				}
				// Edits to the tree take effect only once written back into the metadata.
				md.setFromTree(fmt, root);
				w.writeToSequence(new IIOImage(f, null, md), null);
			}
			w.endWriteSequence();
		}
		return file;
	}

	/** A frame archive with the manifest (or none) and the frames as PNGs. */
	static Path archive(Path file, String manifest, List<BufferedImage> frames) throws IOException {
		try (OutputStream os = Files.newOutputStream(file); ZipOutputStream zip = new ZipOutputStream(os)) {
			// Entries are written last frame first, so a reader cannot take frame order from entry
			// order. The two-digit names sort correctly up to 100 frames.
			for (int i = frames.size() - 1; i >= 0; i--) {
				zip.putNextEntry(new ZipEntry(String.format("frame%02d.png", i)));
				ImageIO.write(frames.get(i), "png", zip);
				zip.closeEntry();
			}
			// A null manifest writes no manifest entry. If present, it comes after the frames.
			if (manifest != null) {
				zip.putNextEntry(new ZipEntry("manifest.json"));
				zip.write(manifest.getBytes());
				zip.closeEntry();
			}
		}
		return file;
	}
}
