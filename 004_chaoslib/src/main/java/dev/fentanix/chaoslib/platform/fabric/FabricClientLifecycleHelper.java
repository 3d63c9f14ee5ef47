package dev.fentanix.chaoslib.platform.fabric;

import dev.fentanix.chaoslib.ChaosLib;
import dev.fentanix.chaoslib.platform.render.ChaosShaderRegistry;
import dev.fentanix.chaoslib.platform.services.ClientLifecycleHelper;

import java.io.IOException;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.rendering.v1.CoreShaderRegistrationCallback;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3264;
import net.minecraft.class_3300;
import net.minecraft.class_332;
import net.minecraft.class_9779;

public final class FabricClientLifecycleHelper implements ClientLifecycleHelper {

    @Override
    public void onRegisterShaders(Consumer<ChaosShaderRegistry> callback) {
        CoreShaderRegistrationCallback.EVENT.register(context -> callback.accept((id, format, onLoaded) -> {
            try {
                context.register(id, format, onLoaded::accept);
            } catch (IOException exception) {
                throw new IllegalStateException("Failed to register ChaosLib shader " + id, exception);
            }
        }));
    }

    @Override
    public void onClientResourceReload(Consumer<class_3300> callback) {
        ResourceManagerHelper.get(class_3264.field_14188).registerReloadListener(new SimpleSynchronousResourceReloadListener() {
            @Override
            public class_2960 getFabricId() {
                return ChaosLib.id("client_reload");
            }

            @Override
            public void method_14491(class_3300 resourceManager) {
                callback.accept(resourceManager);
            }
        });
    }

    @Override
    public void registerDebugOverlay(BiConsumer<class_332, class_9779> renderer) {
        HudRenderCallback.EVENT.register((graphics, deltaTracker) -> renderer.accept(graphics, class_310.method_1551().method_60646()));
    }
}
