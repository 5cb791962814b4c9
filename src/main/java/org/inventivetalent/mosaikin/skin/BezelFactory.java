/*
 * Builds a one-color helmet skin for a wall and uploads it to MineSkin. ensureBezel resolves the
 * color, hashes it, and returns at once when the wall's current bezel has that hash, is COMPLETED
 * and has a texture. Otherwise it paints a 64×64 PNG, puts a new HeadSkin on the wall and submits
 * the PNG. The async chain then records the job id, waits for the job, and writes either the
 * texture or ERRORED back to the head. Each state change is saved through persist, which does
 * nothing until attachRepository has supplied a repository.
 */
package org.inventivetalent.mosaikin.skin;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import org.bukkit.plugin.Plugin;
import org.inventivetalent.mosaikin.lib.mineskin.data.JobReference;
import org.inventivetalent.mosaikin.lib.mineskin.data.SkinInfo;
import org.inventivetalent.mosaikin.lib.mineskin.data.Visibility;
import org.inventivetalent.mosaikin.lib.mineskin.exception.MineSkinRequestException;
import org.inventivetalent.mosaikin.lib.mineskin.request.GenerateRequest;
import org.inventivetalent.mosaikin.lib.mineskin.response.QueueResponse;
import org.inventivetalent.mosaikin.model.Face;
import org.inventivetalent.mosaikin.model.HeadSkin;
import org.inventivetalent.mosaikin.model.SkinState;
import org.inventivetalent.mosaikin.model.Wall;
import org.inventivetalent.mosaikin.persistence.WallRepository;

/**
 * Generates the "pretty edge" helmet skin for a wall: a 64×64 MineSkin
 * skin whose every face is the wall's accent color (sampled from the perimeter
 * of its first frame, or a manually chosen override). Stored on
 * {@link Wall#prettyEdgeHeadSkin()}.
 */
public final class BezelFactory {

    private final Logger logger;
    private final SkinFactory skinFactory;
    /**
     * Not final because it is set after construction by attachRepository; while it is null, bezel
     * state changes stay in memory only.
     */
    private WallRepository repo;

    public BezelFactory(Plugin plugin, SkinFactory skinFactory) {
        this.logger = plugin.getLogger();
        this.skinFactory = skinFactory;
    }

    public void attachRepository(WallRepository repo) { this.repo = repo; }

    /**
     * Ensure the wall has a usable bezel skin. Returns a future that completes
     * when the bezel submission has finished. Safe to call repeatedly —
     * already-completed bezels with a matching color are short-circuited.
     */
    public CompletableFuture<Void> ensureBezel(Wall wall, Path cacheRoot) {
        // This check runs before any color sampling or PNG writing, so an unready client leaves
        // the wall's existing bezel untouched.
        if (!skinFactory.isReady()) {
            return CompletableFuture.failedFuture(new IllegalStateException(
                    "MineSkin client not initialized — set an API key with /mosaikin apikey <key>"));
        }
        // resolveColor may write a sampled or fallback color back onto the wall, so this line
        // changes the wall even when the method returns early below.
        int color = resolveColor(wall, cacheRoot);
        String expectedHash = colorHash(color);
        HeadSkin existing = wall.prettyEdgeHeadSkin();
        // The hash depends only on the color, so any color change forces a new skin. A bezel of
        // the same color that is SUBMITTED or ERRORED, or that has no texture value, is also
        // rebuilt.
        if (existing != null && expectedHash.equals(existing.hash())
                && existing.state() == SkinState.COMPLETED
                && existing.textureValue() != null) {
            return CompletableFuture.completedFuture(null);
        }
        Path bezelDir = cacheRoot.resolve(wall.name()).resolve("bezel");
        // Each attempt gets a new random id, which also names the PNG, so files from earlier
        // attempts are not overwritten.
        HeadSkin head = new HeadSkin(UUID.randomUUID(), expectedHash);
        final Path pngPath;
        try {
            pngPath = assembleBezelSkin(head, color, bezelDir);
        } catch (IOException e) {
            return CompletableFuture.failedFuture(e);
        }
        // The new head replaces the previous bezel before submission and is saved right away, so a
        // restart mid-upload still sees the pending head.
        wall.prettyEdgeHeadSkin(head);
        persist(wall);
        return submitBezel(wall, head, pngPath);
    }

