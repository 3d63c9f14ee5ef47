/*
 * Keeps a per-chunk-section index of client-side blocks that render through a retained backend,
 * and maps each such block to a backend instance slot. Callers mark blocks, sections or chunks.
 * processDirtySections then drains the urgent queue completely and works through up to a budget of
 * ordinary dirty sections, each rebuilt by rescanSection. A rescan rebuilds the section's
 * per-block arrays, keeps a triggered block's existing instance slot when its animation has moved
 * on, and releases the old entry's remaining slots. Draw slots are registered once per appearance
 * and cached until clear, which also resets the backend and schedules a full rescan around the
 * player.
 */
package dev.fentanix.chaoslib.common.engine.block;

import dev.fentanix.chaoslib.common.client.animation.GeoAnimationData;
import dev.fentanix.chaoslib.common.client.animation.GeoAnimationLoader;
import dev.fentanix.chaoslib.common.engine.ChaosEnginePhase;
import dev.fentanix.chaoslib.common.loading.GeoModelLoader;
import dev.fentanix.chaoslib.common.platform.ClientOnly;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;

import org.jetbrains.annotations.Nullable;

/**
 * Tracks block-volume instances by chunk section and owns the retained draw/instance slots for
 * those sections.
 */
@ClientOnly
public final class ChaosRetainedWorldIndex {

    /**
     * Edge length of a section, so every per-block array holds 16 * 16 * 16 = 4096 entries.
     */
    private static final int SECTION_SIZE = 16;
    /**
     * Offset inside the block cell passed for x and z, so instances sit at the horizontal centre
     * of their block.
     */
    private static final float BLOCK_CENTRE = 0.5f;

    /**
     * Sets only the order in which neighbours are visited; faceLight indices and cullMask bits
     * come from faceBit, not from positions in this array.
     */
    private static final Direction[] FACE_DIRECTIONS = {
            Direction.EAST,
            Direction.WEST,
            Direction.UP,
            Direction.DOWN,
            Direction.SOUTH,
            Direction.NORTH
    };

    private final ChaosRetainedRenderBackend backend;
    /**
     * Keyed by SectionPos.asLong, and only holds sections that produced at least one instance.
     */
    private final Long2ObjectOpenHashMap<SectionEntry> sections = new Long2ObjectOpenHashMap<>();
    /**
     * The linked set collapses duplicate keys and keeps insertion order, so removeFirstLong serves
     * sections first-queued, first-scanned.
     */
    private final LongLinkedOpenHashSet dirtySections = new LongLinkedOpenHashSet();
    /**
     * Drained completely on every processDirtySections call, without counting against the budget.
     */
    private final LongLinkedOpenHashSet urgentSections = new LongLinkedOpenHashSet();
    /**
     * One draw slot per distinct appearance, found through the appearance's equals and hashCode.
     */
    private final Map<ChaosRetainedAppearance, Integer> drawSlotsByAppearance = new HashMap<>();

    @Nullable
    private ClientLevel level;
    /**
     * Set by clear and requestFullRescan and consumed by processDirtySections; it is set again
     * when no player exists yet to centre the scan on.
     */
    private boolean fullRescanPending;

    public ChaosRetainedWorldIndex(final ChaosRetainedRenderBackend backend) {
        this.backend = backend;
    }

    /**
     * Reference comparison, so passing the current level again keeps all tracked state; any other
     * value, null included, wipes it.
     */
    public void setLevel(final @Nullable ClientLevel newLevel) {
        if (this.level == newLevel) return;
        this.level = newLevel;
        this.clear();
    }

    /**
     * Adding a key that is already queued leaves it at its original place in the queue.
     */
    public void markSectionDirty(final int sectionX, final int sectionY, final int sectionZ) {
        this.dirtySections.add(SectionPos.asLong(sectionX, sectionY, sectionZ));
    }

    /**
     * Moves the section out of the budgeted queue so it is rescanned on the next
     * processDirtySections call whatever the budget.
     */
    public void markSectionChanged(final int sectionX, final int sectionY, final int sectionZ) {
        final long sectionKey = SectionPos.asLong(sectionX, sectionY, sectionZ);
        this.dirtySections.remove(sectionKey);
        this.urgentSections.add(sectionKey);
    }

