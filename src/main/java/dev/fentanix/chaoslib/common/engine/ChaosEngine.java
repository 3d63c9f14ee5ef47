/*
 * Lazily builds a retained world renderer from render-stage callbacks and keeps all of its state
 * in static fields shared by every caller. register() must run first; afterwards the first
 * AFTER_BLOCK_ENTITIES or AFTER_ENTITIES stage calls ensureInitialized, which picks the retained
 * block and entity scenes when capabilities allow, or the legacy backend otherwise, and wraps the
 * chosen backend in a world index. The mark* methods forward dirty notices to that index and do
 * nothing before initialization. Any runtime exception during setup or a frame sets the failure
 * latch and tears everything down, so rendering stays off until shutdown() resets it.
 */
package dev.fentanix.chaoslib.common.engine;

import com.mojang.logging.LogUtils;

import dev.fentanix.chaoslib.common.engine.block.ChaosEngineBlockScene;
import dev.fentanix.chaoslib.common.engine.block.ChaosRetainedBlockEntityManager;
import dev.fentanix.chaoslib.common.engine.block.ChaosRetainedLegacyBackend;
import dev.fentanix.chaoslib.common.engine.block.ChaosRetainedRenderBackend;
import dev.fentanix.chaoslib.common.engine.block.ChaosRetainedWorldIndex;
import dev.fentanix.chaoslib.common.engine.entity.ChaosEngineEntityScene;
import dev.fentanix.chaoslib.common.engine.entity.ChaosRetainedEntityManager;
import dev.fentanix.chaoslib.common.platform.ClientOnly;
import dev.fentanix.chaoslib.common.platform.Services;
import dev.fentanix.chaoslib.common.platform.render.ChaosWorldRenderContext;
import dev.fentanix.chaoslib.common.platform.render.ChaosWorldRenderStage;

import net.minecraft.client.Minecraft;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

@ClientOnly
public final class ChaosEngine {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Passed as the starting capacity to both the block scene and the entity scene constructors.
     */
    private static final int INITIAL_INSTANCE_CAPACITY = 4096;

    /**
     * Set only on the supported path, where it is the same object as backend; under the legacy
     * backend both scene and entityScene stay null.
     */
    @Nullable private static ChaosEngineBlockScene scene;
    @Nullable private static ChaosRetainedRenderBackend backend;
    @Nullable private static ChaosRetainedWorldIndex volumeIndex;
    @Nullable private static ChaosEngineEntityScene entityScene;
    /**
     * Once set, onWorldRenderStage returns at once for every stage; only shutdown() clears it,
     * because shutdownQuietly leaves it set.
     */
    private static boolean initializationFailed;

    private ChaosEngine() {
    }

    /**
     * Binds the engine's {@link ChaosWorldRenderStage} callback.
     */
    public static void register() {
        Services.RENDER_EVENTS.registerWorldRenderStageListener(ChaosEngine::onWorldRenderStage);
    }

    @Nullable
    public static ChaosEngineBlockScene getScene() {
        return scene;
    }

    @Nullable
    public static ChaosRetainedWorldIndex getVolumeIndex() {
        return volumeIndex;
    }

    @Nullable
    public static ChaosEngineEntityScene getEntityScene() {
        return entityScene;
    }

    @Nullable
    public static ChaosRetainedRenderBackend getBlockBackend() {
        return backend;
    }

    public static boolean isActive() {
        // A failed engine has backend nulled, so this also reports false after a failure even
        // though the latch is not checked here.
        return backend != null && ChaosEngineConfig.isEnabled();
    }

    public static void markSectionDirty(int sectionX, int sectionY, int sectionZ) {
        // Reads the field once so the null check and the call use the same reference.
        ChaosRetainedWorldIndex index = volumeIndex;
        if (index != null) {
            index.markSectionDirty(sectionX, sectionY, sectionZ);
        }
    }

    public static void markBlockChanged(int blockX, int blockY, int blockZ) {
        ChaosRetainedWorldIndex index = volumeIndex;
        if (index != null) {
            index.markBlockChanged(blockX, blockY, blockZ);
        }
    }

    public static void markChunkDirty(int chunkX, int chunkZ) {
        ChaosRetainedWorldIndex index = volumeIndex;
        if (index != null) {
            index.markChunkDirty(chunkX, chunkZ);
        }
    }

    /**
     * Keeps the backend and index objects alive and only empties them; on the legacy path both
     * scenes are null, so only the index and the two managers are cleared.
     */
    public static void invalidateAll() {
        ChaosRetainedWorldIndex index = volumeIndex;
        if (index != null) {
            index.clear();
        }

        if (scene != null) {
            scene.resetGpuAllocations();
        }
        if (entityScene != null) {
            entityScene.resetGpuAllocations();
        }
        ChaosRetainedBlockEntityManager.clear();
        ChaosRetainedEntityManager.clear();
    }

