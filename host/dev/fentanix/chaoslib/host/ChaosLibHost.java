package dev.fentanix.chaoslib.host;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.rendering.v1.CoreShaderRegistrationCallback;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.impl.networking.LocalConnection;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.PackType;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.storage.DimensionDataStorage;

/**
 * The host example: the Fabric loader's and the game's part around a mod, in one short program. It reads
 * {@code fabric.mod.json} from the classpath and runs the {@code main} entrypoints, then, with a headless OpenGL
 * context current and a framebuffer as the main target, the {@code client} entrypoints; it fires core-shader
 * registration, the resource reload and renderer registration, connects one player to a server level with a stone
 * floor, and runs ticks, each a server tick, a client tick and one frame (the world render events and the HUD).
 */
public final class ChaosLibHost implements AutoCloseable {
    private static final int FLOOR_RADIUS = 24;

    public final MinecraftServer server = new MinecraftServer();
    public final ServerLevel level;
    public final Minecraft client = new Minecraft();
    public final ClientLevel clientLevel = new ClientLevel();
    public final ServerPlayer player;
    public final HostRenderer renderer;
    /** The entity renderers the game made from the registered providers. */
    public final Map<EntityType<?>, EntityRenderer<?>> entityRenderers = new LinkedHashMap<>();

    /** Starts the game in {@code gameDir} (its {@code config} and {@code world} folders), reporting each step to {@code out}. */
    public ChaosLibHost(Path gameDir, int width, int height, Consumer<String> out) {
        FabricLoader.getInstance().setConfigDir(gameDir.resolve("config"));
        JsonObject mod = readModJson();
        FabricLoader.getInstance().addMod(mod.get("id").getAsString());
        out.accept("Loading mod " + mod.get("id").getAsString() + " " + mod.get("version").getAsString());
        renderer = new HostRenderer(width, height);
        JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
        for (String name : names(entrypoints, "main")) {
            ((ModInitializer) create(name)).onInitialize();
            out.accept("Ran main entrypoint " + name);
        }
        for (String name : names(entrypoints, "client")) {
            ((ClientModInitializer) create(name)).onInitializeClient();
            out.accept("Ran client entrypoint " + name);
        }
        List<ResourceLocation> shaders = new ArrayList<>();
        try {
            CoreShaderRegistrationCallback.EVENT.invoker().registerShaders((id, format, onLoaded) -> {
                shaders.add(id);
                onLoaded.accept(new ShaderInstance());
            });
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        out.accept("Loaded core shaders " + shaders);
        reloadResources();
        out.accept("Reloaded client resources");
        for (ResourceLocation id : BuiltInRegistries.ENTITY_TYPE.keySet()) {
            EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(id);
            EntityRendererProvider<?> provider = EntityRendererRegistry.get(type);
            if (provider != null) entityRenderers.put(type, provider.create(new EntityRendererProvider.Context()));
        }
        out.accept("Made " + entityRenderers.size() + " entity renderers");

        level = new ServerLevel(server, new DimensionDataStorage(gameDir.resolve("world"), new HolderLookup.Provider() { }));
        Block stone = new Block(BlockBehaviour.Properties.of());
        for (int x = -FLOOR_RADIUS; x <= FLOOR_RADIUS; x++) {
            for (int z = -FLOOR_RADIUS; z <= FLOOR_RADIUS; z++) {
                level.setBlock(new BlockPos(x, -1, z), stone.defaultBlockState(), Block.UPDATE_KNOWN_SHAPE);
            }
        }
        player = new ServerPlayer(server, level);
        client.level = clientLevel;
        client.player = new LocalPlayer(clientLevel);
        client.gameMode = new MultiPlayerGameMode();
        LocalConnection.connect(player);
        out.accept("Connected a player to the server level");
    }

    private static JsonObject readModJson() {
        try (InputStream in = ChaosLibHost.class.getClassLoader().getResourceAsStream("fabric.mod.json")) {
            if (in == null) throw new IllegalStateException("No fabric.mod.json on the classpath");
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    private static List<String> names(JsonObject entrypoints, String kind) {
        List<String> names = new ArrayList<>();
        if (entrypoints != null && entrypoints.has(kind)) {
            for (JsonElement name : entrypoints.getAsJsonArray(kind)) names.add(name.getAsString());
        }
        return names;
    }

    private static Object create(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Cannot create entrypoint " + className, exception);
        }
    }

    /** What the game does when resource packs change: every client reload listener reads the resources again. */
    public void reloadResources() {
        ResourceManagerHelper.get(PackType.CLIENT_RESOURCES).reload(client.getResourceManager());
    }

    /** The server's tick, with its queued tasks. */
    public void serverTick() {
        level.tick();
        server.runAllTasks();
    }

    /** The client's tick: its queued tasks (what the server sent), its player where the server has it, then its level. */
    public void clientTick() {
        client.runAllTasks();
        client.player.setPos(player.getX(), player.getY(), player.getZ());
        client.player.setYRot(player.getYRot());
        client.player.setXRot(player.getXRot());
        clientLevel.tick();
    }

    /** One frame from the player's eyes. */
    public void frame() {
        renderer.frame(client.player.getEyePosition(), client.player.getYRot(), client.player.getXRot(), 1.0F);
    }

    public void tick() {
        serverTick();
        clientTick();
        frame();
    }

    @Override
    public void close() {
        renderer.close();
    }

    /** Runs the number of ticks given as the first argument (default 20) in a game folder {@code run/}. */
    public static void main(String[] args) throws IOException {
        int ticks = args.length > 0 ? Integer.parseInt(args[0]) : 20;
        Path gameDir = Files.createDirectories(Path.of("run"));
        try (ChaosLibHost host = new ChaosLibHost(gameDir, 320, 180, System.out::println)) {
            for (int tick = 0; tick < ticks; tick++) {
                host.tick();
            }
            System.out.println("Ran " + ticks + " ticks: " + host.clientLevel.entities().size() + " entities on the client, "
                    + host.renderer.gl.coveredPixels() + " pixels drawn in the last frame");
        }
        System.out.println("Stopped");
    }
}
