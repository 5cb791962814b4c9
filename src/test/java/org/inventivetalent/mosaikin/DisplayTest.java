/*
 * Checks the wall display path end to end through a ServerHarness started in the temp directory,
 * then the WallGeometry maths on its own. The command tests spawn, move, identify, play, tune and
 * reload walls, and find their ItemDisplays by the "mosaikin_wall_<name>" scoreboard tag. The
 * geometry tests push head-model points through the display transformation with a JOML matrix and
 * compare where they land with the cells. Tests that change the static tuning in WallGeometry or
 * FaceRotations restore it in a finally block, as that state outlives a single test.
 */
package org.inventivetalent.mosaikin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;
import org.inventivetalent.mosaikin.display.FaceRotations;
import org.inventivetalent.mosaikin.display.WallGeometry;
import org.inventivetalent.mosaikin.model.Face;
import org.inventivetalent.mosaikin.model.Wall;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Spawning walls as item displays, moving and animating them, and the geometry beneath. */
class DisplayTest {

	/**
	 * JUnit supplies a fresh directory for each test; the source images and the harness live
	 * there.
	 */
	@TempDir
	Path dir;

	private Wall readyWall(ServerHarness s, String name, int w, int h) throws Exception {
		// Writes a w × h tile image as a PNG and has the harness make a wall from it and get it
		// ready.
		return s.ready(name, ServerHarness.png(dir.resolve(name + ".png"), ServerHarness.tiles(w, h, 5)));
	}

	private static List<ItemDisplay> tagged(ServerHarness s, String wall) {
		return s.displays().stream().filter(d -> d.getScoreboardTags().contains("mosaikin_wall_" + wall)).toList();
	}

	private static String textureOf(ItemDisplay d) {
		ItemStack item = d.getItemStack();
		// Takes the first profile property's value, which is the texture value HeadItemFactory
		// puts on the head.
		return ((SkullMeta) item.getItemMeta()).getPlayerProfile().getProperties().iterator().next().getValue();
	}

	@Test
	void spawnPlacesOneHeadDisplayPerLifetimeAndDespawnRemovesThem() throws Exception {
		try (ServerHarness s = ServerHarness.start(dir)) {
			Wall w = readyWall(s, "sp", 48, 32);
			assertTrue(s.runText("mosaikin sp spawn 10 64 -5 90 0").contains("Spawned wall 'sp' at 10.0, 64.0, -5.0."));
			List<ItemDisplay> displays = tagged(s, "sp");
			// Only references whose frameStart is 0 are expected to have a display right after
			// spawning.
			assertEquals(w.entities().stream().filter(r -> r.frameStart() == 0).count(), displays.size());
			Set<UUID> refIds = new HashSet<>();
			w.entities().forEach(r -> refIds.add(r.entityUuid()));
			Quaternionf wallRot = new WallGeometry(w).wallRotation();
			for (ItemDisplay d : displays) {
				assertTrue(refIds.contains(d.getUniqueId()));
				// Every display stands at the wall origin and is placed only by its
				// transformation, so x is exactly the spawn x.
				assertEquals(10.0, d.getLocation().getX());
				// The left rotation must be the wall's own rotation, here yaw 90.
				assertTrue(d.getTransformation().getLeftRotation().equals(wallRot, 1e-6f));
				assertTrue(w.headSkins().stream().anyMatch(h -> h.textureValue().equals(textureOf(d))));
			}

			assertTrue(s.runText("mosaikin sp despawn").contains("Despawned wall 'sp'."));
			assertTrue(tagged(s, "sp").isEmpty());
			// Despawning marks the wall but keeps its head skins, so it can be spawned again.
			assertTrue(w.despawned());
			assertFalse(w.headSkins().isEmpty());
		}
	}

	@Test
	void moveRotateAndScaleAreReappliedToEveryDisplay() throws Exception {
		try (ServerHarness s = ServerHarness.start(dir)) {
			Wall w = readyWall(s, "mv", 32, 16);
			s.run("/mosaikin mv spawn");
			// Spawning without coordinates puts the wall at the player's location.
			Location at = s.server.player().getLocation();
			assertEquals(at.getX(), tagged(s, "mv").getFirst().getLocation().getX());
			s.run("mosaikin mv move ~1 ~ ~-2");
			s.run("mosaikin mv rotate 90");
			s.run("mosaikin mv scale 2");
			// The expected rotation is yaw negated about Y, as wallRotation builds it.
			Quaternionf yaw90 = new Quaternionf().rotateY((float) Math.toRadians(-90));
			for (ItemDisplay d : tagged(s, "mv")) {
				assertEquals(at.getX() + 1, d.getLocation().getX(), 1e-9);
				assertEquals(at.getZ() - 2, d.getLocation().getZ(), 1e-9);
				assertTrue(d.getTransformation().getLeftRotation().equals(yaw90, 1e-6f));
			}
			Wall.EntityRef ref = w.entities().getFirst();
			ItemDisplay d = s.plugin().displayManager().findDisplay(w, ref.col(), ref.row(), 0);
			// scaleVectorForRegion gives x = 8 / density × scale / 0.5 × spanCols, so a factor of
			// 2 per column at scale 2 holds when the density is 16.
			assertEquals(2f * ref.spanCols(), d.getTransformation().getScale().x, 1e-5);
		}
	}

