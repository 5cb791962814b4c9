/*
 * Drives the image side of walls end to end: a ServerHarness is started in a temporary directory,
 * commands are run as text, and most tests wait for the wall to reach PACKED before reading the
 * Wall model, the saved wall JSON and the PNGs under the data directory's cache folder. Remote
 * sources come from a loopback HttpServer, and counting the requests it receives shows which URLs
 * were fetched and which redirects were followed. The last three tests call ImageProcessor,
 * ChunkExtractor and GifDecoder directly, with no harness, to pin the fit, transparency and GIF
 * disposal rules that packing builds on.
 */
package org.inventivetalent.mosaikin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpServer;

import org.inventivetalent.mosaikin.image.ChunkExtractor;
import org.inventivetalent.mosaikin.image.DecodedImage;
import org.inventivetalent.mosaikin.image.GifDecoder;
import org.inventivetalent.mosaikin.image.ImageProcessor;
import org.inventivetalent.mosaikin.model.FitMode;
import org.inventivetalent.mosaikin.model.HeadSkin;
import org.inventivetalent.mosaikin.model.Wall;
import org.inventivetalent.mosaikin.model.WallStatus;
import org.inventivetalent.mosaikin.skin.FaceDebugTint;
import org.inventivetalent.mosaikin.util.Hashing;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Setting the source, packing it, resetting, and the image rules underneath. */
class ImagePipelineTest {

	/**
	 * JUnit makes a fresh directory for each test, and the harness keeps its data directory inside
	 * it, so walls and config do not carry over between tests.
	 */
	@TempDir
	Path dir;

