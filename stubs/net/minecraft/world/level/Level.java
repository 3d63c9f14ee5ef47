// Stand-in for Minecraft 1.21.1 (Mojang names): only the members ChaosLib calls. Blocks are full cubes or air, with
// their block entities; chunks are views of columns of them. There is no terrain, lighting or chunk loading.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/** A world: one dimension, on the server or on a client, with its blocks, entities and clock. */
public abstract class Level implements CollisionGetter, LevelAccessor {
    public static final int MIN_BUILD_HEIGHT = -64;

    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create(0L);
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final DamageSources damageSources = new DamageSources();
    /** The sounds played in the level, in order; the game's sound engine is not rebuilt. */
    public final List<SoundEvent> playedSounds = new ArrayList<>();
    private long gameTime;
    private long dayTime;

    protected Level(boolean isClientSide) {
        this.isClientSide = isClientSide;
    }

    public boolean isClientSide() {
        return isClientSide;
    }

    public RandomSource getRandom() {
        return random;
    }

    public DamageSources damageSources() {
        return damageSources;
    }

    public boolean addFreshEntity(Entity entity) {
        entities.put(entity.getId(), entity);
        return true;
    }

    @Nullable
    public Entity getEntity(int id) {
        Entity entity = entities.get(id);
        return entity == null || entity.isRemoved() ? null : entity;
    }

    /** The entities in the level, in the order they were added. */
    public List<Entity> entities() {
        List<Entity> live = new ArrayList<>();
        for (Entity entity : entities.values()) {
            if (!entity.isRemoved()) live.add(entity);
        }
        return live;
    }

    /** The entities other than {@code except} whose boxes overlap {@code box}. */
    public List<Entity> getEntities(@Nullable Entity except, AABB box, Predicate<? super Entity> predicate) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : entities()) {
            if (entity != except && entity.getBoundingBox().intersects(box) && predicate.test(entity)) found.add(entity);
        }
        return found;
    }

    public List<Entity> getEntities(@Nullable Entity except, AABB box) {
        return getEntities(except, box, entity -> true);
    }

    public BlockState getBlockState(BlockPos pos) {
        return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState());
    }

    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        return setBlock(pos, state, flags, 512);
    }

    /** Sets a block; unless told the shape is known, each neighbour then takes the shape its new neighbour asks for. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (getChunkAt(pos).setBlockState(pos, state, false) == null) return false;
        if ((flags & Block.UPDATE_KNOWN_SHAPE) == 0 && recursionLeft > 0) {
            for (Direction direction : Direction.values()) {
                BlockPos neighbourPos = pos.relative(direction);
                BlockState neighbour = getBlockState(neighbourPos);
                BlockState updated = neighbour.updateShape(direction.getOpposite(), state, this, neighbourPos, pos);
                if (updated != neighbour) setBlock(neighbourPos, updated, flags, recursionLeft - 1);
            }
        }
        return true;
    }

    /**
     * Stores a block in place of the one there, dropping the old block's entity and creating the new one's; returns
     * the previous state, or null if it was already there.
     */
    @Nullable
    public BlockState placeBlock(BlockPos pos, BlockState state) {
        BlockState previous = getBlockState(pos);
        if (previous == state) return null;
        pos = pos.immutable();
        previous.onRemove(this, pos, state, false);
        if (state.isAir()) blocks.remove(pos);
        else blocks.put(pos, state);
        BlockEntity old = blockEntities.remove(pos);
        if (old != null) old.setRemoved();
        if (state.getBlock() instanceof EntityBlock entityBlock) {
            BlockEntity created = entityBlock.newBlockEntity(pos, state);
            if (created != null) getChunkAt(pos).setBlockEntity(created);
        }
        return previous;
    }

    public void playSound(@Nullable Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playedSounds.add(sound);
    }

    /** The positions that hold a block other than air. */
    public Set<BlockPos> blockPositions() {
        return blocks.keySet();
    }

    public void putBlockEntity(BlockEntity blockEntity) {
        blockEntity.setLevel(this);
        BlockEntity old = blockEntities.put(blockEntity.getBlockPos(), blockEntity);
        if (old != null && old != blockEntity) old.setRemoved();
    }

    @Nullable
    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    public LevelChunk getChunk(int chunkX, int chunkZ) {
        return new LevelChunk(this, new ChunkPos(chunkX, chunkZ));
    }

    public LevelChunk getChunkAt(BlockPos pos) {
        return getChunk(SectionPos.blockToSectionCoord(pos.getX()), SectionPos.blockToSectionCoord(pos.getZ()));
    }

    /** The lowest section of the world, from y = -64. */
    public int getMinSection() {
        return SectionPos.blockToSectionCoord(MIN_BUILD_HEIGHT);
    }

    /** One above the highest section, for a world 384 blocks tall. */
    public int getMaxSection() {
        return SectionPos.blockToSectionCoord(MIN_BUILD_HEIGHT + 384);
    }

    /** The top of the highest block in the column, or the bottom of the world. */
    public BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) {
        int top = MIN_BUILD_HEIGHT;
        for (BlockPos block : blocks.keySet()) {
            if (block.getX() == pos.getX() && block.getZ() == pos.getZ()) top = Math.max(top, block.getY() + 1);
        }
        return new BlockPos(pos.getX(), top, pos.getZ());
    }

    /** Entities that other entities collide with as if solid (boats, shulkers); none of this stand-in's. */
    @Override
    public List<VoxelShape> getEntityCollisions(@Nullable Entity entity, AABB box) {
        List<VoxelShape> shapes = new ArrayList<>();
        for (Entity other : getEntities(entity, box.inflate(1.0E-7), Entity::canBeCollidedWith)) {
            if (entity == null || entity.canCollideWith(other)) shapes.add(Shapes.create(other.getBoundingBox()));
        }
        return shapes;
    }

    @Override
    public Iterable<VoxelShape> getBlockCollisions(@Nullable Entity entity, AABB box) {
        List<VoxelShape> shapes = new ArrayList<>();
        for (BlockPos pos : blocks.keySet()) {
            AABB cube = new AABB(pos.getX(), pos.getY(), pos.getZ(), pos.getX() + 1, pos.getY() + 1, pos.getZ() + 1);
            if (cube.intersects(box.inflate(1.0E-7))) shapes.add(Shapes.create(cube));
        }
        return shapes;
    }

    public long getGameTime() {
        return gameTime;
    }

    public long getDayTime() {
        return dayTime;
    }

    /** One game tick: the clocks advance and every entity not riding another ticks, its passengers after it. */
    public void tick() {
        gameTime++;
        dayTime++;
        for (Entity entity : entities()) {
            if (!entity.isPassenger()) tickNonPassenger(entity);
        }
    }

    protected void tickNonPassenger(Entity entity) {
        entity.setOldPosAndRot();
        entity.tickCount++;
        entity.tick();
        for (Entity passenger : new ArrayList<>(entity.getPassengers())) {
            passenger.setOldPosAndRot();
            passenger.tickCount++;
            passenger.rideTick();
        }
    }
}
