/*
 * Turns a JSON tree into immutable animation data, one level per method: parse walks the clips,
 * parseClip reads the loop mode, bones and length, parseChannel builds a time-sorted keyframe
 * list, parseKeyframe splits pre and post values and the lerp mode, parseValue makes three
 * components and component compiles each one. The two load methods sit in front of a cache keyed
 * by resource manager, then by id. The one-argument load throws IllegalStateException until
 * setClientResourceManager has run. A failure at any parsing level is rewrapped once by parse with
 * the file id.
 */
package dev.fentanix.chaoslib.common.client.animation;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.fentanix.chaoslib.common.loading.FileLoader;
import dev.fentanix.chaoslib.common.molang.MolangRuntime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Loads Bedrock {@code .animation.json} files into {@link GeoAnimationData}: {@code animations{name: {loop,
 * animation_length, bones{bone{rotation|position|scale}}}}}, where a channel is a number, an {@code [x, y, z]} array, a
 * Molang string, or keyframes {@code {time: value | {pre, post, lerp_mode}}}. Results are cached per resource manager
 * and id, so a file is read once and every caller shares the instance. A missing or malformed file throws a
 * {@link RuntimeException} naming it.
 */
public final class GeoAnimationLoader {
    /**
     * Weak keys let a resource manager that nothing else holds be collected along with its
     * entries; the outer map is synchronized, while each inner map is a ConcurrentHashMap.
     */
    private static final Map<ResourceManager, Map<ResourceLocation, GeoAnimationData>> CACHE = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Volatile so a supplier set on one thread is seen by a load on another.
     */
    private static volatile Supplier<ResourceManager> clientResourceManager;

    private GeoAnimationLoader() {
    }

    public static void setClientResourceManager(Supplier<ResourceManager> resourceManager) {
        clientResourceManager = resourceManager;
    }

    /** Loads through the client's resource manager. */
    public static GeoAnimationData load(ResourceLocation id) {
        // Read once into a local, so the null check and the call use the same supplier.
        Supplier<ResourceManager> supplier = clientResourceManager;
        if (supplier == null) throw new IllegalStateException("No client resource manager to load " + id);
        return load(id, supplier.get());
    }

    public static GeoAnimationData load(ResourceLocation id, ResourceManager resourceManager) {
        // A parse that throws stores nothing, so the next load of that id reads the file again.
        return CACHE.computeIfAbsent(resourceManager, manager -> new ConcurrentHashMap<>())
                .computeIfAbsent(id, key -> parse(key, FileLoader.loadJson(key, resourceManager)));
    }

    /** Forgets every loaded file, so the next load reads the current resources. */
    public static void clearCache() {
        CACHE.clear();
    }