    /**
     * blockToSectionCoord floors, so blockX = -1 falls in section -1 at local 15. Sections next to
     * a boundary block are also marked because their cull masks and face light read across the
     * boundary. For example, blockX = 32 has local 0 and marks sections 2 and 1.
     */
    public void markBlockChanged(final int blockX, final int blockY, final int blockZ) {
        final int sectionX = SectionPos.blockToSectionCoord(blockX);
        final int sectionY = SectionPos.blockToSectionCoord(blockY);
        final int sectionZ = SectionPos.blockToSectionCoord(blockZ);
        // Runs before the section is queued, so the following rescan sees the preserve flag and
        // reuses the slot without triggering it a second time.
        this.retriggerChangedBlock(blockX, blockY, blockZ, sectionX, sectionY, sectionZ);
        this.markSectionChanged(sectionX, sectionY, sectionZ);
        if ((blockX & 15) == 0) this.markSectionChanged(sectionX - 1, sectionY, sectionZ);
        if ((blockX & 15) == SECTION_SIZE - 1) this.markSectionChanged(sectionX + 1, sectionY, sectionZ);
        if ((blockY & 15) == 0) this.markSectionChanged(sectionX, sectionY - 1, sectionZ);
        if ((blockY & 15) == SECTION_SIZE - 1) this.markSectionChanged(sectionX, sectionY + 1, sectionZ);
        if ((blockZ & 15) == 0) this.markSectionChanged(sectionX, sectionY, sectionZ - 1);
        if ((blockZ & 15) == SECTION_SIZE - 1) this.markSectionChanged(sectionX, sectionY, sectionZ + 1);
    }

    private void retriggerChangedBlock(
            final int blockX,
            final int blockY,
            final int blockZ,
            final int sectionX,
            final int sectionY,
            final int sectionZ
    ) {
        final ClientLevel currentLevel = this.level;
        if (currentLevel == null) return;
        final SectionEntry entry = this.sections.get(SectionPos.asLong(sectionX, sectionY, sectionZ));
        if (entry == null) return;
        // Same y-major layout that rescanSection uses; local (x=3, y=1, z=2) gives 256 + 32 + 3 =
        // 291.
        final int localIndex = ((blockY & 15) << 8)
                | ((blockZ & 15) << 4)
                | (blockX & 15);
        final int instanceSlot = entry.instanceSlotsByLocal[localIndex];
        final BlockState state = currentLevel.getBlockState(new BlockPos(blockX, blockY, blockZ));
        // Acts only when the last scan gave this block an instance and the block is still a
        // ChaosRetainedBlock.
        if (instanceSlot < 0 || !(state.getBlock() instanceof ChaosRetainedBlock volumeBlock)) return;
        final ChaosRetainedAppearance appearance = ChaosRetainedAppearanceRegistry.resolve(
                volumeBlock,
                state.getBlock(),
                state
        );
        if (appearance == null || !appearance.triggered()) return;

        // The cycle is clamped to [0, 1]; an unchanged value means nothing has switched, so the
        // backend is not told again.
        final float cycle = Math.max(0.0f, Math.min(1.0f, volumeBlock.getVolumeAnimationCycle(state)));
        if (Float.compare(entry.animationCyclesByLocal[localIndex], cycle) == 0) return;
        this.backend.retrigger(instanceSlot, cycle >= 0.5f);
        // Recording the new cycle, state and preserve flag lets the coming rescan keep this slot
        // as already triggered.
        entry.animationCyclesByLocal[localIndex] = cycle;
        entry.statesByLocal[localIndex] = state;
        entry.preserveByLocal[localIndex] = true;
    }

    /**
     * Queues every section of the column, starting at the player's section and alternating one
     * below and one above. With min -4, max 20 and the player in section 5, the radius is max(9,
     * 14) = 14 and the order is 5, 4, 6, 3, 7 and so on. Once the sections below run out, only
     * those above are added. With no player, the middle section (min + max - 1) / 2 is the centre.
     */
    public void markChunkDirty(final int chunkX, final int chunkZ) {
        final ClientLevel currentLevel = this.level;
        if (currentLevel == null) return;
        final int minSectionY = currentLevel.getMinSection();
        final int maxSectionY = currentLevel.getMaxSection();
        final LocalPlayer player = Minecraft.getInstance().player;
        int centreSectionY = player == null
                ? (minSectionY + maxSectionY - 1) / 2
                : SectionPos.blockToSectionCoord(player.getBlockY());
        // Clamps the centre to [min, max - 1] so a player above or below the world still starts
        // from an existing section.
        centreSectionY = Math.max(minSectionY, Math.min(maxSectionY - 1, centreSectionY));
        final int verticalRadius = Math.max(
                centreSectionY - minSectionY,
                maxSectionY - 1 - centreSectionY
        );
        for (int distance = 0; distance <= verticalRadius; distance++) {
            final int below = centreSectionY - distance;
            if (below >= minSectionY) this.dirtySections.add(SectionPos.asLong(chunkX, below, chunkZ));
            final int above = centreSectionY + distance;
            // At distance 0 the centre has already been added by the branch below.
            if (distance != 0 && above < maxSectionY) this.dirtySections.add(SectionPos.asLong(chunkX, above, chunkZ));
        }
    }

