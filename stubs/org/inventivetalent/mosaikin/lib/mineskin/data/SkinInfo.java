/* Stand-in for the skin-service client and the service behind it: a small replacement written for this project that does the service's work in-process. */
package org.inventivetalent.mosaikin.lib.mineskin.data;

/** A signed skin. */
public record SkinInfo(String uuid, Texture texture) {
    public record Texture(TextureData data) {
    }

    /** The base64 textures JSON and its signature. */
    public record TextureData(String value, String signature) {
    }
}
