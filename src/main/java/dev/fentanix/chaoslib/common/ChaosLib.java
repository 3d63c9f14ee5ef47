package dev.fentanix.chaoslib.common;

import dev.fentanix.chaoslib.common.util.IdentifierUtil;

import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Constants shared by every part of ChaosLib: the mod id, its logger and its resource ids.
 */
public final class ChaosLib {
    /**
     * The namespace used by id() for every ChaosLib resource id.
     */
    public static final String MOD_ID = "chaoslib";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /**
     * Holds only static members, so it is never instantiated.
     */
    private ChaosLib() {
    }

    /** The id {@code chaoslib:<path>}. */
    public static ResourceLocation id(String path) {
        return IdentifierUtil.id(MOD_ID, path);
    }
}
