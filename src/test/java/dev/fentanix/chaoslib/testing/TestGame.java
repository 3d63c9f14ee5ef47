package dev.fentanix.chaoslib.testing;

import dev.fentanix.chaoslib.common.api.example.ChaosExampleContent;
import dev.fentanix.chaoslib.common.api.example.entity.DragonMobExample;
import dev.fentanix.chaoslib.common.api.example.entity.TridentProjectileExample;
import dev.fentanix.chaoslib.common.api.example.item.TridentItemExample;
import dev.fentanix.chaoslib.common.api.multipart.GeoMultipartEntity;
import dev.fentanix.chaoslib.common.api.multipart.GeoMultipartPartState;
import dev.fentanix.chaoslib.common.client.animation.GeoAnimationClientHandler;
import dev.fentanix.chaoslib.common.client.animation.GeoAnimationLoader;
import dev.fentanix.chaoslib.common.client.multipart.GeoMultipartPoseClientHandler;
import dev.fentanix.chaoslib.common.init.ChaosExampleRegistrations;
import dev.fentanix.chaoslib.common.init.ChaosNetworkRegistrations;
import dev.fentanix.chaoslib.common.loading.GeoModelLoader;
import dev.fentanix.chaoslib.common.multipart.collision.GeoMultipartCollisionView;
import dev.fentanix.chaoslib.common.multipart.registry.GeoMultipartDefinitionClientSync;
import dev.fentanix.chaoslib.common.network.GeoClientPacketDispatcher;
import dev.fentanix.chaoslib.common.platform.Services;

import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Supplier;

import net.fabricmc.fabric.impl.networking.LocalConnection;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.phys.Vec3;

/**
 * One game session for a test class: a server level with a stone floor at y = -1, a client connected as one server
 * player, and the examples registered and the mod's packets and client handlers set up as the mod's
 * start-up does.
 */
public final class TestGame {
    public final MinecraftServer server = new MinecraftServer();
    /** The folder the server level saves its data in, new for each game. */
    public final Path worldFolder = newWorldFolder();
    public final ServerLevel level = new ServerLevel(server, new DimensionDataStorage(worldFolder, new HolderLookup.Provider() { }));
    public final Minecraft client = new Minecraft();
    public final ClientLevel clientLevel = new ClientLevel();
    public final ServerPlayer player = new ServerPlayer(server, level);
    public final Supplier<EntityType<DragonMobExample>> dragonType;
    public final Supplier<EntityType<TridentProjectileExample>> tridentType;
    public final Supplier<TridentItemExample> tridentItem;

    public TestGame() {
        Block stone = new Block(BlockBehaviour.Properties.of());
        for (int x = -24; x <= 24; x++) {
            for (int z = -24; z <= 24; z++) {
                level.setBlock(new BlockPos(x, -1, z), stone.defaultBlockState(), 3);
            }
        }
        ChaosExampleRegistrations.register();
        ChaosExampleRegistrations.publish();
        dragonType = ChaosExampleContent::dragonEntity;
        tridentType = ChaosExampleContent::tridentProjectile;
        tridentItem = ChaosExampleContent::tridentItem;

        ChaosNetworkRegistrations.register();
        ChaosNetworkRegistrations.registerClientbound();
        GeoClientPacketDispatcher.bind(GeoMultipartDefinitionClientSync::handleManifest, GeoMultipartDefinitionClientSync::handleChunk,
                GeoMultipartPoseClientHandler::handle, GeoAnimationClientHandler::handle);
        GeoModelLoader.setClientResourceManager(client::getResourceManager);
        GeoAnimationLoader.setClientResourceManager(client::getResourceManager);
        Services.NETWORK.activateClientReceivers();
        client.level = clientLevel;
        client.player = new LocalPlayer(clientLevel);
        client.gameMode = new MultiPlayerGameMode();
        LocalConnection.connect(player);
    }

    private static Path newWorldFolder() {
        try {
            return Files.createTempDirectory(Path.of("target"), "test-world");
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /** The server's column at {@code pos} reaches the client, as the game's chunk packet brings it. */
    public void sendChunk(BlockPos pos) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        level.getChunkAt(pos).write(buf);
        clientLevel.getChunkSource().replaceWithPacketData(pos.getX() >> 4, pos.getZ() >> 4, buf, new CompoundTag(), tag -> { });
    }

    public <T extends Entity> T spawn(T entity, double x, double y, double z) {
        entity.setPos(x, y, z);
        entity.setOldPosAndRot();
        entity.level().addFreshEntity(entity);
        return entity;
    }

    /** The client's copy of a server entity: same type, same id, same place. */
    public <T extends Entity> T mirror(EntityType<T> type, Entity serverEntity) {
        T copy = type.create(clientLevel);
        copy.setId(serverEntity.getId());
        return spawn(copy, serverEntity.getX(), serverEntity.getY(), serverEntity.getZ());
    }

    /** Runs {@code ticks} server ticks, each followed by the server's and the client's queued tasks. */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            level.tick();
            server.runAllTasks();
            client.runAllTasks();
        }
    }

    /** A plain living entity that other entities' parts collide with. */
    public static final class Walker extends LivingEntity {
        public static final EntityType<Walker> TYPE = EntityType.Builder.<Walker>of(Walker::new, MobCategory.CREATURE).sized(0.6F, 1.8F).build("walker");

        public Walker(EntityType<Walker> type, Level level) {
            super(type, level);
        }
    }

    public Walker walkerAt(double x, double y, double z) {
        return spawn(new Walker(Walker.TYPE, level), x, y, z);
    }

    /** The collision state of the part on {@code bone}. */
    public static GeoMultipartPartState partState(GeoMultipartEntity entity, String bone) {
        for (GeoMultipartPartState state : GeoMultipartCollisionView.statesOf(entity)) {
            if (state.part().getTrackedBoneName().equals(bone)) return state;
        }
        throw new AssertionError("no part " + bone);
    }

    /** Points {@code entity}'s eyes at {@code target}. */
    public static void lookAt(Entity entity, Vec3 target) {
        Vec3 direction = target.subtract(entity.getEyePosition()).normalize();
        entity.setYRot((float) Math.toDegrees(Math.atan2(-direction.x, direction.z)));
        entity.setXRot((float) Math.toDegrees(-Math.asin(direction.y)));
    }
}
