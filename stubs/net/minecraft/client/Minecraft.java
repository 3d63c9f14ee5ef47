// Stand-in for the Minecraft 1.21.1 client (Mojang names): the game itself is not rebuilt; this holds only what
// ChaosLib calls, with the client thread's task queue. ChaosLib's mixins are applied as they would be.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import dev.fentanix.chaoslib.common.engine.ChaosEngine;
import dev.fentanix.chaoslib.common.mixin.multipart.client.MinecraftClientAccessor;
import dev.fentanix.chaoslib.common.multipart.hook.GeoMultipartClientHooks;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.thread.BlockableEventLoop;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

import org.jetbrains.annotations.Nullable;

/** The game client. */
public class Minecraft extends BlockableEventLoop<Runnable> implements MinecraftClientAccessor {
    private static Minecraft instance;

    /** The level the client plays in, or null on the title screen. */
    @Nullable
    public ClientLevel level;
    @Nullable
    public LocalPlayer player;
    @Nullable
    public MultiPlayerGameMode gameMode;
    /** What the crosshair points at. */
    @Nullable
    public HitResult hitResult;
    @Nullable
    public Entity crosshairPickEntity;
    /** The connection to the server, or null when not connected. */
    @Nullable
    public ClientPacketListener connection;
    public final GameRenderer gameRenderer = new GameRenderer(this);
    public final Options options = new Options();
    public final Font font = new Font();
    private final Window window = new Window();
    private final TextureManager textureManager = new TextureManager();
    private final ItemRenderer itemRenderer = new ItemRenderer();
    private boolean paused;
    protected int missTime;
    private final DeltaTracker timer = runsNormally -> 1.0F;
    private final ResourceManager resourceManager = new MultiPackResourceManager(PackType.CLIENT_RESOURCES);

    public Minecraft() {
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public DeltaTracker getTimer() {
        return timer;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public Window getWindow() {
        return window;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public ItemRenderer getItemRenderer() {
        return itemRenderer;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    /** Leaves the level: ChaosLib's mixin first shuts the engine down. */
    public void clearClientLevel(Screen nextScreen) {
        ChaosEngine.shutdown();
        level = null;
        player = null;
    }

    @Nullable
    public ClientPacketListener getConnection() {
        return connection;
    }

    /** The entity the camera views from: the player. */
    @Nullable
    public Entity getCameraEntity() {
        return player;
    }

    /**
     * A left click: ChaosLib's mixin first applies the cooldown of a click on a multipart part; then an entity under the
     * crosshair is attacked, and a click into the air starts the cooldown.
     */
    public boolean startAttack() {
        GeoMultipartClientHooks.sendAttackHint(this);
        if (missTime > 0 || player == null) return false;
        if (hitResult instanceof EntityHitResult entityHit) {
            player.attack(entityHit.getEntity());
            return true;
        }
        if (gameMode != null && gameMode.hasMissTime()) missTime = 10;
        return false;
    }

    @Override
    public void setAttackCooldown(int ticks) {
        missTime = ticks;
    }
}