	/**
	 * Opaque image of one colour; TYPE_INT_RGB has no alpha channel, so every pixel reads back
	 * with alpha 255, which the Color.getRGB comparisons below rely on.
	 */
	private static BufferedImage solid(int w, int h, Color c) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(c);
		g.fillRect(0, 0, w, h);
		g.dispose();
		return img;
	}

	@Test
	void confirmPacksAPngIntoSixtyFourPixelHeadPngs() throws Exception {
		try (ServerHarness s = ServerHarness.start(dir)) {
			// A 64x48 source gives an 8x6 grid, so the expected cells are 8 px square (64/8 and
			// 48/6).
			Wall w = s.packed("w", ServerHarness.png(dir.resolve("a.png"), ServerHarness.tiles(64, 48, 1)));
			assertEquals(Wall.SourceType.PNG, w.sourceType());
			assertEquals(8, w.gridCols());
			assertEquals(6, w.gridRows());
			// Cache paths are stored relative to the cache folder and prefixed by the wall name.
			assertEquals("w/frame_0000.png", w.frames().getFirst().cacheFile());
			Path cache = s.dataDir().resolve("cache/w");
			assertTrue(Files.exists(cache.resolve("frame_0000.png")));
			assertFalse(w.headSkins().isEmpty());
			// Every unique head skin is written as a 64x64 skin PNG beside the frame.
			for (HeadSkin h : w.headSkins()) {
				BufferedImage skin = ImageIO.read(cache.resolve(h.pngFile()).toFile());
				assertEquals(64, skin.getWidth());
				assertEquals(64, skin.getHeight());
			}
			// The wall file is checked as text, so the pretty-printed "key": value spacing is part
			// of what is asserted.
			assertTrue(s.wallFile("w").contains("\"status\": \"PACKED\""));
		}
	}

	@Test
	void targetSizeIsPaddedToCellsAndCappedByMaxsize() throws Exception {
		try (ServerHarness s = ServerHarness.start(dir)) {
			Path src = ServerHarness.png(dir.resolve("b.png"), ServerHarness.tiles(100, 60, 2));
			Wall w = s.packed("w", src);
			// Neither side is a multiple of 8, so both are rounded up: 100 becomes 104 (13 cells)
			// and 60 becomes 64 (8 cells).
			assertEquals(104, w.processedWidth());
			assertEquals(64, w.processedHeight());
			// The pack must be reset before the setting changes and a new confirm runs; w is still
			// the same object afterwards, so the new grid is read from it without looking the wall
			// up again.
			s.run("mosaikin w reset confirm");
			s.run("mosaikin w maxsize 4");
			s.run("mosaikin w confirm");
			s.awaitStatus("w", WallStatus.PACKED);
			// With maxsize 4 the 13-cell long side is capped at 4 cells and the short side comes
			// out at 2.
			assertEquals(4, w.gridCols());
			assertEquals(2, w.gridRows());
		}
	}

	@Test
	void animatedGifKeepsItsFramesAndIsCappedToMaxFps() throws Exception {
		try (ServerHarness s = ServerHarness.start(dir)) {
			List<BufferedImage> frames = List.of(solid(16, 16, Color.RED), solid(16, 16, Color.GREEN), solid(16, 16, Color.BLUE),
					solid(16, 16, Color.YELLOW), solid(16, 16, Color.CYAN), solid(16, 16, Color.MAGENTA));
			// A delay argument of 2 gives the 20 ms per frame that the comment below relies on;
			// the two nulls pass no disposal methods or offsets.
			Path gif = ServerHarness.gif(dir.resolve("a.gif"), frames, 2, null, null);
			s.run("mosaikin create g");
			s.run("mosaikin g image " + gif);
			// The reply is kept only as the failure message for the FPS check.
			String out = s.runText("/mosaikin g confirm");
			s.awaitStatus("g", WallStatus.PACKED);
			Wall w = s.wall("g");
			assertEquals(Wall.SourceType.GIF, w.sourceType());
			// 6 frames of 20 ms (50 FPS) under a 20 FPS cap keep frames 0 and 3, 60 ms each.
			assertEquals(2, w.frameCount());
			assertEquals(60, w.frames().get(0).delayMs());
			assertEquals(60, w.frames().get(1).delayMs());
			// The cap notice is searched for in all captured output, not just the confirm reply.
			assertTrue(String.join("\n", s.out).contains("Source is 50.0 FPS; capped to 20 FPS"), out);
			BufferedImage second = ImageIO.read(s.dataDir().resolve("cache").resolve(w.frames().get(1).cacheFile()).toFile());
			// Yellow is source frame 3, so this proves the second kept frame is the fourth source
			// frame, not the second.
			assertEquals(Color.YELLOW.getRGB(), second.getRGB(4, 4));
		}
	}

	@Test
	void localFrameArchiveAppliesItsHintsAndPacksItsFramesInNameOrder() throws Exception {
		try (ServerHarness s = ServerHarness.start(dir)) {
			// The JSON string is stored in the archive as its hints, next to three 24x16 frames:
			// red, green, then blue.
			Path zip = ServerHarness.archive(dir.resolve("f.zip"), "{\"density\": 8, \"playbackSpeed\": 2.5, \"fit\": \"stretch\"}",
					List.of(solid(24, 16, Color.RED), solid(24, 16, Color.GREEN), solid(24, 16, Color.BLUE)));
			s.run("mosaikin create z");
			// The hints are applied and echoed when the source is set, before confirm.
			assertTrue(s.runText("mosaikin z image " + zip).contains("Imported archive hints: density 8 px/block, speed 2.50x, fit stretch"));
			s.run("mosaikin z confirm");
			s.awaitStatus("z", WallStatus.PACKED);
			Wall w = s.wall("z");
			assertEquals(Wall.SourceType.FRAME_ARCHIVE, w.sourceType());
			// The fit hint replaces the wall's fit mode.
			assertEquals(FitMode.STRETCH, w.fitMode());
			assertEquals(3, w.frameCount());
			// The expected delay is 1000/12, which is 83 ms after integer division, a 12 FPS
			// playback rate.
			assertEquals(1000 / 12, w.frames().getFirst().delayMs());
			BufferedImage first = ImageIO.read(s.dataDir().resolve("cache").resolve(w.frames().getFirst().cacheFile()).toFile());
			// A red first frame confirms that frames are taken in name order.
			assertEquals(Color.RED.getRGB(), first.getRGB(1, 1));
			// A plain image carries no hints.
			assertFalse(s.runText("mosaikin z image " + ServerHarness.png(dir.resolve("p.png"), solid(8, 8, Color.RED))).contains("Imported"));
		}
	}

	@Test
	void remoteFrameArchiveIsFetchedOverHttpFromAnAllowlistedHost() throws Exception {
		Path zip = ServerHarness.archive(dir.resolve("r.zip"), "{\"density\": 32}", List.of(solid(16, 8, Color.RED), solid(16, 8, Color.BLUE)));
		// Served on loopback and reached under the host name localhost, which is added to the
		// allowlist below.
		HttpServer http = serve("/r.zip", zip, "application/zip");
		// An archive on the allowlisted host that redirects to one that is not.
		AtomicInteger moved = new AtomicInteger(), offList = new AtomicInteger();
		http.createContext("/moved.zip", ex -> {
			moved.incrementAndGet();
			ex.getResponseHeaders().add("Location", "http://127.0.0.1:" + http.getAddress().getPort() + "/off.zip");
			// A length of -1 sends the response with no body.
			ex.sendResponseHeaders(302, -1);
			ex.close();
		});
		http.createContext("/off.zip", ex -> {
			offList.incrementAndGet();
			ex.sendResponseHeaders(404, -1);
			ex.close();
		});
		try (ServerHarness s = ServerHarness.start(dir)) {
			Path config = s.dataDir().resolve("config.yml");
			// Swaps the default allowlist entry for localhost in the file on disk; the reload
			// makes the change take effect.
			Files.writeString(config, Files.readString(config).replace("- tiles.example", "- localhost"));
			s.run("mosaikin reload");
			String url = "http://localhost:" + http.getAddress().getPort() + "/r.zip";
			s.run("mosaikin create web");
			s.run("mosaikin web image " + url.replace("/r.zip", "/moved.zip"));
			// The peek at a source runs asynchronously, so the test waits until the redirecting
			// URL has been requested once.
			s.await("redirecting archive peeked", () -> moved.get() == 1);
			s.run("mosaikin web image " + url);
			// The density hint of 32 appearing on the wall shows the archive was downloaded and
			// read.
			s.await("remote hints", () -> s.wall("web").density() == 32);
			assertEquals(0, offList.get());
			s.run("mosaikin web confirm");
			s.awaitStatus("web", WallStatus.PACKED);
			assertEquals(Wall.SourceType.FRAME_ARCHIVE, s.wall("web").sourceType());
			assertEquals(2, s.wall("web").frameCount());
		} finally {
			// Stopped in finally so the port is released even when the harness or an assertion
			// fails.
			http.stop(0);
		}
	}

	/** A loopback HTTP server that serves the file at the path. */
	private static HttpServer serve(String path, Path file, String type) throws IOException {
		// Port 0 lets the OS choose a free port, read back through getAddress; a backlog of 0
		// takes the system default.
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext(path, ex -> {
			// The file is read on every request, so each request gets the file's contents as they
			// are at that moment.
			byte[] body = Files.readAllBytes(file);
			ex.getResponseHeaders().add("Content-Type", type);
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		http.start();
		return http;
	}

	@Test
	void urlsOffTheAllowlistAreRefusedUnlessAllowedOnceOrAlways() throws Exception {
		HttpServer http = serve("/pic.png", ServerHarness.png(dir.resolve("pic.png"), ServerHarness.tiles(32, 16, 1)), "image/png");
		try (ServerHarness s = ServerHarness.start(dir)) {
			String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/pic.png";
			s.run("mosaikin create u");
			String refused = s.runText("/mosaikin u image " + url);
			assertTrue(refused.contains("URL not on allowlist: host \"127.0.0.1\" is not on the allowlist"), refused);
			assertTrue(refused.contains("[Allow once] [Allow always]"), refused);
			// A refused URL leaves the wall without a source.
			assertEquals(null, s.wall("u").sourceUrl());

			// The URL allowed once is let through again at confirm, and the flag is saved with the wall.
			assertTrue(s.runText("/mosaikin u image-allow-once " + url).contains("Source set."));
			// The allowed-once URL passes again at confirm; 32x16 px is 4x2 cells of 8 px.
			s.runToEnd("/mosaikin u confirm", "Image packed: 32x16 px (4x2 cells)");
			assertTrue(s.wallFile("u").contains("\"sourceAllowlistOverride\": true"));
			// The override applies only to the URL that was allowed; a different host is still
			// refused.
			assertTrue(s.runText("/mosaikin u image https://pics.example/b.png").contains("URL not on allowlist"));

			assertTrue(s.runText("/mosaikin u image-allow-always https://pics.example/c.png").contains("Added pics.example to config.yml allowlist."));
			assertTrue(Files.readString(s.dataDir().resolve("config.yml")).contains("- pics.example"));
			// Once the host is on the list, the per-wall override flag is cleared.
			assertTrue(s.runText("/mosaikin u image https://pics.example/d.png").contains("Source set."));
			assertFalse(s.wall("u").sourceAllowlistOverride());
		} finally {
			http.stop(0);
		}
	}

	@Test
	void resetClearsThePackButKeepsTheSettings() throws Exception {
		try (ServerHarness s = ServerHarness.start(dir)) {
			s.run("mosaikin create r");
			s.run("mosaikin r density 32");
			Wall w = s.packed("r", ServerHarness.png(dir.resolve("c.png"), ServerHarness.tiles(32, 32, 3)));
			// Without confirm, reset only warns and changes nothing.
			assertTrue(s.runText("mosaikin r reset").contains("This clears packed heads"));
			assertEquals(WallStatus.PACKED, w.status());
			s.run("mosaikin r reset confirm");
			assertEquals(WallStatus.DRAFT, w.status());
			assertTrue(w.headSkins().isEmpty() && w.frames().isEmpty());
			// The grid is zeroed, while density and source survive the reset.
			assertEquals(0, w.gridCols());
			assertEquals(32, w.density());
			assertTrue(w.sourceUrl().endsWith("c.png"));
		}
	}

	@Test
	void debugPngtestWritesTheFaceLegendAndTintStampsMarkers() throws Exception {
		try (ServerHarness s = ServerHarness.start(dir)) {
			// Writes debug-faces.png into the data directory.
			s.run("mosaikin debug pngtest");
			BufferedImage legend = ImageIO.read(s.dataDir().resolve("debug-faces.png").toFile());
			assertEquals(48, legend.getWidth());
			// Pixel (16,0) of the 48 px wide legend must be opaque blue.
			assertEquals(0xFF0000FF, legend.getRGB(16, 0));
			// The tint is global state (FaceDebugTint is queried statically), so finally turns it
			// off even when an assertion fails, keeping later tests untinted.
			try {
				assertTrue(s.runText("mosaikin debug tint 3").contains("Face debug tint: 3px corner marker per face."));
				Wall w = s.packed("t", ServerHarness.png(dir.resolve("d.png"), solid(8, 8, Color.WHITE)));
				BufferedImage skin = ImageIO.read(s.dataDir().resolve("cache/t").resolve(w.headSkins().getFirst().pngFile()).toFile());
				// On a white source the 3 px marker covers skin pixels 8 to 10 on both axes,
				// starting at the corner (8,8), and stops before 11.
				assertEquals(0xFFFF0000, skin.getRGB(8, 8));
				assertEquals(0xFFFF0000, skin.getRGB(10, 10));
				assertEquals(Color.WHITE.getRGB(), skin.getRGB(11, 11));
			} finally {
				s.run("mosaikin debug tint off");
			}
			assertFalse(FaceDebugTint.enabled());
		}
	}

	@Test
	void webpAndTiffSourcesDecode() throws Exception {
		try (ServerHarness s = ServerHarness.start(dir)) {
			// The bytes are a small WebP file; packing it gives a 2-column grid.
			Path webp = Files.write(dir.resolve("t.webp"), Base64.getDecoder().decode("UklGRiYAAABXRUJQVlA4TBkAAAAvD8ABAA8Q87//8x8OxILJ/KU7U4jof+QAAA=="));
			assertEquals(2, s.packed("webp", webp).gridCols());
			Path tiff = dir.resolve("t.tiff");
			// ImageIO writes TIFF through the JDK's built-in plugin; 24x8 px is 3 cells wide.
			ImageIO.write(solid(24, 8, Color.GREEN), "tiff", tiff.toFile());
			Wall w = s.packed("tiff", tiff);
			assertEquals(Wall.SourceType.TIFF, w.sourceType());
			assertEquals(3, w.gridCols());
		}
	}

	@Test
	void fitModesStretchFitOrCropToTheTarget() throws IOException {
		// Columns 0-7 green, 8-23 red, 24-31 blue.
		BufferedImage src = solid(32, 16, Color.RED);
		Graphics2D g = src.createGraphics();
		g.setColor(Color.GREEN);
		g.fillRect(0, 0, 8, 16);
		g.setColor(Color.BLUE);
		g.fillRect(24, 0, 8, 16);
		g.dispose();
		// The 32x16 source has a 2:1 aspect and goes into a 16x16 square, so each mode leaves a
		// different strip visible; the delay array holds one entry for the single frame.
		DecodedImage image = new DecodedImage(List.of(src), new int[] { 0 });
		for (FitMode mode : FitMode.values()) {
			// process returns the written paths, one per frame, named frame_0000.png and so on
			// inside the given folder.
			Path out = ImageProcessor.process(image, new ImageProcessor.Target(16, 16), mode, dir.resolve(mode.name())).getFirst();
			BufferedImage img = ImageIO.read(out.toFile());
			assertEquals(dir.resolve(mode.name()).resolve("frame_0000.png"), out);
			switch (mode) {
				// The whole width is squeezed in, so the green left edge and the blue right edge
				// both reach the corners.
				case STRETCH -> {
					assertEquals(Color.GREEN.getRGB(), img.getRGB(0, 0));
					assertEquals(Color.BLUE.getRGB(), img.getRGB(15, 15));
				}
				// Scaled to 16x8 and centred, which leaves transparent bands in rows 0-3 and 12-15
				// and green at the left of the middle rows.
				case FIT -> {
					assertEquals(0, img.getRGB(8, 1) >>> 24);
					assertEquals(Color.GREEN.getRGB(), img.getRGB(0, 8));
					assertEquals(0, img.getRGB(8, 14) >>> 24);
				}
				// Only source columns 8-23 are kept, and they are all red, so both corners are
				// red.
				case CROP -> {
					assertEquals(Color.RED.getRGB(), img.getRGB(0, 0));
					assertEquals(Color.RED.getRGB(), img.getRGB(15, 15));
				}
			}
		}
	}

	@Test
	void fullyTransparentTilesAreLeftOut() throws IOException {
		// A TYPE_INT_ARGB image starts fully transparent.
		BufferedImage frame = new BufferedImage(16, 8, BufferedImage.TYPE_INT_ARGB);
		// One pixel in the bottom-right corner gets alpha 1, the smallest alpha above zero.
		frame.setRGB(15, 7, 0x01000000);
		Path file = ServerHarness.png(dir.resolve("tr.png"), frame);
		// Asked for 2 columns by 1 row, the frame splits into two 8x8 tiles; only the right one
		// has a pixel that is not fully transparent, so only it is kept.
		List<ChunkExtractor.ChunkImage> chunks = ChunkExtractor.extract(List.of(file), 2, 1);
		assertEquals(1, chunks.size());
		assertEquals(1, chunks.getFirst().chunk().col());
		// The chunk hash is the SHA-256 of the chunk's own ARGB pixels, so identical tiles get the
		// same hash.
		assertEquals(Hashing.sha256OfArgb(chunks.getFirst().argb()), chunks.getFirst().chunk().hash());
		// Frame pixel (15,7) lands at (7,7) inside the second tile with its alpha kept.
		assertEquals(0x01000000, chunks.getFirst().toBufferedImage().getRGB(7, 7));
	}

	@Test
	void gifFramesAreCompositedAsTheirDisposalSays() throws IOException {
		// Four frames with a delay of 10 (100 ms): red 16x16 at the origin, then blue, green and
		// yellow 8x8 patches at (8,8), (0,0) and (0,8), each with the disposal listed.
		Path gif = ServerHarness.gif(dir.resolve("d.gif"),
				List.of(solid(16, 16, Color.RED), solid(8, 8, Color.BLUE), solid(8, 8, Color.GREEN), solid(8, 8, Color.YELLOW)), 10,
				new String[] { "none", "restoreToBackgroundColor", "restoreToPrevious", "none" },
				new int[][] { { 0, 0 }, { 8, 8 }, { 0, 0 }, { 0, 8 } });
		DecodedImage img;
		try (InputStream in = Files.newInputStream(gif)) {
			img = GifDecoder.decode(in);
		}
		assertArrayEquals(new int[] { 100, 100, 100, 100 }, img.frameDelaysMs());
		// Frame 1 draws blue over red in the bottom-right quarter.
		assertEquals(Color.BLUE.getRGB(), img.frames().get(1).getRGB(12, 12));
		assertEquals(Color.GREEN.getRGB(), img.frames().get(2).getRGB(2, 2));
		// Frame 1's restoreToBackgroundColor clears its area before frame 2 is drawn, leaving that
		// area transparent.
		assertEquals(0, img.frames().get(2).getRGB(12, 12) >>> 24);
		BufferedImage last = img.frames().get(3);
		// Frame 2's restoreToPrevious undoes the green, so red shows again at (2,2), with frame
		// 3's yellow at the bottom left.
		assertEquals(Color.RED.getRGB(), last.getRGB(2, 2));
		assertEquals(Color.YELLOW.getRGB(), last.getRGB(2, 12));
		// The width is the 16 px canvas, not the 8 px of the later frames.
		assertEquals(16, img.width());
	}
}
