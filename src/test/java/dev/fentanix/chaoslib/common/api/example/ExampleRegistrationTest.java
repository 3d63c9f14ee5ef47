/*
 * Checks, against one shared TestGame, that the example content is wired up and behaves. The first
 * test looks up each example entity type in the registry by its id and requires an entity
 * renderer, a retained appearance and, for living types, default attributes; it then checks the
 * example block, chest and trident item registrations. The second test runs the animated mob for a
 * while, then checks that a use on the server toggles its active flag and clip, that the flag
 * survives a save and load, and that a use in the client level changes nothing.
 */
package dev.fentanix.chaoslib.common.api.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.fentanix.chaoslib.common.ChaosLib;
import dev.fentanix.chaoslib.common.api.example.entity.AnimatedEntityExample;
import dev.fentanix.chaoslib.common.engine.entity.ChaosRetainedEntityAppearanceRegistry;
import dev.fentanix.chaoslib.common.engine.entity.ChaosRetainedEntityDispatcher;
import dev.fentanix.chaoslib.testing.TestGame;

import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.BlockItem;

import org.junit.jupiter.api.Test;

class ExampleRegistrationTest {
    private static final TestGame GAME = new TestGame();

    @Test
    void everyExampleIsRegisteredPublishedAndRendered() {
        // Types and ids are paired by index, so both lists must keep the same order and length.
        List<EntityType<?>> types = List.of(ChaosExampleContent.dragonEntity(), ChaosExampleContent.animatedEntity(),
                ChaosExampleContent.multipartEntity(), ChaosExampleContent.tridentProjectile());
        List<String> ids = List.of("example_dragon", "example_animated_entity", "example_multipart_entity", "example_trident_projectile");
        for (int i = 0; i < types.size(); i++) {
            assertSame(types.get(i), BuiltInRegistries.ENTITY_TYPE.get(ChaosLib.id(ids.get(i))));
            assertNotNull(EntityRendererRegistry.get(types.get(i)), ids.get(i) + " has its entity renderer");
            // Each type is instantiated in the client level, and that instance is what the
            // retained appearance and attribute checks look at.
            var entity = types.get(i).create(GAME.clientLevel);
            assertNotNull(ChaosRetainedEntityAppearanceRegistry.resolve(entity), ids.get(i) + " has its retained renderer");
            // Attributes are only required for living entities; the unchecked cast is sound
            // because this type just produced a LivingEntity.
            if (entity instanceof LivingEntity) {
                @SuppressWarnings("unchecked")
                EntityType<? extends LivingEntity> living = (EntityType<? extends LivingEntity>) types.get(i);
                assertNotNull(DefaultAttributes.getSupplier(living), ids.get(i) + " has attributes");
            }
        }
        // The dragon's renderer factory, called with a null context, must still build a
        // ChaosRetainedEntityDispatcher.
        assertInstanceOf(ChaosRetainedEntityDispatcher.class, EntityRendererRegistry.get(ChaosExampleContent.dragonEntity()).create(null));
        assertSame(ChaosExampleContent.volumeBlock(), BuiltInRegistries.BLOCK.get(ChaosLib.id("example_volume_block")));
        // The chest is found through its item, so the id must map to a BlockItem whose block is
        // the chest itself.
        assertSame(ChaosExampleContent.volumeChest(), ((BlockItem) BuiltInRegistries.ITEM.get(ChaosLib.id("example_volume_chest"))).getBlock());
        assertSame(ChaosExampleContent.tridentItem(), BuiltInRegistries.ITEM.get(ChaosLib.id("example_trident")));
    }

    @Test
    void theAnimatedMobWandersAndAUseTogglesItsSavedActiveLoop() {
        AnimatedEntityExample mob = GAME.spawn(ChaosExampleContent.animatedEntity().create(GAME.level), 0.5, 0.0, 0.5);
        // 200 ticks give the mob's AI time to carry it more than one block horizontally from its
        // spawn point at 0.5, 0.5.
        GAME.tick(200);
        assertTrue(mob.position().horizontalDistance() > 1.0, "it wandered off: " + mob.position());

        // Before any use the mob resolves to its idle clip; after one main-hand use it must switch
        // to the active clip.
        assertEquals("animation.example_animated_entity.idle", ChaosRetainedEntityAppearanceRegistry.resolve(mob).clip());
        mob.interact(GAME.player, InteractionHand.MAIN_HAND);
        assertTrue(mob.isActive());
        assertEquals("animation.example_animated_entity.active", ChaosRetainedEntityAppearanceRegistry.resolve(mob).clip());

        AnimatedEntityExample loaded = ChaosExampleContent.animatedEntity().create(GAME.level);
        // Round-trips the mob through NBT into a fresh entity, so the active flag must be part of
        // the saved data.
        loaded.load(mob.saveWithoutId(new CompoundTag()));
        assertTrue(loaded.isActive(), "the flag is saved");
        AnimatedEntityExample onClient = ChaosExampleContent.animatedEntity().create(GAME.clientLevel);
        // A use on a client-level copy must leave its flag false.
        onClient.interact(GAME.client.player, InteractionHand.MAIN_HAND);
        assertTrue(!onClient.isActive(), "only the server toggles it");
    }
}
