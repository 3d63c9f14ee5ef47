/*
 * Binds the three example entity and block entity types to their renderer constructors during the
 * client renderer registration event.
 */
package dev.fentanix.chaoslib.api.example;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.client.event.EntityRenderersEvent;

public final class ExampleClientRegistration {
	private ExampleClientRegistration() {
	}

	/**
	 * Callers must pass types that are already registered; this method only links each type to the
	 * constructor that builds its renderer.
	 */
	public static void register(
			EntityRenderersEvent.RegisterRenderers event,
			EntityType<AnimatedEntityExample> animatedEntityType,
			EntityType<MultipartMobExample> multipartMobType,
			BlockEntityType<ProceduralBlockEntityExample> proceduralBlockEntityType
	) {
		event.registerEntityRenderer(animatedEntityType, AnimatedEntityRendererExample::new);
		event.registerEntityRenderer(multipartMobType, MultipartMobRendererExample::new);
		// Block entities use a separate registration method from entities.
		event.registerBlockEntityRenderer(proceduralBlockEntityType, ProceduralBlockRendererExample::new);
	}
}
