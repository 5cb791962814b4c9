package org.inventivetalent.mosaikin.image;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.inventivetalent.mosaikin.model.Chunk;
import org.inventivetalent.mosaikin.util.ColorSimilarity;
import org.inventivetalent.mosaikin.util.Hashing;

/**
 * Detects spatiotemporal regions inside video frame grids — squares and non-square axis-aligned rectangles —
 * whose blocks stay similar across a contiguous run of frames, so the underlying 8×8 chunks can be encoded
 * once per frame as a multi-block region.
 *
 * <p>For each candidate {@code (width, height)} span, the grid is scanned in row-major order over aligned
 * regions. A region that is fully populated in every frame is tested frame by frame; every contiguous run of
 * passing frames that is long enough and whose cells are still unclaimed becomes a merged region.</p>
 *
 * <p>Square merges and rectangular merges share the same lattice — a {@code (spanCols, spanRows)} region is
 * skipped when {@code params.rectangular} is false and {@code spanCols != spanRows}. Candidates are tried in
 * the order {@code 8x8, 8x4, 4x8, 4x4, 8x2, 2x8, 4x2, 2x4, 2x2}.</p>
 */
public final class RegionMerger {
	// Widest merges first; each rectangular variant sits next to its transpose.
	private static final int[][] CANDIDATE_SPANS = {
			{ 8, 8 },
			{ 8, 4 }, { 4, 8 },
			{ 4, 4 },
			{ 8, 2 }, { 2, 8 },
			{ 4, 2 }, { 2, 4 },
			{ 2, 2 },
	};

	/**
	 * Tunable inputs to the merger.
	 */
	public static final class Params {
		public final int maxSize;
		public final int similarityThreshold;
		public final double coverageThreshold;
		public final int minMergeRunFrames;
		public final int alphaTolerance;
		public final boolean rectangular;

		/**
		 * @param maxSize              widest span (in cells) any region may take along either axis
		 * @param similarityThreshold  similarity ceiling for "this block matches the region's average"
		 * @param coverageThreshold    fraction of blocks in a frame that must pass for that frame to count
		 * @param minMergeRunFrames    minimum contiguous run length to emit a merged chunk (at least 1); shorter
		 *                             runs fall back to per-cell output
		 * @param alphaTolerance       tolerance passed to {@link ColorSimilarity#alphaEdgeViolation}
		 * @param rectangular          when {@code true}, candidate spans may have unequal column / row counts
		 *                             (e.g. {@code 8×2}); when {@code false}, only square regions merge
		 */
		public Params(int maxSize,
		              int similarityThreshold,
		              double coverageThreshold,
		              int minMergeRunFrames,
		              int alphaTolerance,
		              boolean rectangular) {
			this.maxSize = maxSize;
			this.similarityThreshold = similarityThreshold;
			this.coverageThreshold = coverageThreshold;
			// Runs are at least one frame long, so a zero or negative minimum behaves like 1.
			this.minMergeRunFrames = Math.max(1, minMergeRunFrames);
			this.alphaTolerance = alphaTolerance;
			this.rectangular = rectangular;
		}
	}

	/**
	 * Contiguous run of frames inside a {@code (col, row)} cell or merged region.
	 */
	public static final class Lifetime {
		public final int col;
		public final int row;
		public final int spanCols;
		public final int spanRows;
		public final int frameStart;
		public final int frameEnd;
		public final List<ChunkExtractor.ChunkImage> chunks;

		/**
		 * @param col         source cell column (0-based)
		 * @param row         source cell row (0-based)
		 * @param spanCols    number of cells the lifetime covers horizontally (1 for unmerged cells)
		 * @param spanRows    number of cells the lifetime covers vertically
		 * @param frameStart  first frame index of the run
		 * @param frameEnd    inclusive last frame index of the run
		 * @param chunks      chunks covered by this lifetime, ordered by frame index. For merged regions these
		 *                    are the merged chunks, one per frame; for plain cells these are the original
		 *                    (unmerged) chunk images.
		 */
		public Lifetime(int col,
		                int row,
		                int spanCols,
		                int spanRows,
		                int frameStart,
		                int frameEnd,
		                List<ChunkExtractor.ChunkImage> chunks) {
			this.col = col;
			this.row = row;
			this.spanCols = spanCols;
			this.spanRows = spanRows;
			this.frameStart = frameStart;
			this.frameEnd = frameEnd;
			this.chunks = chunks;
		}

