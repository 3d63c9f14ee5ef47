/*
 * Adds two ChaosLib pages of block entity rendering options to Embeddium's options screen.
 * register loads the client config, registers the debug overlay on the mod event bus, then
 * subscribes to Embeddium's option GUI construction event. On each construction, both pages are
 * filled with groups from ChaosEmbeddiumOptionGroupFactory.
 */
package dev.fentanix.chaoslib.compat.embeddium;

import com.google.common.collect.ImmutableList;

import dev.fentanix.chaoslib.config.ChaosLibClientConfig;

import me.jellysquid.mods.sodium.client.gui.options.OptionPage;

import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.eventbus.api.IEventBus;

import org.embeddedt.embeddium.api.OptionGUIConstructionEvent;
import org.embeddedt.embeddium.client.gui.options.OptionIdentifier;

@OnlyIn(Dist.CLIENT)
public final class ChaosEmbeddiumCompat {
	/**
	 * The two identifiers share the chaoslib namespace and keep the global page and the individual
	 * page distinct.
	 */
	public static final OptionIdentifier<Void> PAGE_ID = OptionIdentifier.create("chaoslib", "block_entity_rendering");
	public static final OptionIdentifier<Void> INDIVIDUAL_PAGE_ID =
			OptionIdentifier.create("chaoslib", "block_entity_rendering_individual");

	private ChaosEmbeddiumCompat() {
	}

	public static void register(IEventBus modEventBus) {
		// The config is loaded once here, before the listener below can ever build a page.
		ChaosLibClientConfig.load();
		ChaosEmbeddiumDebugOverlay.register(modEventBus);
		OptionGUIConstructionEvent.BUS.addListener(ChaosEmbeddiumCompat::onOptionGuiConstructed);
	}

	private static void onOptionGuiConstructed(final OptionGUIConstructionEvent event) {
		// Group lists are rebuilt and copied into immutable lists each time the screen is
		// constructed, and the global page is added first.
		event.addPage(new OptionPage(
				PAGE_ID,
				Component.m_237115_("chaoslib.embeddium.page.block_entity_rendering"),
			ImmutableList.copyOf(ChaosEmbeddiumOptionGroupFactory.createGlobalGroups())
		));
		event.addPage(new OptionPage(
				INDIVIDUAL_PAGE_ID,
				Component.m_237115_("chaoslib.embeddium.page.block_entity_rendering_individual"),
				ImmutableList.copyOf(ChaosEmbeddiumOptionGroupFactory.createIndividualGroups())
		));
	}
}
