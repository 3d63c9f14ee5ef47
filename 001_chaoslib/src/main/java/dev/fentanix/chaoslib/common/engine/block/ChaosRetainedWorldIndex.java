/*
 * Keeps the render backend's instances in step with blocks of the current client level whose block
 * is a ChaosRetainedBlock with a resolved appearance. Change notifications queue packed section
 * keys either in a budgeted dirty queue or in an urgent queue, and processDirtySections drains
 * both by rescanning each section into a SectionEntry of per-block slots. A rescan registers one
 * backend draw per distinct appearance, adds instances carrying light, cull mask and phase, then
 * releases the previous entry's instances, except triggered ones carried over so their animation
 * keeps running. Changing level or clearing releases everything, resets the backend and schedules
 * a rescan of loaded chunks around the player.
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
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_1921;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2680;
import net.minecraft.class_2818;
import net.minecraft.class_2826;
import net.minecraft.class_310;
import net.minecraft.class_4076;
import net.minecraft.class_631;
import net.minecraft.class_638;
import net.minecraft.class_746;
import net.minecraft.class_761;

import org.jetbrains.annotations.Nullable;

@ClientOnly
public final class ChaosRetainedWorldIndex {
    private static final int SECTION_SIZE = 16;
    private static final float BLOCK_CENTER = 0.5F;
    /**
     * Order matters: faceBit maps each direction to its index here, so faceLight entries and
     * cullMask bits line up with this array.
     */
    private static final class_2350[] FACE_DIRECTIONS = {
        class_2350.field_11034,
        class_2350.field_11039,
        class_2350.field_11036,
        class_2350.field_11033,
        class_2350.field_11035,
        class_2350.field_11043
    };

    /**
     * Owns the GPU-side state; every slot number stored in this class was returned by it and is
     * only valid until backend.clear.
     */
    private final ChaosRetainedRenderBackend backend;
    /**
     * Holds only sections that produced at least one instance; a section with no matching blocks
     * is removed rather than stored empty.
     */
    private final Long2ObjectOpenHashMap<SectionEntry> sections = new Long2ObjectOpenHashMap<>();
    /**
     * Processed a limited number per call in insertion order; a key already queued keeps its
     * earlier place when added again.
     */
    private final LongLinkedOpenHashSet dirtySections = new LongLinkedOpenHashSet();
    /**
     * Drained completely on every processDirtySections call, ignoring the budget, so explicit
     * changes show up in the next pass.
     */
    private final LongLinkedOpenHashSet urgentSections = new LongLinkedOpenHashSet();
    /**
     * Caches the draw slot per appearance by its equals and hashCode, so each appearance is
     * registered with the backend once until clear.
     */
    private final Map<ChaosRetainedAppearance, Integer> drawSlotsByAppearance = new HashMap<>();
    @Nullable
    private class_638 level;
    /**
     * Set by clear and requestFullRescan; consumed by processDirtySections, and set again by
     * enqueueLoadedChunks when no player exists yet.
     */
    private boolean fullRescanPending;

    public ChaosRetainedWorldIndex(ChaosRetainedRenderBackend backend) {
        this.backend = backend;
    }

    /**
     * Passing the same level again is a no-op; any other value, including null, drops all tracked
     * instances via clear.
     */
    public void setLevel(@Nullable class_638 newLevel) {
        if (this.level == newLevel) {
            return;
        }
        this.level = newLevel;
        this.clear();
    }

    public void markSectionDirty(int sectionX, int sectionY, int sectionZ) {
        this.dirtySections.add(class_4076.method_18685(sectionX, sectionY, sectionZ));
    }

    /**
     * Moving the key from the dirty queue to the urgent queue keeps the section from being
     * rescanned twice and takes it out of budget limits.
     */
    public void markSectionChanged(int sectionX, int sectionY, int sectionZ) {
        long section = class_4076.method_18685(sectionX, sectionY, sectionZ);
        this.dirtySections.remove(section);
        this.urgentSections.add(section);
    }

    /**
     * The retrigger step runs before the section is queued, so it still sees the section's current
     * entry and marks the block for slot reuse.
     */
    public void markBlockChanged(int blockX, int blockY, int blockZ) {
        int sectionX = class_4076.method_18675(blockX);
        int sectionY = class_4076.method_18675(blockY);
        int sectionZ = class_4076.method_18675(blockZ);
        this.retriggerChangedBlock(blockX, blockY, blockZ, sectionX, sectionY, sectionZ);
        this.markSectionChanged(sectionX, sectionY, sectionZ);
        // Blocks on a section border also affect culling and light in the adjacent section
        if ((blockX & 15) == 0) {
            this.markSectionChanged(sectionX - 1, sectionY, sectionZ);
        }
        if ((blockX & 15) == 15) {
            this.markSectionChanged(sectionX + 1, sectionY, sectionZ);
        }
        if ((blockY & 15) == 0) {
            this.markSectionChanged(sectionX, sectionY - 1, sectionZ);
        }
        if ((blockY & 15) == 15) {
            this.markSectionChanged(sectionX, sectionY + 1, sectionZ);
        }
        if ((blockZ & 15) == 0) {
            this.markSectionChanged(sectionX, sectionY, sectionZ - 1);
        }
        if ((blockZ & 15) == 15) {
            this.markSectionChanged(sectionX, sectionY, sectionZ + 1);
        }
    }

    /**
     * Plays a triggered animation at once and flags the block as preserved, so the coming rescan
     * reuses its slot without triggering again. Returns early when there is no level, the section
     * is untracked, the block has no instance, or the clamped cycle equals the recorded one.
     */
    private void retriggerChangedBlock(int blockX, int blockY, int blockZ, int sectionX, int sectionY, int sectionZ) {
        class_638 currentLevel = this.level;
        if (currentLevel == null) {
            return;
        }
        SectionEntry entry = this.sections.get(class_4076.method_18685(sectionX, sectionY, sectionZ));
        if (entry == null) {
            return;
        }
        // Local index packs y, z and x into 12 bits: local (3, 2, 1) gives 2<<8 + 1<<4 + 3 = 531,
        // so values range over 0..4095.
        int localIndex = ((blockY & 15) << 8) | ((blockZ & 15) << 4) | (blockX & 15);
        int instanceSlot = entry.instanceSlotsByLocal[localIndex];
        class_2680 state = currentLevel.method_8320(new class_2338(blockX, blockY, blockZ));
        if (instanceSlot < 0 || !(state.method_26204() instanceof ChaosRetainedBlock volumeBlock)) {
            return;
        }
        ChaosRetainedAppearance appearance = ChaosRetainedAppearanceRegistry.resolve(volumeBlock, state.method_26204(), state);
        if (appearance == null || !appearance.triggered()) {
            return;
        }
        // The cycle is clamped to 0..1, and a value of 0.5 or above is passed to retrigger as
        // true; for example 0.7 gives true and 0.3 gives false.
        float cycle = Math.max(0.0F, Math.min(1.0F, volumeBlock.getVolumeAnimationCycle(state)));
        if (Float.compare(entry.animationCyclesByLocal[localIndex], cycle) == 0) {
            return;
        }
        this.backend.retrigger(instanceSlot, cycle >= 0.5F);
        entry.animationCyclesByLocal[localIndex] = cycle;
        entry.statesByLocal[localIndex] = state;
        entry.preserveByLocal[localIndex] = true;
    }

    /**
     * Queues every section of the column, from the player's section outward; with no player it
     * starts from the middle of the height range.
     */
    public void markChunkDirty(int chunkX, int chunkZ) {
        class_638 currentLevel = this.level;
        if (currentLevel == null) {
            return;
        }
        int minSectionY = currentLevel.method_32891();
        int maxSectionY = currentLevel.method_31597();
        class_746 player = class_310.method_1551().field_1724;
        int centreSectionY = player == null
            ? (minSectionY + maxSectionY - 1) / 2
            : class_4076.method_18675(player.method_31478());
        // Clamping keeps the start inside the level: with sections -4 to 19 and the player at
        // section 5 the radius is max(9, 14) = 14, giving the order 5, 4, 6, 3, 7 and so on.
        centreSectionY = Math.max(minSectionY, Math.min(maxSectionY - 1, centreSectionY));
        int verticalRadius = Math.max(centreSectionY - minSectionY, maxSectionY - 1 - centreSectionY);
        // Queue sections outward from the player's height so nearby ones are rescanned first
        for (int distance = 0; distance <= verticalRadius; distance++) {
            int below = centreSectionY - distance;
            if (below >= minSectionY) {
                this.dirtySections.add(class_4076.method_18685(chunkX, below, chunkZ));
            }
            int above = centreSectionY + distance;
            // Distance zero is handled by the below branch only, so the centre section is added
            // once.
            if (distance != 0 && above < maxSectionY) {
                this.dirtySections.add(class_4076.method_18685(chunkX, above, chunkZ));
            }
        }
    }

    public void requestFullRescan() {
        this.fullRescanPending = true;
    }

    /**
     * Each released section's key goes back into the dirty queue, so its area is rescanned even if
     * the full rescan cannot run yet. Instances are removed one by one before backend.clear, and
     * the draw cache is emptied so appearances register anew.
     */
    public void clear() {
        this.dirtySections.clear();
        this.urgentSections.clear();
        ObjectIterator<Long2ObjectMap.Entry<SectionEntry>> iterator = this.sections.long2ObjectEntrySet().iterator();
        while (iterator.hasNext()) {
            Long2ObjectMap.Entry<SectionEntry> entry = iterator.next();
            this.releaseSection(entry.getValue());
            this.dirtySections.add(entry.getLongKey());
        }
        this.sections.clear();
        this.drawSlotsByAppearance.clear();
        this.backend.clear();
        this.fullRescanPending = true;
    }

    public int getTrackedSectionCount() {
        return this.sections.size();
    }

    /**
     * The budget limits only dirty sections; with a budget of zero or less, only urgent sections
     * are rescanned.
     */
    public void processDirtySections(int budget) {
        if (this.level == null) {
            return;
        }
        if (this.fullRescanPending)
        {
            this.fullRescanPending = false;
            this.enqueueLoadedChunks();
        }

        while (!this.urgentSections.isEmpty()) {
            this.rescanSection(this.urgentSections.removeFirstLong());
        }
        for (int processed = 0; processed < budget && !this.dirtySections.isEmpty(); processed++) {
            this.rescanSection(this.dirtySections.removeFirstLong());
        }
    }

    /**
     * Without a player the pending flag is set again, so the next processDirtySections call
     * retries instead of losing the full rescan.
     */
    private void enqueueLoadedChunks() {
        class_638 currentLevel = this.level;
        if (currentLevel == null) {
            return;
        }
        class_746 player = class_310.method_1551().field_1724;
        if (player == null) {
            this.fullRescanPending = true;
            return;
        }

        class_631 chunkSource = currentLevel.method_2935();
        // The radius is the option value from method_38521 plus one, measured in chunks around the
        // player's chunk.
        int radius = class_310.method_1551().field_1690.method_38521() + 1;
        int centreX = player.method_31476().field_9181;
        int centreZ = player.method_31476().field_9180;
        // Walk square rings outward from the player's chunk
        for (int distance = 0; distance <= radius; distance++) {
            for (int offsetZ = -distance; offsetZ <= distance; offsetZ++) {
                for (int offsetX = -distance; offsetX <= distance; offsetX++) {
                    // Only cells on the ring's border pass this test, so each loaded chunk is
                    // queued once; ring d holds 8d chunks for d above zero.
                    if (Math.max(Math.abs(offsetX), Math.abs(offsetZ)) != distance) {
                        continue;
                    }
                    int chunkX = centreX + offsetX;
                    int chunkZ = centreZ + offsetZ;
                    if (chunkSource.method_12123(chunkX, chunkZ)) {
                        this.markChunkDirty(chunkX, chunkZ);
                    }
                }
            }
        }
    }

    /**
     * Rebuilds one section from scratch; the old entry is taken out first, and every early exit
     * releases its instances so no slot outlives its section.
     */
    private void rescanSection(long key) {
        class_638 currentLevel = this.level;
        if (currentLevel == null) {
            return;
        }

        SectionEntry previous = this.sections.remove(key);
        int sectionX = class_4076.method_18686(key);
        int sectionY = class_4076.method_18689(key);
        int sectionZ = class_4076.method_18690(key);
        class_2818 chunk = currentLevel.method_8497(sectionX, sectionZ);
        if (chunk.method_12223()) {
            if (previous != null) {
                this.releaseSection(previous);
            }
            return;
        }

        int sectionIndex = chunk.method_31603(sectionY);
        class_2826[] chunkSections = chunk.method_12006();
        if (sectionIndex < 0 || sectionIndex >= chunkSections.length) {
            if (previous != null) {
                this.releaseSection(previous);
            }
            return;
        }
        class_2826 section = chunkSections[sectionIndex];
        if (section == null || section.method_38292()) {
            if (previous != null) {
                this.releaseSection(previous);
            }
            return;
        }

        // Sections whose states never match the predicate are skipped before the 4096-block loop
        // runs.
        if (!section.method_19523(state -> state.method_26204() instanceof ChaosRetainedBlock)) {
            if (previous != null) {
                this.releaseSection(previous);
            }
            return;
        }

        IntArrayList instanceSlots = new IntArrayList();
        IntArrayList drawSlots = new IntArrayList();
        // Each array has 4096 entries indexed by local index; -1 in the slot arrays means that
        // block has no instance.
        int[] instanceSlotsByLocal = new int[SECTION_SIZE * SECTION_SIZE * SECTION_SIZE];
        int[] drawSlotsByLocal = new int[SECTION_SIZE * SECTION_SIZE * SECTION_SIZE];
        float[] animationCyclesByLocal = new float[SECTION_SIZE * SECTION_SIZE * SECTION_SIZE];
        class_2680[] statesByLocal = new class_2680[SECTION_SIZE * SECTION_SIZE * SECTION_SIZE];
        boolean[] preserveByLocal = new boolean[SECTION_SIZE * SECTION_SIZE * SECTION_SIZE];
        Arrays.fill(instanceSlotsByLocal, -1);
        Arrays.fill(drawSlotsByLocal, -1);
        class_2338.class_2339 cursor = new class_2338.class_2339();
        class_2338.class_2339 neighbour = new class_2338.class_2339();
        // Reused for every block; addInstance receives this same array each time, filled with the
        // current block's six face values.
        int[] faceLight = new int[FACE_DIRECTIONS.length];

        for (int localY = 0; localY < SECTION_SIZE; localY++) {
            for (int localZ = 0; localZ < SECTION_SIZE; localZ++) {
                for (int localX = 0; localX < SECTION_SIZE; localX++) {
                    int localIndex = (localY << 8) | (localZ << 4) | localX;
                    class_2680 state = section.method_12254(localX, localY, localZ);
                    if (!(state.method_26204() instanceof ChaosRetainedBlock volumeBlock)) {
                        continue;
                    }

                    ChaosRetainedAppearance appearance = ChaosRetainedAppearanceRegistry.resolve(volumeBlock, state.method_26204(), state);
                    if (appearance == null) {
                        continue;
                    }

                    int worldX = (sectionX << 4) + localX;
                    int worldY = (sectionY << 4) + localY;
                    int worldZ = (sectionZ << 4) + localZ;
                    cursor.method_10103(worldX, worldY, worldZ);
                    // Registers the appearance's draw on first use, so the draw slot is known
                    // before the reuse check compares it.
                    int drawSlot = this.resolveDrawSlot(appearance);
                    int packedLight = class_761.method_23794(currentLevel, cursor);
                    int cullMask = 0;
                    for (class_2350 direction : FACE_DIRECTIONS) {
                        int faceBit = faceBit(direction);
                        neighbour.method_25505(cursor, direction);
                        faceLight[faceBit] = compactLight(class_761.method_23794(currentLevel, neighbour));
                        // A face is culled only when both this block's appearance and the
                        // neighbour's appearance occlude neighbours.
                        if (appearance.occludesNeighbors() && neighbourOccludes(currentLevel, neighbour)) {
                            cullMask |= 1 << faceBit;
                        }
                    }
                    float phase = appearance.phaseByPosition()
                        ? ChaosEnginePhase.forPosition(worldX, worldY, worldZ)
                        : 0.0F;
                    float requestedAnimationCycle = Math.max(0.0F, Math.min(1.0F, volumeBlock.getVolumeAnimationCycle(state)));
                    int instanceSlot = -1;
                    // Triggered instances are reused so a running animation is not restarted
                    if (previous != null && appearance.triggered()) {
                        int previousSlot = previous.instanceSlotsByLocal[localIndex];
                        int previousDrawSlot = previous.drawSlotsByLocal[localIndex];
                        float previousCycle = previous.animationCyclesByLocal[localIndex];
                        class_2680 previousState = previous.statesByLocal[localIndex];
                        boolean preserveTriggered = previous.preserveByLocal[localIndex];
                        // Reuse needs the same draw slot and either the preserve flag from
                        // retriggerChangedBlock, or a different state with a different cycle,
                        // which triggers here instead. An identical state without the flag fails
                        // this test and gets a fresh instance.
                        if (previousSlot >= 0
                            && previousDrawSlot == drawSlot
                            && previousState != null
                            && (preserveTriggered || previousState != state && Float.compare(previousCycle, requestedAnimationCycle) != 0)) {
                            if (!preserveTriggered) {
                                this.backend.retrigger(previousSlot, requestedAnimationCycle >= 0.5F);
                            }
                            // Clearing the old slot hands it to the new entry, so
                            // releaseSection(previous) below does not remove an instance that is
                            // still in use.
                            previous.instanceSlotsByLocal[localIndex] = -1;
                            instanceSlot = previousSlot;
                        }
                    }
                    if (instanceSlot < 0) {
                        instanceSlot = this.backend.addInstance(
                            drawSlot,
                            worldX,
                            worldY,
                            worldZ,
                            BLOCK_CENTER,
                            volumeBlock.getVolumeOffsetY(state),
                            BLOCK_CENTER,
                            phase,
                            appearance.animationSpeed(),
                            appearance.tint(),
                            packedLight,
                            volumeBlock.getVolumeYawSteps(state),
                            faceLight,
                            cullMask,
                            appearance.triggered(),
                            requestedAnimationCycle
                        );
                    }
                    instanceSlots.add(instanceSlot);
                    drawSlots.add(drawSlot);
                    instanceSlotsByLocal[localIndex] = instanceSlot;
                    drawSlotsByLocal[localIndex] = drawSlot;
                    animationCyclesByLocal[localIndex] = requestedAnimationCycle;
                    statesByLocal[localIndex] = state;
                }
            }
        }

        // The previous entry is released only after the loop, so reused slots have already been
        // taken out of it and only leftover instances are removed.
        if (previous != null) {
            this.releaseSection(previous);
        }
        if (instanceSlots.isEmpty()) {
            return;
        }
        // The new entry starts with all preserve flags false, so a preserve flag set by
        // retriggerChangedBlock applies to a single rescan only.
        this.sections.put(key, new SectionEntry(instanceSlots.toIntArray(), drawSlots.toIntArray(), instanceSlotsByLocal, drawSlotsByLocal, animationCyclesByLocal, statesByLocal, preserveByLocal));
    }

    /**
     * Packs two 4-bit light fields into one byte: bits 4..7 go to the low nibble and bits 20..23
     * to the high one, so 0x00F000A0 becomes 10 | 15<<4 = 250.
     */
    static int compactLight(int packedLight) {
        return ((packedLight >> 4) & 15) | ((packedLight >> 20) & 15) << 4;
    }

    /**
     * Returns 0..5, matching each direction's position in FACE_DIRECTIONS and the bit used in
     * cullMask.
     */
    static int faceBit(class_2350 direction) {
        return switch (direction) {
            case field_11034 -> 0;
            case field_11039 -> 1;
            case field_11036 -> 2;
            case field_11033 -> 3;
            case field_11035 -> 4;
            case field_11043 -> 5;
        };
    }

    /**
     * Only neighbours that are ChaosRetainedBlocks with a resolved appearance that occludes can
     * cull a face; any other block never does.
     */
    private static boolean neighbourOccludes(class_638 level, class_2338 pos) {
        class_2680 state = level.method_8320(pos);
        if (!(state.method_26204() instanceof ChaosRetainedBlock volumeBlock)) {
            return false;
        }
        ChaosRetainedAppearance appearance = ChaosRetainedAppearanceRegistry.resolve(volumeBlock, state.method_26204(), state);
        return appearance != null && appearance.occludesNeighbors();
    }

    /**
     * Walks the per-block slot arrays rather than the packed lists, so slots cleared during a
     * rescan are skipped.
     */
    private void releaseSection(SectionEntry entry) {
        for (int localIndex = 0; localIndex < entry.instanceSlotsByLocal.length; localIndex++) {
            int instanceSlot = entry.instanceSlotsByLocal[localIndex];
            if (instanceSlot >= 0) {
                this.backend.removeInstance(entry.drawSlotsByLocal[localIndex], instanceSlot);
            }
        }
    }

    /**
     * On a cache miss this loads the model, and the animation only when the appearance names one,
     * then registers one draw whose render layer is derived from the appearance texture.
     */
    private int resolveDrawSlot(ChaosRetainedAppearance appearance) {
        Integer existing = this.drawSlotsByAppearance.get(appearance);
        if (existing != null) {
            return existing;
        }

        GeoAnimationData animationData = appearance.animation() == null ? null : GeoAnimationLoader.load(appearance.animation());
        int drawSlot = this.backend.registerDraw(
            GeoModelLoader.load(appearance.model()),
            animationData,
            appearance.clip(),
            appearance.texture(),
            class_1921.method_23578(appearance.texture()),
            appearance.boundingRadius()
        );
        this.drawSlotsByAppearance.put(appearance, drawSlot);
        return drawSlot;
    }

    /**
     * instanceSlots and drawSlots list the instances pairwise in scan order; the ByLocal arrays
     * hold the same data per block plus the state, cycle and preserve flag that rescans compare
     * against.
     */
    private record SectionEntry(
        int[] instanceSlots,
        int[] drawSlots,
        int[] instanceSlotsByLocal,
        int[] drawSlotsByLocal,
        float[] animationCyclesByLocal,
        class_2680[] statesByLocal,
        boolean[] preserveByLocal
    ) {
    }
}
