package dev.fentanix.chaoslib.common.multipart.interaction;

import dev.fentanix.chaoslib.common.api.multipart.GeoEntityPart;

import net.minecraft.world.phys.Vec3;

/** A hit on one part of a multipart entity, at a world position. */
public record GeoMultipartHitResult(GeoEntityPart<?> part, Vec3 hitPos) {
}
