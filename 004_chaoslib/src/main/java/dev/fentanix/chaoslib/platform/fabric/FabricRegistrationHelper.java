/*
 * Fabric implementation of the registration service. Each of the four registering methods calls
 * its supplier once, right away, and passes the result to class_2378.method_10230 with a field of
 * class_7923. It then returns a supplier that always yields that same registered instance. The
 * attribute and renderer methods also resolve the type supplier at call time, so the type it names
 * must already be registered.
 */
package dev.fentanix.chaoslib.platform.fabric;

import dev.fentanix.chaoslib.platform.registry.ChaosBlockEntityFactory;
import dev.fentanix.chaoslib.platform.services.RegistrationHelper;

import java.util.function.Supplier;

import net.fabricmc.fabric.api.client.rendering.v1.BlockEntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.fabricmc.fabric.api.object.builder.v1.block.entity.FabricBlockEntityTypeBuilder;
import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1792;
import net.minecraft.class_2248;
import net.minecraft.class_2378;
import net.minecraft.class_2586;
import net.minecraft.class_2591;
import net.minecraft.class_2960;
import net.minecraft.class_5132;
import net.minecraft.class_5614;
import net.minecraft.class_5617;
import net.minecraft.class_7923;

public final class FabricRegistrationHelper implements RegistrationHelper {

    @Override
    public <T extends class_1297> Supplier<class_1299<T>> registerEntityType(class_2960 id, Supplier<class_1299<T>> type) {
        // Eager: type.get() runs here, not on first use, so calling get() twice on the returned
        // supplier gives the same object both times.
        class_1299<T> registered = class_2378.method_10230(class_7923.field_41177, id, type.get());
        return () -> registered;
    }

    @Override
    public <T extends class_2248> Supplier<T> registerBlock(class_2960 id, Supplier<T> block) {
        T registered = class_2378.method_10230(class_7923.field_41175, id, block.get());
        return () -> registered;
    }

    @Override
    public <T extends class_1792> Supplier<T> registerItem(class_2960 id, Supplier<T> item) {
        T registered = class_2378.method_10230(class_7923.field_41178, id, item.get());
        return () -> registered;
    }

    @Override
    public <T extends class_2586> Supplier<class_2591<T>> registerBlockEntityType(class_2960 id, ChaosBlockEntityFactory<T> factory, Supplier<class_2248> block) {
        // block.get() is resolved before the block entity type is built, so the block supplier
        // must already return its block when this runs. factory::create adapts
        // ChaosBlockEntityFactory to the builder's own factory shape.
        class_2591<T> registered = class_2378.method_10230(
                class_7923.field_41181,
                id,
                FabricBlockEntityTypeBuilder.create(factory::create, block.get()).build()
        );
        return () -> registered;
    }

    @Override
    public <T extends class_1309> void registerAttributes(Supplier<class_1299<T>> type, Supplier<class_5132> attributes) {
        // Both suppliers are resolved now, and the attributes object they return is the one handed
        // to Fabric's default attribute registry.
        FabricDefaultAttributeRegistry.register(type.get(), attributes.get());
    }

    @Override
    public <T extends class_1297> void registerEntityRenderer(Supplier<class_1299<T>> type, class_5617<T> renderer) {
        EntityRendererRegistry.register(type.get(), renderer);
    }

    @Override
    public <T extends class_2586> void registerBlockEntityRenderer(Supplier<class_2591<T>> type, class_5614<T> renderer) {
        BlockEntityRendererRegistry.register(type.get(), renderer);
    }
}
