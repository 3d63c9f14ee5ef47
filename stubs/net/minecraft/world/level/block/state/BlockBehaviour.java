// Stand-in for Minecraft 1.21.1 (Mojang names): only the members ChaosLib calls.
package net.minecraft.world.level.block.state;

/** Behaviour shared by all blocks, set up from {@link Properties}. */
public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
    }

    public static class Properties {
        private Properties() {
        }

        public static Properties of() {
            return new Properties();
        }
    }
}
