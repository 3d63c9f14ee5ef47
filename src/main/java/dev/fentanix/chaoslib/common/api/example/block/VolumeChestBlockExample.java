/*
 * Stores a chest's 27 slots in sparse per-position volume data, as two parallel int arrays (item
 * ids and counts), and animates the chest through a retained volume appearance while the block
 * itself renders nothing. Placement and updateShape pair two adjacent chests that face the same
 * way, using the same left/right rules as the vanilla chest. combine turns a pair into first and
 * second positions, so useWithoutItem can open a six-row or three-row menu over fresh
 * VolumeChestContainer instances. Those containers call changeOpenViewers on open and close. That
 * keeps a per-level viewer count and flips the OPEN property, which getVolumeAnimationCycle turns
 * into the lid animation.
 */
package dev.fentanix.chaoslib.common.api.example.block;

import com.mojang.serialization.Codec;

import dev.fentanix.chaoslib.common.ChaosLib;
import dev.fentanix.chaoslib.common.api.volume.DataKey;
import dev.fentanix.chaoslib.common.api.volume.VolumeData;
import dev.fentanix.chaoslib.common.engine.block.ChaosRetainedAppearance;
import dev.fentanix.chaoslib.common.engine.block.ChaosRetainedBlock;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.Map;
import java.util.WeakHashMap;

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
import net.minecraft.world.level.block.DoubleBlockCombiner.BlockType;
import net.minecraft.world.level.block.DoubleBlockCombiner.NeighborCombineResult;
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

/**
 * Example chest block with an inventory. The block itself renders nothing; ChaosLib's
 * retained layer animates the chest volume.
 */
public class VolumeChestBlockExample extends Block implements ChaosRetainedBlock {
    /**
     * Three rows of nine, matching ChestMenu.threeRows. A paired chest combines two of these into
     * 54 slots.
     */
    private static final int SLOTS = 27;
    /**
     * Marks an empty slot in the item id array. padded also fills missing count entries with it,
     * and those read as empty because counts of zero or less are skipped.
     */
    private static final int EMPTY_ITEM_ID = -1;
    private static final float LID_TRANSITION_SECONDS = 0.5F;

    private static final ResourceLocation SINGLE_MODEL =
            ChaosLib.id("geo/example_volume_chest.geo.json");
    private static final ResourceLocation LEFT_MODEL =
            ChaosLib.id("geo/example_volume_chest_left.geo.json");
    private static final ResourceLocation RIGHT_MODEL =
            ChaosLib.id("geo/example_volume_chest_right.geo.json");
    private static final ResourceLocation TEXTURE =
            ChaosLib.id("textures/block/example_volume_chest.png");
    private static final ResourceLocation ANIMATION =
            ChaosLib.id("animations/example_volume_chest.animation.json");
    private static final String LID_CLIP = "animation.example_volume_chest.lid";

    /**
     * The three appearances share texture, animation and clip and differ only in the model used.
     */
    private static final ChaosRetainedAppearance SINGLE_APPEARANCE = ChaosRetainedAppearance
            .triggered(SINGLE_MODEL, TEXTURE, ANIMATION, LID_CLIP, LID_TRANSITION_SECONDS, 1.25F);
    private static final ChaosRetainedAppearance LEFT_APPEARANCE = ChaosRetainedAppearance
            .triggered(LEFT_MODEL, TEXTURE, ANIMATION, LID_CLIP, LID_TRANSITION_SECONDS, 1.25F);
    private static final ChaosRetainedAppearance RIGHT_APPEARANCE = ChaosRetainedAppearance
            .triggered(RIGHT_MODEL, TEXTURE, ANIMATION, LID_CLIP, LID_TRANSITION_SECONDS, 1.25F);

    /**
     * The vanilla chest properties are reused, so ChestType.getOpposite and the vanilla left/right
     * meaning apply directly.
     */
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final EnumProperty<ChestType> TYPE = BlockStateProperties.CHEST_TYPE;

