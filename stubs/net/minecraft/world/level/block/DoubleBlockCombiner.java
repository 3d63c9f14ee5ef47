// Stand-in for Minecraft 1.21.1 (Mojang names): only the members ChaosLib calls.
package net.minecraft.world.level.block;

/** Pairs the two halves of a double block. */
public final class DoubleBlockCombiner {
    private DoubleBlockCombiner() {
    }

    public enum BlockType {
        SINGLE, FIRST, SECOND
    }

    /** The result of looking for a block's other half. */
    public interface NeighborCombineResult<S> {
        <T> T apply(Combiner<? super S, T> combiner);

        final class Single<S> implements NeighborCombineResult<S> {
            private final S single;

            public Single(S single) {
                this.single = single;
            }

            @Override
            public <T> T apply(Combiner<? super S, T> combiner) {
                return combiner.acceptSingle(single);
            }
        }

        final class Double<S> implements NeighborCombineResult<S> {
            private final S first;
            private final S second;

            public Double(S first, S second) {
                this.first = first;
                this.second = second;
            }

            @Override
            public <T> T apply(Combiner<? super S, T> combiner) {
                return combiner.acceptDouble(first, second);
            }
        }
    }

    public interface Combiner<S, T> {
        T acceptDouble(S first, S second);

        T acceptSingle(S single);

        T acceptNone();
    }
}
