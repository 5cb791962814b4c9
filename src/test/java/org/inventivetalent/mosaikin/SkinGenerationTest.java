/*
 * Drives the skin-generation stage end to end through ServerHarness. Each test packs a wall from a
 * generated tile PNG, runs console commands as the player, and then waits on output lines or wall
 * status, since the results arrive after the command line has been handled. Assertions read the
 * in-memory Wall and HeadSkin objects, the cached head PNGs under cache/<wall> and the saved wall
 * file. Failures are forced by editing that cache between packing and generating, and resuming is
 * tested by altering a wall and restarting the server on the same directory.
 */
package org.inventivetalent.mosaikin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.bukkit.entity.ItemDisplay;
import org.inventivetalent.mosaikin.model.HeadSkin;
import org.inventivetalent.mosaikin.model.SkinState;
import org.inventivetalent.mosaikin.model.Wall;
import org.inventivetalent.mosaikin.model.WallStatus;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Uploading the packed heads to the skin service (its stand-in), retrying, cancelling, resuming and the bezel skin. */
class SkinGenerationTest {

	/**
	 * JUnit gives each test a fresh directory, so walls and cache never leak between tests; the
	 * resume test starts two servers on the same one.
	 */
	@TempDir
	Path dir;

	private Path source(int w, int h) throws Exception {
		// Seed 4 fixes the tile colours, and every call rewrites the same src.png.
		return ServerHarness.png(dir.resolve("src.png"), ServerHarness.tiles(w, h, 4));
	}

	@Test
	void generateMakesEveryHeadCompletedAndTheWallReadyWithABossBar() throws Exception {
		try (ServerHarness s = ServerHarness.start(dir)) {
			Wall w = s.packed("g", source(48, 32));
			s.runToEnd("/mosaikin g generate", "Wall 'g' is ready.");
			assertEquals(WallStatus.READY, w.status());
			for (HeadSkin h : w.headSkins()) {
				assertEquals(SkinState.COMPLETED, h.state());
				// textureValue is Base64 text; decoded, it must be JSON that carries a texture URL
				// under SKIN.
				String textures = new String(Base64.getDecoder().decode(h.textureValue()), StandardCharsets.UTF_8);
				assertTrue(textures.contains("\"SKIN\":{\"url\":\"http://textures.minecraft.net/texture/"), textures);
				assertNotNull(h.textureSignature());
				assertNotNull(h.mineskinUuid());
			}
			String out = String.join("\n", s.out);
			assertTrue(out.contains("Steve> [Mosaikin] Wall 'g' is ready."), out);
			// The bar counts from 0 up to the number of heads, so both ends of the count are
			// checked against headSkins().size().
			assertTrue(out.contains("Steve boss bar: Mosaikin: g — generating (0/" + w.headSkins().size() + ")"), out);
			assertTrue(out.contains("Steve boss bar: Mosaikin: g — done (" + w.headSkins().size() + "/"), out);
			// The file is polled instead of being read once, so the check holds whether the save
			// lands before or after the ready message.
			s.await("saved READY", () -> s.wallFile("g").contains("\"status\": \"READY\""));
		}
	}

	@Test
	void aMissingHeadPngErrorsTheWallAndRetryResubmitsOnlyThatHead() throws Exception {
		try (ServerHarness s = ServerHarness.start(dir)) {
			Wall w = s.packed("r", source(48, 32));
			HeadSkin lost = w.headSkins().getFirst();
			// Keeping the bytes before deleting lets the same PNG be put back later, so the retry
			// can succeed.
			Path png = s.dataDir().resolve("cache/r").resolve(lost.pngFile());
			byte[] bytes = Files.readAllBytes(png);
			Files.delete(png);
			s.runToEnd("/mosaikin r generate", "Wall 'r' finished with errors.");
			assertEquals(WallStatus.ERRORED, w.status());
			assertEquals(SkinState.ERRORED, lost.state());
			int others = w.headSkins().size() - 1;
			assertEquals(others, w.headSkins().stream().filter(h -> h.state() == SkinState.COMPLETED).count());
			// A plain generate is refused while any head is errored; only retry resubmits.
			assertTrue(s.runText("mosaikin r generate").contains("has errored heads — use retry"));

			Files.write(png, bytes);
			String texture = w.headSkins().get(1).textureValue();
			// With N heads and one lost, the reply counts 1 to retry and N-1 already completed.
			assertTrue(s.runText("mosaikin r retry").contains("Retrying 1 head(s) (" + others + " already completed)."));
			s.awaitStatus("r", WallStatus.READY);
			assertEquals(SkinState.COMPLETED, lost.state());
			assertEquals(texture, w.headSkins().get(1).textureValue());
		}
	}