    public void requestFullRescan() {
        this.fullRescanPending = true;
    }

    /**
     * The old keys are put back into the dirty queue after their instances are released, so the
     * same sections get rebuilt against the reset backend.
     */
    public void clear() {
        this.dirtySections.clear();
        this.urgentSections.clear();
        final var iterator = this.sections.long2ObjectEntrySet().iterator();
        while (iterator.hasNext()) {
            final Long2ObjectMap.Entry<SectionEntry> entry = iterator.next();
            this.releaseSection(entry.getValue());
            this.dirtySections.add(entry.getLongKey());
        }
        this.sections.clear();
        // Draw slots are dropped along with the backend so that resolveDrawSlot registers every
        // appearance again.
        this.drawSlotsByAppearance.clear();
        this.backend.clear();
        this.fullRescanPending = true;
    }

    public int getTrackedSectionCount() {
        return this.sections.size();
    }

    /**
     * With no level, the queues and the rescan flag are kept for a later call. A budget of zero or
     * less processes only urgent sections.
     */
    public void processDirtySections(final int budget) {
        if (this.level == null) return;
        if (this.fullRescanPending) {
            this.fullRescanPending = false;
            this.enqueueLoadedChunks();
        }
        while (!this.urgentSections.isEmpty()) this.rescanSection(this.urgentSections.removeFirstLong());
        for (int processed = 0; processed < budget && !this.dirtySections.isEmpty(); processed++) {
            this.rescanSection(this.dirtySections.removeFirstLong());
        }
    }

