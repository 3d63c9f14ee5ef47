/*
 * Maps each class_2591 block-entity type, compared by identity, to the retained renderer that
 * ChaosRetainedBlockEntityManager resolves during refresh. Each type can be registered only once.
 */
package dev.fentanix.chaoslib.common.engine.block;

import dev.fentanix.chaoslib.common.platform.ClientOnly;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;

@ClientOnly
public final class ChaosRetainedBlockEntityRenderers {
	private static final Map<net.minecraft.class_2591<?>, dev.fentanix.chaoslib.common.engine.render.ChaosRetainedRenderer<?, ?>> RENDERERS = new IdentityHashMap<>();

	private ChaosRetainedBlockEntityRenderers() {
	}

	public static <B extends net.minecraft.class_2586, S> void register(
			net.minecraft.class_2591<B> type,
			dev.fentanix.chaoslib.common.engine.render.ChaosRetainedRenderer<B, S> renderer) {
		// definition() is invoked here, so an exception it throws surfaces at registration rather
		// than at the first refresh.
		Objects.requireNonNull(renderer, "renderer").definition();
		// putIfAbsent keeps the first renderer and rejects any later one for the same type.
		if (RENDERERS.putIfAbsent(Objects.requireNonNull(type, "type"), renderer) != null) {
			throw new IllegalStateException("Population renderer already registered for " + type);
		}
	}

	@SuppressWarnings("unchecked")
	@Nullable
	static <B extends net.minecraft.class_2586, S> dev.fentanix.chaoslib.common.engine.render.ChaosRetainedRenderer<B, S> resolve(net.minecraft.class_2591<?> type) {
		// The cast is unchecked; callers get null for an unregistered type.
		return (dev.fentanix.chaoslib.common.engine.render.ChaosRetainedRenderer<B, S>) RENDERERS.get(type);
	}
}