    /**
     * Each box is 14 px tall and inset 1 px on every side. A paired half drops the inset on the
     * partner's side so the two boxes meet at the block edge.
     */
    private static final VoxelShape SHAPE_SINGLE = Block.box(1.0, 0.0, 1.0, 15.0, 14.0, 15.0);
    private static final VoxelShape SHAPE_NORTH = Block.box(1.0, 0.0, 0.0, 15.0, 14.0, 15.0);
    private static final VoxelShape SHAPE_SOUTH = Block.box(1.0, 0.0, 1.0, 15.0, 14.0, 16.0);
    private static final VoxelShape SHAPE_WEST = Block.box(0.0, 0.0, 1.0, 15.0, 14.0, 15.0);
    private static final VoxelShape SHAPE_EAST = Block.box(1.0, 0.0, 1.0, 16.0, 14.0, 15.0);

    /**
     * Converts between a stream of ints and a plain int array in both directions.
     */
    private static final Codec<int[]> INT_ARRAY_CODEC =
            Codec.INT_STREAM.xmap(java.util.stream.IntStream::toArray, java.util.Arrays::stream);

    /** Saves item ids by registry name, as the numeric ids can differ in the next session; saved numbers still load. */
    private static final Codec<int[]> ITEM_ID_ARRAY_CODEC = Codec.STRING.listOf().xmap(
            names -> names.stream().mapToInt(name -> name.isEmpty() ? EMPTY_ITEM_ID
                    : BuiltInRegistries.ITEM.getId(BuiltInRegistries.ITEM.get(ResourceLocation.parse(name)))).toArray(),
            ids -> java.util.Arrays.stream(ids).mapToObj(id -> id == EMPTY_ITEM_ID ? ""
                    : BuiltInRegistries.ITEM.getKey(BuiltInRegistries.ITEM.byId(id)).toString()).toList());

    /** Sparse per-position keys holding the slot item ids and stack counts. */
    private static final DataKey<int[]> ITEM_IDS = DataKey.sparse(
            ChaosLib.id("example_volume_chest_item_ids"), Codec.withAlternative(ITEM_ID_ARRAY_CODEC, INT_ARRAY_CODEC), new int[0]);
    /**
     * Counts are raw numbers, so they need no registry translation.
     */
    private static final DataKey<int[]> COUNTS = DataKey.sparse(
            ChaosLib.id("example_volume_chest_counts"), INT_ARRAY_CODEC, new int[0]);

    /** Tracks per-position viewer counts. Entries are removed when a chest closes. */
    private static final Map<ServerLevel, Long2IntOpenHashMap> OPEN_VIEWERS = new WeakHashMap<>();

    public VolumeChestBlockExample(BlockBehaviour.Properties properties) {
        super(properties);
        // A new chest starts facing north, unpaired and closed.
        this.registerDefaultState(this.stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(TYPE, ChestType.SINGLE)
                .setValue(BlockStateProperties.OPEN, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, TYPE, BlockStateProperties.OPEN);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // INVISIBLE keeps the normal block model path from drawing, so only the volume appearance
        // is visible.
        return RenderShape.INVISIBLE;
    }

    // ── Volume appearance ────────────────────────────────────

    @Override
    @Nullable
    public ChaosRetainedAppearance getVolumeAppearance(BlockState state) {
        return switch (state.getValue(TYPE)) {
            case SINGLE -> SINGLE_APPEARANCE;
            /*
             * On a standalone chest, LEFT means the similarly faced chest is to the local
             * left. In Bedrock terms, "right.geo" is that chest's local-left body and
             * "left.geo" is its local-right body.
             */
            case LEFT -> RIGHT_APPEARANCE; // Partner to local left.
            case RIGHT -> LEFT_APPEARANCE; // Partner to local right.
        };
    }

    @Override
    public int getVolumeYawSteps(BlockState state) {
        // Each horizontal facing gets its own step count from 0 to 3, with north as 0. Any other
        // value also falls to 0.
        return switch (state.getValue(FACING)) {
            case SOUTH -> 2;
            case WEST -> 1;
            case EAST -> 3;
            default -> 0;
        };
    }

    @Override
    public float getVolumeAnimationCycle(BlockState state) {
        // The cycle depends only on OPEN, so the lid follows whatever changeOpenViewers last wrote
        // to the state.
        return state.getValue(BlockStateProperties.OPEN) ? 1.0F : 0.0F;
    }

    // ── Shape (mirrors vanilla chest connectivity) ───────────

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // A paired half takes the box stretched toward its partner, e.g. a north-facing LEFT half
        // connects east and gets SHAPE_EAST.
        if (state.getValue(TYPE) == ChestType.SINGLE) return SHAPE_SINGLE;
        return switch (getConnectedDirection(state)) {
            case SOUTH -> SHAPE_SOUTH;
            case WEST -> SHAPE_WEST;
            case EAST -> SHAPE_EAST;
            default -> SHAPE_NORTH;
        };
    }

