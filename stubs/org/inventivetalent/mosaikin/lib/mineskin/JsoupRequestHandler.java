/* Stand-in for the skin-service client and the service behind it: a small replacement written for this project that does the service's work in-process. */
package org.inventivetalent.mosaikin.lib.mineskin;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.inventivetalent.mosaikin.lib.mineskin.data.JobInfo;
import org.inventivetalent.mosaikin.lib.mineskin.data.JobReference;
import org.inventivetalent.mosaikin.lib.mineskin.data.SkinInfo;
import org.inventivetalent.mosaikin.lib.mineskin.exception.MineSkinRequestException;
import org.inventivetalent.mosaikin.lib.mineskin.request.GenerateRequest;
import org.inventivetalent.mosaikin.lib.mineskin.response.QueueResponse;

/**
 * The service, in-process: it checks each upload, queues a job for it and signs it a little
 * later. A texture's skin URL is derived from the skin's pixels, so identical skins give
 * identical textures; the signature is marked as this stand-in's own, as no game server signs it.
 */
public final class JsoupRequestHandler {
    /** How long signing one skin takes. */
    private static final long SIGNING_MS = 100;

    private final Map<String, CompletableFuture<SkinInfo>> jobs = new ConcurrentHashMap<>();
    private final Map<String, SkinInfo> skins = new ConcurrentHashMap<>();

    /** Refuses what is not a 64×64 image; else queues the job. */
    QueueResponse enqueue(GenerateRequest request, Executor workers) {
        BufferedImage image;
        try {
            image = ImageIO.read(request.file());
        } catch (IOException e) {
            throw new MineSkinRequestException("Could not read the upload: " + e.getMessage());
        }
        if (image == null) throw new MineSkinRequestException("The upload is not an image");
        if (image.getWidth() != 64 || image.getHeight() != 64) {
            throw new MineSkinRequestException("A skin must be 64x64, not " + image.getWidth() + "x" + image.getHeight());
        }
        String hash = pixelHash(image);
        String jobId = UUID.randomUUID().toString().replace("-", "");
        jobs.put(jobId, CompletableFuture.supplyAsync(() -> sign(hash),
                CompletableFuture.delayedExecutor(SIGNING_MS, TimeUnit.MILLISECONDS, workers)));
        return new QueueResponse(new JobInfo(jobId));
    }

    CompletableFuture<JobReference> await(String jobId) {
        CompletableFuture<SkinInfo> job = jobs.get(jobId);
        if (job == null) return CompletableFuture.failedFuture(new MineSkinRequestException("Unknown job " + jobId));
        return job.thenApply(skin -> new JobReference(jobId, skin.uuid()));
    }

    CompletableFuture<SkinInfo> load(String uuid) {
        SkinInfo skin = skins.get(uuid);
        return skin == null
                ? CompletableFuture.failedFuture(new MineSkinRequestException("Unknown skin " + uuid))
                : CompletableFuture.completedFuture(skin);
    }

    private SkinInfo sign(String hash) {
        String uuid = UUID.nameUUIDFromBytes(hash.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
        String textures = "{\"profileId\":\"" + uuid + "\",\"textures\":{\"SKIN\":{\"url\":\"http://textures.minecraft.net/texture/" + hash + "\"}}}";
        Base64.Encoder b64 = Base64.getEncoder();
        SkinInfo skin = new SkinInfo(uuid, new SkinInfo.Texture(new SkinInfo.TextureData(
                b64.encodeToString(textures.getBytes(StandardCharsets.UTF_8)),
                b64.encodeToString(("stand-in signature, not signed by a game server: " + hash).getBytes(StandardCharsets.UTF_8)))));
        skins.put(uuid, skin);
        return skin;
    }

    private static String pixelHash(BufferedImage image) {
        ByteBuffer buf = ByteBuffer.allocate(64 * 64 * 4);
        for (int v : image.getRGB(0, 0, 64, 64, null, 0, 64)) buf.putInt(v);
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(buf.array()));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
