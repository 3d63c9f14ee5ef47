// Stand-in for Minecraft 1.21.1 (Mojang names): only the members ChaosLib calls.
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

/** The game's static registries. */
public final class BuiltInRegistries {
    /**
     * Unlike the game's registries, nothing here fills these with vanilla entries, and BLOCK, ITEM
     * and ENTITY_TYPE have no default entry.
     */
    public static final Registry<EntityType<?>> ENTITY_TYPE = new MappedRegistry<>("entity_type");
    public static final Registry<Block> BLOCK = new MappedRegistry<>("block");
    public static final Registry<Item> ITEM = new MappedRegistry<>("item");
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = new MappedRegistry<>("block_entity_type");
    public static final Registry<VillagerProfession> VILLAGER_PROFESSION = new MappedRegistry<>("villager_profession");

    private BuiltInRegistries() {
    }
}
