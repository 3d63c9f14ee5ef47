/*
 * Keeps the client world's retained blocks mirrored as instances in a ChaosRetainedRenderBackend,
 * with one SectionEntry per 16×16×16 section that holds at least one drawn block. Change
 * notifications only queue packed section keys. Block edits go to an urgent queue that
 * processDirtySections drains completely, while chunk-level and section-level marks go to a dirty
 * queue drained up to a per-call budget. Each rescan builds a fresh entry by walking the section
 * and resolving an appearance, a shared draw slot, light and a cull mask per block, then releases
 * whichever slots of the previous entry were not carried over. Changing the level or calling clear
 * drops every instance and schedules a scan of the loaded chunks around the player for the next
 * processing call.
 */
package dev.fentanix.chaoslib.common.engine.block;

import dev.fentanix.chaoslib.common.client.animation.GeoAnimationData;
import dev.fentanix.chaoslib.common.client.animation.GeoAnimationLoader;
import dev.fentanix.chaoslib.common.engine.ChaosEnginePhase;
import dev.fentanix.chaoslib.common.loading.GeoModelLoader;
import dev.fentanix.chaoslib.common.platform.ClientOnly;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientChunkCache;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

import org.jetbrains.annotations.Nullable;

@ClientOnly
public final class ChaosRetainedWorldIndex {
    /**
     * Edge length of a section in blocks; the three nested scan loops in rescanSection each run
     * over it, giving 16 × 16 × 16 = 4096 local indices.
     */
    private static final int SECTION_SIZE = 16;
    /**
     * Passed as both the X and Z offset of each instance, placing it in the middle of its block
     * column; the Y offset comes from the block itself.
     */
    private static final float BLOCK_CENTRE = 0.5F;
    /**
     * The order matches faceBit, so each direction's array index is the bit it sets in a cull mask
     * and the slot it fills in the per-face light array.
     */
    private static final Direction[] FACE_DIRECTIONS = new Direction[] {
            Direction.EAST, Direction.WEST, Direction.UP, Direction.DOWN, Direction.SOUTH, Direction.NORTH
    };

    private final ChaosRetainedRenderBackend backend;
    /**
     * Keyed by packed section position and holding only sections whose last rescan produced at
     * least one instance; each stored entry owns the backend slots it records.
     */
    private final Long2ObjectOpenHashMap<SectionEntry> sections = new Long2ObjectOpenHashMap<>();
    /**
     * Insertion-ordered, so sections are rescanned first in, first out, and a set, so marking a
     * section twice queues it once.
     */
    private final LongLinkedOpenHashSet dirtySections = new LongLinkedOpenHashSet();
    // Player-visible block edits jump ahead of broad dirty-section maintenance.
    private final LongLinkedOpenHashSet urgentSections = new LongLinkedOpenHashSet();
    /**
     * Caches the draw slot registered for each appearance so that every block sharing an
     * appearance reuses one backend draw; it is emptied together with the backend in clear.
     */
    private final Map<ChaosRetainedAppearance, Integer> drawSlotsByAppearance = new HashMap<>();
    /**
     * While null, processing returns early and queued keys simply wait.
     */
    @Nullable
    private ClientLevel level;
    /**
     * Set by clear and requestFullRescan and consumed at the start of processDirtySections;
     * enqueueLoadedChunks sets it again when no local player exists yet.
     */
    private boolean fullRescanPending;

    public ChaosRetainedWorldIndex(ChaosRetainedRenderBackend backend) {
        this.backend = backend;
    }

    /**
     * Switching to a different level, including to or from null, drops all instances, while
     * passing the current level again does nothing.
     */
    public void setLevel(@Nullable ClientLevel newLevel) {
        if (level == newLevel) {
            return;
        }
        level = newLevel;
        clear();
    }

    /**
     * Queues the section for budgeted processing; a key already in the dirty queue keeps its
     * place.
     */
    public void markSectionDirty(int sectionX, int sectionY, int sectionZ) {
        dirtySections.add(SectionPos.m_123209_(sectionX, sectionY, sectionZ));
    }

    /**
     * Moves the section from the budgeted queue to the urgent one, so it is rescanned on the next
     * processing call and not again later from the dirty queue.
     */
    public void markSectionChanged(int sectionX, int sectionY, int sectionZ) {
        long section = SectionPos.m_123209_(sectionX, sectionY, sectionZ);
        dirtySections.remove(section);
        urgentSections.add(section);
    }

