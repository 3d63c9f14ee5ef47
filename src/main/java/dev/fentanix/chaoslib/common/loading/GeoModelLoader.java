package dev.fentanix.chaoslib.common.loading;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.fentanix.chaoslib.common.cache.object.BakedGeoModel;
import dev.fentanix.chaoslib.common.cache.object.GeoBone;
import dev.fentanix.chaoslib.common.cache.object.GeoCube;
import dev.fentanix.chaoslib.common.cache.object.GeoQuad;
import dev.fentanix.chaoslib.common.cache.object.GeoVertex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * Loads Bedrock geometry files ({@code .geo.json}, the first entry of {@code minecraft:geometry}) into
 * {@link BakedGeoModel}s. Ids are full paths, e.g. {@code chaoslib:geo/example_dragon.geo.json}. Models are cached per
 * resource manager and id, so repeated loads return the same instance until {@link #clearCache()}.
 *
 * <p>As in GeckoLib, the file's x axis is mirrored into model space: pivots and cube positions change sign in x, and
 * rotations about X and Y change sign. Angles become radians; vertices are in block units (pixels / 16).
 */
public final class GeoModelLoader {
    /**
     * Shared fallback that vec returns without copying; callers only read it, and it must never be
     * written.
     */
    private static final float[] ZERO = new float[3];
    /**
     * Weak keys, so a resource manager that is no longer referenced takes its models with it. The
     * outer map is synchronized and the inner maps are concurrent.
     */
    private static final Map<ResourceManager, Map<ResourceLocation, BakedGeoModel>> CACHE =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Volatile, so a supplier set on one thread is seen by loads on other threads.
     */
    private static volatile @Nullable Supplier<ResourceManager> clientResourceManager;

    private GeoModelLoader() {
    }

    public static void setClientResourceManager(Supplier<ResourceManager> resourceManager) {
        clientResourceManager = resourceManager;
    }

    /** Loads through the client resource manager; see {@link #load(ResourceLocation, ResourceManager)}. */
    public static BakedGeoModel load(ResourceLocation id) {
        Supplier<ResourceManager> resourceManager = clientResourceManager;
        if (resourceManager == null) {
            throw new IllegalStateException("No client resource manager to load " + id);
        }
        // The supplier is asked on every load, so a replaced client manager is picked up.
        return load(id, resourceManager.get());
    }

    /** The cached model of {@code id}; throws a {@link RuntimeException} naming the id if it is missing or invalid. */
    public static BakedGeoModel load(ResourceLocation id, ResourceManager resourceManager) {
        // The model is baked at most once per manager and id. If the bake throws, nothing is
        // cached, and a later load tries again.
        return CACHE.computeIfAbsent(resourceManager, manager -> new ConcurrentHashMap<>())
                .computeIfAbsent(id, key -> bake(key, FileLoader.loadJson(key, resourceManager)));
    }

    /** Drops every cached model, e.g. on a resource reload. */
    public static void clearCache() {
        CACHE.clear();
    }

    private static BakedGeoModel bake(ResourceLocation id, JsonObject file) {
        try {
            // Only the first geometry entry is read; any others are ignored.
            JsonObject geometry = file.getAsJsonArray("minecraft:geometry").get(0).getAsJsonObject();
            JsonObject description = geometry.getAsJsonObject("description");
            float textureWidth = description.get("texture_width").getAsFloat();
            float textureHeight = description.get("texture_height").getAsFloat();
            Map<String, JsonObject> sources = new LinkedHashMap<>();
            for (JsonElement element : geometry.getAsJsonArray("bones")) {
                JsonObject bone = element.getAsJsonObject();
                // Children refer to parents by name, so names must be unique. LinkedHashMap keeps
                // file order, so root bones come out in file order.
                if (sources.put(bone.get("name").getAsString(), bone) != null) {
                    throw new IllegalArgumentException("duplicate bone \"" + bone.get("name").getAsString() + "\"");
                }
            }
            // Missing parents are rejected before baking, so the loop below can stop only on a
            // cycle.
            for (Map.Entry<String, JsonObject> source : sources.entrySet()) {
                String parent = parentName(source.getValue());
                if (parent != null && !sources.containsKey(parent)) {
                    throw new IllegalArgumentException("bone \"" + source.getKey() + "\" has a missing parent \"" + parent + "\"");
                }
            }
            // Each pass bakes the bones whose parent is baked, so a parent may follow its children in the file.
            Map<String, GeoBone> baked = new HashMap<>();
            List<GeoBone> topLevelBones = new ArrayList<>();
            List<JsonObject> pending = new ArrayList<>(sources.values());
            // For example, with a child listed before its parent, the first pass bakes the parent
            // and the second pass bakes the child.
            while (!pending.isEmpty()) {
                int before = pending.size();
                for (Iterator<JsonObject> iterator = pending.iterator(); iterator.hasNext(); ) {
                    JsonObject source = iterator.next();
                    String parentName = parentName(source);
                    GeoBone parent = parentName == null ? null : baked.get(parentName);
                    if (parentName == null || parent != null) {
                        GeoBone bone = bakeBone(source, parent, textureWidth, textureHeight);
                        baked.put(bone.getName(), bone);
                        if (parent == null) {
                            topLevelBones.add(bone);
                        }
                        iterator.remove();
                    }
                }
                // A pass that bakes nothing means every pending bone waits on another pending
                // bone. A bone that names itself as its parent ends up here too.
                if (pending.size() == before) {
                    throw new IllegalArgumentException("bones form a parent cycle");
                }
            }
            return new BakedGeoModel(topLevelBones);
        } catch (RuntimeException e) {
            // Any shape error, such as a missing required key or a wrong JSON type, is rethrown
            // with the model id.
            throw new IllegalStateException("Invalid geo model " + id + ": " + e.getMessage(), e);
        }
    }

    private static @Nullable String parentName(JsonObject bone) {
        return bone.has("parent") ? bone.get("parent").getAsString() : null;
    }

    private static GeoBone bakeBone(JsonObject json, @Nullable GeoBone parent, float textureWidth, float textureHeight) {
        float[] pivot = vec(json, "pivot", 3, ZERO);
        float[] rotation = vec(json, "rotation", 3, ZERO);
        // Defaults to false; cubes without their own mirror flag inherit it.
        boolean mirror = json.has("mirror") && json.get("mirror").getAsBoolean();
        List<GeoCube> cubes = new ArrayList<>();
        if (json.has("cubes")) {
            for (JsonElement cube : json.getAsJsonArray("cubes")) {
                cubes.add(bakeCube(cube.getAsJsonObject(), mirror, textureWidth, textureHeight));
            }
        }
        // The bone pivot stays in pixels, with x negated. For example, a pivot of [3, 8, 0]
        // becomes (-3, 8, 0).
        return new GeoBone(parent, json.get("name").getAsString(), -pivot[0], pivot[1], pivot[2],
                radians(-rotation[0]), radians(-rotation[1]), radians(rotation[2]), cubes);
    }

    private static GeoCube bakeCube(JsonObject json, boolean boneMirror, float textureWidth, float textureHeight) {
        float[] origin = vec(json, "origin", 3, ZERO);
        // Required: passing a null fallback makes a missing size an error.
        float[] size = vec(json, "size", 3, null);
        // Defaults to the cube's centre. For example, origin (0, 0, 0) with size (4, 2, 6) gives
        // (2, 1, 3).
        float[] pivot = vec(json, "pivot", 3,
                new float[] {origin[0] + size[0] / 2.0F, origin[1] + size[1] / 2.0F, origin[2] + size[2] / 2.0F});
        float[] rotation = vec(json, "rotation", 3, ZERO);
        float inflate = json.has("inflate") ? json.get("inflate").getAsFloat() : 0.0F;
        // The cube's own mirror flag overrides the bone's.
        boolean mirror = json.has("mirror") ? json.get("mirror").getAsBoolean() : boneMirror;
        // x is mirrored, so min x comes from the far edge. For example, origin x 2 and size x 4
        // give min x -6/16 = -0.375 and max x -2/16 = -0.125. Inflate grows every side.
        float[] min = {(-origin[0] - size[0] - inflate) / 16.0F, (origin[1] - inflate) / 16.0F, (origin[2] - inflate) / 16.0F};
        float[] max = {(-origin[0] + inflate) / 16.0F, (origin[1] + size[1] + inflate) / 16.0F, (origin[2] + size[2] + inflate) / 16.0F};
        // A uv object means per-face UVs. Otherwise uv is a two-number box origin, and [0, 0] when
        // absent.
        boolean perFace = json.has("uv") && json.get("uv").isJsonObject();
        float[] boxUv = perFace ? null : vec(json, "uv", 2, new float[2]);
        GeoQuad[] quads = new GeoQuad[Face.values().length];
        for (Face face : Face.values()) {
            float[] rect = perFace ? faceRect(json.getAsJsonObject("uv"), face) : boxRect(face, boxUv, size, mirror);
            // A face without a rectangle gets a null quad, which the mesh skips.
            quads[face.ordinal()] = rect == null ? null : quad(face, min, max, rect, textureWidth, textureHeight);
        }
        // The cube pivot and size stay in pixels; only the vertex corners above are in block
        // units.
        return new GeoCube(quads, new Vector3f(-pivot[0], pivot[1], pivot[2]),
                new Vector3f(radians(-rotation[0]), radians(-rotation[1]), radians(rotation[2])),
                new Vector3f(size[0], size[1], size[2]));
    }

    /** The texture rectangle {u, v, width, height} in pixels of a face in a box-UV layout starting at {@code uv}. */
    private static float[] boxRect(Face face, float[] uv, float[] size, boolean mirror) {
        float u = uv[0];
        float v = uv[1];
        float sx = size[0];
        float sy = size[1];
        float sz = size[2];
        // A mirrored cube swaps the east and west regions and flips every face horizontally.
        Face region = !mirror ? face : face == Face.EAST ? Face.WEST : face == Face.WEST ? Face.EAST : face;
        // For example, box uv (0, 0) with size (4, 2, 6) puts NORTH at (6, 6) with size 4 x 2. UP
        // has a negative width and height, so it is flipped both ways.
        float[] rect = switch (region) {
            case EAST -> new float[] {u, v + sz, sz, sy};
            case NORTH -> new float[] {u + sz, v + sz, sx, sy};
            case WEST -> new float[] {u + sz + sx, v + sz, sz, sy};
            case SOUTH -> new float[] {u + 2.0F * sz + sx, v + sz, sx, sy};
            case UP -> new float[] {u + sz + sx, v + sz, -sx, -sz};
            case DOWN -> new float[] {u + sz + 2.0F * sx, v, -sx, sz};
        };
        if (mirror) {
            // Flips horizontally, keeping the same pixels; for example, {6, 6, 4, 2} becomes {10,
            // 6, -4, 2}.
            rect[0] += rect[2];
            rect[2] = -rect[2];
        }
        return rect;
    }

    /** The texture rectangle of a face in a per-face UV layout, or null if the face has none. */
    private static float @Nullable [] faceRect(JsonObject uv, Face face) {
        // Face keys are the lower-case face names, such as "north".
        JsonObject faceUv = uv.getAsJsonObject(face.name().toLowerCase(Locale.ROOT));
        if (faceUv == null) {
            return null;
        }
        float[] at = vec(faceUv, "uv", 2, null);
        float[] size = vec(faceUv, "uv_size", 2, null);
        // Sizes may be negative, which flips the face's texture.
        return new float[] {at[0], at[1], size[0], size[1]};
    }

    private static GeoQuad quad(Face face, float[] min, float[] max, float[] rect, float textureWidth, float textureHeight) {
        GeoVertex[] vertices = new GeoVertex[4];
        for (int i = 0; i < 4; i++) {
            int corner = face.corners[i];
            // Corners 0 and 1 take the left edge; corners 1 and 2 take the bottom edge, matching
            // the top-left, bottom-left, bottom-right, top-right order.
            float u = i < 2 ? rect[0] : rect[0] + rect[2];
            float v = i == 1 || i == 2 ? rect[1] + rect[3] : rect[1];
            // For example, corner 6 (bits 4 and 2) is max x, max y, min z.
            vertices[i] = new GeoVertex((corner & 4) != 0 ? max[0] : min[0], (corner & 2) != 0 ? max[1] : min[1],
                    (corner & 1) != 0 ? max[2] : min[2], u / textureWidth, v / textureHeight);
        }
        // The normal is the face's axis in model space; the cube's rotation is applied later when
        // the mesh is built.
        return new GeoQuad(vertices, face.normalX, face.normalY, face.normalZ);
    }

    /** {@code length} numbers under {@code key}, or {@code fallback} if absent (required if the fallback is null). */
    private static float[] vec(JsonObject json, String key, int length, float @Nullable [] fallback) {
        if (!json.has(key)) {
            if (fallback == null) {
                throw new IllegalArgumentException("missing \"" + key + "\"");
            }
            return fallback;
        }
        JsonArray array = json.getAsJsonArray(key);
        // The count must match exactly; extra numbers are rejected, not ignored.
        if (array.size() != length) {
            throw new IllegalArgumentException("\"" + key + "\" must be " + length + " numbers");
        }
        float[] values = new float[length];
        for (int i = 0; i < length; i++) {
            values[i] = array.get(i).getAsFloat();
        }
        return values;
    }

    private static float radians(float degrees) {
        return (float) Math.toRadians(degrees);
    }

    /**
     * The six faces with their normals and corners, listed top-left, bottom-left, bottom-right, top-right as seen from
     * outside (counter-clockwise). A corner's bit 4 picks the max x, bit 2 the max y, bit 1 the max z.
     */
    private enum Face {
        NORTH(0, 0, -1, 6, 4, 0, 2),
        EAST(1, 0, 0, 7, 5, 4, 6),
        SOUTH(0, 0, 1, 3, 1, 5, 7),
        WEST(-1, 0, 0, 2, 0, 1, 3),
        UP(0, 1, 0, 2, 3, 7, 6),
        DOWN(0, -1, 0, 1, 0, 4, 5);

        private final float normalX;
        private final float normalY;
        private final float normalZ;
        private final int[] corners;

        Face(float normalX, float normalY, float normalZ, int... corners) {
            this.normalX = normalX;
            this.normalY = normalY;
            this.normalZ = normalZ;
            // The corner array is kept as given and shared by every quad built for this face.
            this.corners = corners;
        }
    }
}
