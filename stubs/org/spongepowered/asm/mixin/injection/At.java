// Stand-in for the Mixin library (SpongePowered Mixin 0.8): only the annotations and callback types ChaosLib uses. No
// mixin runtime is served; the stand-in Minecraft classes run ChaosLib's hooks where its mixins inject.
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Where in the target method an injection goes: {@code HEAD}, {@code RETURN}, {@code TAIL} or {@code INVOKE}. */
@Retention(RetentionPolicy.CLASS)
public @interface At {
    String value();

    String target() default "";
}
