package org.inventivetalent.mosaikin.skin;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import org.inventivetalent.mosaikin.image.ChunkExtractor;
import org.inventivetalent.mosaikin.model.Face;
import org.inventivetalent.mosaikin.model.HeadSkin;

/**
 * Composes the chunk PNGs assigned to a single block into a 64×64 MineSkin
 * texture and writes it to a per-block PNG path inside the cache dir.
 *
 * <p>We only fill the six face quadrants — everything else stays transparent.
 * Bottom faces are stored right-to-left; the assembler mirrors them on draw.
 */
public final class SkinAssembler {

    /**
     * Write a 64×64 skin PNG for {@code head} into {@code outDir}. Returns the
     * path of the resulting file.
     *
     * @param head        the block-skin model; its {@code id} is used as the file name
     * @param chunkImages the chunk PNGs assigned to this block (one per face)
     * @param outDir      where the resulting PNG should be written
     */
    public Path assemble(HeadSkin head, List<ChunkExtractor.ChunkImage> chunkImages, Path outDir) throws IOException {
        Files.createDirectories(outDir);
        BufferedImage skin = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = skin.createGraphics();
        // Src composite clears to transparent and makes chunk pixels replace, not blend with, what
        // lies below.
        g.setComposite(AlphaComposite.Src);
        g.setColor(new Color(0, 0, 0, 0));
        g.fillRect(0, 0, 64, 64);
        for (ChunkExtractor.ChunkImage ci : chunkImages) {
            Face face = ci.chunk().face();
            // Chunks with no face are skipped in both the drawing and the tint pass.
            if (face == null) continue;
            BufferedImage c = ci.toBufferedImage();
            // Swapping u1 and u0 in the destination rectangle makes drawImage flip horizontally.
            if (face == Face.BOTTOM) {
                // bottom-face pixels are stored right-to-left; mirror on paste
                g.drawImage(c,
                        face.u1, face.v0, face.u0, face.v1, // dst rect (mirrored)
                        0, 0, c.getWidth(), c.getHeight(),
                        null);
            } else {
                // Non-bottom chunks are drawn at natural size; a chunk larger than its face spills
                // into neighbouring skin regions.
                g.drawImage(c, face.u0, face.v0, null);
            }
        }
        g.dispose();

        if (FaceDebugTint.enabled()) {
            int t = FaceDebugTint.size();
            for (ChunkExtractor.ChunkImage ci : chunkImages) {
                Face face = ci.chunk().face();
                if (face == null) continue;
                int color = FaceDebugTint.colorFor(face);
                // Marker size is capped to the face size so setRGB stays inside the face
                // rectangle.
                int w = Math.min(t, face.u1 - face.u0);
                int h = Math.min(t, face.v1 - face.v0);
                // marker along the v0 edge; BOTTOM is drawn mirrored, so its marker starts from the u1 side
                int startU = (face == Face.BOTTOM) ? (face.u1 - w) : face.u0;
                for (int dy = 0; dy < h; dy++) {
                    for (int dx = 0; dx < w; dx++) {
                        skin.setRGB(startU + dx, face.v0 + dy, color);
                    }
                }
            }
        }

        Path out = outDir.resolve(head.id() + ".png");
        ImageIO.write(skin, "PNG", out.toFile());
        // Stored path is relative: the output directory's last segment plus the file name.
        head.pngFile(outDir.getFileName() + "/" + out.getFileName());
        return out;
    }
}
