package org.inventivetalent.mosaikin.skin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.inventivetalent.mosaikin.image.ChunkExtractor;
import org.inventivetalent.mosaikin.image.RegionMerger;
import org.inventivetalent.mosaikin.model.Chunk;
import org.inventivetalent.mosaikin.model.Face;
import org.inventivetalent.mosaikin.model.HeadSkin;
import org.inventivetalent.mosaikin.model.Wall;
import org.inventivetalent.mosaikin.util.Hashing;

/**
 * Packs chunks into heads of six faces, deduplicating identical heads across the wall.
 *
 * <p>Two packing modes:
 * <ul>
 *   <li><b>Static mode</b> — packs all chunks as a single group in row-major order.</li>
 *   <li><b>Animated mode</b> — packs one group per lifetime, ordered by (row, col,
 *       frameStart). {@link #packGroup(List, Map, Map)} is called for each group
 *       sequentially, with the dedup map carrying across groups so identical heads
 *       collapse to an existing head.</li>
 * </ul>
 */
public final class SkinPacker {

    public static final class Result {
        public final List<HeadSkin> heads;
        public final Map<UUID, List<ChunkExtractor.ChunkImage>> chunkImagesByHead;
        Result(List<HeadSkin> heads, Map<UUID, List<ChunkExtractor.ChunkImage>> img) {
            this.heads = heads; this.chunkImagesByHead = img;
        }
    }

    /**
     * Pack chunks into the wall. The shape depends on whether the wall is animated:
     * <ul>
     *   <li>Static (single frame): one packing call covering all chunks.</li>
     *   <li>Animated (multi-frame): chunks are grouped per (col, row) cell, each cell
     *       becoming a 1×1 lifetime carrying all of its frames in frame order.</li>
     * </ul>
     */
    public Result pack(Wall wall, List<ChunkExtractor.ChunkImage> chunkImages) {
        if (wall.isAnimated()) {
            return packAnimated(wall, buildCellLifetimes(chunkImages));
        }
        return packStatic(wall, chunkImages);
    }

    /**
     * Pack pre-merged lifetimes. For an animated wall each lifetime is packed as its own
     * group; otherwise all lifetimes' chunks are flattened and packed statically.
     */
    public Result packByLifetime(Wall wall, List<RegionMerger.Lifetime> lifetimes) {
        if (!wall.isAnimated()) {
            // Single-frame image: flatten all chunks into one static group.
            List<ChunkExtractor.ChunkImage> flat = new ArrayList<>();
            for (var lt : lifetimes) flat.addAll(lt.chunks);
            return packStatic(wall, flat);
        }
        return packAnimated(wall, lifetimes);
    }

    private Result packStatic(Wall wall, List<ChunkExtractor.ChunkImage> chunkImages) {
        List<ChunkExtractor.ChunkImage> ordered = new ArrayList<>(chunkImages);
        // Row-major order fixes which six chunks share a head; changing the order changes every
        // head hash.
        ordered.sort(Comparator.comparingInt((ChunkExtractor.ChunkImage ci) -> ci.chunk().row())
                .thenComparingInt(ci -> ci.chunk().col()));
        return packGroups(wall, List.of(ordered));
    }

    private Result packAnimated(Wall wall, List<RegionMerger.Lifetime> lifetimes) {
        List<RegionMerger.Lifetime> ordered = new ArrayList<>(lifetimes);
        // Sorting makes head order deterministic, so the same input always packs into the same
        // slices and hashes.
        ordered.sort(Comparator.comparingInt((RegionMerger.Lifetime l) -> l.row)
                .thenComparingInt(l -> l.col)
                .thenComparingInt(l -> l.frameStart));
        List<List<ChunkExtractor.ChunkImage>> perLifetime = new ArrayList<>(ordered.size());
        for (var lt : ordered) perLifetime.add(lt.chunks);
        return packGroups(wall, perLifetime);
    }

