/*
 * Keeps a 27-slot inventory for each position of this block as two parallel int arrays (item ids
 * and counts) in VolumeData, with no per-block object holding them. Adjacent blocks of this type
 * pair through the TYPE property, and combine resolves a used position into one position or an
 * ordered pair. On server-side use, a menu is built over fresh VolumeChestContainer views that
 * reload from VolumeData before each read and write back after each change. Opening and closing
 * views adjusts a per-level viewer count that toggles the boolean property field_12537, and
 * getVolumeAnimationCycle turns that property into the lid state. Replacing the block with a
 * different one passes the contents to class_1264.method_5451 and then removes the stored data.
 */
package dev.fentanix.chaoslib.common.api.example.block;

import com.mojang.serialization.Codec;

import dev.fentanix.chaoslib.common.ChaosLib;
import dev.fentanix.chaoslib.common.api.volume.DataKey;
import dev.fentanix.chaoslib.common.api.volume.VolumeData;
import dev.fentanix.chaoslib.common.engine.block.ChaosRetainedAppearance;
import dev.fentanix.chaoslib.common.engine.block.ChaosRetainedBlock;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.Arrays;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.stream.IntStream;

import net.minecraft.class_1258;
import net.minecraft.class_1263;
import net.minecraft.class_1264;
import net.minecraft.class_1269;
import net.minecraft.class_1657;
import net.minecraft.class_1703;
import net.minecraft.class_1707;
import net.minecraft.class_1750;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1922;
import net.minecraft.class_1936;
import net.minecraft.class_1937;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2464;
import net.minecraft.class_2561;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2689;
import net.minecraft.class_2741;
import net.minecraft.class_2745;
import net.minecraft.class_2753;
import net.minecraft.class_2754;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3726;
import net.minecraft.class_3965;
import net.minecraft.class_4732;
import net.minecraft.class_4970;
import net.minecraft.class_747;
import net.minecraft.class_7923;

import org.jetbrains.annotations.Nullable;

/**
 * Chest-like block with no block entity. Its contents are stored as volume data at the block position
 * (item IDs and counts per slot), and single chests can pair into double chests like the vanilla chest.
 * The lid stays open while at least one player has the chest open.
 */
public class VolumeChestBlockExample extends class_2248 implements ChaosRetainedBlock {
    /**
     * Every array this class works with is padded or cut to this length, whatever length was
     * saved.
     */
    private static final int SLOTS = 27;
    /**
     * Marks an empty slot in the id array; ITEM_ID_ARRAY_CODEC writes it as an empty string and
     * reads an empty string back as this value.
     */
    private static final int EMPTY_ITEM_ID = -1;
    private static final float LID_TRANSITION_SECONDS = 0.5F;

    private static final class_2960 SINGLE_MODEL = ChaosLib.id("geo/example_volume_chest.geo.json");
    private static final class_2960 LEFT_MODEL = ChaosLib.id("geo/example_volume_chest_left.geo.json");
    private static final class_2960 RIGHT_MODEL = ChaosLib.id("geo/example_volume_chest_right.geo.json");
    private static final class_2960 TEXTURE = ChaosLib.id("textures/block/example_volume_chest.png");
    private static final class_2960 ANIMATION = ChaosLib.id("animations/example_volume_chest.animation.json");
    private static final String LID_CLIP = "animation.example_volume_chest.lid";

    /**
     * The three appearances share texture, animation, clip and timing and differ only in model;
     * getVolumeAppearance picks one from TYPE.
     */
    private static final ChaosRetainedAppearance SINGLE_APPEARANCE = ChaosRetainedAppearance.triggered(
            SINGLE_MODEL,
            TEXTURE,
            ANIMATION,
            LID_CLIP,
            LID_TRANSITION_SECONDS,
            1.25F
    );
    private static final ChaosRetainedAppearance LEFT_APPEARANCE = ChaosRetainedAppearance.triggered(
            LEFT_MODEL,
            TEXTURE,
            ANIMATION,
            LID_CLIP,
            LID_TRANSITION_SECONDS,
            1.25F
    );
    private static final ChaosRetainedAppearance RIGHT_APPEARANCE = ChaosRetainedAppearance.triggered(
            RIGHT_MODEL,
            TEXTURE,
            ANIMATION,
            LID_CLIP,
            LID_TRANSITION_SECONDS,
            1.25F
    );