    // ── Placement / double-chest connectivity ────────────────

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        ChestType chestType = ChestType.SINGLE;
        // The chest faces back toward the placing player.
        Direction facingDirection = context.getHorizontalDirection().getOpposite();
        boolean secondaryUse = context.isSecondaryUseActive();
        Direction clickedFace = context.getClickedFace();

        // Sneaking while clicking the side of a chest tries to join that exact chest. clickedSide
        // points from the new position back to the clicked chest.
        if (clickedFace.getAxis().isHorizontal() && secondaryUse) {
            Direction clickedSide = clickedFace.getOpposite();
            Direction candidate = this.candidatePartnerFacing(context, clickedSide);

            // The candidate's axis must differ from the clicked face, so the new chest sits beside
            // the candidate and not in front of or behind it. Example: clicking the east face of a
            // north-facing chest gives clickedSide WEST, and NORTH.getCounterClockWise() is WEST,
            // so the new chest is RIGHT with its partner to the west.
            if (candidate != null && candidate.getAxis() != clickedFace.getAxis()) {
                facingDirection = candidate;
                chestType = candidate.getCounterClockWise() == clickedSide
                        ? ChestType.RIGHT
                        : ChestType.LEFT;
            }
        }

        // Without secondary use, join a same-facing single chest beside this one.
        if (chestType == ChestType.SINGLE && !secondaryUse) {
            // A north-facing chest looks east (clockwise) first and becomes LEFT if a single
            // north-facing chest is there, then west for RIGHT. The neighbour switches to the
            // opposite type in its own updateShape.
            if (facingDirection == this.candidatePartnerFacing(context, facingDirection.getClockWise())) {
                chestType = ChestType.LEFT;
            } else if (facingDirection == this.candidatePartnerFacing(context, facingDirection.getCounterClockWise())) {
                chestType = ChestType.RIGHT;
            }
        }