		/**
		 * Any span above 1 in either direction counts as merged; a 1×1 lifetime is always a plain
		 * cell.
		 */
		public boolean isMerged() {return spanCols > 1 || spanRows > 1;}

		/**
		 * frameEnd is inclusive, so a lifetime from frame 3 to frame 3 counts 1 frame.
		 */
		public int frameCount() {return frameEnd - frameStart + 1;}
	}

	/**
	 * Result of a merge pass.
	 *
	 * <p>{@link #chunks} holds one merged chunk per merged region and frame (carrying the merged {@link Chunk}
	 * plus the block-averaged pixels), followed by the original chunks of all unclaimed cells.</p>
	 *
	 * <p>{@link #lifetimes} exposes the region-aware metadata. Unclaimed cells contribute one {@code 1×1}
	 * lifetime per contiguous unclaimed run; merged cells contribute one {@code spanCols×spanRows} lifetime per
	 * merged run. The list is sorted by {@code (row, col, frameStart)}.</p>
	 */
	public static final class Result {
		public final List<ChunkExtractor.ChunkImage> chunks;
		public final List<Lifetime> lifetimes;
		public final int mergedRegions;
		public final int cellsCoveredByMerges;

		/**
		 * @param chunks               chunk list to feed downstream code
		 * @param lifetimes            region lifetimes
		 * @param mergedRegions        number of merged regions actually emitted
		 * @param cellsCoveredByMerges sum of {@code spanCols * spanRows * frameCount} across merged regions
		 */
		Result(List<ChunkExtractor.ChunkImage> chunks,
		       List<Lifetime> lifetimes,
		       int mergedRegions,
		       int cellsCoveredByMerges) {
			this.chunks = chunks;
			this.lifetimes = lifetimes;
			this.mergedRegions = mergedRegions;
			this.cellsCoveredByMerges = cellsCoveredByMerges;
		}
	}