    public static final class_2753 FACING = class_2741.field_12481;
    public static final class_2754<class_2745> TYPE = class_2741.field_12506;

    /**
     * The single shape is inset on all four horizontal sides, while each paired shape reaches the
     * block edge on one side, the side getConnectedDirection returns, so two halves meet without a
     * gap; SHAPE_NORTH, for example, starts z at 0 instead of 1.
     */
    private static final class_265 SHAPE_SINGLE = class_2248.method_9541(1, 0, 1, 15, 14, 15);
    private static final class_265 SHAPE_NORTH = class_2248.method_9541(1, 0, 0, 15, 14, 15);
    private static final class_265 SHAPE_SOUTH = class_2248.method_9541(1, 0, 1, 15, 14, 16);
    private static final class_265 SHAPE_WEST = class_2248.method_9541(0, 0, 1, 15, 14, 15);
    private static final class_265 SHAPE_EAST = class_2248.method_9541(1, 0, 1, 16, 14, 15);

    /**
     * Used directly for counts and as the fallback reader for ids saved as plain numbers.
     */
    private static final Codec<int[]> INT_ARRAY_CODEC = Codec.INT_STREAM.xmap(IntStream::toArray, java.util.Arrays::stream);

    // Saves item ids by registry name, as the numeric ids can differ in the next session; saved numbers still load.
    private static final Codec<int[]> ITEM_ID_ARRAY_CODEC = Codec.STRING.listOf().xmap(
            names -> names.stream().mapToInt(name -> name.isEmpty() ? EMPTY_ITEM_ID
                    : class_7923.field_41178.method_10206(class_7923.field_41178.method_10223(class_2960.method_60654(name)))).toArray(),
            ids -> java.util.Arrays.stream(ids).mapToObj(id -> id == EMPTY_ITEM_ID ? ""
                    : class_7923.field_41178.method_10221(class_7923.field_41178.method_10200(id)).toString()).toList());

    /**
     * Sparse key whose default is an empty array, which padded turns into 27 empty slots, so a
     * position never written reads as an empty chest.
     */
    private static final DataKey<int[]> ITEM_IDS = DataKey.sparse(
            ChaosLib.id("example_volume_chest_item_ids"),
            Codec.withAlternative(ITEM_ID_ARRAY_CODEC, INT_ARRAY_CODEC),
            new int[0]
    );
    /**
     * Counts are plain numbers and need no registry lookup, so they use only the raw int codec.
     */
    private static final DataKey<int[]> COUNTS = DataKey.sparse(
            ChaosLib.id("example_volume_chest_counts"),
            INT_ARRAY_CODEC,
            new int[0]
    );

    // Number of players viewing each chest position, per level.
    private static final Map<class_3218, Long2IntOpenHashMap> OPEN_VIEWERS = new WeakHashMap<>();

    /**
     * The default state is facing field_11043, unpaired (field_12569) and closed.
     */
    public VolumeChestBlockExample(class_4970.class_2251 properties) {
        super(properties);
        method_9590(method_9595().method_11664()
                .method_11657(FACING, class_2350.field_11043)
                .method_11657(TYPE, class_2745.field_12569)
                .method_11657(class_2741.field_12537, false));
    }

