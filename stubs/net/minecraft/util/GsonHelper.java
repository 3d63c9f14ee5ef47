// Stand-in for Minecraft 1.21.1 (Mojang names): only the members ChaosLib calls.
package net.minecraft.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

/** Typed reads of JSON members, failing with the member's name. */
public final class GsonHelper {
    private GsonHelper() {
    }

    private static JsonElement require(JsonObject json, String member) {
        JsonElement element = json.get(member);
        if (element == null) throw new JsonSyntaxException("Missing " + member);
        return element;
    }

    public static String getAsString(JsonObject json, String member) {
        JsonElement element = require(json, member);
        if (!element.isJsonPrimitive()) throw new JsonSyntaxException("Expected " + member + " to be a string");
        return element.getAsString();
    }

    public static float getAsFloat(JsonObject json, String member) {
        JsonElement element = require(json, member);
        if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isNumber()) {
            throw new JsonSyntaxException("Expected " + member + " to be a number");
        }
        return element.getAsFloat();
    }

    public static float getAsFloat(JsonObject json, String member, float fallback) {
        return json.has(member) ? getAsFloat(json, member) : fallback;
    }

    public static boolean getAsBoolean(JsonObject json, String member, boolean fallback) {
        if (!json.has(member)) return fallback;
        JsonElement element = json.get(member);
        // This stub rejects string and number primitives; Minecraft accepts any JSON primitive
        // here and reads it with Gson's getAsBoolean.
        if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isBoolean()) {
            throw new JsonSyntaxException("Expected " + member + " to be a boolean");
        }
        return element.getAsBoolean();
    }
}