    /**
     * Visits square rings of Chebyshev distance 0 to render distance + 1 by skipping cells off the
     * current ring, so ring 1 yields 8 chunks. Nearer chunks are therefore queued first. Only
     * chunks the client has loaded are marked.
     */
    private void enqueueLoadedChunks() {
        final ClientLevel currentLevel = this.level;
        if (currentLevel == null) return;
        final LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) {
            this.fullRescanPending = true;
            return;
        }
        final var chunkSource = currentLevel.getChunkSource();
        final int radius = Minecraft.getInstance().options.getEffectiveRenderDistance() + 1;
        final int centreX = player.chunkPosition().x;
        final int centreZ = player.chunkPosition().z;
        for (int distance = 0; distance <= radius; distance++) {
            for (int offsetZ = -distance; offsetZ <= distance; offsetZ++) {
                for (int offsetX = -distance; offsetX <= distance; offsetX++) {
                    if (Math.max(Math.abs(offsetX), Math.abs(offsetZ)) != distance) continue;
                    final int chunkX = centreX + offsetX;
                    final int chunkZ = centreZ + offsetZ;
                    if (chunkSource.hasChunk(chunkX, chunkZ)) this.markChunkDirty(chunkX, chunkZ);
                }
            }
        }
    }

    /**
     * The previous entry is removed from the map first, and every exit path releases whatever of
     * it was not reused.
     */
    private void rescanSection(final long key) {
        final ClientLevel currentLevel = this.level;
        if (currentLevel == null) return;
        final SectionEntry previous = this.sections.remove(key);
        final int sectionX = SectionPos.x(key);
        final int sectionY = SectionPos.y(key);
        final int sectionZ = SectionPos.z(key);
        final var chunk = currentLevel.getChunk(sectionX, sectionZ);
        if (chunk.isEmpty()) {
            if (previous != null) this.releaseSection(previous);
            return;
        }

        final int sectionIndex = chunk.getSectionIndexFromSectionY(sectionY);
        final var sectionsInChunk = chunk.getSections();
        // A section y outside the chunk's height range has no section to scan, so only its old
        // instances are dropped.
        if (sectionIndex < 0 || sectionIndex >= sectionsInChunk.length) {
            if (previous != null) this.releaseSection(previous);
            return;
        }
        final LevelChunkSection section = sectionsInChunk[sectionIndex];
        // maybeHas checks the palette, so it can pass with no matching block present; in that case
        // the scan adds nothing and no entry is stored.
        if (section == null || section.hasOnlyAir() || !section.maybeHas(
                state -> state.getBlock() instanceof ChaosRetainedBlock
        )) {
            if (previous != null) this.releaseSection(previous);
            return;
        }

        final var newInstanceSlots = new IntArrayList();
        final var newDrawSlots = new IntArrayList();
        final int[] newInstanceSlotsByLocal = new int[SECTION_SIZE * SECTION_SIZE * SECTION_SIZE];
        final int[] newDrawSlotsByLocal = new int[SECTION_SIZE * SECTION_SIZE * SECTION_SIZE];
        final float[] animationCyclesByLocal = new float[SECTION_SIZE * SECTION_SIZE * SECTION_SIZE];
        final BlockState[] statesByLocal = new BlockState[SECTION_SIZE * SECTION_SIZE * SECTION_SIZE];
        // The preserve flags all start false; only retriggerChangedBlock sets them.
        final boolean[] preserveByLocal = new boolean[SECTION_SIZE * SECTION_SIZE * SECTION_SIZE];
        // -1 marks a local index with no instance; releaseSection and the reuse check both rely on
        // it.
        Arrays.fill(newInstanceSlotsByLocal, -1);
        Arrays.fill(newDrawSlotsByLocal, -1);

        final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        final BlockPos.MutableBlockPos neighbour = new BlockPos.MutableBlockPos();
        // Reused for each block; all six entries are overwritten before each addInstance.
        final int[] faceLight = new int[6];
        for (int localY = 0; localY < SECTION_SIZE; localY++) {
            for (int localZ = 0; localZ < SECTION_SIZE; localZ++) {
                for (int localX = 0; localX < SECTION_SIZE; localX++) {
                    final int localIndex = (localY << 8) | (localZ << 4) | localX;
                    final BlockState state = section.getBlockState(localX, localY, localZ);
                    if (!(state.getBlock() instanceof ChaosRetainedBlock volumeBlock)) continue;
                    final ChaosRetainedAppearance appearance = ChaosRetainedAppearanceRegistry.resolve(
                            volumeBlock,
                            state.getBlock(),
                            state
                    );
                    if (appearance == null) continue;

                    // Shifting gives the section's minimum block coordinate, which also holds for
                    // negative sections (-1 << 4 = -16).
                    final int worldX = (sectionX << 4) + localX;
                    final int worldY = (sectionY << 4) + localY;
                    final int worldZ = (sectionZ << 4) + localZ;
                    cursor.set(worldX, worldY, worldZ);
                    final int drawSlot = this.resolveDrawSlot(appearance);
                    final int packedLight = LevelRenderer.getLightColor(currentLevel, cursor);
                    int cullMask = 0;
                    for (final Direction direction : FACE_DIRECTIONS) {
                        final int faceBit = faceBit(direction);
                        neighbour.setWithOffset(cursor, direction);
                        faceLight[faceBit] = compactLight(LevelRenderer.getLightColor(currentLevel, neighbour));
                        // A face is culled only when this appearance and the neighbour's
                        // appearance both occlude.
                        if (appearance.occludesNeighbors() && neighbourOccludes(currentLevel, neighbour)) {
                            cullMask |= 1 << faceBit;
                        }
                    }

                    // Position-based phases stagger identical blocks; otherwise every instance
                    // starts at phase 0.
                    final float phase = appearance.phaseByPosition()
                            ? ChaosEnginePhase.forPosition(worldX, worldY, worldZ)
                            : 0.0f;

                    final float animationCycle = Math.max(
                            0.0f,
                            Math.min(1.0f, volumeBlock.getVolumeAnimationCycle(state))
                    );
                    int instanceSlot = -1;
                    // A slot is kept only for triggered appearances with the same draw slot.
                    // Because && binds tighter than ||, the slot is kept either when it was
                    // already retriggered (preserve set) or when the state object and the cycle
                    // have both changed, in which case it is retriggered here.
                    if (previous != null && appearance.triggered()) {
                        final int previousSlot = previous.instanceSlotsByLocal[localIndex];
                        final int previousDrawSlot = previous.drawSlotsByLocal[localIndex];
                        final float previousCycle = previous.animationCyclesByLocal[localIndex];
                        final BlockState previousState = previous.statesByLocal[localIndex];
                        final boolean preserveTriggered = previous.preserveByLocal[localIndex];
                        if (previousSlot >= 0 && previousDrawSlot == drawSlot && previousState != null &&
                                (preserveTriggered || previousState != state &&
                                        Float.compare(previousCycle, animationCycle) != 0)) {
                            if (!preserveTriggered) {
                                this.backend.retrigger(previousSlot, animationCycle >= 0.5f);
                            }
                            // Clearing the old entry's slot keeps releaseSection at the end from
                            // removing the instance that is now reused.
                            previous.instanceSlotsByLocal[localIndex] = -1;
                            instanceSlot = previousSlot;
                        }
                    }
                    // Blocks with no reused slot get a fresh instance; the old one, if any, is
                    // removed when the previous entry is released.
                    if (instanceSlot < 0) instanceSlot = this.backend.addInstance(
                            drawSlot,
                            worldX,
                            worldY,
                            worldZ,
                            BLOCK_CENTRE,
                            volumeBlock.getVolumeOffsetY(state),
                            BLOCK_CENTRE,
                            phase,
                            appearance.animationSpeed(),
                            appearance.tint(),
                            packedLight,
                            volumeBlock.getVolumeYawSteps(state),
                            faceLight,
                            cullMask,
                            appearance.triggered(),
                            animationCycle
                    );
                    newInstanceSlots.add(instanceSlot);
                    newDrawSlots.add(drawSlot);
                    newInstanceSlotsByLocal[localIndex] = instanceSlot;
                    newDrawSlotsByLocal[localIndex] = drawSlot;
                    animationCyclesByLocal[localIndex] = animationCycle;
                    statesByLocal[localIndex] = state;
                }
            }
        }
        if (previous != null) this.releaseSection(previous);
        // An empty result stores no entry, so the map holds only sections that have instances.
        if (newInstanceSlots.isEmpty()) return;
        this.sections.put(key, new SectionEntry(
                newInstanceSlots.toIntArray(),
                newDrawSlots.toIntArray(),
                newInstanceSlotsByLocal,
                newDrawSlotsByLocal,
                animationCyclesByLocal,
                statesByLocal,
                preserveByLocal
        ));
    }

    /**
     * Takes block light from bits 4-7 and sky light from bits 20-23 and packs them into one byte;
     * block 12 and sky 15 give 12 | (15 << 4) = 252.
     */
    static int compactLight(final int packedLight) {
        final int block = packedLight >> 4 & 0x0F;
        final int sky = packedLight >> 20 & 0x0F;
        return block | (sky << 4);
    }

    /**
     * Bit positions 0 to 5 shared by faceLight indices and cullMask bits.
     */
    static int faceBit(final Direction direction) {
        return switch (direction) {
            case EAST -> 0;
            case WEST -> 1;
            case UP -> 2;
            case DOWN -> 3;
            case SOUTH -> 4;
            case NORTH -> 5;
        };
    }

    /**
     * Only retained blocks whose appearance occludes count, so ordinary solid blocks never cull a
     * face.
     */
    private static boolean neighbourOccludes(final ClientLevel level, final BlockPos pos) {
        final BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof ChaosRetainedBlock volumeBlock)) return false;
        final ChaosRetainedAppearance appearance = ChaosRetainedAppearanceRegistry.resolve(
                volumeBlock,
                state.getBlock(),
                state
        );
        return appearance != null && appearance.occludesNeighbors();
    }

    /**
     * Removes each slot that is still set, using the draw slot recorded for the same local index.
     */
    private void releaseSection(final SectionEntry entry) {
        for (int localIndex = 0; localIndex < entry.instanceSlotsByLocal.length; localIndex++) {
            final int instanceSlot = entry.instanceSlotsByLocal[localIndex];
            if (instanceSlot >= 0) {
                this.backend.removeInstance(entry.drawSlotsByLocal[localIndex], instanceSlot);
            }
        }
    }

    /**
     * The model, and the animation when one is set, are loaded only on the first request for an
     * appearance.
     */
    private int resolveDrawSlot(final ChaosRetainedAppearance appearance) {
        final Integer existing = this.drawSlotsByAppearance.get(appearance);
        if (existing != null) return existing;
        final GeoAnimationData animationData =
                appearance.animation() == null
                        ? null
                        : GeoAnimationLoader.load(appearance.animation());
        final int drawSlot = this.backend.registerDraw(
                GeoModelLoader.load(appearance.model()),
                animationData,
                appearance.clip(),
                appearance.texture(),
                RenderType.entityCutoutNoCull(appearance.texture()),
                appearance.boundingRadius()
        );
        this.drawSlotsByAppearance.put(appearance, drawSlot);
        return drawSlot;
    }

    /**
     * instanceSlots and drawSlots are parallel lists in scan order; the ByLocal arrays are indexed
     * by y << 8 | z << 4 | x.
     */
    private record SectionEntry(
            int[] instanceSlots,
            int[] drawSlots,
            int[] instanceSlotsByLocal,
            int[] drawSlotsByLocal,
            float[] animationCyclesByLocal,
            BlockState[] statesByLocal,
            boolean[] preserveByLocal
    ) {
    }
}