    /**
     * Convert a flat list of per-frame chunk images into per-(col, row)-cell lifetimes
     * for the animated packer. Each cell's chunks are sorted by frame index, and the
     * lifetime spans from the first to the last frame the cell appears in.
     */
    private static List<RegionMerger.Lifetime> buildCellLifetimes(
            List<ChunkExtractor.ChunkImage> chunkImages) {
        // Group chunk images by exact (col, row) — every frame's chunk with the same
        // position belongs to the same cell.
        Map<Long, List<ChunkExtractor.ChunkImage>> byCell = new HashMap<>();
        for (var ci : chunkImages) {
            // Packs row into the high 32 bits and col into the low 32; masking col keeps a
            // negative col from sign-extending over the row bits. For row 2, col 5 the key is
            // 0x0000000200000005.
            long key = ((long) ci.chunk().row() << 32) | (ci.chunk().col() & 0xFFFFFFFFL);
            byCell.computeIfAbsent(key, k -> new ArrayList<>()).add(ci);
        }

        // Each cell becomes a 1×1 lifetime carrying all its chunks in frame order.
        List<RegionMerger.Lifetime> out = new ArrayList<>(byCell.size());
        for (var entry : byCell.entrySet()) {
            var group = entry.getValue();
            group.sort(Comparator.comparingInt(ci -> ci.chunk().frameIndex()));
            // The int cast keeps the low 32 bits, giving back col including its sign; the
            // arithmetic shift below restores row.
            int col = (int) (long) entry.getKey();
            int row = (int) (entry.getKey() >> 32);
            // The group is sorted by frame index just above, so its first and last entries give
            // the span; a cell is never empty because it was created by adding a chunk.
            int fs = group.get(0).chunk().frameIndex();
            int fe = group.get(group.size() - 1).chunk().frameIndex();
            out.add(new RegionMerger.Lifetime(col, row, 1, 1, fs, fe, group));
        }
        return out;
    }

    /**
     * Shared core: pack each group's chunks sequentially through the same dedup map,
     * then replace the wall's head list with the unique heads and record the head count
     * before dedup.
     */
    private Result packGroups(Wall wall, List<List<ChunkExtractor.ChunkImage>> groups) {
        Map<String, HeadSkin> headDedup = new HashMap<>();
        Map<UUID, List<ChunkExtractor.ChunkImage>> chunkImagesByHead = new HashMap<>();
        int preDedupHeads = 0;
        for (List<ChunkExtractor.ChunkImage> group : groups) {
            // Ceiling division: for 13 chunks, (13+5)/6 = 3 heads, counted before any dedup.
            preDedupHeads += (group.size() + 5) / 6;
            packGroup(group, headDedup, chunkImagesByHead);
        }
        List<HeadSkin> unique = new ArrayList<>(headDedup.values());
        // Locks the wall so the clear and the refill are applied together for other code
        // synchronizing on the same wall.
        synchronized (wall) {
            wall.headSkins().clear();
            wall.headSkins().addAll(unique);
            wall.preDedupHeadCount(preDedupHeads);
        }
        return new Result(unique, chunkImagesByHead);
    }

    /** Pack one group's chunks, in the given order, into heads using the shared dedup map. */
    private void packGroup(List<ChunkExtractor.ChunkImage> ordered,
                           Map<String, HeadSkin> headDedup,
                           Map<UUID, List<ChunkExtractor.ChunkImage>> chunkImagesByHead) {

        // Pack into heads of 6 chunks. A head's identity is the hash of its six face
        // hashes (missing faces count as "empty"); an identical head is reused.
        for (int i = 0; i < ordered.size(); i += 6) {
            int end = Math.min(i + 6, ordered.size());
            List<ChunkExtractor.ChunkImage> slice = ordered.subList(i, end);

            List<String> facePart = new ArrayList<>(6);
            for (int j = 0; j < 6; j++) {
                // A short final slice pads with "empty", so a 4-chunk tail hashes differently from
                // any full head that shares those four faces.
                facePart.add(j < slice.size() ? slice.get(j).chunk().hash() : "empty");
            }
            String headHash = Hashing.sha256OfStrings(facePart);

            HeadSkin existing = headDedup.get(headHash);
            // A duplicate head gets the new chunks added to its chunk list with faces assigned by
            // position, but chunkImagesByHead keeps only the first occurrence's images.
            if (existing != null) {
                for (int j = 0; j < slice.size(); j++) {
                    Chunk c = slice.get(j).chunk();
                    c.face(Face.PACK_ORDER[j]);
                    c.head(existing);
                    existing.chunks().add(c);
                }
            } else {
                // Only the first occurrence of each hash creates a HeadSkin, so heads that look
                // the same anywhere on the wall, across groups too, share one upload.
                HeadSkin head = new HeadSkin(UUID.randomUUID(), headHash);
                for (var ci : slice) head.addChunk(ci.chunk());
                headDedup.put(headHash, head);
                chunkImagesByHead.put(head.id(), new ArrayList<>(slice));
            }
        }
    }
}