	@Test
	void identifyFindsTheCellThePlayerLooksAt() throws Exception {
		try (ServerHarness s = ServerHarness.start(dir)) {
			readyWall(s, "id", 48, 32);
			// The wall sits at z 8 facing back along -z; the player at z 2 with yaw 0 looks along
			// +z, 6 blocks, straight at it.
			s.run("mosaikin id spawn 0.5 64 8 180 0");
			s.run("tp 0.5 62.5 2 0 0");
			assertTrue(s.runText("/mosaikin identify").contains("Looking at wall 'id' — cell (3, 1) ~6.0 blocks away."));
			// Yaw 180 turns the player away from the wall, and without a slash the command comes
			// from the console, which is refused.
			s.run("tp 0.5 62.5 2 180 0");
			assertTrue(s.runText("/mosaikin identify").contains("No Mosaikin wall in your line of sight"));
			assertTrue(s.runText("mosaikin identify").contains("Only players can use /identify."));
		}
	}

	@Test
	void playbackAdvancesTheCellsPausesAndSeeks() throws Exception {
		try (ServerHarness s = ServerHarness.start(dir)) {
			s.run("mosaikin config playback.joinCooldownSeconds 0");
			List<BufferedImage> frames = new ArrayList<>();
			for (int i = 0; i < 4; i++) frames.add(ServerHarness.tiles(16, 8, i * 3));
			Path gif = ServerHarness.gif(dir.resolve("p.gif"), frames, 10, null, null);
			Wall w = s.ready("anim", gif);
			assertEquals(4, w.frameCount());
			s.run("tp 0 64 -3 0 0");
			s.run("mosaikin anim spawn 0 64 0");
			// One lifetime per cell: its head carries the cell's frames on its faces, turned in turn.
			ItemDisplay cell = s.plugin().displayManager().findDisplay(w, 0, 0, 0);
			// The right rotation picks which face of the head shows, so three different rotations
			// prove the cell moved through several frames.
			Set<Quaternionf> seen = new HashSet<>();
			s.await("cells advancing", () -> {
				seen.add(cell.getTransformation().getRightRotation());
				return seen.size() >= 3;
			});

			// Seeking stops playback and shows frame 2, which this cell carries on the face at
			// position 2 of PACK_ORDER.
			s.run("mosaikin anim frame 2");
			assertFalse(w.playing());
			Quaternionf atFrame2 = cell.getTransformation().getRightRotation();
			assertTrue(FaceRotations.of(Face.PACK_ORDER[2]).equals(atFrame2, 1e-6f));
			// After waiting, the rotation must not have changed, as the wall is paused.
			Thread.sleep(400);
			assertEquals(atFrame2, cell.getTransformation().getRightRotation());

			// Facing away pauses it even while playing.
			s.run("tp 0 64 -3 180 0");
			s.run("mosaikin anim play");
			// The first wait lets any frame in flight settle before the second sample checks that
			// nothing moves.
			Thread.sleep(1300);
			Quaternionf still = cell.getTransformation().getRightRotation();
			Thread.sleep(400);
			assertEquals(still, cell.getTransformation().getRightRotation());
			s.run("mosaikin anim pause");
			assertFalse(w.playing());
		}
	}