        return this.defaultBlockState()
                .setValue(FACING, facingDirection)
                .setValue(TYPE, chestType)
                .setValue(BlockStateProperties.OPEN, false);
    }

    /**
     * Returns the facing of the neighbour in the given direction if it is a single chest of
     * this kind, otherwise null.
     * Two single chests are only joined when both face the same horizontal direction.
     */
    @Nullable
    private Direction candidatePartnerFacing(BlockPlaceContext context, Direction direction) {
        // getClickedPos is the position being placed, so this reads the block next to the new
        // chest.
        BlockState neighborState = context.getLevel().getBlockState(context.getClickedPos().relative(direction));
        // The result is null for any other block and for a chest that is already paired, so a pair
        // never takes a third chest.
        return neighborState.is(this) && neighborState.getValue(TYPE) == ChestType.SINGLE
                ? neighborState.getValue(FACING)
                : null;
    }

    @Override
    public BlockState updateShape(BlockState state, Direction neighborDirection, BlockState neighborState,
                                  LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        // Example: a north-facing RIGHT chest appears to the east. Its connected direction is
        // WEST, the opposite of EAST, so this single north-facing chest becomes LEFT.
        if (neighborState.is(this) && neighborDirection.getAxis().isHorizontal()) {
            ChestType neighborType = neighborState.getValue(TYPE);
            if (state.getValue(TYPE) == ChestType.SINGLE
                    && neighborType != ChestType.SINGLE
                    && state.getValue(FACING) == neighborState.getValue(FACING)
                    && getConnectedDirection(neighborState) == neighborDirection.getOpposite()) {
                return state.setValue(TYPE, neighborType.getOpposite());
            }
        } else if (getConnectedDirection(state) == neighborDirection) {
            return state.setValue(TYPE, ChestType.SINGLE);
        }
        // Any other neighbour change goes to the default Block handling.
        return super.updateShape(state, neighborDirection, neighborState, level, pos, neighborPos);
    }

    /**
     * Gets the direction of the other half of a double chest.
     */
    private static Direction getConnectedDirection(BlockState state) {
        Direction facing = state.getValue(FACING);
        // LEFT connects clockwise. RIGHT, and also SINGLE, yield counterclockwise, which is why
        // callers check the type first when SINGLE matters.
        return state.getValue(TYPE) == ChestType.LEFT ? facing.getClockWise() : facing.getCounterClockWise();
    }

    // ── Menu / container interaction ─────────────────────────

    private static BlockType getBlockType(BlockState state) {
        ChestType chestType = state.getValue(TYPE);
        if (chestType == ChestType.SINGLE) {
            return BlockType.SINGLE;
        }
        // RIGHT maps to FIRST, so the RIGHT half's slots come first in the compound container.
        return chestType == ChestType.RIGHT ? BlockType.FIRST : BlockType.SECOND;
    }

    /**
     * Returns Double only when the partner is this block, paired with the opposite type and facing
     * the same way. In every other case it returns Single, so a half whose partner is gone opens
     * as three rows.
     */
    private DoubleBlockCombiner.NeighborCombineResult<BlockPos> combine(BlockState state, LevelAccessor level, BlockPos pos) {
        BlockType blockType = getBlockType(state);
        if (blockType == BlockType.SINGLE) {
            return new NeighborCombineResult.Single<>(pos);
        }

        BlockPos neighborPos = pos.relative(getConnectedDirection(state));
        BlockState neighborState = level.getBlockState(neighborPos);

        if (neighborState.is(this)) {
            BlockType neighborBlockType = getBlockType(neighborState);
            if (neighborBlockType != BlockType.SINGLE && neighborBlockType != blockType) {
                if (neighborState.getValue(FACING) == state.getValue(FACING)) {
                    boolean thisIsFirst = blockType == BlockType.FIRST;
                    BlockPos first = thisIsFirst ? pos : neighborPos;
                    BlockPos second = thisIsFirst ? neighborPos : pos;
                    return new NeighborCombineResult.Double<>(first, second);
                }
            }
        }
        return new NeighborCombineResult.Single<>(pos);
    }

    /**
     * Each call builds a new container that reads the current volume data for pos. Both halves of
     * a pair keep their own storage.
     */
    private static Container containerAt(ServerLevel level, BlockPos pos) {
        return new VolumeChestContainer(level, pos);
    }

    /** Increments or decrements the viewer counter and toggles the OPEN state with a sound. */
    private static void changeOpenViewers(ServerLevel level, BlockPos pos, int delta) {
        // The per-level map is created on first use, and its default of 0 means an untracked
        // position counts as no viewers.
        var counts = OPEN_VIEWERS.computeIfAbsent(level, ignored -> {
            Long2IntOpenHashMap map = new Long2IntOpenHashMap();
            map.defaultReturnValue(0);
            return map;
        });
        long key = pos.asLong();
        int previous = counts.get(key);
        int next = previous + delta;
        BlockState state = level.getBlockState(pos);
        // The count is only stored after this check, so a position whose chest is gone is never
        // recorded.
        if (!(state.getBlock() instanceof VolumeChestBlockExample)) return;

        // The state changes only on crossing zero. Two viewers going to one leaves the chest open,
        // and one going to zero closes it; a decrement from zero is removed without a sound.
        if (next <= 0) {
            counts.remove(key);
            if (previous > 0) {
                level.setBlock(pos, state.setValue(BlockStateProperties.OPEN, false), Block.UPDATE_CLIENTS);
                // Pitch is drawn between 0.9 and 1.0, and the null player makes the sound reach
                // every nearby player.
                level.playSound(null, pos, SoundEvents.CHEST_CLOSE, SoundSource.BLOCKS, 0.5F,
                        level.random.nextFloat() * 0.1F + 0.9F);
            }
        } else {
            counts.put(key, next);
            if (previous == 0) {
                // UPDATE_CLIENTS sends the new OPEN value to clients, whose volume appearance
                // reads it through getVolumeAnimationCycle.
                level.setBlock(pos, state.setValue(BlockStateProperties.OPEN, true), Block.UPDATE_CLIENTS);
                level.playSound(null, pos, SoundEvents.CHEST_OPEN, SoundSource.BLOCKS, 0.5F,
                        level.random.nextFloat() * 0.1F + 0.9F);
            }
        }
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // Only the server builds containers and menus. Both sides return SUCCESS.
        if (level instanceof ServerLevel serverLevel) {
            var combined = this.combine(state, serverLevel, pos.immutable());
            // big is worked out before the menu exists, so the title can be chosen for the
            // provider.
            boolean big = combined.apply(new DoubleBlockCombiner.Combiner<BlockPos, Boolean>() {
                @Override public Boolean acceptDouble(BlockPos first, BlockPos second) { return true; }
                @Override public Boolean acceptSingle(BlockPos single) { return false; }
                @Override public Boolean acceptNone() { return false; }
            });
            // The provider applies the same combine result again, inside the menu factory, to pick
            // the row count and containers.
            player.openMenu(new SimpleMenuProvider(
                    (containerId, inventory, menuPlayer) -> combined.apply(
                            new DoubleBlockCombiner.Combiner<BlockPos, AbstractContainerMenu>() {
                        @Override
                        public AbstractContainerMenu acceptDouble(BlockPos first, BlockPos second) {
                            return ChestMenu.sixRows(containerId, inventory,
                                    new CompoundContainer(containerAt(serverLevel, first), containerAt(serverLevel, second)));
                        }

                        @Override
                        public AbstractContainerMenu acceptSingle(BlockPos single) {
                            return ChestMenu.threeRows(containerId, inventory, containerAt(serverLevel, single));
                        }

                        @Override
                        public AbstractContainerMenu acceptNone() {
                            // combine only ever returns Single or Double, so this branch is not
                            // reached.
                            return null;
                        }
                    }),
                    Component.translatable(big
                            ? "container.chaoslib.example_volume_chest_double"
                            : "container.chaoslib.example_volume_chest")));
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Contents drop only when the block becomes a different block. State changes such as OPEN
        // or TYPE keep the data. Each half drops only its own position's slots.
        if (!state.is(newState.getBlock()) && level instanceof ServerLevel serverLevel) {
            Containers.dropContents(level, pos,
                    new VolumeChestContainer(serverLevel, pos.immutable()));
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    /**
     * 27-slot inventory backed by sparse {@link VolumeData} for the chest's position.
     * Each instance rereads both arrays before every access and writes them back after every change.
     */
    private static final class VolumeChestContainer implements Container {
        private final ServerLevel level;
        private final BlockPos pos;
        /**
         * Caches of the stored arrays. They are always length SLOTS and are overwritten in place
         * by refresh.
         */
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
        public void startOpen(Player player) {
            // Menus call this on open, so each viewer adds one to the count that drives OPEN.
            changeOpenViewers(this.level, this.pos, 1);
        }

        @Override
        public void stopOpen(Player player) {
            changeOpenViewers(this.level, this.pos, -1);
        }

        /**
         * Example: the default stored array of length 0 becomes 27 entries of -1, and a longer
         * array is cut to 27.
         */
        private static int[] padded(int[] source) {
            int[] out = new int[SLOTS];
            java.util.Arrays.fill(out, EMPTY_ITEM_ID);
            System.arraycopy(source, 0, out, 0, Math.min(source.length, SLOTS));
            return out;
        }

        /**
         * Reloads both cached arrays from the volume data.
         */
        private void refresh() {
            VolumeData data = VolumeData.get(this.level, this.pos);
            // Copying into the existing arrays keeps the final references valid, and picks up
            // writes made by other instances at the same position.
            System.arraycopy(padded(data.get(ITEM_IDS)), 0, this.itemIds, 0, SLOTS);
            System.arraycopy(padded(data.get(COUNTS)), 0, this.counts, 0, SLOTS);
        }

        /**
         * Writes both cached arrays back to the volume data.
         */
        private void writeBack() {
            VolumeData data = VolumeData.get(this.level, this.pos);
            data.set(ITEM_IDS, this.itemIds);
            data.set(COUNTS, this.counts);
        }

        private ItemStack stackAt(int slot) {
            // Out-of-range slots return EMPTY before any data is read.
            if (slot < 0 || slot >= SLOTS) return ItemStack.EMPTY;
            this.refresh();
            int itemId = this.itemIds[slot];
            if (itemId == EMPTY_ITEM_ID || this.counts[slot] <= 0) return ItemStack.EMPTY;
            // Only the item and count are kept, so a stack read back is rebuilt from those two
            // values.
            Item item = BuiltInRegistries.ITEM.byId(itemId);
            return new ItemStack(item, this.counts[slot]);
        }

        @Override
        public int getContainerSize() {
            return SLOTS;
        }

        @Override
        public boolean isEmpty() {
            this.refresh();
            for (int i = 0; i < SLOTS; i++) {
                if (this.itemIds[i] != EMPTY_ITEM_ID && this.counts[i] > 0) return false;
            }
            return true;
        }

        @Override
        public ItemStack getItem(int slot) {
            return this.stackAt(slot);
        }

        @Override
        public ItemStack removeItem(int slot, int amount) {
            // stackAt has just refreshed the cache, so the change below applies to current data.
            // Example: removing 64 from a slot of 10 takes 10, leaves 0 and clears the slot.
            ItemStack stack = this.stackAt(slot);
            if (stack.isEmpty()) return ItemStack.EMPTY;
            int taken = Math.min(amount, stack.getCount());
            ItemStack result = stack.copyWithCount(taken);
            int remaining = stack.getCount() - taken;

            if (remaining <= 0) {
                this.itemIds[slot] = EMPTY_ITEM_ID;
                this.counts[slot] = 0;
            } else {
                this.counts[slot] = remaining;
            }
            this.writeBack();
            return result;
        }

        @Override
        public ItemStack removeItemNoUpdate(int slot) {
            // The whole slot is cleared and stored, and its previous stack is returned.
            ItemStack stack = this.stackAt(slot);
            this.itemIds[slot] = EMPTY_ITEM_ID;
            this.counts[slot] = 0;
            this.writeBack();
            return stack;
        }

        @Override
        public void setItem(int slot, ItemStack stack) {
            if (slot < 0 || slot >= SLOTS) {
                return;
            }
            // Refreshing first keeps other slots from being overwritten with stale values when
            // writeBack stores the whole arrays.
            this.refresh();
            if (stack.isEmpty()) {
                this.itemIds[slot] = EMPTY_ITEM_ID;
                this.counts[slot] = 0;
            } else {
                this.itemIds[slot] = BuiltInRegistries.ITEM.getId(stack.getItem());
                // Example: a stack of 70 whose maximum is 64 is stored as 64.
                this.counts[slot] = Math.min(stack.getCount(), stack.getMaxStackSize());
            }
            this.writeBack();
        }

        @Override
        public void setChanged() {
            // Rewrites the stored arrays with their current values.
            this.refresh();
            this.writeBack();
        }

        @Override
        public boolean stillValid(Player player) {
            // 64.0 is the squared distance, so players must be within 8 blocks of the chest's
            // centre.
            return this.level.getBlockState(this.pos).getBlock() instanceof VolumeChestBlockExample
                    && player.distanceToSqr(this.pos.getX() + 0.5, this.pos.getY() + 0.5, this.pos.getZ() + 0.5) <= 64.0;
        }

        @Override
        public void clearContent() {
            // The keys are removed rather than set to empty arrays. The next refresh gets the
            // keys' empty defaults, which padded fills with -1.
            java.util.Arrays.fill(this.itemIds, EMPTY_ITEM_ID);
            java.util.Arrays.fill(this.counts, 0);
            VolumeData.get(this.level, this.pos).remove(ITEM_IDS);
            VolumeData.get(this.level, this.pos).remove(COUNTS);
        }
    }
}
