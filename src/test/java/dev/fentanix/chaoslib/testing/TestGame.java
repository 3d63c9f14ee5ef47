package dev.fentanix.chaoslib.testing;

import dev.fentanix.chaoslib.common.api.example.ChaosExampleContent;
import dev.fentanix.chaoslib.common.api.example.entity.DragonMobExample;
import dev.fentanix.chaoslib.common.api.example.entity.TridentProjectileExample;
import dev.fentanix.chaoslib.common.api.example.item.TridentItemExample;
import dev.fentanix.chaoslib.common.api.multipart.GeoMultipartEntity;
import dev.fentanix.chaoslib.common.api.multipart.GeoMultipartPartState;
import dev.fentanix.chaoslib.common.multipart.collision.GeoMultipartCollisionView;
import dev.fentanix.chaoslib.host.ChaosLibHost;
import dev.fentanix.chaoslib.host.HostRenderer;

import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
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
import net.minecraft.world.phys.Vec3;

/**
 * One game session for a test class, started as the host example starts it: the mod loaded through its entrypoints, a
 * headless OpenGL context, a server level with a stone floor at y = -1 and a client connected as one server player.
 */
public final class TestGame {
    public final ChaosLibHost host;
    public final MinecraftServer server;
    /** The folder the server level saves its data in. */
    public final Path worldFolder;
    public final ServerLevel level;
    public final Minecraft client;
    public final ClientLevel clientLevel;
    public final ServerPlayer player;
    public final HostRenderer renderer;
    /**
     * Suppliers, so a game can be built with the examples switched off; calling get then throws
     * IllegalStateException.
     */
    public final Supplier<EntityType<DragonMobExample>> dragonType = ChaosExampleContent::dragonEntity;
    public final Supplier<EntityType<TridentProjectileExample>> tridentType = ChaosExampleContent::tridentProjectile;
    public final Supplier<TridentItemExample> tridentItem = ChaosExampleContent::tridentItem;

    public TestGame() {
        this(newGameFolder());
    }

    /** A game in {@code gameDir}, whose {@code config} folder may already hold the mod's config files. */
    public TestGame(Path gameDir) {
        // Gives a 160 by 120 framebuffer; the lines the host passes to the last argument are
        // dropped.
        host = new ChaosLibHost(gameDir, 160, 120, line -> { });
        server = host.server;
        worldFolder = gameDir.resolve("world");
        level = host.level;
        client = host.client;
        clientLevel = host.clientLevel;
        player = host.player;
        renderer = host.renderer;
    }

    /** A new, empty game folder under target/. */
    public static Path newGameFolder() {
        try {
            // Each call gives a fresh folder, and nothing here removes it afterwards.
            return Files.createTempDirectory(Path.of("target"), "test-game");
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /** The server's column at {@code pos} reaches the client, as the game's chunk packet brings it. */
    public void sendChunk(BlockPos pos) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        level.getChunkAt(pos).write(buf);
        // Shifting by 4 turns block coordinates into chunk coordinates: x = 31 gives 1 and x = -1
        // gives -1. The empty tag and the no-op consumer mean that no heightmaps and no block
        // entities reach the client.
        clientLevel.getChunkSource().replaceWithPacketData(pos.getX() >> 4, pos.getZ() >> 4, buf, new CompoundTag(), tag -> { });
    }

    public <T extends Entity> T spawn(T entity, double x, double y, double z) {
        entity.setPos(x, y, z);
        // Sets the previous position to the new one, so interpolation does not sweep the entity in
        // from where it was before.
        entity.setOldPosAndRot();
        // The entity's own level decides the side, so a client entity joins the client level.
        entity.level().addFreshEntity(entity);
        return entity;
    }

    /** The client's copy of a server entity: same type, same id, same place. */
    public <T extends Entity> T mirror(EntityType<T> type, Entity serverEntity) {
        T copy = type.create(clientLevel);
        // The copy gets the same id before it is spawned, so client lookups by the server's id
        // find it.
        copy.setId(serverEntity.getId());
        return spawn(copy, serverEntity.getX(), serverEntity.getY(), serverEntity.getZ());
    }

    /** Runs {@code ticks} server ticks, each followed by the server's and the client's queued tasks. */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            // Tasks queued by the level tick run in the same iteration, the server's before the
            // client's.
            level.tick();
            server.runAllTasks();
            client.runAllTasks();
        }
    }

    /** A plain living entity that other entities' parts collide with. */
    public static final class Walker extends LivingEntity {
        /**
         * A player-sized box, 0.6 wide and 1.8 tall.
         */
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
            // The first part that tracks the bone wins; if none does, an AssertionError fails the
            // test and names the bone.
            if (state.part().getTrackedBoneName().equals(bone)) return state;
        }
        throw new AssertionError("no part " + bone);
    }

    /** Points {@code entity}'s eyes at {@code target}. */
    public static void lookAt(Entity entity, Vec3 target) {
        Vec3 direction = target.subtract(entity.getEyePosition()).normalize();
        // Yaw comes from the horizontal direction: a target along +z gives 0 degrees and one along
        // +x gives -90. Pitch is minus the arcsine of the vertical part, so a target above gives a
        // negative pitch.
        entity.setYRot((float) Math.toDegrees(Math.atan2(-direction.x, direction.z)));
        entity.setXRot((float) Math.toDegrees(-Math.asin(direction.y)));
    }
}
