/*
 * Unit checks with no server: PluginConfig.load is fed a hand-built YamlConfiguration full of
 * out-of-range values, and a Wall graph is serialised and read back through the Gson from
 * WallJson.create. The round trip asserts object identity and not just equal fields, because after
 * loading each chunk must point back at the HeadSkin that holds it.
 */
package org.inventivetalent.mosaikin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.UUID;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import org.bukkit.configuration.file.YamlConfiguration;
import org.inventivetalent.mosaikin.config.PluginConfig;
import org.inventivetalent.mosaikin.model.Chunk;
import org.inventivetalent.mosaikin.model.Face;
import org.inventivetalent.mosaikin.model.Frame;
import org.inventivetalent.mosaikin.model.HeadSkin;
import org.inventivetalent.mosaikin.model.Wall;
import org.inventivetalent.mosaikin.persistence.WallJson;
import org.junit.jupiter.api.Test;

/** The config clamps and the wall JSON round trip that the jobs rest on. */
class RulesTest {

	@Test
	void configClampsNonsenseValues() {
		YamlConfiguration c = new YamlConfiguration();
		c.set("playback.defaultFps", 30);
		c.set("playback.maxFps", 20);
		c.set("walls.regionMerge.maxSize", 7);
		c.set("walls.regionMerge.similarityThreshold", 999);
		c.set("walls.regionMerge.coverageThreshold", 2.5);
		c.set("limits.maxSourceBytes", 0);
		c.set("walls.prettyEdge.depth", -1.0);
		c.set("security.urlAllowlist.hosts", List.of(" ", " Example.ORG "));
		c.set("security.zipAllowlist.hosts", List.of(" "));
		PluginConfig cfg = PluginConfig.load(c);
		// A defaultFps of 30 above a maxFps of 20 raises maxFps to 30.
		assertEquals(30, cfg.maxFps());
		// maxSize 7 comes back as 4, and further down 0 comes back as 1.
		assertEquals(4, cfg.regionMergeMaxSize());
		// minRunFrames is not set here, yet it is expected to be 30.
		assertEquals(30, cfg.regionMergeMinRunFrames());
		assertEquals(255, cfg.regionMergeSimilarityThreshold());
		assertEquals(1.0, cfg.regionMergeCoverageThreshold());
		// Zero source bytes becomes 1024, and a negative edge depth becomes 0.01.
		assertEquals(1024L, cfg.maxSourceBytes());
		assertEquals(0.01, cfg.prettyEdgeDepth());
		// Hosts are trimmed, lower-cased and stripped of blanks; a list left empty falls back to
		// the two default zip hosts.
		assertEquals(List.of("example.org"), cfg.urlAllowlistHosts());
		assertEquals(List.of("tiles.example", "t.tiles.example"), cfg.zipAllowlistHosts());
		c.set("walls.regionMerge.maxSize", 0);
		assertEquals(1, PluginConfig.load(c).regionMergeMaxSize());
	}

	@Test
	void wallJsonRoundTripRelinksHeadsAndRejectsNewerSchemas() {
		Wall w = new Wall("trip");
		w.frames().add(new Frame(0, 80, "trip/frame_0000.png"));
		w.grid(2, 1);
		HeadSkin head = new HeadSkin(UUID.randomUUID(), "sha256:h");
		Chunk merged = new Chunk(0, 0, 0, "sha256:c");
		// spanCols 2 marks a merged chunk; spanRows is never set and must read back as 1.
		merged.spanCols(2);
		head.addChunk(merged);
		head.addChunk(new Chunk(0, 1, 0, "sha256:d"));
		head.texture("value", "sig", "uuid");
		w.headSkins().add(head);
		HeadSkin bezel = new HeadSkin(UUID.randomUUID(), "bezel");
		bezel.addChunk(new Chunk(0, 0, 0, "x"));
		w.prettyEdgeHeadSkin(bezel);
		w.entities().add(new Wall.EntityRef(0, 0, 2, 1, 0, 0, UUID.randomUUID()));

		Gson gson = WallJson.create();
		// The wall is written out and read back with the same Gson instance.
		Wall back = gson.fromJson(gson.toJson(w), Wall.class);
		HeadSkin h = back.headSkins().getFirst();
		assertEquals(head.id(), h.id());
		// The assertSame checks require each chunk's head to be the loaded HeadSkin instance
		// itself, for the bezel head as well.
		assertSame(h, h.chunks().get(1).head());
		assertEquals(Face.BACK, h.chunks().get(1).face());
		assertEquals(2, h.chunks().getFirst().spanCols());
		assertEquals(1, h.chunks().getFirst().spanRows());
		assertEquals("value", h.textureValue());
		assertSame(back.prettyEdgeHeadSkin(), back.prettyEdgeHeadSkin().chunks().getFirst().head());
		assertEquals(w.entities().getFirst().entityUuid(), back.entities().getFirst().entityUuid());
		assertEquals(80, back.frames().getFirst().delayMs());

		// A schemaVersion of 3 is newer than supported and fails as JsonSyntaxException.
		assertThrows(JsonSyntaxException.class, () -> gson.fromJson("{\"name\":\"n\",\"headSkins\":[],\"schemaVersion\":3}", Wall.class));
	}
}
