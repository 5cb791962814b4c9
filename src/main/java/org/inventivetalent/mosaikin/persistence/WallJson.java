/*
 * Builds a pretty-printing Gson that writes UUIDs as plain strings and sends Wall through a custom
 * adapter. On read, the Wall adapter rejects a payload whose schemaVersion is above
 * Wall.SCHEMA_VERSION. It then decodes the rest with a nested Gson that carries only the UUID
 * adapter, and points each chunk back at the head skin that owns it.
 */
package org.inventivetalent.mosaikin.persistence;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.UUID;

import org.inventivetalent.mosaikin.model.Chunk;
import org.inventivetalent.mosaikin.model.HeadSkin;
import org.inventivetalent.mosaikin.model.Wall;

/**
 * Builds the Gson instances used to persist {@link Wall} state.
 */
public final class WallJson {

    private WallJson() {
    }

    public static Gson create() {
        return new GsonBuilder()
                .setPrettyPrinting()
                .registerTypeAdapter(UUID.class, new UuidAdapter())
                .registerTypeAdapter(Wall.class, new WallLinker())
                .create();
    }

    /**
     * UUIDs round-trip as their canonical text form, and a JSON null reads back as null.
     */
    private static final class UuidAdapter implements JsonSerializer<UUID>, JsonDeserializer<UUID> {
        @Override
        public JsonElement serialize(UUID src, Type t, JsonSerializationContext c) {
            return src == null ? null : new JsonPrimitive(src.toString());
        }

        @Override
        public UUID deserialize(JsonElement json, Type t, JsonDeserializationContext c) {
            // UUID.fromString throws on malformed text, which fails the whole read.
            return json == null || json.isJsonNull() ? null : UUID.fromString(json.getAsString());
        }
    }

    private static final class WallLinker implements JsonSerializer<Wall>, JsonDeserializer<Wall> {
        @Override
        public JsonElement serialize(Wall src, Type t, JsonSerializationContext ctx) {
            // This fresh Gson has no Wall adapter, so toJsonTree serializes fields by reflection
            // instead of re-entering this method.
            Gson inner = new GsonBuilder().setPrettyPrinting().registerTypeAdapter(UUID.class, new UuidAdapter()).create();
            return inner.toJsonTree(src);
        }

        @Override
        public Wall deserialize(JsonElement json, Type t, JsonDeserializationContext ctx) {
            Gson inner = new GsonBuilder().setPrettyPrinting().registerTypeAdapter(UUID.class, new UuidAdapter()).create();
            // Reject payloads written with a newer schema version than this code supports, before
            // their shape is decoded.
            var obj = json.getAsJsonObject();
            // A missing schemaVersion passes. If SCHEMA_VERSION is 2, a stored 3 throws here.
            if (obj.has("schemaVersion") && obj.get("schemaVersion").getAsInt() > Wall.SCHEMA_VERSION) {
                throw new IllegalStateException("Unsupported schema version: " + obj.get("schemaVersion"));
            }
            Wall wall = inner.fromJson(json, Wall.class);
            if (wall == null) return null;
            // Re-link the HeadSkin↔Chunk back-pointers.
            for (HeadSkin h : wall.headSkins()) for (Chunk c : h.chunks()) c.head(h);
            // The border skin is held outside headSkins(), so its chunks need a separate pass to
            // get their back-pointer.
            if (wall.prettyEdgeHeadSkin() != null) for (Chunk c : wall.prettyEdgeHeadSkin().chunks()) c.head(wall.prettyEdgeHeadSkin());
            return wall;
        }
    }

}