	@Test
	void debugTuningIsReappliedAndInspectShowsTheCell() throws Exception {
		try (ServerHarness s = ServerHarness.start(dir)) {
			Wall w = readyWall(s, "dbg", 32, 16);
			s.run("mosaikin dbg spawn 0 64 0");
			// A 1×1 reference is chosen so its scale is exactly one cell and the inspect line
			// reads 1.0000.
			Wall.EntityRef ref = w.entities().stream().filter(r -> r.spanCols() == 1).findFirst().orElseThrow();
			ItemDisplay d = s.plugin().displayManager().findDisplay(w, ref.col(), ref.row(), 0);
			Vector3f before = d.getTransformation().getTranslation();
			try {
				assertTrue(s.runText("mosaikin debug center none").contains("re-applied to 1 spawned wall(s)"));
				// Without the (0, -0.25, 0) centre, placeCube no longer subtracts it, so y drops
				// by 0.25 at scale 1 for a face rotation that keeps y.
				assertEquals(before.y - 0.25f, d.getTransformation().getTranslation().y, 1e-5);
				assertTrue(s.runText("mosaikin debug face FRONT 0 90 0").contains("Set FRONT rotation = X=0° Y=90° Z=0°."));
				Face face = s.wall("dbg").headSkins().stream().flatMap(h -> h.chunks().stream())
						.filter(c -> c.col() == ref.col() && c.row() == ref.row()).findFirst().orElseThrow().face();
				// Changing FRONT must be re-applied at once to the right rotation of a cell
				// showing that face.
				assertTrue(d.getTransformation().getRightRotation().equals(FaceRotations.of(face), 1e-6f));
				s.run("mosaikin debug depth off");
				assertFalse(WallGeometry.pinMergedDepth());
			} finally {
				// Resetting all three settings keeps later tests on the defaults even when an
				// assertion above fails.
				s.run("mosaikin debug center reset");
				s.run("mosaikin debug face reset");
				s.run("mosaikin debug depth on");
			}
			// With the defaults back, the translation returns to where it was before tuning.
			assertEquals(before.y, d.getTransformation().getTranslation().y, 1e-5);
			String inspect = s.runText("mosaikin debug inspect dbg " + ref.col() + " " + ref.row());
			assertTrue(inspect.contains("ref: span=1x1 frames=[0..0] uuid=" + d.getUniqueId()), inspect);
			assertTrue(inspect.contains("chunk: span=1x1 face="), inspect);
			assertTrue(inspect.contains("display: scale=(1.0000, 1.0000, 1.0000)"), inspect);
			assertTrue(inspect.contains("itemstack=PLAYER_HEAD valid=true"), inspect);
		}
	}

	@Test
	void restartReusesLiveDisplaysRespawnsMissingOnesAndSweepsDespawnedWalls() throws Exception {
		try (ServerHarness s = ServerHarness.start(dir)) {
			readyWall(s, "keep", 32, 16);
			s.run("mosaikin keep spawn 0 64 0");
			Set<UUID> before = new HashSet<>();
			tagged(s, "keep").forEach(d -> before.add(d.getUniqueId()));
			ItemDisplay lost = tagged(s, "keep").getFirst();
			// Removing one display stands for an entity lost while the server was down.
			lost.remove();

			readyWall(s, "gone", 16, 8);
			s.run("mosaikin gone spawn 50 64 0");
			s.run("mosaikin gone despawn");
			// A stray display carrying the despawned wall's tag must be swept on reload.
			ItemDisplay leftover = s.server.world().spawn(new Location(s.server.world(), 50, 64, 0), ItemDisplay.class,
					e -> e.addScoreboardTag("mosaikin_wall_gone"));

			s.server.reloadPlugin();
			Set<UUID> after = new HashSet<>();
			tagged(s, "keep").forEach(d -> after.add(d.getUniqueId()));
			// After reloading, the count is the same, the lost display has a new UUID and every
			// other display keeps its old one.
			assertEquals(before.size(), after.size());
			assertFalse(after.contains(lost.getUniqueId()));
			after.retainAll(before);
			assertEquals(before.size() - 1, after.size());
			assertFalse(leftover.isValid());
			assertTrue(String.join("\n", s.out).contains("Rehydrated 1 wall(s) (1 needed respawn)."));
		}
	}

	// ---- geometry rules ----

	private static Wall wall(int cols, int rows) {
		Wall w = new Wall("geo");
		w.grid(cols, rows);
		w.origin(0, 0, 0);
		return w;
	}

	/** Where a point of the head model ends up under a display transformation (translation, left, scale, right). */
	private static Vector3f place(Vector3f t, Quaternionf left, Vector3f scale, Quaternionf right, Vector3f p) {
		// The matrix applies the right rotation first, then scale, left rotation and translation,
		// as an item display does.
		return new Matrix4f().translate(t).rotate(left).scale(scale).rotate(right).transformPosition(new Vector3f(p));
	}

	private static final Vector3f CENTRE = WallGeometry.CUBE_CENTER_PRE_DEFAULT;
	/**
	 * Normals in Face declaration order: FRONT +z, BACK -z, RIGHT -x, LEFT +x, TOP +y, BOTTOM -y.
	 */
	private static final Vector3f[] NORMALS = { new Vector3f(0, 0, 1), new Vector3f(0, 0, -1), new Vector3f(-1, 0, 0),
			new Vector3f(1, 0, 0), new Vector3f(0, 1, 0), new Vector3f(0, -1, 0) };