	@Test
	void theServiceRefusingASkinErrorsTheHeadAndTheWall() throws Exception {
		try (ServerHarness s = ServerHarness.start(dir)) {
			Wall w = s.packed("bad", source(16, 8));
			HeadSkin head = w.headSkins().getFirst();
			// A blank, fully transparent 32×32 image replaces the head's PNG, which the skin
			// service refuses; the head then keeps no texture.
			ImageIO.write(new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB), "png", s.dataDir().resolve("cache/bad").resolve(head.pngFile()).toFile());
			s.run("mosaikin bad generate");
			s.awaitStatus("bad", WallStatus.ERRORED);
			assertEquals(SkinState.ERRORED, head.state());
			assertEquals(null, head.textureValue());
		}
	}

	@Test
	void cancelDuringTheUploadLeavesTheWallErrored() throws Exception {
		try (ServerHarness s = ServerHarness.start(dir)) {
			// The larger 64×64 source gives the cancel time to arrive while uploads are still
			// running.
			Wall w = s.packed("c", source(64, 64));
			s.run("mosaikin c generate");
			assertTrue(s.runText("mosaikin c cancel").contains("Cancellation signalled."));
			s.awaitStatus("c", WallStatus.ERRORED);
			assertTrue(w.headSkins().stream().anyMatch(h -> h.state() != SkinState.COMPLETED));
			// A second cancel finds the wall no longer generating, which shows the first one ended
			// the run.
			assertTrue(s.runText("mosaikin c cancel").contains("Wall is not currently generating."));
		}
	}

	@Test
	void aGeneratingWallIsResumedAtStartUp() throws Exception {
		try (ServerHarness s = ServerHarness.start(dir)) {
			Wall w = s.packed("resume", source(24, 16));
			// The first head is made to look mid-upload with a job id that the service never
			// issued; the test relies on the server stop saving this state.
			w.headSkins().getFirst().state(SkinState.SUBMITTED);
			w.headSkins().getFirst().jobId("lost-job");
			w.status(WallStatus.GENERATING);
		}
		try (ServerHarness s = ServerHarness.start(dir)) {
			s.awaitStatus("resume", WallStatus.READY);
			HeadSkin first = s.wall("resume").headSkins().getFirst();
			assertEquals(SkinState.COMPLETED, first.state());
			// After the restart the head completes under a new job id, so the unknown job was
			// submitted again rather than awaited.
			assertNotEquals("lost-job", first.jobId());
		}
	}

	@Test
	void prettyEdgeOnAReadySpawnedWallMakesTheBezelSkinAndSpawnsIt() throws Exception {
		try (ServerHarness s = ServerHarness.start(dir)) {
			Wall w = s.ready("edge", source(32, 16));
			s.run("mosaikin edge spawn 0 70 0");
			s.run("mosaikin edge prettyedge on");
			s.await("bezel display", () -> w.prettyEdgeEntity() != null);
			HeadSkin bezel = w.prettyEdgeHeadSkin();
			assertEquals(SkinState.COMPLETED, bezel.state());
			// The bezel colour is derived, not left at 0, and the bezel skin's pixel (8,8) must
			// carry exactly that colour.
			assertNotEquals(0, w.prettyEdgeColorArgb());
			BufferedImage skin = ImageIO.read(s.dataDir().resolve("cache/edge").resolve(bezel.pngFile()).toFile());
			assertEquals(w.prettyEdgeColorArgb(), skin.getRGB(8, 8));
			ItemDisplay display = (ItemDisplay) org.bukkit.Bukkit.getEntity(w.prettyEdgeEntity());
			assertTrue(display.getScoreboardTags().contains("mosaikin_bezel_edge"));
			// 4×2 cells at density 16, 0.5 cells past each edge by default; then 2 cells, live.
			assertEquals(5f, display.getTransformation().getScale().x, 1e-5f);
			s.run("mosaikin edge edgethickness 2");
			assertEquals(8f, display.getTransformation().getScale().x, 1e-5f);

			s.run("mosaikin edge edgecolor #102030");
			// A new colour yields a new HeadSkin object (checked by identity) that must complete
			// and get a display before the checks run.
			s.await("recoloured bezel", () -> w.prettyEdgeHeadSkin() != null && w.prettyEdgeHeadSkin() != bezel
					&& w.prettyEdgeHeadSkin().state() == SkinState.COMPLETED && w.prettyEdgeEntity() != null);
			assertEquals(0xFF102030, w.prettyEdgeColorArgb());
			// Exactly one tagged bezel display must remain, so the old one was removed when the
			// recoloured one spawned.
			assertEquals(1, s.displays().stream().filter(d -> d.getScoreboardTags().contains("mosaikin_bezel_edge")).count());
		}
	}
}
