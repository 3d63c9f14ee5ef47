// Stand-in for the Mixin library (SpongePowered Mixin 0.8): only the annotations and callback types ChaosLib uses. No
// mixin runtime is served; the stand-in Minecraft classes run ChaosLib's hooks where its mixins inject.
package org.spongepowered.asm.mixin.injection.callback;

/** Handed to an injection handler; a cancellable injection may end the target method early. */
public class CallbackInfo {
    private boolean cancelled;

    public void cancel() {
        cancelled = true;
    }
}