    /**
     * Unlike shutdownQuietly, this also clears the block entity manager, resets the failure latch
     * and invalidates capabilities, so the next initialization checks support again.
     */
    public static void shutdown() {
        if (backend != null) {
            backend.close();
        }
        if (entityScene != null) {
            entityScene.close();
        }
        ChaosRetainedBlockEntityManager.clear();
        ChaosRetainedEntityManager.clear();
        backend = null;
        scene = null;
        volumeIndex = null;
        entityScene = null;
        initializationFailed = false;
        ChaosEngineCapabilities.invalidate();
    }

    private static void onWorldRenderStage(ChaosWorldRenderContext context) {
        if (!ChaosEngineConfig.isEnabled() || initializationFailed) {
            return;
        }
        // The entity stage is handled before the block stage check, so either stage can be the one
        // that triggers initialization.
        if (context.stage() == ChaosWorldRenderStage.AFTER_ENTITIES) {
            renderEntityScene(context);
            return;
        }
        if (context.stage() != ChaosWorldRenderStage.AFTER_BLOCK_ENTITIES) {
            return;
        }
        if (!ensureInitialized()) {
            return;
        }
        ChaosRetainedRenderBackend activeBackend = backend;
        ChaosRetainedWorldIndex index = volumeIndex;
        if (activeBackend == null || index == null) {
            return;
        }

        try {
            // The current level is passed in on every frame, before pending block entities are
            // flushed and dirty sections are processed.
            index.setLevel(Minecraft.getInstance().level);
            ChaosRetainedBlockEntityManager.flush(activeBackend);
            // The configured cap of 8 is passed here, which bounds the section refresh work
            // requested in one frame.
            index.processDirtySections(ChaosEngineConfig.getMaxSectionRefreshesPerFrame());
            activeBackend.render(context);
        } catch (RuntimeException exception) {
            // A single failed frame disables the renderer until shutdown() clears the latch.
            LOGGER.error("ChaosEngine frame failed; disabling the retained renderer", exception);
            initializationFailed = true;
            shutdownQuietly();
        }
    }

    private static void renderEntityScene(ChaosWorldRenderContext context) {
        if (!ensureInitialized()) {
            return;
        }

        ChaosEngineEntityScene activeEntityScene = entityScene;
        // On the legacy path initialization succeeds but entityScene stays null, so this stage
        // draws nothing.
        if (activeEntityScene == null) {
            return;
        }

        try {
            activeEntityScene.render(context);
        } catch (RuntimeException exception) {
            LOGGER.error("ChaosEngine entity frame failed; disabling the retained renderer", exception);
            initializationFailed = true;
            shutdownQuietly();
        }
    }

    private static boolean ensureInitialized() {
        // A non-null backend is the marker that initialization has finished; the index is created
        // together with it.
        if (backend != null) {
            return true;
        }

        try {
            final ChaosRetainedRenderBackend created;
            if (ChaosEngineCapabilities.isSupported()) {
                ChaosEngineBlockScene retained = new ChaosEngineBlockScene(INITIAL_INSTANCE_CAPACITY);
                scene = retained;
                created = retained;
                entityScene = new ChaosEngineEntityScene(INITIAL_INSTANCE_CAPACITY);
                LOGGER.info("ChaosEngine retained renderer initialised");
            } else {
                created = new ChaosRetainedLegacyBackend();
                LOGGER.info("ChaosEngine legacy TF/CPU volume renderer initialised");
            }
            // The backend and index are assigned only after every constructor above has returned
            // without throwing.
            backend = created;
            volumeIndex = new ChaosRetainedWorldIndex(created);
            return true;
        } catch (RuntimeException exception) {
            LOGGER.error("ChaosEngine initialisation failed", exception);
            initializationFailed = true;
            shutdownQuietly();
            return false;
        }
    }

    private static void shutdownQuietly() {
        // Close errors are logged rather than rethrown, and the finally block still nulls every
        // reference, so even a failed teardown leaves the engine uninitialized.
        try {
            if (backend != null) {
                backend.close();
            }
            if (entityScene != null) {
                entityScene.close();
            }
        } catch (RuntimeException exception) {
            LOGGER.warn("ChaosEngine teardown failed", exception);
        } finally {
            ChaosRetainedEntityManager.clear();
            backend = null;
            scene = null;
            volumeIndex = null;
            entityScene = null;
        }
    }
}
