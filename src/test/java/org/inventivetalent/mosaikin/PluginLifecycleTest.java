/*
 * Checks the plugin's start and stop, its global commands and its wall bookkeeping by starting a
 * ServerHarness in a temporary directory, running commands as text and reading back the replies,
 * wall files and config.yml. Several tests leave the try block to stop the harness and then start
 * a second one on the same directory, so the second block sees only what the first stop saved and
 * the next start loaded. In places a Wall returned by s.wall is changed directly to set up states
 * that no command makes, and the assertions then go through commands or through the files on disk.
 */
package org.inventivetalent.mosaikin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;
import org.inventivetalent.mosaikin.model.HeadSkin;
import org.inventivetalent.mosaikin.model.SkinState;
import org.inventivetalent.mosaikin.model.Wall;
import org.inventivetalent.mosaikin.model.WallStatus;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Start and stop, the global commands and the wall bookkeeping, through the stand-in server. */
class PluginLifecycleTest {

	@TempDir
	Path dir;

	@Test
	void startWritesConfigLoadsWallsAndStopSavesEveryWall() throws Exception {
		try (ServerHarness s = ServerHarness.start(dir)) {
			// On the first start the bundled config.yml resource is written out byte for byte.
			assertEquals(new String(getClass().getClassLoader().getResourceAsStream("config.yml").readAllBytes()),
					Files.readString(s.dataDir().resolve("config.yml")));
			s.run("mosaikin create first");
			// Changed in memory only: the stop must write it.
			s.wall("first").density(5);
		}
		// A second start on the same directory must load the wall from disk.
		try (ServerHarness s = ServerHarness.start(dir)) {
			assertEquals(5, s.wall("first").density());
			assertTrue(s.runText("mosaikin list").contains("first — DRAFT"));
		}
	}

	@Test
	void helpListsTheCommands() throws Exception {
		try (ServerHarness s = ServerHarness.start(dir)) {
			String bare = s.runText("mosaikin");
			assertTrue(bare.contains("/mosaikin create <name>") && bare.contains("/mosaikin <name> spawn [x y z]"), bare);
			// The bare command and help print the same text.
			assertEquals(bare, s.runText("mosaikin help"));
		}
	}

	@Test
	void createSavesDraftAndRefusesBadOrTakenNames() throws Exception {
		try (ServerHarness s = ServerHarness.start(dir)) {
			String created = s.runText("mosaikin create demo");
			assertTrue(created.contains("Created wall 'demo'") && created.contains("Wall: demo  [DRAFT]"), created);
			assertTrue(Files.readString(s.dataDir().resolve("walls/demo.json")).contains("\"status\": \"DRAFT\""));
			// The dot is outside the allowed name characters.
			assertTrue(s.runText("mosaikin create bad.name").contains("Name must be 1-32 chars"));
			// Names clash without regard to case, so DEMO is refused and the wall count stays at
			// 1.
			assertTrue(s.runText("mosaikin create DEMO").contains("already exists"));
			assertEquals(1, s.plugin().walls().all().size());
		}
	}

	@Test
	void listShowsStatusGridFramesAndSpawnStateSlowSortsByCells() throws Exception {
		try (ServerHarness s = ServerHarness.start(dir)) {
			s.run("mosaikin create small");
			s.run("mosaikin create big");
			// The grid and world name are set directly, so no image or spawn is needed.
			s.wall("small").grid(2, 2);
			s.wall("big").grid(8, 4);
			s.wall("big").worldName("world");
			List<String> slow = s.run("mosaikin list slow");
			// slow sorts by cell count: big has 8x4 = 32 cells and small has 2x2 = 4.
			assertTrue(slow.get(0).contains("Walls (2), sorted by heads in world"), slow.get(0));
			// A wall with a world name is listed as spawned.
			assertTrue(slow.get(1).contains("big — DRAFT — 8x4 — spawned"), slow.get(1));
			assertTrue(slow.get(2).contains("small — DRAFT — 2x2 — not spawned"), slow.get(2));
			// The despawned flag wins over a world name that is still set.
			s.wall("big").despawned(true);
			assertTrue(s.runText("mosaikin list").contains("big — DRAFT — 8x4 — not spawned"));
		}
	}

	@Test
	void densityFitAndMaxsizeAreStoredAndSavedOrRefused() throws Exception {
		try (ServerHarness s = ServerHarness.start(dir)) {
			s.run("mosaikin create w");
			s.run("mosaikin w density 8");
			s.run("mosaikin w fit stretch");
			s.run("mosaikin w maxsize 32");
			// Each refused value is rejected before it is stored, so the saved file below still
			// holds 8, STRETCH and 32.
			assertTrue(s.runText("mosaikin w density 300").contains("between 1 and 256"));
			assertTrue(s.runText("mosaikin w fit wide").contains("must be one of"));
			assertTrue(s.runText("mosaikin w maxsize -1").contains("between 0 (unlimited) and 1024"));
			// Saves are written off the command thread, so the file is polled until all three
			// settings appear.
			s.await("async save", () -> {
				String json = s.wallFile("w");
				return json.contains("\"density\": 8") && json.contains("\"fitMode\": \"STRETCH\"") && json.contains("\"maxAxisCells\": 32");
			});
		}
	}