	/**
	 * Run the region detector. Returns a {@link Result} carrying both the chunk list and the
	 * region-aware lifetime metadata.
	 *
	 * <p>The algorithm is greedy: candidate spans are tried from widest to smallest, aligned regions top to
	 * bottom, left to right. For each region that is fully populated in every frame, every contiguous run of
	 * passing frames of at least {@code minMergeRunFrames} (capped at {@code frameCount}) whose cells are not
	 * yet claimed in that run is merged, and its cells are marked as claimed for those frames.</p>
	 *
	 * @param input      chunks emitted by {@link ChunkExtractor} for every {@code (frame, cell)}
	 * @param gridCols   number of cell columns in the per-frame grid
	 * @param gridRows   number of cell rows in the per-frame grid
	 * @param frameCount total number of frames in the grid storage
	 * @param params     merger tunables
	 * @return merge result; {@code chunks} contains either the original input unchanged or the union of
	 * merged chunks plus unmerged originals, and {@code lifetimes} carries the region metadata
	 */
	public Result merge(List<ChunkExtractor.ChunkImage> input,
	                    int gridCols,
	                    int gridRows,
	                    int frameCount,
	                    Params params) {
		// Null params, a maxSize of 1 or less, a grid under 2×2, no frames or empty input return
		// the input list itself as chunks, with per-cell lifetimes only.
		if(params == null || params.maxSize <= 1 || gridCols < 2 || gridRows < 2 || frameCount <= 0 || input.isEmpty()) {
			return new Result(input, fallbackLifetimes(input, frameCount), 0, 0);
		}

		// Index input by (frame, cellIdx) so region assembly is O(span²) per (frame, span) candidate.
		ChunkExtractor.ChunkImage[][] byFrame = new ChunkExtractor.ChunkImage[frameCount][gridCols * gridRows];
		for(ChunkExtractor.ChunkImage ci : input) {
			Chunk c = ci.chunk();
			// Chunks with frame or cell coordinates outside the grid are dropped here and never
			// reach the output, in either merged or per-cell form.
			if(c.frameIndex() < 0 || c.frameIndex() >= frameCount) continue;
			if(c.col() < 0 || c.col() >= gridCols || c.row() < 0 || c.row() >= gridRows) continue;
			// A later chunk for the same (frame, cell) overwrites an earlier one, so only the last
			// duplicate survives.
			byFrame[c.frameIndex()][c.row() * gridCols + c.col()] = ci;
		}

		// Per-frame claim: once a cell is taken by a merged region in a frame, it cannot join another
		// region in that frame.
		boolean[][] claimed = new boolean[frameCount][gridCols * gridRows];
		List<ChunkExtractor.ChunkImage> merged = new ArrayList<>();
		List<Lifetime> lifetimes = new ArrayList<>();
		int mergedRegions = 0;
		int cellsCovered = 0;

		// A minimum run longer than the clip would make every region unmergeable, so the floor is
		// capped at frameCount; a clip of 3 frames with minMergeRunFrames 10 merges runs of 3.
		int effectiveMinRun = Math.min(params.minMergeRunFrames, frameCount);

		for(int[] span : CANDIDATE_SPANS) {
			int sw = span[0];
			int sh = span[1];
			// Spans wider than maxSize or the grid are skipped rather than clipped, so a 6×6 grid
			// never tries 8-wide spans.
			if(sw > params.maxSize || sh > params.maxSize) continue;
			if(sw > gridCols || sh > gridRows) continue;
			if(!params.rectangular && sw != sh) continue;

			// Regions sit on a lattice aligned to the span, so an 8×8 span on a 20-column grid
			// tries roots at columns 0 and 8 only; the 4 trailing columns are left for smaller
			// spans.
			for(int rootRow = 0; rootRow + sh <= gridRows; rootRow += sh) {
				for(int rootCol = 0; rootCol + sw <= gridCols; rootCol += sw) {
					// A region with any missing cell in any frame is never merged, even in frames
					// where all its cells are present, because assembleRegionPixels has no null
					// handling.
					if(!regionIsComplete(byFrame, rootCol, rootRow, sw, sh, gridCols, frameCount)) continue;

					boolean[] passes = framePasses(byFrame, rootCol, rootRow, sw, sh, gridCols, frameCount, params);
					// Left-to-right scan: merge every contiguous passing run that meets the floor and is unclaimed.
					int f = 0;
					while(f < frameCount) {
						if(!passes[f]) {
							f++;
							continue;
						}
						int runStart = f;
						while(f < frameCount && passes[f]) f++;
						int runEnd = f - 1;
						int runLen = runEnd - runStart + 1;
						// The inner loop has already moved f past this run, so skipping here moves
						// on to the next run instead of retrying the same frames.
						if(runLen < effectiveMinRun) continue;
						// Claims are all-or-nothing per run: if any cell in any frame of the run
						// was taken by a wider span, the whole run is dropped, not trimmed to its
						// free frames.
						if(regionHasClaimedInRange(claimed, rootCol, rootRow, sw, sh, gridCols, runStart, runEnd)) continue;

						List<ChunkExtractor.ChunkImage> runChunks = emitMergedChunks(
								merged, byFrame, rootCol, rootRow, sw, sh, gridCols, runStart, runEnd
						);
						markClaimedInRange(claimed, rootCol, rootRow, sw, sh, gridCols, runStart, runEnd);
						lifetimes.add(new Lifetime(rootCol, rootRow, sw, sh, runStart, runEnd, runChunks));
						mergedRegions++;
						// Counts cell-frames, not cells: a 4×2 region merged over 5 frames adds 4
						// * 2 * 5 = 40.
						cellsCovered += sw * sh * runLen;
					}
				}
			}
		}

		// Pass through every unclaimed cell and wrap each contiguous unclaimed run holding chunks as a 1x1 lifetime.
		for(int row = 0; row < gridRows; row++) {
			for(int col = 0; col < gridCols; col++) {
				int cellIdx = row * gridCols + col;
				int f = 0;
				while(f < frameCount) {
					if(claimed[f][cellIdx]) {
						f++;
						continue;
					}
					int runStart = f;
					List<ChunkExtractor.ChunkImage> chunks = new ArrayList<>();
					// A run of unclaimed frames can include frames with no chunk; those are
					// skipped, so frameEnd - frameStart + 1 can exceed the number of chunks in the
					// run.
					while(f < frameCount && !claimed[f][cellIdx]) {
						ChunkExtractor.ChunkImage ci = byFrame[f][cellIdx];
						if(ci != null) {
							// Unmerged originals are appended after every merged chunk, which
							// gives Result.chunks its merged-first order.
							merged.add(ci);
							chunks.add(ci);
						}
						f++;
					}
					int runEnd = f - 1;
					// A run with no chunks at all, such as a cell missing from every unclaimed
					// frame, produces no lifetime.
					if(!chunks.isEmpty()) {
						lifetimes.add(new Lifetime(col, row, 1, 1, runStart, runEnd, chunks));
					}
				}
			}
		}

		// Sort by row-major cell position then frame.
		lifetimes.sort(Comparator.comparingInt((Lifetime l) -> l.row)
				.thenComparingInt(l -> l.col)
				.thenComparingInt(l -> l.frameStart));
		return new Result(merged, lifetimes, mergedRegions, cellsCovered);
	}

