// Stand-in for the Mixin library (SpongePowered Mixin 0.8): only the annotations and callback types ChaosLib uses. No
// mixin runtime is served; the stand-in Minecraft classes run ChaosLib's hooks where its mixins inject.
package org.spongepowered.asm.mixin.injection.callback;

/** A callback for a method that returns a value; setting it ends the target method with that value. */
public class CallbackInfoReturnable<R> extends CallbackInfo {
    private R returnValue;

    public CallbackInfoReturnable(R returnValue) {
        this.returnValue = returnValue;
    }

    public R getReturnValue() {
        return returnValue;
    }

    public void setReturnValue(R returnValue) {
        this.returnValue = returnValue;
        cancel();
    }
}