    @Override
    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
        // Registers the three properties that placement, shapes, appearance and the viewer count
        // read and set.
        builder.method_11667(FACING, TYPE, class_2741.field_12537);
    }

    @Override
    protected class_2464 method_9604(class_2680 state) {
        return class_2464.field_11455;
    }

    @Override
    public @Nullable ChaosRetainedAppearance getVolumeAppearance(class_2680 state) {
        // Exhaustive over the three TYPE values: field_12569 is unpaired, field_12574 right half,
        // field_12571 left half.
        return switch (state.method_11654(TYPE)) {
            case field_12569 -> SINGLE_APPEARANCE;
            case field_12574 -> RIGHT_APPEARANCE;
            case field_12571 -> LEFT_APPEARANCE;
        };
    }

    @Override
    public int getVolumeYawSteps(class_2680 state) {
        // A step count per facing; field_11043, the default facing, and any other value give 0.
        return switch (state.method_11654(FACING)) {
            case field_11039 -> 1;
            case field_11035 -> 2;
            case field_11034 -> 3;
            default -> 0;
        };
    }

    @Override
    public float getVolumeAnimationCycle(class_2680 state) {
        // The lid state comes only from the property, so changeOpenViewers setting it is what
        // moves the lid.
        return state.method_11654(class_2741.field_12537) ? 1.0F : 0.0F;
    }

    @Override
    protected class_265 method_9530(class_2680 state, class_1922 level, class_2338 pos, class_3726 context) {
        // Paired halves take the shape that reaches toward their partner's side.
        if (state.method_11654(TYPE) == class_2745.field_12569) return SHAPE_SINGLE;
        return switch (getConnectedDirection(state)) {
            case field_11035 -> SHAPE_SOUTH;
            case field_11039 -> SHAPE_WEST;
            case field_11034 -> SHAPE_EAST;
            default -> SHAPE_NORTH;
        };
    }

    @Override
    public class_2680 method_9605(class_1750 context) {
        // Placement starts unpaired, facing opposite context.method_8042().
        class_2745 chestType = class_2745.field_12569;
        class_2350 facing = context.method_8042().method_10153();
        boolean secondaryUse = context.method_8046();
        class_2350 clickedFace = context.method_8038();
        // With secondary use on a horizontal face, the block behind the clicked face is tried as
        // an explicit partner if it is an unpaired chest on a different axis; its facing is
        // adopted, and the side the new block sits on picks left or right.
        if (clickedFace.method_10166().method_10179() && secondaryUse) {
            class_2350 candidate = candidatePartnerFacing(context, clickedFace.method_10153());
            if (candidate != null && candidate.method_10166() != clickedFace.method_10166()) {
                facing = candidate;
                chestType = candidate.method_10160() == clickedFace.method_10153() ? class_2745.field_12571 : class_2745.field_12574;
            }
        }

        // Without secondary use, an unpaired neighbor with the same facing is paired
        // automatically, checking the method_10170 side (new block becomes right) before the
        // method_10160 side (left), which matches the sides getConnectedDirection uses.
        if (chestType == class_2745.field_12569 && !secondaryUse) {
            if (facing == candidatePartnerFacing(context, facing.method_10170())) {
                chestType = class_2745.field_12574;
            } else if (facing == candidatePartnerFacing(context, facing.method_10160())) {
                chestType = class_2745.field_12571;
            }
        }

        return method_9564()
                .method_11657(FACING, facing)
                .method_11657(TYPE, chestType)
                .method_11657(class_2741.field_12537, false);
    }

    /**
     * Returns the neighbor's facing only when it is this block and unpaired; otherwise null, so
     * the facing comparisons in method_9605 fail.
     */
    private @Nullable class_2350 candidatePartnerFacing(class_1750 context, class_2350 direction) {
        class_2680 neighborState = context.method_8045().method_8320(context.method_8037().method_10093(direction));
        return neighborState.method_27852(this) && neighborState.method_11654(TYPE) == class_2745.field_12569
                ? neighborState.method_11654(FACING)
                : null;
    }

    @Override
    public class_2680 method_9559(class_2680 state, class_2350 direction, class_2680 neighborState, class_1936 levelAccessor, class_2338 pos, class_2338 neighborPos) {
        // When a horizontal neighbor of this type is a half whose partner side points back here
        // and both share a facing, an unpaired block takes the opposite type and completes the
        // pair.
        if (neighborState.method_27852(this) && direction.method_10166().method_10179()) {
            class_2745 neighborType = neighborState.method_11654(TYPE);
            if (state.method_11654(TYPE) == class_2745.field_12569
                    && neighborType != class_2745.field_12569
                    && state.method_11654(FACING) == neighborState.method_11654(FACING)
                    && getConnectedDirection(neighborState) == direction.method_10153()) {
                return state.method_11657(TYPE, neighborType.method_11824());
            }
        } else if (getConnectedDirection(state) == direction) {
            return state.method_11657(TYPE, class_2745.field_12569);
        }
        return super.method_9559(state, direction, neighborState, levelAccessor, pos, neighborPos);
    }

    /**
     * Right halves look toward facing.method_10170(), everything else toward method_10160(); for
     * an unpaired state the result has no partner meaning, and the callers either check TYPE first
     * or only set it unpaired again.
     */
    private static class_2350 getConnectedDirection(class_2680 state) {
        class_2350 facing = state.method_11654(FACING);
        return state.method_11654(TYPE) == class_2745.field_12574 ? facing.method_10170() : facing.method_10160();
    }

    /**
     * Maps left halves to field_21784 and right halves to field_21785; combine puts the
     * field_21784 position first.
     */
    private static class_4732.class_4733 getBlockType(class_2680 state) {
        class_2745 chestType = state.method_11654(TYPE);
        if (chestType == class_2745.field_12569) return class_4732.class_4733.field_21783;
        return chestType == class_2745.field_12571 ? class_4732.class_4733.field_21784 : class_4732.class_4733.field_21785;
    }

    /**
     * Builds the one-or-two-position result that method_55766 visits.
     */
    private class_4732.class_4734<class_2338> combine(class_2680 state, class_1936 level, class_2338 pos) {
        class_4732.class_4733 blockType = getBlockType(state);
        if (blockType == class_4732.class_4733.field_21783) {
            return new class_4732.class_4734.class_4736<>(pos);
        }
        class_2338 neighborPos = pos.method_10093(getConnectedDirection(state));
        class_2680 neighborState = level.method_8320(neighborPos);
        // Pairing needs the neighbor to be this block, paired, of the other half and with the same
        // facing; otherwise the half opens alone, for example a right half whose neighbor is also
        // a right half.
        if (neighborState.method_27852(this)) {
            class_4732.class_4733 neighborType = getBlockType(neighborState);
            if (neighborType != class_4732.class_4733.field_21783
                    && neighborType != blockType
                    && neighborState.method_11654(FACING) == state.method_11654(FACING)) {
                boolean thisIsFirst = blockType == class_4732.class_4733.field_21784;
                class_2338 first = thisIsFirst ? pos : neighborPos;
                class_2338 second = thisIsFirst ? neighborPos : pos;
                return new class_4732.class_4734.class_4735<>(first, second);
            }
        }
        return new class_4732.class_4734.class_4736<>(pos);
    }

    /**
     * Each call makes a new view that reads the stored arrays for that position.
     */
    static class_1263 containerAt(class_3218 level, class_2338 pos) {
        return new VolumeChestContainer(level, pos);
    }

    /**
     * Keeps a per-level count of open views keyed by the packed position long, and flips the open
     * property only when the count crosses zero.
     */
    private static void changeOpenViewers(class_3218 level, class_2338 pos, int delta) {
        Long2IntOpenHashMap counts = OPEN_VIEWERS.computeIfAbsent(level, ignored -> {
            Long2IntOpenHashMap map = new Long2IntOpenHashMap();
            map.defaultReturnValue(0);
            return map;
        });
        long key = pos.method_10063();
        int before = counts.get(key);
        int after = before + delta;
        class_2680 state = level.method_8320(pos);
        // If the block at pos is no longer this type, the count is left unchanged.
        if (!(state.method_26204() instanceof VolumeChestBlockExample)) return;
        // Example: two players open, 0→1 sets open and plays field_14982, 1→2 only stores 2;
        // closing, 2→1 only stores 1, and 1→0 removes the entry, sets closed and plays
        // field_14823.
        if (after <= 0) {
            counts.remove(key);
            if (before > 0) {
                level.method_8652(pos, state.method_11657(class_2741.field_12537, false), 2);
                // Pitch is 0.9 plus a tenth of a value from level.field_9229.method_43057().
                level.method_8396(null, pos, class_3417.field_14823, class_3419.field_15245, 0.5F, level.field_9229.method_43057() * 0.1F + 0.9F);
            }
        } else {
            counts.put(key, after);
            if (before == 0) {
                level.method_8652(pos, state.method_11657(class_2741.field_12537, true), 2);
                level.method_8396(null, pos, class_3417.field_14982, class_3419.field_15245, 0.5F, level.field_9229.method_43057() * 0.1F + 0.9F);
            }
        }
    }

    @Override
    protected class_1269 method_55766(class_2680 state, class_1937 level, class_2338 pos, class_1657 player, class_3965 hit) {
        // Only a server level opens a menu; both sides return field_5812.
        if (level instanceof class_3218 serverLevel) {
            class_4732.class_4734<class_2338> combined = combine(state, serverLevel, pos.method_10062());
            // The pair check here only chooses the title key.
            boolean isDouble = combined.apply(new class_4732.class_3923<class_2338, Boolean>() {
                @Override
                public Boolean method_17465(class_2338 first, class_2338 second) {
                    return true;
                }

                @Override
                public Boolean method_17464(class_2338 single) {
                    return false;
                }

                @Override
                public Boolean method_24174() {
                    return false;
                }
            });
            // The factory lambda runs when the menu is built, and it makes new views then,
            // wrapping both halves in class_1258 in combine's order.
            player.method_17355(new class_747(
                    (containerId, inventory, menuPlayer) -> combined.apply(new class_4732.class_3923<class_2338, class_1703>() {
                        @Override
                        public class_1703 method_17465(class_2338 first, class_2338 second) {
                            return class_1707.method_19247(containerId, inventory, new class_1258(
                                    containerAt(serverLevel, first),
                                    containerAt(serverLevel, second)
                            ));
                        }

                        @Override
                        public class_1703 method_17464(class_2338 single) {
                            return class_1707.method_19245(containerId, inventory, containerAt(serverLevel, single));
                        }

                        @Override
                        public class_1703 method_24174() {
                            return null;
                        }
                    }),
                    class_2561.method_43471(isDouble ? "container.chaoslib.example_volume_chest_double"
                            : "container.chaoslib.example_volume_chest")
            ));
        }
        return class_1269.field_5812;
    }

    @Override
    protected void method_9536(class_2680 state, class_1937 level, class_2338 pos, class_2680 newState, boolean movedByPiston) {
        // Runs only when the replacement is a different block, so changing the open or TYPE
        // property keeps the contents.
        if (!state.method_27852(newState.method_26204()) && level instanceof class_3218 serverLevel) {
            VolumeChestContainer container = new VolumeChestContainer(serverLevel, pos.method_10062());
            class_1264.method_5451(level, pos, container);
            // Clearing runs after the contents are handed to class_1264.method_5451, which sees
            // the stored items first.
            container.method_5448();
        }
        super.method_9536(state, level, pos, newState, movedByPiston);
    }

    /**
     * A cache over the stored arrays, keeping both at length SLOTS; every read reloads first and
     * every change writes both arrays back, so separate views of one position see each other's
     * changes.
     */
    private static final class VolumeChestContainer implements class_1263 {
        private final class_3218 level;
        private final class_2338 pos;
        private final int[] itemIds;
        private final int[] counts;

        VolumeChestContainer(class_3218 level, class_2338 pos) {
            this.level = level;
            this.pos = pos;
            VolumeData data = VolumeData.get(level, pos);
            this.itemIds = padded(data.get(ITEM_IDS));
            this.counts = padded(data.get(COUNTS));
        }

        @Override
        public void method_5435(class_1657 player) {
            // Each view counts only its own position.
            changeOpenViewers(this.level, this.pos, 1);
        }

        @Override
        public void method_5432(class_1657 player) {
            changeOpenViewers(this.level, this.pos, -1);
        }

        /**
         * Fills missing entries with -1 in both arrays; a -1 count is still empty because stackAt
         * and method_5442 require counts above 0. Example: a saved length of 3 leaves slots 3 to
         * 26 empty.
         */
        private static int[] padded(int[] source) {
            int[] result = new int[VolumeChestBlockExample.SLOTS];
            java.util.Arrays.fill(result, EMPTY_ITEM_ID);
            System.arraycopy(source, 0, result, 0, Math.min(source.length, result.length));
            return result;
        }

        /**
         * Copies into the existing arrays because the fields are final and shared by the view's
         * methods.
         */
        private void reload() {
            VolumeData data = VolumeData.get(this.level, this.pos);
            System.arraycopy(padded(data.get(ITEM_IDS)), 0, this.itemIds, 0, VolumeChestBlockExample.SLOTS);
            System.arraycopy(padded(data.get(COUNTS)), 0, this.counts, 0, VolumeChestBlockExample.SLOTS);
        }

        private void writeBack() {
            VolumeData data = VolumeData.get(this.level, this.pos);
            data.set(ITEM_IDS, this.itemIds);
            data.set(COUNTS, this.counts);
        }

        /**
         * Builds a new stack from the arrays on each call; an out-of-range slot, an empty id or a
         * count of 0 or less gives field_8037.
         */
        private class_1799 stackAt(int slot) {
            reload();
            if (slot < 0 || slot >= VolumeChestBlockExample.SLOTS
                    || this.itemIds[slot] == EMPTY_ITEM_ID || this.counts[slot] <= 0) return class_1799.field_8037;
            class_1792 item = class_7923.field_41178.method_10200(this.itemIds[slot]);
            return new class_1799(item, this.counts[slot]);
        }

        @Override
        public int method_5439() {
            return VolumeChestBlockExample.SLOTS;
        }

        @Override
        public boolean method_5442() {
            reload();
            for (int slot = 0; slot < VolumeChestBlockExample.SLOTS; slot++) {
                if (this.itemIds[slot] != EMPTY_ITEM_ID && this.counts[slot] > 0) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public class_1799 method_5438(int slot) {
            return stackAt(slot);
        }

        /**
         * Takes at most what the slot holds: with 10 stored, an amount of 16 takes 10 and empties
         * the slot, while an amount of 4 leaves 6.
         */
        @Override
        public class_1799 method_5434(int slot, int amount) {
            class_1799 current = stackAt(slot);
            // A non-empty result means the slot was in range, so the array writes below stay in
            // bounds.
            if (current.method_7960()) return class_1799.field_8037;
            int taken = Math.min(amount, current.method_7947());
            class_1799 removed = current.method_46651(taken);
            int remaining = current.method_7947() - taken;
            if (remaining <= 0) {
                this.itemIds[slot] = EMPTY_ITEM_ID;
                this.counts[slot] = 0;
            } else {
                this.counts[slot] = remaining;
            }
            writeBack();
            return removed;
        }

        @Override
        public class_1799 method_5441(int slot) {
            // Returns the stack as it was and empties the slot.
            class_1799 current = stackAt(slot);
            this.itemIds[slot] = EMPTY_ITEM_ID;
            this.counts[slot] = 0;
            writeBack();
            return current;
        }

        @Override
        public void method_5447(int slot, class_1799 stack) {
            // Out-of-range slots are ignored, and the reload keeps other slots from being
            // overwritten with stale cached values.
            if (slot < 0 || slot >= VolumeChestBlockExample.SLOTS) return;
            reload();
            if (stack.method_7960()) {
                this.itemIds[slot] = EMPTY_ITEM_ID;
                this.counts[slot] = 0;
            } else {
                this.itemIds[slot] = class_7923.field_41178.method_10206(stack.method_7909());
                // The stored count is capped at stack.method_7914(): with a cap of 64, a stack of
                // 70 stores 64.
                this.counts[slot] = Math.min(stack.method_7947(), stack.method_7914());
            }
            writeBack();
        }

        @Override
        public void method_5431() {
            // Reloads before writing so the stored data, not older cached values, is written.
            reload();
            writeBack();
        }

        @Override
        public boolean method_5443(class_1657 player) {
            // The view stays usable while the block at pos is still this type and
            // player.method_5649 to the block center is at most 64.0.
            return this.level.method_8320(this.pos).method_26204() instanceof VolumeChestBlockExample
                    && player.method_5649(this.pos.method_10263() + 0.5D, this.pos.method_10264() + 0.5D, this.pos.method_10260() + 0.5D) <= 64.0D;
        }

        @Override
        public void method_5448() {
            // Removing both keys makes the position read the empty default afterward.
            java.util.Arrays.fill(this.itemIds, EMPTY_ITEM_ID);
            java.util.Arrays.fill(this.counts, 0);
            VolumeData.get(this.level, this.pos).remove(ITEM_IDS);
            VolumeData.get(this.level, this.pos).remove(COUNTS);
        }
    }
}