	/**
	 * Build lifetimes for the no-op fast paths (invalid params, too small grid, empty input). Groups input
	 * cells by {@code (col, row)}, sorts each group by frame, and emits one {@code 1×1} lifetime per group
	 * spanning its full chunk set.
	 */
	private static List<Lifetime> fallbackLifetimes(List<ChunkExtractor.ChunkImage> input, int frameCount) {
		// Fallback lifetimes ignore frame and grid bounds apart from this check, so out-of-grid
		// chunks still get a lifetime here, unlike in the merge path.
		if(input.isEmpty() || frameCount <= 0) return Collections.emptyList();
		Map<Long, List<ChunkExtractor.ChunkImage>> byCell = new LinkedHashMap<>();
		for(ChunkExtractor.ChunkImage ci : input) {
			Chunk c = ci.chunk();
			// Packs row into the high 32 bits and col into the low 32; masking col stops a
			// negative col from sign-extending over the row bits.
			long k = ((long) c.row() << 32) | (c.col() & 0xFFFFFFFFL);
			byCell.computeIfAbsent(k, x -> new ArrayList<>()).add(ci);
		}
		List<Lifetime> out = new ArrayList<>(byCell.size());
		for(List<ChunkExtractor.ChunkImage> group : byCell.values()) {
			// Sorting by frame makes getFirst and getLast the earliest and latest frames, so the
			// lifetime covers the group's whole frame range even if frames in between are missing.
			group.sort(Comparator.comparingInt(ci -> ci.chunk().frameIndex()));
			ChunkExtractor.ChunkImage first = group.getFirst();
			int col = first.chunk().col();
			int row = first.chunk().row();
			int fs = first.chunk().frameIndex();
			int fe = group.getLast().chunk().frameIndex();
			out.add(new Lifetime(col, row, 1, 1, fs, fe, group));
		}
		out.sort(Comparator.comparingInt((Lifetime l) -> l.row)
				.thenComparingInt(l -> l.col)
				.thenComparingInt(l -> l.frameStart));
		return out;
	}

	private static boolean regionHasClaimedInRange(boolean[][] claimed,
	                                               int rootCol,
	                                               int rootRow,
	                                               int sw,
	                                               int sh,
	                                               int gridCols,
	                                               int frameStart,
	                                               int frameEnd) {
		for(int f = frameStart; f <= frameEnd; f++) {
			boolean[] cf = claimed[f];
			for(int dr = 0; dr < sh; dr++) {
				int base = (rootRow + dr) * gridCols + rootCol;
				for(int dc = 0; dc < sw; dc++) {
					if(cf[base + dc]) return true;
				}
			}
		}
		return false;
	}

	private static boolean regionIsComplete(ChunkExtractor.ChunkImage[][] byFrame,
	                                        int rootCol,
	                                        int rootRow,
	                                        int sw,
	                                        int sh,
	                                        int gridCols,
	                                        int frameCount) {
		for(int f = 0; f < frameCount; f++) {
			for(int dr = 0; dr < sh; dr++) {
				int base = (rootRow + dr) * gridCols + rootCol;
				for(int dc = 0; dc < sw; dc++) {
					if(byFrame[f][base + dc] == null) return false;
				}
			}
		}
		return true;
	}

	private static void markClaimedInRange(boolean[][] claimed,
	                                       int rootCol,
	                                       int rootRow,
	                                       int sw,
	                                       int sh,
	                                       int gridCols,
	                                       int frameStart,
	                                       int frameEnd) {
		for(int f = frameStart; f <= frameEnd; f++) {
			boolean[] cf = claimed[f];
			for(int dr = 0; dr < sh; dr++) {
				int base = (rootRow + dr) * gridCols + rootCol;
				for(int dc = 0; dc < sw; dc++) {
					cf[base + dc] = true;
				}
			}
		}
	}

