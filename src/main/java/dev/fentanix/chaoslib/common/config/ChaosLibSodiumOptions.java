/*
 * Sodium-related client options: a debug overlay flag and per-key object overrides, kept in
 * insertion order by the LinkedHashMap.
 */
package dev.fentanix.chaoslib.common.config;

import dev.fentanix.chaoslib.common.platform.ClientOnly;

import java.util.LinkedHashMap;
import java.util.Map;

@ClientOnly
public final class ChaosLibSodiumOptions {
    public boolean showDebugOverlay;
    public Map<String, ChaosLibObjectOverride> objectOverrides = new LinkedHashMap<>();

    /**
     * Returns the stored override for key, adding a default one on first use, so repeated calls
     * with one key give the same instance.
     */
    public ChaosLibObjectOverride getOrCreateObjectOverride(String key) {
        return this.objectOverrides.computeIfAbsent(key, ignored -> new ChaosLibObjectOverride());
    }

    /**
     * Deep copy: each override is copied too, so editing the copy's entries never touches this
     * instance's entries; key order is kept.
     */
    public ChaosLibSodiumOptions copy() {
        ChaosLibSodiumOptions copy = new ChaosLibSodiumOptions();
        copy.showDebugOverlay = this.showDebugOverlay;
        copy.objectOverrides = new LinkedHashMap<>();
        this.objectOverrides.forEach((key, value) -> copy.objectOverrides.put(key, value.copy()));
        return copy;
    }
}
