// Stand-in for the connection Fabric's networking runs over: the game's client and its integrated server share this
// JVM, and the client plays as one server player. It also carries what the game's own packets carry to that client:
// the columns around the player, block changes, and the entities the client tracks.
package net.fabricmc.fabric.impl.networking;

import io.netty.buffer.Unpooled;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class LocalConnection {
    /** How many columns around the player the server sends, each way. */
    private static final int VIEW_DISTANCE = 8;
    private static final Set<ChunkPos> SENT_COLUMNS = new HashSet<>();
    private static final Map<Integer, Entity> TRACKED = new HashMap<>();
    private static ServerPlayer player;

    private LocalConnection() {
    }

    /** The client now plays as {@code serverPlayer}. */
    public static void connect(ServerPlayer serverPlayer) {
        player = serverPlayer;
        SENT_COLUMNS.clear();
        TRACKED.clear();
        if (Minecraft.getInstance() != null) Minecraft.getInstance().connection = new ClientPacketListener();
    }

    public static ServerPlayer player() {
        return player;
    }

    /**
     * What the game's chunk map sends after each server tick: the columns around the player (and drops those it left),
     * and the entities within their type's tracking range: new ones with all their synced data, then their moves every
     * update interval and their changed data, and their removal.
     */
    public static void sendChanges(ServerLevel level) {
        Minecraft client = Minecraft.getInstance();
        if (player == null || player.level() != level || client == null) return;
        ChunkPos centre = player.chunkPosition();
        Set<ChunkPos> inView = new HashSet<>();
        for (int dx = -VIEW_DISTANCE; dx <= VIEW_DISTANCE; dx++) {
            for (int dz = -VIEW_DISTANCE; dz <= VIEW_DISTANCE; dz++) {
                inView.add(new ChunkPos(centre.x + dx, centre.z + dz));
            }
        }
        for (ChunkPos column : inView) {
            if (!SENT_COLUMNS.add(column)) continue;
            FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
            level.getChunk(column.x, column.z).write(buf);
            onClient(client, clientLevel -> clientLevel.getChunkSource().replaceWithPacketData(column.x, column.z, buf, new CompoundTag(), tag -> { }));
        }
        for (ChunkPos column : List.copyOf(SENT_COLUMNS)) {
            if (inView.contains(column)) continue;
            SENT_COLUMNS.remove(column);
            onClient(client, clientLevel -> clientLevel.getChunkSource().drop(column));
        }
        for (Entity entity : level.entities()) {
            if (entity == player) continue;
            int id = entity.getId();
            double range = entity.getType().clientTrackingRange() * 16.0;
            boolean inRange = entity.distanceToSqr(player) <= range * range;
            if (inRange && TRACKED.put(id, entity) == null) {
                entity.getEntityData().packDirty();
                sendMove(client, entity, entity.getEntityData().getAll(), true);
            } else if (inRange) {
                List<SynchedEntityData.DataValue> changed = entity.getEntityData().packDirty();
                if (changed != null || entity.tickCount % entity.getType().updateInterval() == 0) sendMove(client, entity, changed, false);
            } else if (TRACKED.remove(id) != null) {
                onClient(client, clientLevel -> clientLevel.removeEntity(id, Entity.RemovalReason.DISCARDED));
            }
        }
        for (Integer id : List.copyOf(TRACKED.keySet())) {
            if (level.getEntity(id) != null) continue;
            TRACKED.remove(id);
            onClient(client, clientLevel -> clientLevel.removeEntity(id, Entity.RemovalReason.DISCARDED));
        }
    }

    /**
     * The client's copy of {@code entity} takes its motion, on-ground state and data, and moves to its place and turn
     * over the next ticks; a new one is made first when {@code spawn} is set.
     */
    private static void sendMove(Minecraft client, Entity entity, @Nullable List<SynchedEntityData.DataValue> data, boolean spawn) {
        int id = entity.getId();
        Vec3 position = entity.position();
        float yRot = entity.getYRot();
        float xRot = entity.getXRot();
        float bodyRot = entity instanceof LivingEntity living ? living.yBodyRot : yRot;
        float headRot = entity instanceof LivingEntity living ? living.yHeadRot : yRot;
        Vec3 motion = entity.getDeltaMovement();
        boolean onGround = entity.onGround();
        onClient(client, clientLevel -> {
            Entity copy = clientLevel.getEntity(id);
            if (copy == null && spawn) {
                copy = entity.getType().create(clientLevel);
                if (copy == null) return;
                copy.setId(id);
                copy.setPos(position.x, position.y, position.z);
                copy.setOldPosAndRot();
                clientLevel.addFreshEntity(copy);
            }
            if (copy == null) return;
            copy.lerpTo(position.x, position.y, position.z, yRot, xRot, 3);
            copy.setDeltaMovement(motion);
            copy.setOnGround(onGround);
            if (copy instanceof LivingEntity living) {
                living.yBodyRot = bodyRot;
                living.yHeadRot = headRot;
            }
            if (data != null) copy.getEntityData().assignValues(data);
        });
    }

    private static void onClient(Minecraft client, Consumer<ClientLevel> task) {
        client.execute(() -> {
            if (client.level != null) task.accept(client.level);
        });
    }

    /** A block changed on the server: the client playing in that level takes it if it has the block's column. */
    public static void sendBlockUpdate(ServerLevel level, BlockPos pos) {
        Minecraft client = Minecraft.getInstance();
        if (player == null || player.level() != level || client == null) return;
        BlockState state = level.getBlockState(pos);
        client.execute(() -> {
            ClientLevel clientLevel = client.level;
            if (clientLevel != null && clientLevel.getChunkSource().hasChunk(pos.getX() >> 4, pos.getZ() >> 4)) {
                clientLevel.setBlock(pos, state, Block.UPDATE_ALL | Block.UPDATE_KNOWN_SHAPE);
            }
        });
    }

    /** Writes {@code payload} to bytes and reads it back, as it crosses the wire. */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> T transfer(StreamCodec<? super FriendlyByteBuf, ?> codec, T payload) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        ((StreamCodec<? super FriendlyByteBuf, T>) codec).encode(buf, payload);
        T received = (T) codec.decode(buf);
        if (buf.readableBytes() > 0) {
            throw new IllegalStateException("Packet " + payload.type().id() + " was larger than expected, found " + buf.readableBytes() + " bytes extra");
        }
        return received;
    }
}