	private static boolean[] framePasses(ChunkExtractor.ChunkImage[][] byFrame,
	                                     int rootCol,
	                                     int rootRow,
	                                     int sw,
	                                     int sh,
	                                     int gridCols,
	                                     int frameCount,
	                                     Params params) {
		boolean[] out = new boolean[frameCount];
		for(int f = 0; f < frameCount; f++) {
			int[] pixels = assembleRegionPixels(byFrame[f], rootCol, rootRow, sw, sh, gridCols);
			// Transparency short-circuit: checked before the block-wise similarity test.
			if(ColorSimilarity.alphaEdgeViolation(pixels, params.alphaTolerance)) {
				// An alpha violation in any frame disqualifies the region in every frame.
				return new boolean[frameCount];
			}
			double fraction = ColorSimilarity.blockwiseFractionWithinThreshold(
					pixels, 8 * sw, 8 * sh, sw, sh, params.similarityThreshold
			);
			// The frame passes only when the fraction of similar blocks reaches coverageThreshold;
			// a threshold of 0 lets every alpha-clean frame pass.
			if(fraction >= params.coverageThreshold) out[f] = true;
		}
		return out;
	}

	/**
	 * Append one merged chunk per frame in {@code [frameStart..frameEnd]} for this region and return the
	 * emitted chunks ordered by frame so callers can wrap further downstream state (e.g. {@link Lifetime}).
	 */
	private static List<ChunkExtractor.ChunkImage> emitMergedChunks(List<ChunkExtractor.ChunkImage> out,
	                                                                ChunkExtractor.ChunkImage[][] byFrame,
	                                                                int rootCol,
	                                                                int rootRow,
	                                                                int sw,
	                                                                int sh,
	                                                                int gridCols,
	                                                                int frameStart,
	                                                                int frameEnd) {
		List<ChunkExtractor.ChunkImage> emitted = new ArrayList<>(frameEnd - frameStart + 1);
		for(int f = frameStart; f <= frameEnd; f++) {
			int[] pixels = assembleRegionPixels(byFrame[f], rootCol, rootRow, sw, sh, gridCols);
			// The merged chunk holds one averaged pixel per source cell, so an 8×4 region becomes
			// a 32-pixel image, and the hash is taken over that smaller array.
			int[] downsampled = ColorSimilarity.blockAverage(pixels, 8 * sw, 8 * sh, sw, sh);
			String hash = Hashing.sha256OfArgb(downsampled);
			// The merged chunk is rooted at the region's top-left cell, and its span fields record
			// the cells it covers.
			Chunk c = new Chunk(f, rootCol, rootRow, hash);
			c.spanCols(sw);
			c.spanRows(sh);
			ChunkExtractor.ChunkImage ci = new ChunkExtractor.ChunkImage(c, downsampled);
			out.add(ci);
			emitted.add(ci);
		}
		return emitted;
	}

	private static int[] assembleRegionPixels(ChunkExtractor.ChunkImage[] frameCells,
	                                          int rootCol,
	                                          int rootRow,
	                                          int sw,
	                                          int sh,
	                                          int gridCols) {
		// Each source cell is expected to hold exactly 64 ARGB values in row-major order; the copy
		// reads 8 per row for 8 rows.
		int width = 8 * sw;
		int[] out = new int[width * (8 * sh)];
		for(int dr = 0; dr < sh; dr++) {
			for(int dc = 0; dc < sw; dc++) {
				ChunkExtractor.ChunkImage ci = frameCells[(rootRow + dr) * gridCols + (rootCol + dc)];
				int[] cell = ci.argb();
				// Inline 8-pixel row copies — cells are block-local row-major arrays.
				for(int py = 0; py < 8; py++) {
					int srcRow = py * 8;
					// Cell (dc, dr) row py lands at pixel row dr * 8 + py, column dc * 8; with sw
					// = 2, cell (1, 0) row 3 starts at 3 * 16 + 8 = 56.
					int dstRow = (dr * 8 + py) * width + dc * 8;
					System.arraycopy(cell, srcRow, out, dstRow, 8);
				}
			}
		}
		return out;
	}
}
