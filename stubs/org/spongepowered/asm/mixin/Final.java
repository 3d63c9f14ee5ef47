// Stand-in for the Mixin library (SpongePowered Mixin 0.8): only the annotations and callback types ChaosLib uses. No
// mixin runtime is served; the stand-in Minecraft classes run ChaosLib's hooks where its mixins inject.
package org.spongepowered.asm.mixin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a shadowed field that is final in the target class. */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.FIELD)
public @interface Final {
}