	@Test
	void everyFaceOfEverySpanLandsOnItsCells() {
		Wall w = wall(4, 2);
		WallGeometry g = new WallGeometry(w);
		Quaternionf left = g.wallRotation();
		int[][] spans = { { 1, 1 }, { 2, 1 }, { 2, 2 } };
		for (Face face : Face.values()) {
			Quaternionf right = FaceRotations.of(face);
			Vector3f n = NORMALS[face.ordinal()];
			for (int[] span : spans) {
				Vector3f scale = g.scaleVectorForRegion(span[0], span[1]);
				Vector3f t = g.translationForRegion(1, 0, span[0], span[1], right, scale);
				// The face's centre on the unit head cube, 0.5 blocks wide.
				Vector3f faceCentre = place(t, left, scale, right, new Vector3f(n).mul(0.25f).add(CENTRE));
				// With 0.5-block cells the 4×2 wall spans x from -1 to 1; a 1×1 region at column 1
				// centres at -1 + 1.5 × 0.5 = -0.25, and one row centres at y 0.5 - 0.25 = 0.25.
				float cx = -1f + (1 + span[0] / 2f) * 0.5f;
				float cy = 0.5f - span[1] / 2f * 0.5f;
				assertTrue(faceCentre.equals(new Vector3f(cx, cy, 0), 1e-5f), face + " " + span[0] + "x" + span[1] + " at " + faceCentre);
				Vector3f cubeCentre = place(t, left, scale, right, CENTRE);
				// Pinned depth is one cell of 0.5, so the cube centre sits 0.25 behind the plane.
				assertEquals(-0.25f, cubeCentre.z, 1e-5f, face + " cube must sit behind the plane");
			}
		}
	}

	@Test
	void mergedDepthIsPinnedToOneCellUnlessUnpinned() {
		WallGeometry g = new WallGeometry(wall(4, 4));
		try {
			assertEquals(2f, g.scaleVectorForRegion(2, 2).x, 1e-6f);
			assertEquals(1f, g.scaleVectorForRegion(2, 2).z, 1e-6f);
			WallGeometry.pinMergedDepth(false);
			Vector3f scale = g.scaleVectorForRegion(4, 2);
			// Unpinned, depth is the larger span, max(4, 2) = 4, yet the front face stays on z = 0
			// because the translation pushes the cube back by half its depth.
			assertEquals(4f, scale.z, 1e-6f);
			Vector3f t = g.translationForRegion(0, 0, 4, 2, FaceRotations.of(Face.FRONT), scale);
			Vector3f front = place(t, g.wallRotation(), scale, FaceRotations.of(Face.FRONT), new Vector3f(0, 0, 0.25f).add(CENTRE));
			assertEquals(0f, front.z, 1e-5f);
		} finally {
			WallGeometry.pinMergedDepth(true);
		}
	}

	@Test
	void chunkBoundsAndBezelFollowTheWall() {
		Wall w = wall(64, 2);
		w.origin(20, 64, -40);
		// Cells of 0.5 make the wall 32 blocks wide: x 4..36, z -40.5..-40, widened by one block
		// to x 3..37 and z -41.5..-39, giving chunks 0..2 and -3.
		assertArrayEquals(new int[] { 0, -3, 2, -3 }, WallGeometry.chunkBounds(w));
		w.orientation(90, 0, 0);
		// Yaw 90 swings the width onto z, -57..-23 with the margin, giving chunks -4..-2, while x
		// stays within 19..21.5, chunk 1.
		assertArrayEquals(new int[] { 1, -4, 1, -2 }, WallGeometry.chunkBounds(w));

		WallGeometry.BezelTransform b = new WallGeometry(wall(4, 2)).bezelTransform(0.5, 1.0);
		// Thickness 0.5 adds half a cell on each edge: (4 + 1) × 0.5 / 0.5 = 5 wide, 3 high, and
		// depth 1 cell gives 1.
		assertTrue(b.scale().equals(new Vector3f(5, 3, 1), 1e-5f));
		Vector3f frontCentre = place(b.translation(), b.leftRotation(), b.scale(), b.rightRotation(), new Vector3f(0, 0, 0.25f).add(CENTRE));
		assertEquals(0f, frontCentre.x, 1e-5f);
		// The inset of 0.01 cells puts the bezel's front at -0.005, just behind the cells' faces.
		assertTrue(frontCentre.z < 0 && frontCentre.z > -0.01f, "bezel front just behind the wall: " + frontCentre.z);
		assertNotEquals(0f, b.scale().z);
	}
}