    /**
     * The retrigger runs before the rescan is queued, so a triggered animation starts at once and
     * the flag it sets tells that rescan to keep the slot.
     */
    public void markBlockChanged(int blockX, int blockY, int blockZ) {
        int sectionX = SectionPos.m_123171_(blockX);
        int sectionY = SectionPos.m_123171_(blockY);
        int sectionZ = SectionPos.m_123171_(blockZ);
        retriggerChangedBlock(blockX, blockY, blockZ, sectionX, sectionY, sectionZ);
        markSectionChanged(sectionX, sectionY, sectionZ);

        // A block on a section edge can change culling in the adjacent section; rebuild it immediately.
        if ((blockX & 15) == 0) {
            markSectionChanged(sectionX - 1, sectionY, sectionZ);
        }
        if ((blockX & 15) == 15) {
            markSectionChanged(sectionX + 1, sectionY, sectionZ);
        }
        if ((blockY & 15) == 0) {
            markSectionChanged(sectionX, sectionY - 1, sectionZ);
        }
        if ((blockY & 15) == 15) {
            markSectionChanged(sectionX, sectionY + 1, sectionZ);
        }
        if ((blockZ & 15) == 0) {
            markSectionChanged(sectionX, sectionY, sectionZ - 1);
        }
        if ((blockZ & 15) == 15) {
            markSectionChanged(sectionX, sectionY, sectionZ + 1);
        }
    }

    /**
     * Restarts a triggered animation in place for a block the index already draws, without waiting
     * for the rescan; it returns early if the section or local slot is untracked, the block is no
     * longer retained, or its appearance is not triggered.
     */
    private void retriggerChangedBlock(int blockX, int blockY, int blockZ, int sectionX, int sectionY, int sectionZ) {
        ClientLevel currentLevel = level;
        if (currentLevel == null) {
            return;
        }
        SectionEntry entry = sections.get(SectionPos.m_123209_(sectionX, sectionY, sectionZ));
        if (entry == null) {
            return;
        }
        // The local index is Y-major, then Z, then X; for example block (17, 70, -3) gives 6 << 8
        // | 13 << 4 | 1 = 1745, the same layout rescanSection uses.
        int localIndex = (blockY & 15) << 8 | (blockZ & 15) << 4 | (blockX & 15);
        int instanceSlot = entry.instanceSlotsByLocal[localIndex];
        BlockState state = currentLevel.m_8055_(new BlockPos(blockX, blockY, blockZ));
        if (instanceSlot < 0
                || !(state.m_60734_() instanceof ChaosRetainedBlock volumeBlock)) {
            return;
        }
        ChaosRetainedAppearance appearance = ChaosRetainedAppearanceRegistry.resolve(
                volumeBlock,
                state.m_60734_(),
                state
        );
        if (appearance == null || !appearance.triggered()) {
            return;
        }
        // Clamped to 0..1 exactly as in rescanSection, so the stored and fresh values compare
        // equal when the cycle has not moved.
        float cycle = Math.max(0.0f, Math.min(1.0f, volumeBlock.getVolumeAnimationCycle(state)));
        // Only retrigger when the animation cycle actually changed.
        if (Float.compare(entry.animationCyclesByLocal[localIndex], cycle) == 0) {
            return;
        }
        // The flag passed is whether the clamped cycle is at least 0.5; a cycle of 0.7 gives true
        // and 0.3 gives false.
        backend.retrigger(instanceSlot, cycle >= 0.5f);
        // Recording the new cycle and state makes a repeated notification with the same cycle
        // return early above.
        entry.animationCyclesByLocal[localIndex] = cycle;
        entry.statesByLocal[localIndex] = state;
        // Lets the next rescan keep this slot without retriggering it a second time.
        entry.preserveByLocal[localIndex] = true;
    }

    /**
     * Queues every section of the chunk column nearest-first around the player's section, or
     * around the middle of the level when there is no player. With a minimum of -4, an exclusive
     * maximum of 20 and the player in section 5, the radius is max(9, 14) = 14 and the order runs
     * 5, 4, 6, 3, 7, and so on, ending at 19.
     */
    public void markChunkDirty(int chunkX, int chunkZ) {
        ClientLevel currentLevel = level;
        if (currentLevel == null) {
            return;
        }
        int minSectionY = currentLevel.m_151560_();
        int maxSectionY = currentLevel.m_151561_();
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        int centreSectionY = player == null ? (minSectionY + maxSectionY - 1) / 2 : SectionPos.m_123171_(player.m_146904_());
        // Clamping keeps a player above or below the level from producing a centre that has no
        // real section.
        centreSectionY = Math.max(minSectionY, Math.min(maxSectionY - 1, centreSectionY));
        int verticalRadius = Math.max(centreSectionY - minSectionY, maxSectionY - 1 - centreSectionY);
        for (int distance = 0; distance <= verticalRadius; distance++) {
            int below = centreSectionY - distance;
            if (below >= minSectionY) {
                dirtySections.add(SectionPos.m_123209_(chunkX, below, chunkZ));
            }
            int above = centreSectionY + distance;
            // Distance 0 is skipped here because the centre was already added as the below case.
            if (distance != 0 && above < maxSectionY) {
                dirtySections.add(SectionPos.m_123209_(chunkX, above, chunkZ));
            }
        }
    }

