// Stand-in for Minecraft 1.21.1 (Mojang names): only the members ChaosLib calls.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/** A kind of block. */
public class Block extends BlockBehaviour {
    private static final List<BlockState> STATES_BY_ID = new ArrayList<>();
    private static final Map<BlockState, Integer> IDS = new IdentityHashMap<>();

    private final BlockState defaultState = new BlockState(this);

    public Block(Properties properties) {
        super(properties);
        registerState(defaultState);
    }

    public final BlockState defaultBlockState() {
        return defaultState;
    }

    /** Gives a state its network id. */
    protected static synchronized void registerState(BlockState state) {
        IDS.computeIfAbsent(state, ignored -> {
            STATES_BY_ID.add(state);
            return STATES_BY_ID.size() - 1;
        });
    }

    public static synchronized int getId(BlockState state) {
        return IDS.getOrDefault(state, -1);
    }

    public static synchronized BlockState stateById(int id) {
        return STATES_BY_ID.get(id);
    }
}
