package org.inventivetalent.mosaikin.model;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * One unique textured player head.
 * <p>Each head is composed of up to 6 {@link Chunk}s, one per {@link Face}.</p>
 */
public final class HeadSkin {

    private final UUID id;
    private final String hash;
    /** Up to 6 chunks in {@link Face#PACK_ORDER} order. */
    private final List<Chunk> chunks;

    private String pngFile;
    private SkinState state;
    private String jobId;
    private String mineskinUuid;
    private String textureValue;
    private String textureSignature;

    public HeadSkin(UUID id, String hash) {
        this.id = id;
        this.hash = hash;
        this.chunks = new ArrayList<>(6);
        // New heads start PENDING with no texture data; texture fields stay null until
        // texture(...) is called.
        this.state = SkinState.PENDING;
    }

    public UUID id() { return id; }
    public String hash() { return hash; }
    /**
     * Returns the live list, so adding through it bypasses addChunk and leaves the face and head
     * back-reference unset.
     */
    public List<Chunk> chunks() { return chunks; }

    public String pngFile() { return pngFile; }
    public void pngFile(String path) { this.pngFile = path; }

    public SkinState state() { return state; }
    public void state(SkinState s) { this.state = s; }

    public String jobId() { return jobId; }
    public void jobId(String id) { this.jobId = id; }

    public String mineskinUuid() { return mineskinUuid; }
    public void mineskinUuid(String u) { this.mineskinUuid = u; }

    public String textureValue() { return textureValue; }
    public String textureSignature() { return textureSignature; }

    /** Store the texture value, signature and mineskin uuid in one call. */
    public void texture(String value, String signature, String mineskinUuid) {
        this.textureValue = value;
        this.textureSignature = signature;
        this.mineskinUuid = mineskinUuid;
    }

    /** Add a chunk and assign its {@link Face} in pack order. The chunk back-references this
        {@link HeadSkin}. */
    public void addChunk(Chunk c) {
        // Six is the PACK_ORDER length used below; a seventh chunk would index past the array, so
        // reject it first.
        if (chunks.size() >= 6) throw new IllegalStateException("HeadSkin is full");
        // The face is taken from the current size before the add, so the first chunk gets
        // PACK_ORDER[0], the second PACK_ORDER[1], and so on.
        c.face(Face.PACK_ORDER[chunks.size()]);
        c.head(this);
        chunks.add(c);
    }

    /**
     * Face -&gt; chunk map. Chunks without a face are left out.
     */
    public Map<Face, Chunk> byFace() {
        EnumMap<Face, Chunk> map = new EnumMap<>(Face.class);
        for (Chunk c : chunks) {
            // A later chunk with the same face overwrites the earlier one, so the map can hold
            // fewer entries than chunks.
            if (c.face() != null) map.put(c.face(), c);
        }
        return map;
    }
}
