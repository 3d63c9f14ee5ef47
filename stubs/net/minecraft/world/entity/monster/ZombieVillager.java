// Stand-in for Minecraft 1.21.1 (Mojang names): only the members ChaosLib calls.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.VillagerData;
import net.minecraft.world.entity.npc.VillagerDataHolder;
import net.minecraft.world.level.Level;

public class ZombieVillager extends Monster implements VillagerDataHolder {
    /**
     * Fixed at no profession here; Minecraft gives a new zombie villager a random profession.
     */
    private VillagerData villagerData = new VillagerData(net.minecraft.world.entity.npc.VillagerProfession.NONE, 1);

    public ZombieVillager(EntityType<? extends ZombieVillager> type, Level level) {
        super(type, level);
    }

    @Override
    public VillagerData getVillagerData() {
        return villagerData;
    }
}