	@Test
	void destroyNeedsConfirmThenDeletesTheWallFile() throws Exception {
		try (ServerHarness s = ServerHarness.start(dir)) {
			s.run("mosaikin create gone");
			// The first change is saved at once, the second is held back by the save throttle.
			s.run("mosaikin gone density 8");
			s.await("first save", () -> s.wallFile("gone").contains("\"density\": 8"));
			s.run("mosaikin gone density 9");
			// Without confirm, destroy only warns and the wall stays registered.
			assertTrue(s.runText("mosaikin gone destroy").contains("This deletes all local data"));
			assertTrue(s.plugin().walls().has("gone"));
			assertTrue(s.runText("mosaikin gone destroy confirm").contains("Destroyed wall 'gone'"));
			assertFalse(s.plugin().walls().has("gone"));
			assertFalse(Files.exists(s.dataDir().resolve("walls/gone.json")));
			// The held-back save must not bring the file back.
			Thread.sleep(3500);
			assertFalse(Files.exists(s.dataDir().resolve("walls/gone.json")));
		}
	}

	@Test
	void cloneDeepCopiesWithItsOwnCacheAndDashboardShowsTheFigures() throws Exception {
		try (ServerHarness s = ServerHarness.start(dir)) {
			Path src = ServerHarness.png(dir.resolve("src.png"), ServerHarness.tiles(64, 48, 0));
			Wall source = s.packed("orig", src);
			// The source built with tiles(64, 48, 0) gives 48 cells that dedupe into 6 heads; the
			// dashboard figures are checked as text.
			String info = s.runText("mosaikin orig info verbose");
			assertTrue(info.contains("Grid:     8x6 (48 cells), 1 frame(s)"), info);
			// No head has been sent for generation yet, so every counter is zero.
			assertTrue(info.contains("Heads:    " + source.headSkins().size() + " unique (0 done, 0 errored, 0 submitted, "), info);
			assertTrue(info.contains("Dedup:    48 chunks → 6 heads → "), info);
			assertTrue(info.contains("Actions: [Generate] [Reset] [Destroy] [Refresh]"), info);

			// The clone keeps the PACKED status but not the placement, so its worldName is null.
			assertTrue(s.runText("mosaikin orig clone copy").contains("Cloned 'orig' → 'copy'"));
			Wall copy = s.wall("copy");
			assertEquals(WallStatus.PACKED, copy.status());
			assertNull(copy.worldName());
			assertEquals(source.headSkins().size(), copy.headSkins().size());
			// The copy is deep: the heads are new objects, and every copied chunk points back at
			// the copied head, not at the original.
			assertNotSame(source.headSkins().getFirst(), copy.headSkins().getFirst());
			assertTrue(copy.headSkins().getFirst().chunks().stream().allMatch(c -> c.head() == copy.headSkins().getFirst()));
			assertEquals("copy/frame_0000.png", copy.frames().getFirst().cacheFile());
			Path cache = s.dataDir().resolve("cache");
			// Frame and head PNGs are copied into the clone's own cache folder, and the frame path
			// is rewritten to copy/.
			assertTrue(Files.exists(cache.resolve("copy/frame_0000.png")));
			assertTrue(Files.exists(cache.resolve("copy").resolve(copy.headSkins().getFirst().pngFile())));
			// Cloning onto a name that is already taken is refused.
			assertTrue(s.runText("mosaikin orig clone copy").contains("already exists"));
		}
	}