    public int resolveColor(Wall wall, Path cacheRoot) {
        String mode = wall.prettyEdgeColorMode();
        // In custom mode the stored value is returned as is, even when it is 0.
        if ("custom".equals(mode)) return wall.prettyEdgeColorArgb();
        // In auto mode a nonzero stored color acts as a cache. For example, once 0xFF336699 has
        // been sampled, later calls return it here without reading the frame again. A stored 0
        // counts as unset.
        if (wall.prettyEdgeColorArgb() != 0) return wall.prettyEdgeColorArgb();
        // auto mode: sample the perimeter of the first frame
        if (!wall.frames().isEmpty()) {
            String cacheFile = wall.frames().getFirst().cacheFile();
            if (cacheFile != null) {
                Path framePng = cacheRoot.resolve(cacheFile);
                try {
                    int sampled = sampleEdgeColor(framePng);
                    wall.prettyEdgeColorArgb(sampled);
                    return sampled;
                } catch (IOException e) {
                    logger.log(Level.WARNING, "Could not sample edge color for wall "
                            + wall.name() + " from " + framePng, e);
                }
            }
        }
        int fallback = 0xFF000000; // opaque black
        wall.prettyEdgeColorArgb(fallback);
        return fallback;
    }

    // -------------------------------------------------------------------------
    // Color sampling
    // -------------------------------------------------------------------------

