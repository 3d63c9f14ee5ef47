package dev.fentanix.chaoslib.common.engine.render;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/** A render-state intent: which texture to draw and how it blends. */
public record ChaosMaterial(ResourceLocation texture, Mode mode) {
   /**
    * Both fields are required, so a null texture or mode fails at construction rather than when
    * the render type is built.
    */
   public ChaosMaterial {
      if (texture == null || mode == null) throw new IllegalArgumentException("texture and mode are required");
   }

   public static ChaosMaterial cutout(ResourceLocation texture) {
      return new ChaosMaterial(texture, Mode.CUTOUT);
   }

   public RenderType renderType() {
      return switch (mode) {
         case CUTOUT -> RenderType.entityCutout(texture);
         case TRANSLUCENT -> RenderType.entityTranslucent(texture);
         // EMISSIVE only turns off back-face culling here; the light still comes from the packed
         // light the caller passes in.
         case EMISSIVE -> RenderType.entityCutoutNoCull(texture);
      };
   }

   public enum Mode {
      /** Solid geometry with cutout alpha. */
      CUTOUT,
      /** Fully blended transparency. */
      TRANSLUCENT,
      /** Cutout geometry drawn without back-face culling. */
      EMISSIVE
   }
}