	@Test
	void apikeyReloadAndConfigEditTheFileAndPushItToTheParts() throws Exception {
		try (ServerHarness s = ServerHarness.start(dir)) {
			// The current client is kept so the test can show that setting the key builds a new
			// one.
			Object client = s.plugin().skinFactory().client();
			assertTrue(s.runText("mosaikin apikey secret-key").contains("API key updated"));
			// The key is written to config.yml and also pushed into the loaded config.
			assertEquals("secret-key", YamlConfiguration.loadConfiguration(s.dataDir().resolve("config.yml").toFile()).getString("mineskin.apiKey", null));
			assertEquals("secret-key", s.plugin().cfg().apiKey());
			assertNotSame(client, s.plugin().skinFactory().client());

			List<String> all = s.run("mosaikin config");
			// The listing reports 38 keys, and the API key shows only its length, which is 10
			// characters for secret-key.
			assertTrue(all.getFirst().contains("Config (38 keys):"), all.getFirst());
			assertTrue(all.stream().anyMatch(l -> l.contains("mineskin.apiKey = \"<10 chars hidden>\"")));
			assertTrue(s.runText("mosaikin config playback.maxFps").contains("playback.maxFps = 20  (int)"));
			// A set is applied to the live config and written to the file.
			assertTrue(s.runText("mosaikin config walls.regionMerge.maxSize 4").contains("Set walls.regionMerge.maxSize = 4"));
			assertEquals(4, s.plugin().cfg().regionMergeMaxSize());
			assertEquals(4, YamlConfiguration.loadConfiguration(s.dataDir().resolve("config.yml").toFile()).get("walls.regionMerge.maxSize"));
			// Values are parsed against the type of the existing key; unknown keys and list keys
			// are refused.
			assertTrue(s.runText("mosaikin config walls.regionMerge.maxSize four").contains("expected an integer"));
			assertTrue(s.runText("mosaikin config walls.nothing 1").contains("Refusing to create new keys"));
			assertTrue(s.runText("mosaikin config security.urlAllowlist.hosts x").contains("is a list"));
			// respawnOnStart is saved, but the reply says it takes effect only after a restart.
			assertTrue(s.runText("mosaikin config walls.respawnOnStart off").contains("restart for it to take effect"));
			assertEquals(false, s.plugin().getConfig().get("walls.respawnOnStart"));

			Path file = s.dataDir().resolve("config.yml");
			// A hand edit to the file is picked up by reload.
			Files.writeString(file, Files.readString(file).replace("maxFps: 20", "maxFps: 30"));
			assertTrue(s.runText("mosaikin reload").contains("Config reloaded."));
			assertEquals(30, s.plugin().cfg().maxFps());
		}
	}

	@Test
	void tabCompletionOffersWallNamesSubcommandsAndValues() throws Exception {
		try (ServerHarness s = ServerHarness.start(dir)) {
			s.run("mosaikin create demo");
			// Top-level completions mix subcommands and wall names in sorted order.
			assertEquals("Completions: debug, demo", s.runText("tab mosaikin de"));
			// A leading slash is accepted.
			assertEquals("Completions: fit", s.runText("tab /mosaikin demo fi"));
			assertEquals("Completions: crop, fit, stretch", s.runText("tab mosaikin demo fit "));
			assertEquals("Completions: walls.regionMerge.maxSize", s.runText("tab mosaikin config walls.regionMerge.max"));
			// Boolean keys offer true and false.
			assertEquals("Completions: true, false", s.runText("tab mosaikin config walls.respawnOnStart "));
		}
	}

	@Test
	void withoutAutoResumeAGeneratingWallIsDemotedToErrored() throws Exception {
		try (ServerHarness s = ServerHarness.start(dir)) {
			// Set to false in the first run and saved, so the second start does not resume the
			// wall.
			s.run("mosaikin config walls.autoResumeOnStart false");
			s.run("mosaikin create stuck");
			Wall w = s.wall("stuck");
			// A head marked SUBMITTED with a job id and a wall in GENERATING stand for a job that
			// was still in flight at shutdown.
			HeadSkin head = new HeadSkin(UUID.randomUUID(), "h");
			head.state(SkinState.SUBMITTED);
			head.jobId("job-1");
			w.headSkins().add(head);
			w.status(WallStatus.GENERATING);
		}
		try (ServerHarness s = ServerHarness.start(dir)) {
			Wall w = s.wall("stuck");
			// On start the orphaned wall is demoted, and its head is reset to PENDING with the job
			// id dropped.
			assertEquals(WallStatus.ERRORED, w.status());
			assertEquals(SkinState.PENDING, w.headSkins().getFirst().state());
			assertNull(w.headSkins().getFirst().jobId());
			assertTrue(String.join("\n", s.out).contains("Demoted 1 orphan GENERATING wall(s) to ERRORED"));
		}
	}

	@Test
	void schemaOneWallFilesAreMigrated() throws Exception {
		// The data directory is plugins/Mosaikin under the test directory; this file is written
		// before any start.
		Path walls = dir.resolve("plugins/Mosaikin/walls");
		Files.createDirectories(walls);
		// The JSON has no schemaVersion field, and its single entity has frameEnd 0 over three
		// frames.
		Files.writeString(walls.resolve("old.json"), """
				{"name": "old", "status": "DRAFT", "density": 16, "scale": 1.0, "fitMode": "CROP",
				 "frames": [{"index": 0, "delayMs": 100, "cacheFile": "old/a.png"},
				            {"index": 1, "delayMs": 100, "cacheFile": "old/b.png"},
				            {"index": 2, "delayMs": 100, "cacheFile": "old/c.png"}],
				 "headSkins": [], "entities": [{"col": 1, "row": 2, "spanCols": 1, "spanRows": 1,
				   "frameStart": 0, "frameEnd": 0, "entityUuid": "00000000-0000-0000-0000-000000000001"}]}
				""");
		try (ServerHarness s = ServerHarness.start(dir)) {
			// Migration moves frameEnd from 0 to 2, the last index of the three frames.
			assertEquals(2, s.wall("old").entities().getFirst().frameEnd());
		}
		// Checked after the harness closes: the file on disk now carries schemaVersion 2.
		assertTrue(Files.readString(walls.resolve("old.json")).contains("\"schemaVersion\": 2"));
	}
}