    /**
     * Average all pixels along the four edges of the frame PNG (top + bottom
     * full-width, left + right interior minus corners). Returns 0xAARRGGBB with
     * alpha forced to opaque.
     */
    static int sampleEdgeColor(Path pngPath) throws IOException {
        BufferedImage img = ImageIO.read(pngPath.toFile());
        if (img == null) throw new IOException("Could not read image: " + pngPath);
        int w = img.getWidth();
        int h = img.getHeight();
        if (w == 0 || h == 0) return 0xFF000000;
        // For a w×h image with h ≥ 2, count ends at 2w + 2(h−2); a 4×3 image gives 8 + 2 = 10
        // pixels. When h is 1, each row pixel is visited twice through {0, 0}, which doubles both
        // the sums and the count, so the average is unchanged. Alpha is ignored, so transparent
        // pixels still add their RGB values.
        long sumR = 0, sumG = 0, sumB = 0;
        int count = 0;
        // top + bottom rows (full width, including corners)
        for (int x = 0; x < w; x++) {
            for (int y : new int[]{0, h - 1}) {
                int argb = img.getRGB(x, y);
                sumR += (argb >> 16) & 0xFF;
                sumG += (argb >> 8) & 0xFF;
                sumB += argb & 0xFF;
                count++;
            }
        }
        // left + right columns (interior only, corners already counted above)
        for (int y = 1; y < h - 1; y++) {
            for (int x : new int[]{0, w - 1}) {
                int argb = img.getRGB(x, y);
                sumR += (argb >> 16) & 0xFF;
                sumG += (argb >> 8) & 0xFF;
                sumB += argb & 0xFF;
                count++;
            }
        }
        if (count == 0) return 0xFF000000;
        // Integer division truncates. Each average stays within 0..255 because every term added to
        // the sum is masked to 8 bits.
        int r = (int) (sumR / count);
        int g = (int) (sumG / count);
        int b = (int) (sumB / count);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    // -------------------------------------------------------------------------
    // Skin assembly — solid color in every face slot
    // -------------------------------------------------------------------------

    private static Path assembleBezelSkin(HeadSkin head, int argb, Path outDir) throws IOException {
        Files.createDirectories(outDir);
        BufferedImage skin = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = skin.createGraphics();
        // The Src composite makes the clear fill replace pixels instead of blending. Everything
        // outside the face rectangles keeps alpha 0.
        g.setComposite(AlphaComposite.Src);
        g.setColor(new Color(0, 0, 0, 0));
        g.fillRect(0, 0, 64, 64);
        // The true flag keeps the alpha of argb, so a custom color with partial alpha is painted
        // with that alpha.
        Color c = new Color(argb, true);
        g.setColor(c);
        for (Face face : Face.values()) {
            g.fillRect(face.u0, face.v0, face.width(), face.height());
        }
        g.dispose();
        Path out = outDir.resolve(head.id() + ".png");
        ImageIO.write(skin, "PNG", out.toFile());
        // The path is recorded relative to the wall's cache directory, as "bezel/<id>.png".
        head.pngFile("bezel/" + out.getFileName());
        return out;
    }

    // -------------------------------------------------------------------------
    // MineSkin submission (single skin)
    // -------------------------------------------------------------------------

    private CompletableFuture<Void> submitBezel(Wall wall, HeadSkin head, Path pngPath) {
        if (!Files.exists(pngPath)) {
            head.state(SkinState.ERRORED);
            persist(wall);
            return CompletableFuture.failedFuture(new IOException("Bezel skin PNG missing: " + pngPath));
        }
        File pngFile = pngPath.toFile();
        GenerateRequest request = GenerateRequest.upload(pngFile)
                .name("mosaikin-bezel")
                .visibility(Visibility.PRIVATE);

        // The stages run in this order: queue the upload, record the job id, wait for completion,
        // load the skin, then apply it. A failure at any stage skips straight to exceptionally.
        return skinFactory.client().queue().submit(request)
                .thenCompose((QueueResponse qr) -> {
                    try {
                        head.jobId(qr.getJob().id());
                        head.state(SkinState.SUBMITTED);
                        persist(wall);
                    } catch (Throwable t) {
                        logger.log(Level.WARNING, "Failed to record bezel job id for wall " + wall.name(), t);
                    }
                    return qr.getJob().waitForCompletion(skinFactory.client())
                            .thenCompose((JobReference ref) -> ref.getOrLoadSkin(skinFactory.client()));
                })
                .thenAccept((SkinInfo skin) -> applyBezelSkin(wall, head, skin))
                .exceptionally(ex -> {
                    if (!isCancellation(ex)) {
                        // Exceptions reaching a later stage arrive wrapped in a
                        // CompletionException, so the MineSkin error is looked for one level down.
                        Throwable cause = ex.getCause();
                        if (cause instanceof MineSkinRequestException mre) {
                            logger.warning("MineSkin rejected bezel for wall " + wall.name()
                                    + ": " + mre.getMessage());
                        } else {
                            logger.log(Level.WARNING, "Bezel generation failed for wall " + wall.name(), ex);
                        }
                        head.state(SkinState.ERRORED);
                        persist(wall);
                    }
                    return null;
                });
    }

    /**
     * Any failure while reading the texture, such as a null part of the response, marks the head
     * ERRORED. The wall is saved in both outcomes.
     */
    private void applyBezelSkin(Wall wall, HeadSkin head, SkinInfo skin) {
        try {
            head.texture(
                    skin.texture().data().value(),
                    skin.texture().data().signature(),
                    skin.uuid());
            head.state(SkinState.COMPLETED);
        } catch (Throwable t) {
            logger.log(Level.WARNING, "Failed to extract bezel texture for wall " + wall.name(), t);
            head.state(SkinState.ERRORED);
        }
        persist(wall);
    }

    private static boolean isCancellation(Throwable ex) {
        // The loop walks the whole cause chain, so a cancellation wrapped in CompletionException
        // is still recognized.
        for (Throwable t = ex; t != null; t = t.getCause()) {
            if (t instanceof CancellationException) return true;
        }
        return false;
    }

    private void persist(Wall wall) {
        if (repo == null) return;
        try {
            repo.saveAsync(wall);
        } catch (Throwable t) {
            logger.log(Level.WARNING, "Failed to persist bezel state for wall " + wall.name(), t);
        }
    }

    static String colorHash(int argb) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // The four ARGB bytes are hashed big-endian, so equal colors always give equal hash
            // strings.
            ByteBuffer buf = ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN);
            buf.putInt(argb);
            return "bezel-sha256:" + HexFormat.of().formatHex(md.digest(buf.array()));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform is required to provide SHA-256, so this branch is not expected
            // to run.
            throw new IllegalStateException(e);
        }
    }
}
