package org.inventivetalent.mosaikin.image;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

/**
 * Drops frames of an animation faster than the configured frame rate. No kept frame is shorter
 * than {@code 1000 / maxFps} ms; each kept frame lasts until the next kept one, so the total
 * length stays.
 */
public final class FpsCap {

	public record Result(DecodedImage image, boolean wasCapped, double sourceFps, int cappedFps) {
	}

	private FpsCap() {
	}

	public static Result applyIfNeeded(DecodedImage image, int maxFps) {
		int[] delays = image.frameDelaysMs();
		int n = image.frames().size();
		long total = 0;
		boolean tooFast = false;
		for (int i = 0; i < n; i++) {
			// A frame without a delay leaves the timing unknown; the default frame rate applies later.
			if (i >= delays.length || delays[i] <= 0) return unchanged(image, maxFps);
			total += delays[i];
			// The long product avoids overflow and tests delay < 1000 / maxFps without division. A
			// maxFps of 0 or less never caps.
			if (maxFps > 0 && delays[i] * (long) maxFps < 1000) tooFast = true;
		}
		// A single frame, or one where no frame is too fast, comes back as it was.
		if (!image.isAnimated() || !tooFast) return unchanged(image, maxFps);

		// For example, maxFps 20 gives 50 ms. Ten 10 ms frames (total 100) keep the frames
		// starting at 0 and 50, each lasting 50 ms.
		double minMs = 1000.0 / maxFps;
		List<Integer> kept = new ArrayList<>();
		List<Long> starts = new ArrayList<>();
		long start = 0;
		for (int i = 0; i < n; i++) {
			// A frame is kept when it starts at least one capped frame after the last kept one and
			// leaves at least one capped frame before the end.
			if (i == 0 || (start - starts.getLast() >= minMs && total - start >= minMs)) {
				kept.add(i);
				starts.add(start);
			}
			start += delays[i];
		}
		List<BufferedImage> frames = new ArrayList<>(kept.size());
		int[] keptDelays = new int[kept.size()];
		for (int k = 0; k < kept.size(); k++) {
			frames.add(image.frames().get(kept.get(k)));
			// The last kept frame runs to the end, so the kept delays always add up to the source
			// total.
			long end = k + 1 < kept.size() ? starts.get(k + 1) : total;
			keptDelays[k] = (int) (end - starts.get(k));
		}
		// The source rate is reported from the original frame count and total.
		return new Result(new DecodedImage(frames, keptDelays), true, sourceFps(n, total), maxFps);
	}

	private static Result unchanged(DecodedImage image, int maxFps) {
		long total = 0;
		// Missing or non-positive delays count as 0. A total of 0 reports a source rate of 0.
		for (int d : image.frameDelaysMs()) total += Math.max(0, d);
		return new Result(image, false, sourceFps(image.frames().size(), total), maxFps);
	}

	private static double sourceFps(int frames, long totalMs) {
		return totalMs <= 0 ? 0 : frames * 1000.0 / totalMs;
	}
}
