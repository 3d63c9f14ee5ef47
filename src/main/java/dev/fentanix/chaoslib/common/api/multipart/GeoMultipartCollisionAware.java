package dev.fentanix.chaoslib.common.api.multipart;

/** An entity that opts out of some interactions with multipart parts. */
public interface GeoMultipartCollisionAware {
    /**
     * Returning false withholds that kind of interaction with the given part from this entity.
     */
    boolean canInteractWithMultipart(GeoMultipartInteractionType interactionType, GeoEntityPart<?> part);
}