    /**
     * Only sets the flag; the chunk walk happens on the next processDirtySections call that has a
     * level.
     */
    public void requestFullRescan() {
        fullRescanPending = true;
    }

    /**
     * Released keys go back into the dirty queue before the map is emptied, so sections that held
     * instances are rescanned even before the full scan reaches their chunks. Each slot is removed
     * individually before backend.clear, and the draw cache is emptied with it so appearances
     * register again.
     */
    public void clear() {
        dirtySections.clear();
        urgentSections.clear();
        var iterator = sections.long2ObjectEntrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            releaseSection(entry.getValue());
            dirtySections.add(entry.getLongKey());
        }
        sections.clear();
        drawSlotsByAppearance.clear();
        backend.clear();
        fullRescanPending = true;
    }

    public int getTrackedSectionCount() {
        return sections.size();
    }

    /**
     * Urgent sections are drained without limit before the budget applies, so a budget of zero or
     * less still applies block edits but leaves the dirty queue untouched. The full rescan only
     * enqueues keys, and the scans then come out of the same queues.
     */
    public void processDirtySections(int budget) {
        if (level == null) {
            return;
        }
        if (fullRescanPending) {
            fullRescanPending = false;
            enqueueLoadedChunks();
        }
        while (!urgentSections.isEmpty()) {
            rescanSection(urgentSections.removeFirstLong());
        }
        for (int processed = 0; processed < budget && !dirtySections.isEmpty(); processed++) {
            rescanSection(dirtySections.removeFirstLong());
        }
    }

    /**
     * Walks square rings outward from the player's chunk, where ring d holds the 8d chunks at
     * Chebyshev distance d (one chunk at d = 0), so nearer columns enter the dirty queue first.
     * The radius is one more than m_193772_ returns, and only chunks for which m_5563_ is true are
     * queued.
     */
    private void enqueueLoadedChunks() {
        ClientLevel currentLevel = level;
        if (currentLevel == null) {
            return;
        }
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null) {
            // With no player there is no centre, so the flag is restored and the walk is retried
            // on a later call.
            fullRescanPending = true;
            return;
        }
        ClientChunkCache chunkSource = currentLevel.m_7726_();
        int radius = Minecraft.m_91087_().f_91066_.m_193772_() + 1;
        int centreX = player.m_146902_().f_45578_;
        int centreZ = player.m_146902_().f_45579_;
        for (int distance = 0; distance <= radius; distance++) {
            for (int offsetZ = -distance; offsetZ <= distance; offsetZ++) {
                for (int offsetX = -distance; offsetX <= distance; offsetX++) {
                    if (Math.max(Math.abs(offsetX), Math.abs(offsetZ)) != distance) {
                        continue;
                    }
                    int chunkX = centreX + offsetX;
                    int chunkZ = centreZ + offsetZ;
                    if (chunkSource.m_5563_(chunkX, chunkZ)) {
                        markChunkDirty(chunkX, chunkZ);
                    }
                }
            }
        }
    }

    /**
     * The previous entry is taken out of the map up front, so each early return below releases it
     * and the full scan either moves its slots into the new entry or releases them.
     */
    private void rescanSection(long key) {
        ClientLevel currentLevel = level;
        if (currentLevel == null) {
            return;
        }
        SectionEntry previous = sections.remove(key);
        int sectionX = SectionPos.m_123213_(key);
        int sectionY = SectionPos.m_123225_(key);
        int sectionZ = SectionPos.m_123230_(key);
        LevelChunk chunk = currentLevel.m_6325_(sectionX, sectionZ);
        if (chunk.m_6430_()) {
            if (previous != null) {
                releaseSection(previous);
            }
            return;
        }
        // Sections outside the chunk's section array, and null or empty sections, release the
        // previous entry and stop.
        int sectionIndex = chunk.m_151566_(sectionY);
        LevelChunkSection[] chunkSections = chunk.m_7103_();
        if (sectionIndex < 0 || sectionIndex >= chunkSections.length) {
            if (previous != null) {
                releaseSection(previous);
            }
            return;
        }
        LevelChunkSection section = chunkSections[sectionIndex];
        if (section == null || section.m_188008_()) {
            if (previous != null) {
                releaseSection(previous);
            }
            return;
        }

        // Skip sections whose palette cannot contain a retained block.
        if (!section.m_63002_(state -> state.m_60734_() instanceof ChaosRetainedBlock)) {
            if (previous != null) {
                releaseSection(previous);
            }
            return;
        }
        // Fresh arrays for the new entry: -1 marks a local position without an instance, and
        // preserve flags start false, so a flag set by retriggerChangedBlock lasts for one rescan
        // only.
        IntArrayList instanceSlots = new IntArrayList();
        IntArrayList drawSlots = new IntArrayList();
        int[] instanceSlotsByLocal = new int[4096];
        int[] drawSlotsByLocal = new int[4096];
        float[] animationCyclesByLocal = new float[4096];
        BlockState[] statesByLocal = new BlockState[4096];
        boolean[] preserveByLocal = new boolean[4096];
        Arrays.fill(instanceSlotsByLocal, -1);
        Arrays.fill(drawSlotsByLocal, -1);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        BlockPos.MutableBlockPos neighbour = new BlockPos.MutableBlockPos();
        int[] faceLight = new int[6];
        for (int localY = 0; localY < SECTION_SIZE; localY++) {
            for (int localZ = 0; localZ < SECTION_SIZE; localZ++) {
                for (int localX = 0; localX < SECTION_SIZE; localX++) {
                    int localIndex = localY << 8 | localZ << 4 | localX;
                    BlockState state = section.m_62982_(localX, localY, localZ);
                    if (!(state.m_60734_() instanceof ChaosRetainedBlock volumeBlock)) {
                        continue;
                    }
                    // Blocks without a registered appearance are not drawn.
                    ChaosRetainedAppearance appearance = ChaosRetainedAppearanceRegistry.resolve(
                            volumeBlock,
                            state.m_60734_(),
                            state
                    );
                    if (appearance == null) {
                        continue;
                    }
                    // World coordinates come from shifting the section coordinate left by 4; for
                    // example, section X -1 with local X 3 gives -16 + 3 = -13.
                    int worldX = (sectionX << 4) + localX;
                    int worldY = (sectionY << 4) + localY;
                    int worldZ = (sectionZ << 4) + localZ;
                    cursor.m_122178_(worldX, worldY, worldZ);
                    int drawSlot = resolveDrawSlot(appearance);
                    // The block's own light is passed as packed, while each neighbour's light is
                    // compacted to a byte and stored under its face bit.
                    int packedLight = LevelRenderer.m_109541_(currentLevel, cursor);
                    int cullMask = 0;
                    for (Direction direction : FACE_DIRECTIONS) {
                        int faceBit = faceBit(direction);
                        neighbour.m_122159_(cursor, direction);
                        int packedNeighbourLight = LevelRenderer.m_109541_(currentLevel, neighbour);
                        faceLight[faceBit] = compactLight(packedNeighbourLight);
                        // A face is culled only when both this appearance and the neighbour's
                        // occlude.
                        if (appearance.occludesNeighbors() && neighbourOccludes(currentLevel, neighbour)) {
                            cullMask |= 1 << faceBit;
                        }
                    }
                    // A position-based phase offsets the animation per block; otherwise every
                    // instance uses phase zero.
                    float phase = appearance.phaseByPosition()
                            ? ChaosEnginePhase.forPosition(worldX, worldY, worldZ) : 0.0f;
                    float animationCycle = Math.max(
                            0.0f,
                            Math.min(1.0f, volumeBlock.getVolumeAnimationCycle(state))
                    );
                    int instanceSlot = -1;
                    // Reuse triggered slots so a rescan keeps their running animation.
                    if (previous != null && appearance.triggered()) {
                        int previousSlot = previous.instanceSlotsByLocal[localIndex];
                        int previousDrawSlot = previous.drawSlotsByLocal[localIndex];
                        float previousCycle = previous.animationCyclesByLocal[localIndex];
                        BlockState previousState = previous.statesByLocal[localIndex];
                        boolean preserveTriggered = previous.preserveByLocal[localIndex];
                        // The old slot is taken over only when it exists, uses the same draw slot,
                        // and either retriggerChangedBlock already restarted it or both the state
                        // object and the cycle changed; in that last case it is retriggered here.
                        // Otherwise a fresh instance is added, and the old one is removed when
                        // previous is released below.
                        if (previousSlot >= 0
                                && previousDrawSlot == drawSlot
                                && previousState != null
                                && (preserveTriggered
                                || previousState != state
                                && Float.compare(previousCycle, animationCycle) != 0)) {
                            if (!preserveTriggered) {
                                backend.retrigger(previousSlot, animationCycle >= 0.5f);
                            }
                            // Clearing the old mapping keeps releaseSection below from removing a
                            // slot that the new entry now owns.
                            previous.instanceSlotsByLocal[localIndex] = -1;
                            instanceSlot = previousSlot;
                        }
                    }
                    if (instanceSlot < 0) {
                        instanceSlot = backend.addInstance(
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
                    }
                    instanceSlots.add(instanceSlot);
                    drawSlots.add(drawSlot);
                    instanceSlotsByLocal[localIndex] = instanceSlot;
                    drawSlotsByLocal[localIndex] = drawSlot;
                    animationCyclesByLocal[localIndex] = animationCycle;
                    statesByLocal[localIndex] = state;
                }
            }
        }
        // Releases only the slots that were not carried over, since carried ones were set to -1
        // above.
        if (previous != null) {
            releaseSection(previous);
        }
        // A section with no drawn blocks is not stored, so it costs nothing until it is marked
        // again.
        if (instanceSlots.isEmpty()) {
            return;
        }
        sections.put(key, new SectionEntry(
                instanceSlots.toIntArray(),
                drawSlots.toIntArray(),
                instanceSlotsByLocal,
                drawSlotsByLocal,
                animationCyclesByLocal,
                statesByLocal,
                preserveByLocal
        ));
    }

    /**
     * Takes the 4-bit block light from bits 4–7 and the sky light from bits 20–23 into one byte,
     * with block light low; for example 15 << 20 | 7 << 4 gives 7 | 15 << 4 = 247.
     */
    static int compactLight(int packedLight) {
        int block = (packedLight >> 4) & 15;
        int sky = (packedLight >> 20) & 15;
        return block | sky << 4;
    }

    /**
     * The indices match the order of FACE_DIRECTIONS, so bits 0–5 of a cull mask are east, west,
     * up, down, south and north.
     */
    static int faceBit(Direction direction) {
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
     * Counts as occluding only when the neighbour is itself a retained block whose registered
     * appearance occludes; any other block, solid or not, leaves the face drawn.
     */
    private static boolean neighbourOccludes(ClientLevel level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        if (!(state.m_60734_() instanceof ChaosRetainedBlock volumeBlock)) {
            return false;
        }
        ChaosRetainedAppearance appearance = ChaosRetainedAppearanceRegistry.resolve(
                volumeBlock,
                state.m_60734_(),
                state
        );
        return appearance != null && appearance.occludesNeighbors();
    }

    /**
     * Walks all 4096 local positions, so each slot is removed under the draw slot it was added
     * with; positions holding -1 are skipped.
     */
    private void releaseSection(SectionEntry entry) {
        for (int localIndex = 0; localIndex < entry.instanceSlotsByLocal.length; localIndex++) {
            int instanceSlot = entry.instanceSlotsByLocal[localIndex];
            if (instanceSlot >= 0) {
                backend.removeInstance(entry.drawSlotsByLocal[localIndex], instanceSlot);
            }
        }
    }

    /**
     * Registers a draw the first time an appearance is seen, loading its model and, when one is
     * set, its animation; later lookups hit the cache, whose key matching follows the appearance's
     * equals and hashCode.
     */
    private int resolveDrawSlot(ChaosRetainedAppearance appearance) {
        Integer existing = drawSlotsByAppearance.get(appearance);
        if (existing != null) {
            return existing;
        }
        GeoAnimationData animationData = appearance.animation() == null
                ? null
                : GeoAnimationLoader.load(appearance.animation());
        int drawSlot = backend.registerDraw(
                GeoModelLoader.load(appearance.model()),
                animationData,
                appearance.clip(),
                appearance.texture(),
                RenderType.m_110458_(appearance.texture()),
                appearance.boundingRadius()
        );
        drawSlotsByAppearance.put(appearance, drawSlot);
        return drawSlot;
    }

    /**
     * The per-local arrays have 4096 entries indexed as localY << 8 | localZ << 4 | localX, while
     * instanceSlots and drawSlots list the same pairs in scan order.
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
