/*
 * Implements a 27-slot chest block that keeps no block entity: its contents live as two sparse int
 * arrays, item ids and counts, in the VolumeData at the chest's position. The vanilla render shape
 * is INVISIBLE, and the block is drawn through a triggered retained appearance instead. Placement
 * and neighbor updates pair two adjacent chests with the same facing into LEFT and RIGHT halves.
 * combine turns a pair into first and second positions so that the use handler can open a one- or
 * two-container ChestMenu. Each container is a VolumeChestContainer that re-reads the arrays
 * before reading slots and writes them back after changes. Its open and close callbacks change a
 * per-level viewer count, and that count sets the open flag the lid animation follows.
 */
package dev.fentanix.chaoslib.common.api.example.block;

import com.mojang.datafixers.util.Either;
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

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.CompoundContainer;
import net.minecraft.world.Container;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DoubleBlockCombiner;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public class VolumeChestBlockExample extends Block implements ChaosRetainedBlock {
    /**
     * Slots per half; padded always sizes both working arrays to this, so a pair offers twice this
     * many through CompoundContainer.
     */
    private static final int SLOTS = 27;
    /**
     * Marks an empty slot in the id array; padded also fills counts with it, and any count of zero
     * or below already reads as empty.
     */
    private static final int EMPTY_ITEM_ID = -1;
    private static final float LID_TRANSITION_SECONDS = 0.5F;
    private static final ResourceLocation SINGLE_MODEL = ChaosLib.id("geo/example_volume_chest.geo.json");
    private static final ResourceLocation LEFT_MODEL = ChaosLib.id("geo/example_volume_chest_left.geo.json");
    private static final ResourceLocation RIGHT_MODEL = ChaosLib.id("geo/example_volume_chest_right.geo.json");
    private static final ResourceLocation TEXTURE = ChaosLib.id("textures/block/example_volume_chest.png");
    private static final ResourceLocation ANIMATION = ChaosLib.id("animations/example_volume_chest.animation.json");
    private static final String LID_CLIP = "animation.example_volume_chest.lid";
    /**
     * All three appearances share texture, animation, lid clip and timings and differ only in the
     * model file.
     */
    private static final ChaosRetainedAppearance SINGLE_APPEARANCE = ChaosRetainedAppearance.triggered(
            SINGLE_MODEL, TEXTURE, ANIMATION, LID_CLIP, LID_TRANSITION_SECONDS, 1.25F);
    private static final ChaosRetainedAppearance LEFT_APPEARANCE = ChaosRetainedAppearance.triggered(
            LEFT_MODEL, TEXTURE, ANIMATION, LID_CLIP, LID_TRANSITION_SECONDS, 1.25F);
    private static final ChaosRetainedAppearance RIGHT_APPEARANCE = ChaosRetainedAppearance.triggered(
            RIGHT_MODEL, TEXTURE, ANIMATION, LID_CLIP, LID_TRANSITION_SECONDS, 1.25F);
    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;
    public static final EnumProperty<ChestType> TYPE = BlockStateProperties.f_61392_;
    /**
     * The single shape is inset to 1.0 and 15.0 on both horizontal axes; each paired shape moves
     * exactly one of those bounds out to 0.0 or 16.0, on the side returned by
     * getConnectedDirection, so the two halves meet with no gap.
     */
    private static final VoxelShape SHAPE_SINGLE = Block.m_49796_(1.0, 0.0, 1.0, 15.0, 14.0, 15.0);
    private static final VoxelShape SHAPE_NORTH = Block.m_49796_(1.0, 0.0, 0.0, 15.0, 14.0, 15.0);
    private static final VoxelShape SHAPE_SOUTH = Block.m_49796_(1.0, 0.0, 1.0, 15.0, 14.0, 16.0);
    private static final VoxelShape SHAPE_WEST = Block.m_49796_(0.0, 0.0, 1.0, 15.0, 14.0, 15.0);
    private static final VoxelShape SHAPE_EAST = Block.m_49796_(1.0, 0.0, 1.0, 16.0, 14.0, 15.0);
    /**
     * Plain integer-stream form, used as is for counts and as the numeric fallback when reading
     * item ids.
     */
    private static final Codec<int[]> INT_ARRAY_CODEC = Codec.INT_STREAM.xmap(IntStream::toArray, java.util.Arrays::stream);
    // Saves item ids by registry name, as the numeric ids can differ in the next session; saved numbers still load.
    private static final Codec<int[]> ITEM_ID_ARRAY_CODEC = Codec.STRING.listOf().xmap(
            names -> names.stream().mapToInt(name -> name.isEmpty() ? EMPTY_ITEM_ID
                    : BuiltInRegistries.f_257033_.m_7447_(BuiltInRegistries.f_257033_.m_7745_(ResourceLocation.m_135820_(name)))).toArray(),
            ids -> java.util.Arrays.stream(ids).mapToObj(id -> id == EMPTY_ITEM_ID ? ""
                    : BuiltInRegistries.f_257033_.m_7981_(BuiltInRegistries.f_257033_.m_7942_(id)).toString()).toList());
    /**
     * Decoding tries the name list first and falls back to INT_ARRAY_CODEC; both branches yield
     * the same int[]. Encoding always goes through Either::left, so ids are written as names. The
     * default new int[0] is what padded expands when nothing is stored.
     */
    private static final DataKey<int[]> ITEM_IDS = DataKey.sparse(
            ChaosLib.id("example_volume_chest_item_ids"),
            Codec.either(ITEM_ID_ARRAY_CODEC, INT_ARRAY_CODEC).xmap(ids -> ids.map(names -> names, numbers -> numbers), Either::left), new int[0]);
    private static final DataKey<int[]> COUNTS = DataKey.sparse(
            ChaosLib.id("example_volume_chest_counts"), INT_ARRAY_CODEC, new int[0]);
    // Number of players currently viewing each chest position, per level; drives the OPEN state.
    private static final Map<ServerLevel, Long2IntOpenHashMap> OPEN_VIEWERS = new WeakHashMap<>();

    /**
     * New chests start unpaired, facing NORTH, with the open flag false; m_5573_ replaces all
     * three values when the block is actually placed.
     */
    public VolumeChestBlockExample(BlockBehaviour.Properties properties) {
        super(properties);
        this.m_49959_(this.m_49965_().m_61090_()
                .m_61124_(FACING, Direction.NORTH)
                .m_61124_(TYPE, ChestType.SINGLE)
                .m_61124_(BlockStateProperties.f_61446_, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(FACING, TYPE, BlockStateProperties.f_61446_);
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Nullable
    @Override
    public ChaosRetainedAppearance getVolumeAppearance(BlockState state) {
        return switch (state.m_61143_(TYPE)) {
            case SINGLE -> SINGLE_APPEARANCE;
            case LEFT -> RIGHT_APPEARANCE;
            case RIGHT -> LEFT_APPEARANCE;
        };
    }

    /**
     * Vertical facings can't occur through m_5573_, but the switch still maps them to 0 like NORTH
     * so that it stays exhaustive.
     */
    @Override
    public int getVolumeYawSteps(BlockState state) {
        return switch (state.m_61143_(FACING)) {
            case SOUTH -> 2;
            case WEST -> 1;
            case EAST -> 3;
            case NORTH, UP, DOWN -> 0;
        };
    }

    @Override
    public float getVolumeAnimationCycle(BlockState state) {
        // The animation cycle is a plain on/off value: 1.0 while changeOpenViewers has set the
        // open flag, 0.0 otherwise.
        return state.m_61143_(BlockStateProperties.f_61446_) ? 1.0F : 0.0F;
    }

    /**
     * Paired halves pick their shape from the side that holds the partner rather than from FACING,
     * so the extended bound always points at the other half.
     */
    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        if (state.m_61143_(TYPE) == ChestType.SINGLE) {
            return SHAPE_SINGLE;
        }
        return switch (getConnectedDirection(state)) {
            case SOUTH -> SHAPE_SOUTH;
            case WEST -> SHAPE_WEST;
            case EAST -> SHAPE_EAST;
            default -> SHAPE_NORTH;
        };
    }

    /**
     * Two ways to form a pair. With secondaryUse on a horizontal face, the clicked chest is joined
     * if it is single and its facing lies on a different axis from the clicked face. Without
     * secondaryUse, the neighbors on the two sides of the new facing are checked for a single
     * chest with the same facing. In any other case the chest stays SINGLE.
     */
    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        ChestType type = ChestType.SINGLE;
        Direction facing = context.m_8125_().m_122424_();
        boolean secondaryUse = context.m_7078_();
        Direction clickedFacing = context.m_43719_();
        if (clickedFacing.m_122434_().m_122479_() && secondaryUse) {
            Direction candidate = candidatePartnerFacing(context, clickedFacing.m_122424_());
            if (candidate != null && candidate.m_122434_() != clickedFacing.m_122434_()) {
                facing = candidate;
                // The new half's type is chosen so that getConnectedDirection of the result points
                // back at the clicked chest.
                type = candidate.m_122428_() == clickedFacing.m_122424_() ? ChestType.RIGHT : ChestType.LEFT;
            }
        }
        if (type == ChestType.SINGLE && !secondaryUse) {
            // The side tested first wins, so when single chests with this facing stand on both
            // sides the new chest becomes LEFT and joins the first one.
            Direction candidate = candidatePartnerFacing(context, facing.m_122427_());
            if (facing == candidate) {
                type = ChestType.LEFT;
            } else {
                candidate = candidatePartnerFacing(context, facing.m_122428_());
                if (facing == candidate) {
                    type = ChestType.RIGHT;
                }
            }
        }
        return this.m_49966_()
                .m_61124_(FACING, facing)
                .m_61124_(TYPE, type)
                .m_61124_(BlockStateProperties.f_61446_, false);
    }

    /**
     * Returns null unless the neighbor in that direction is this block and still SINGLE, so a
     * chest that is already paired never takes a third partner.
     */
    @Nullable
    private Direction candidatePartnerFacing(BlockPlaceContext context, Direction direction) {
        BlockState neighbor = context.m_43725_().m_8055_(context.m_8083_().m_121945_(direction));
        return neighbor.m_60713_(this) && neighbor.m_61143_(TYPE) == ChestType.SINGLE
                ? neighbor.m_61143_(FACING) : null;
    }

    /**
     * Runs when a neighbor changes. A single chest joins a horizontal neighbor of this block only
     * if the neighbor is already paired, has the same facing and points back at this position; it
     * then takes the counterpart of the neighbor's type. If the side this chest connects to now
     * holds something else, or the change comes from a vertical direction that equals it, the
     * chest falls back to SINGLE.
     */
    @Override
    public BlockState m_7417_(BlockState state, Direction direction, BlockState neighbor, LevelAccessor level,
                                  BlockPos pos, BlockPos neighborPos) {
        if (neighbor.m_60713_(this) && direction.m_122434_().m_122479_()) {
            ChestType neighborType = neighbor.m_61143_(TYPE);
            if (state.m_61143_(TYPE) == ChestType.SINGLE
                    && neighborType != ChestType.SINGLE
                    && state.m_61143_(FACING) == neighbor.m_61143_(FACING)
                    && getConnectedDirection(neighbor) == direction.m_122424_()) {
                return state.m_61124_(TYPE, neighborType.m_61486_());
            }
        } else if (getConnectedDirection(state) == direction) {
            return state.m_61124_(TYPE, ChestType.SINGLE);
        }
        return super.m_7417_(state, direction, neighbor, level, pos, neighborPos);
    }

    /**
     * The partner lies on one side of FACING for LEFT and on the other side for RIGHT and SINGLE.
     * Callers treat the SINGLE result as meaningless, or use it only where the neighbor check
     * makes it harmless.
     */
    private static Direction getConnectedDirection(BlockState state) {
        Direction facing = state.m_61143_(FACING);
        return state.m_61143_(TYPE) == ChestType.LEFT ? facing.m_122427_() : facing.m_122428_();
    }

    private static DoubleBlockCombiner.BlockType getBlockType(BlockState state) {
        ChestType type = state.m_61143_(TYPE);
        if (type == ChestType.SINGLE) {
            return DoubleBlockCombiner.BlockType.SINGLE;
        }
        // RIGHT maps to FIRST, so the RIGHT half's slots come before the LEFT half's in the
        // combined menu.
        return type == ChestType.RIGHT ? DoubleBlockCombiner.BlockType.FIRST : DoubleBlockCombiner.BlockType.SECOND;
    }

    /**
     * Reports a pair only if both halves agree: the block on the connected side is this block, has
     * the opposite half type and has the same facing. A half whose partner is missing or
     * mismatched is handled as a single chest at pos.
     */
    private DoubleBlockCombiner.NeighborCombineResult<BlockPos> combine(BlockState state, LevelAccessor level,
                                                                        BlockPos pos) {
        DoubleBlockCombiner.BlockType blockType = getBlockType(state);
        if (blockType == DoubleBlockCombiner.BlockType.SINGLE) {
            return new DoubleBlockCombiner.NeighborCombineResult.Single<>(pos);
        }

        BlockPos neighborPos = pos.m_121945_(getConnectedDirection(state));
        BlockState neighbor = level.m_8055_(neighborPos);
        if (neighbor.m_60713_(this)) {
            DoubleBlockCombiner.BlockType neighborType = getBlockType(neighbor);
            if (neighborType != DoubleBlockCombiner.BlockType.SINGLE
                    && neighborType != blockType
                    && neighbor.m_61143_(FACING) == state.m_61143_(FACING)) {
                boolean thisIsFirst = blockType == DoubleBlockCombiner.BlockType.FIRST;
                BlockPos first = thisIsFirst ? pos : neighborPos;
                BlockPos second = thisIsFirst ? neighborPos : pos;
                return new DoubleBlockCombiner.NeighborCombineResult.Double<>(first, second);
            }
        }
        return new DoubleBlockCombiner.NeighborCombineResult.Single<>(pos);
    }

    /**
     * Builds a fresh view for each call. Views share no state and stay consistent only because
     * each one reads VolumeData again before use.
     */
    static Container containerAt(ServerLevel level, BlockPos pos) {
        return new VolumeChestContainer(level, pos);
    }

    /**
     * Counts viewers for each position, keyed by the position's long form, in a map created lazily
     * for each level; the WeakHashMap lets entries go once a level is no longer reachable. The
     * open flag and the sound change only when the count crosses zero. For example, two players
     * opening give 0 to 1, which opens the lid and plays a sound, then 1 to 2, which only counts;
     * closing gives 2 to 1 silently, then 1 to 0, which removes the key and closes the lid.
     */
    private static void changeOpenViewers(ServerLevel level, BlockPos pos, int delta) {
        Long2IntOpenHashMap counts = OPEN_VIEWERS.computeIfAbsent(level, ignored -> {
            Long2IntOpenHashMap map = new Long2IntOpenHashMap();
            map.defaultReturnValue(0);
            return map;
        });
        long key = pos.m_121878_();
        int previous = counts.get(key);
        int next = previous + delta;
        BlockState state = level.m_8055_(pos);
        // If the chest is gone, the count is left untouched and no block state is written over
        // whatever now stands there.
        if (!(state.m_60734_() instanceof VolumeChestBlockExample)) {
            return;
        }
        // Counts at or below zero are dropped from the map rather than stored, so the map's
        // default of 0 covers them.
        if (next <= 0) {
            counts.remove(key);
            if (previous > 0) {
                level.m_7731_(pos, state.m_61124_(BlockStateProperties.f_61446_, false), 2);
                // Pitch is a random value scaled by 0.1 plus 0.9; the open and close branches use
                // different sound events.
                level.m_5594_(null, pos, SoundEvents.f_11747_, SoundSource.BLOCKS, 0.5F,
                        level.f_46441_.m_188501_() * 0.1F + 0.9F);
            }
        } else {
            counts.put(key, next);
            if (previous == 0) {
                level.m_7731_(pos, state.m_61124_(BlockStateProperties.f_61446_, true), 2);
                level.m_5594_(null, pos, SoundEvents.f_11749_, SoundSource.BLOCKS, 0.5F,
                        level.f_46441_.m_188501_() * 0.1F + 0.9F);
            }
        }
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand,
            BlockHitResult hit) {
        if (level instanceof ServerLevel serverLevel) {
            // The pairing is resolved once, when the chest is clicked; the menu factory below
            // reuses this result when the menu is built.
            DoubleBlockCombiner.NeighborCombineResult<BlockPos> combined = this.combine(state, serverLevel, pos.m_7949_());
            // isDouble only selects the title's translation key; the menu itself is built by the
            // second combiner.
            boolean isDouble = combined.m_5649_(new DoubleBlockCombiner.Combiner<BlockPos, Boolean>() {
                @Override
                public Boolean m_6959_(BlockPos first, BlockPos second) {
                    return true;
                }

                @Override
                public Boolean m_7693_(BlockPos single) {
                    return false;
                }

                @Override
                public Boolean m_6502_() {
                    return false;
                }
            });
            player.m_5893_(new SimpleMenuProvider(
                    (containerId, inventory, menuPlayer) -> combined.<AbstractContainerMenu>m_5649_(
                            new DoubleBlockCombiner.Combiner<BlockPos, AbstractContainerMenu>() {
                                @Override
                                public AbstractContainerMenu m_6959_(BlockPos first, BlockPos second) {
                                    // A pair opens the two-container menu over a CompoundContainer
                                    // with the first half's view followed by the second's.
                                    return ChestMenu.m_39246_(containerId, inventory,
                                            new CompoundContainer(containerAt(serverLevel, first), containerAt(serverLevel, second)));
                                }

                                @Override
                                public AbstractContainerMenu m_7693_(BlockPos single) {
                                    return ChestMenu.m_39237_(containerId, inventory, containerAt(serverLevel, single));
                                }

                                @Override
                                public AbstractContainerMenu m_6502_() {
                                    // The fallback branch yields no menu.
                                    return null;
                                }
                            }),
                    Component.m_237115_(isDouble
                            ? "container.chaoslib.example_volume_chest_double"
                            : "container.chaoslib.example_volume_chest")));
        }
        // SUCCESS is returned on both sides, and the client never touches container data.
        return InteractionResult.SUCCESS;
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Contents are released only when the block changes to another block; a state change of
        // the same block, such as pairing or the open flag, keeps them. Each half passes only its
        // own position, so a broken pair gives up just that half's items.
        if (!state.m_60713_(newState.m_60734_()) && level instanceof ServerLevel serverLevel) {
            Containers.m_19002_(level, pos, new VolumeChestContainer(serverLevel, pos.m_7949_()));
        }
        super.m_6810_(state, level, pos, newState, movedByPiston);
    }

    /**
     * A slot view over VolumeData rather than an item store. Slot reads refresh the two arrays
     * first, and each change is written back at once, so several views of the same position see
     * each other's edits. Only the item id and the count are kept for each slot.
     */
    private static final class VolumeChestContainer implements Container {
        private final ServerLevel level;
        private final BlockPos pos;
        private final int[] itemIds;
        private final int[] counts;

        VolumeChestContainer(ServerLevel level, BlockPos pos) {
            this.level = level;
            this.pos = pos;
            VolumeData data = VolumeData.get(level, pos);
            this.itemIds = padded(data.get(ITEM_IDS));
            this.counts = padded(data.get(COUNTS));
        }

        @Override
        public void m_5856_(Player player) {
            changeOpenViewers(this.level, this.pos, 1);
        }

        @Override
        public void m_5785_(Player player) {
            changeOpenViewers(this.level, this.pos, -1);
        }

        /**
         * Always returns a new array of SLOTS entries filled with EMPTY_ITEM_ID, copying at most
         * SLOTS values from the source. An empty source gives all-empty slots, and a longer one is
         * cut off after slot 26.
         */
        private static int[] padded(int[] source) {
            int[] result = new int[SLOTS];
            java.util.Arrays.fill(result, EMPTY_ITEM_ID);
            System.arraycopy(source, 0, result, 0, Math.min(source.length, SLOTS));
            return result;
        }

        private void writeBack() {
            VolumeData data = VolumeData.get(this.level, this.pos);
            data.set(ITEM_IDS, this.itemIds);
            data.set(COUNTS, this.counts);
        }

        /**
         * Copies into the existing arrays instead of replacing them, because the fields are final.
         */
        private void refresh() {
            VolumeData data = VolumeData.get(this.level, this.pos);
            System.arraycopy(padded(data.get(ITEM_IDS)), 0, this.itemIds, 0, SLOTS);
            System.arraycopy(padded(data.get(COUNTS)), 0, this.counts, 0, SLOTS);
        }

        /**
         * Out-of-range slots, the empty id and non-positive counts all give the shared empty
         * stack. Other stacks are rebuilt from the registry id and the count alone.
         */
        private ItemStack stackAt(int slot) {
            this.refresh();
            if (slot < 0 || slot >= SLOTS || this.itemIds[slot] == EMPTY_ITEM_ID || this.counts[slot] <= 0) {
                return ItemStack.f_41583_;
            }
            Item item = BuiltInRegistries.f_257033_.m_7942_(this.itemIds[slot]);
            return new ItemStack(item, this.counts[slot]);
        }

        @Override public int m_6643_() { return SLOTS; }
        @Override public boolean m_7983_() {
            this.refresh();
            for (int i = 0; i < SLOTS; i++) {
                if (this.itemIds[i] != EMPTY_ITEM_ID && this.counts[i] > 0) {
                    return false;
                }
            }
            return true;
        }
        @Override public ItemStack m_8020_(int slot) { return this.stackAt(slot); }

        @Override
        public ItemStack m_7407_(int slot, int amount) {
            ItemStack current = this.stackAt(slot);
            if (current.m_41619_()) {
                return ItemStack.f_41583_;
            }
            int taken = Math.min(amount, current.m_41613_());
            ItemStack removed = current.m_255036_(taken);
            int remaining = current.m_41613_() - taken;
            if (remaining <= 0) {
                this.itemIds[slot] = EMPTY_ITEM_ID;
                this.counts[slot] = 0;
            } else {
                this.counts[slot] = remaining;
            }
            this.writeBack();
            return removed;
        }

        @Override
        public ItemStack m_8016_(int slot) {
            ItemStack current = this.stackAt(slot);
            this.itemIds[slot] = EMPTY_ITEM_ID;
            this.counts[slot] = 0;
            this.writeBack();
            return current;
        }

        @Override
        public void m_6836_(int slot, ItemStack stack) {
            if (slot < 0 || slot >= SLOTS) {
                return;
            }
            this.refresh();
            if (stack.m_41619_()) {
                this.itemIds[slot] = EMPTY_ITEM_ID;
                this.counts[slot] = 0;
            } else {
                this.itemIds[slot] = BuiltInRegistries.f_257033_.m_7447_(stack.m_41720_());
                this.counts[slot] = Math.min(stack.m_41613_(), stack.m_41741_());
            }
            this.writeBack();
        }

        /**
         * Holds no pending state of its own; it re-reads storage and saves it again unchanged.
         */
        @Override public void m_6596_() { this.refresh(); this.writeBack(); }
        @Override public boolean m_6542_(Player player) {
            // Valid only while this chest still stands at the position and the player's m_20275_
            // value measured to the block centre, 0.5 added on each axis, is at most 64.0.
            return this.level.m_8055_(this.pos).m_60734_() instanceof VolumeChestBlockExample
                    && player.m_20275_(this.pos.m_123341_() + 0.5, this.pos.m_123342_() + 0.5, this.pos.m_123343_() + 0.5) <= 64.0;
        }
        /**
         * Clears the arrays in memory and removes both keys rather than storing empty arrays.
         * Later reads then get the DataKey defaults, which padded turns into all-empty slots.
         */
        @Override public void m_6211_() {
            java.util.Arrays.fill(this.itemIds, EMPTY_ITEM_ID);
            java.util.Arrays.fill(this.counts, 0);
            VolumeData.get(this.level, this.pos).remove(ITEM_IDS);
            VolumeData.get(this.level, this.pos).remove(COUNTS);
        }
    }
}
