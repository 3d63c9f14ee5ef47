/*
 * Swaps the logo texture of an Embeddium tab header built for mod id "chaoslib" to the library's
 * own icon at the end of the header's constructor, but only when that icon is present; headers for
 * other mods keep their logo.
 */
package dev.fentanix.chaoslib.mixin.compat.embeddium;

import me.jellysquid.mods.sodium.client.util.Dim2i;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

import org.embeddedt.embeddium.gui.frame.tab.TabHeaderWidget;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = TabHeaderWidget.class, remap = false)
abstract class TabHeaderWidgetMixin {
    @Unique
    private static final ResourceLocation CHAOSLIB_EMBEDDIUM_LOGO = ResourceLocation.m_214293_(
            "chaoslib", "textures/gui/embeddium_icon.png"
    );
    /**
     * Null until first checked; afterwards it holds the cached presence result, whether true or
     * false, so later headers skip the lookup.
     */
    @Unique
    private static Boolean hasEmbeddiumLogo;

    /**
     * Mutable allows the injected constructor code to assign this final field.
     */
    @Mutable
    @Shadow(remap = false)
    @Final
    private ResourceLocation logoTexture;

    @Inject(method = "<init>", at = @At("TAIL"), remap = false)
    private void useEmbeddiumSpecificLogo(Dim2i dim, String modId, CallbackInfo ci) {
        // modId is compared first, so the icon lookup is made only for the chaoslib header.
        if ("chaoslib".equals(modId) && hasEmbeddiumLogo()) {
            this.logoTexture = CHAOSLIB_EMBEDDIUM_LOGO;
        }
    }

    @Unique
    private static boolean hasEmbeddiumLogo() {
        if (hasEmbeddiumLogo == null) {
            hasEmbeddiumLogo = Minecraft.m_91087_().m_91098_()
                    .m_213713_(CHAOSLIB_EMBEDDIUM_LOGO).isPresent();
        }
        return hasEmbeddiumLogo;
    }
}