    static GeoAnimationData parse(ResourceLocation id, JsonObject root) {
        try {
            Map<String, GeoAnimationData.AnimationClip> clips = new LinkedHashMap<>();
            // A file without an animations object makes getAsJsonObject return null and entrySet
            // throw, which the catch below rewraps like any other failure.
            for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject("animations").entrySet()) {
                clips.put(entry.getKey(), parseClip(entry.getKey(), entry.getValue().getAsJsonObject()));
            }
            return new GeoAnimationData(clips);
        } catch (RuntimeException e) {
            throw new IllegalStateException("Malformed animation file " + id + ": " + e.getMessage(), e);
        }
    }

    private static GeoAnimationData.AnimationClip parseClip(String name, JsonObject json) {
        GeoAnimationData.LoopMode loopMode = GeoAnimationData.LoopMode.PLAY_ONCE;
        JsonElement loop = json.get("loop");
        // A string loop only matters when it is hold_on_last_frame; any other string, even "true",
        // leaves PLAY_ONCE, while a boolean true goes to the next branch and gives LOOP.
        if (loop != null && loop.getAsJsonPrimitive().isString()) {
            if (loop.getAsString().equals("hold_on_last_frame")) loopMode = GeoAnimationData.LoopMode.HOLD_ON_LAST_FRAME;
        } else if (loop != null && loop.getAsBoolean()) {
            loopMode = GeoAnimationData.LoopMode.LOOP;
        }
        Map<String, GeoAnimationData.BoneAnimation> bones = new LinkedHashMap<>();
        double lastKeyframe = 0.0;
        JsonObject bonesJson = json.has("bones") ? json.getAsJsonObject("bones") : new JsonObject();
        for (Map.Entry<String, JsonElement> entry : bonesJson.entrySet()) {
            JsonObject bone = entry.getValue().getAsJsonObject();
            GeoAnimationData.BoneAnimation animation = new GeoAnimationData.BoneAnimation(
                    parseChannel(bone.get("rotation")), parseChannel(bone.get("position")), parseChannel(bone.get("scale")));
            bones.put(entry.getKey(), animation);
            for (GeoAnimationData.Channel channel : new GeoAnimationData.Channel[] {animation.rotation(), animation.position(), animation.scale()}) {
                if (channel != null) lastKeyframe = Math.max(lastKeyframe, channel.keyframes().get(channel.keyframes().size() - 1).time());
            }
        }
        // An explicit length wins; otherwise, with rotation ending at 1.5 and position at 2.0, the
        // clip lasts 2.0 seconds, and a clip with no bones lasts 0.
        float length = json.has("animation_length") ? json.get("animation_length").getAsFloat() : (float) lastKeyframe;
        return new GeoAnimationData.AnimationClip(name, length, loopMode, bones);
    }

    private static GeoAnimationData.Channel parseChannel(JsonElement json) {
        if (json == null) return null;
        List<GeoAnimationData.Keyframe> keyframes = new ArrayList<>();
        // An object without vector is a keyframe map keyed by time; an object with vector, an
        // array, a number or a string is one constant keyframe at time 0.
        if (json.isJsonObject() && !json.getAsJsonObject().has("vector")) {
            for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
                // Keys are seconds as text, such as "0.5"; a non-numeric key throws
                // NumberFormatException.
                keyframes.add(parseKeyframe(Double.parseDouble(entry.getKey()), entry.getValue()));
            }
            // JSON keys need not come in time order, and Channel.sample scans assuming ascending
            // times; the sort is stable, so equal times keep file order.
            keyframes.sort(Comparator.comparingDouble(GeoAnimationData.Keyframe::time));
        } else {
            keyframes.add(parseKeyframe(0.0, json));
        }
        // An empty keyframe object would leave sample nothing to read at index 0.
        if (keyframes.isEmpty()) throw new IllegalArgumentException("empty channel");
        return new GeoAnimationData.Channel(List.copyOf(keyframes));
    }

    private static GeoAnimationData.Keyframe parseKeyframe(double time, JsonElement json) {
        if (json.isJsonObject()) {
            JsonObject object = json.getAsJsonObject();
            // The wrapped value is parsed at the same time; pre, post and lerp_mode beside vector
            // are ignored.
            if (object.has("vector")) return parseKeyframe(time, object.get("vector"));
            // Each side falls back to the other, so {pre: [0,0,0]} has no jump; with neither
            // present, parseValue receives null and throws.
            GeoAnimationData.Value post = parseValue(object.has("post") ? object.get("post") : object.get("pre"));
            GeoAnimationData.Value pre = object.has("pre") ? parseValue(object.get("pre")) : post;
            String lerp = object.has("lerp_mode") ? object.get("lerp_mode").getAsString() : "linear";
            GeoAnimationData.LerpMode mode = switch (lerp) {
                case "catmullrom" -> GeoAnimationData.LerpMode.CATMULLROM;
                case "step" -> GeoAnimationData.LerpMode.STEP;
                case "linear" -> GeoAnimationData.LerpMode.LINEAR;
                default -> throw new IllegalArgumentException("unknown lerp_mode " + lerp);
            };
            return new GeoAnimationData.Keyframe(time, pre, post, mode);
        }
        GeoAnimationData.Value value = parseValue(json);
        return new GeoAnimationData.Keyframe(time, value, value, GeoAnimationData.LerpMode.LINEAR);
    }

    private static GeoAnimationData.Value parseValue(JsonElement json) {
        if (json.isJsonArray()) {
            JsonArray array = json.getAsJsonArray();
            if (array.size() != 3) throw new IllegalArgumentException("a vector needs 3 components: " + array);
            return new GeoAnimationData.Value(component(array.get(0)), component(array.get(1)), component(array.get(2)));
        }
        // A scalar drives every axis with one expression, so scale 2 means (2, 2, 2).
        MolangRuntime.Expression all = component(json);
        return new GeoAnimationData.Value(all, all, all);
    }

    private static MolangRuntime.Expression component(JsonElement json) {
        // Gson returns a number primitive's text, so numbers compile like Molang strings; a nested
        // array or object throws here.
        return MolangRuntime.compile(json.getAsJsonPrimitive().getAsString());
    }
}
