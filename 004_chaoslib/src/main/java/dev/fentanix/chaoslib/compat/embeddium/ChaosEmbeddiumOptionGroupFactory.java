/*
 * Builds the Embeddium video-settings option groups that edit ChaosLib's client options.
 * createGlobalGroups returns one group holding a master override toggle, the settings that depend
 * on it, a debug overlay switch and an AMD safety mode selector. createIndividualGroups returns
 * one group per block-entity registry entry, each built by createObjectGroup with its own toggle
 * and dependent settings. Each of the two public calls makes its own ChaosEmbeddiumOptionsStorage,
 * so every option in that call reads and writes one shared copy of the config until the storage is
 * saved. A toggle is built before the options that depend on it, because their enabled predicates
 * read its current value.
 */
package dev.fentanix.chaoslib.compat.embeddium;

import dev.fentanix.chaoslib.ChaosLib;
import dev.fentanix.chaoslib.config.ChaosAmdRenderingSafetyMode;
import dev.fentanix.chaoslib.config.ChaosLibClientOptions;
import dev.fentanix.chaoslib.gpu.backend.ChaosGpuDriverInfo;

import java.util.ArrayList;
import java.util.List;

import me.jellysquid.mods.sodium.client.gui.options.OptionFlag;
import me.jellysquid.mods.sodium.client.gui.options.OptionGroup;
import me.jellysquid.mods.sodium.client.gui.options.OptionImpact;
import me.jellysquid.mods.sodium.client.gui.options.OptionImpl;
import me.jellysquid.mods.sodium.client.gui.options.control.ControlValueFormatter;
import me.jellysquid.mods.sodium.client.gui.options.control.CyclingControl;
import me.jellysquid.mods.sodium.client.gui.options.control.SliderControl;
import me.jellysquid.mods.sodium.client.gui.options.control.TickBoxControl;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Static factory only; the private constructor keeps it from being instantiated.
 */
@OnlyIn(Dist.CLIENT)
final class ChaosEmbeddiumOptionGroupFactory {
    /**
     * The group id and the option ids live in ChaosLib's namespace and are built once when the
     * class loads.
     */
    private static final ResourceLocation GLOBAL_GROUP_ID =
            ChaosLib.id("embeddium/global");
    private static final ResourceLocation ENABLE_ID =
            ChaosLib.id("embeddium/enable_forced_block_entity_distances");
    private static final ResourceLocation FREEZE_DISTANCE_ID =
            ChaosLib.id("embeddium/forced_freeze_radius");
    private static final ResourceLocation MODEL_DATA_DISTANCE_ID =
            ChaosLib.id("embeddium/forced_modeldata_radius");
    private static final ResourceLocation KEEP_LIVE_BONES_ID =
            ChaosLib.id("embeddium/keep_frozen_live_bones_on_ber");
    private static final ResourceLocation DEBUG_OVERLAY_ID =
            ChaosLib.id("embeddium/debug_overlay");
    private static final ResourceLocation GPU_SKINNING_MODE_ID =
            ChaosLib.id("embeddium/gpu_skinning_mode");
    /**
     * This id sits under "rendering/" rather than "embeddium/" because its binding writes
     * options.rendering, not options.embeddium.
     */
    private static final ResourceLocation AMD_RENDERING_SAFETY_MODE_ID =
            ChaosLib.id("rendering/amd_rendering_safety_mode");

    /**
     * Zero is the stored and displayed value for "no limit". It equals MIN_DISTANCE, so the
     * leftmost slider position shows the unlimited label.
     */
    private static final int UNLIMITED_DISTANCE = 0;
    private static final int MIN_DISTANCE = 0;
    /**
     * Sliders run from 0 to 256 in whole steps, which gives 257 positions.
     */
    private static final int MAX_DISTANCE = 256;
    private static final int STEP = 1;

    private ChaosEmbeddiumOptionGroupFactory() {
    }

    /**
     * Builds the single global group. Its first option is a master toggle, and the two radius
     * sliders and the bones toggle are greyed out unless it is ticked.
     */
    public static List<OptionGroup> createGlobalGroups() {
        // Every option below binds to this one storage, so their edits land in the same copy and
        // are applied together on save.
        ChaosEmbeddiumOptionsStorage storage =
                new ChaosEmbeddiumOptionsStorage();

        // Kept in a local variable because the later enabled predicates call getValue on it.
        // Boolean.TRUE.equals in those predicates also treats a null value as disabled.
        var enableOverrideOption = OptionImpl.createBuilder(Boolean.class, storage)
                .setId(ENABLE_ID)
                .setName(Component.m_237115_(
                        "chaoslib.embeddium.option.enable_forced_block_entity_distances"))
                .setTooltip(Component.m_237115_(
                        "chaoslib.embeddium.option.enable_forced_block_entity_distances.tooltip"))
                .setBinding(
                        (options, value) -> options.embeddium.enableForcedBlockEntityDistances = value,
                        options -> options.embeddium.enableForcedBlockEntityDistances)
                .setControl(TickBoxControl::new)
                .setImpact(OptionImpact.HIGH)
                .setFlags(OptionFlag.REQUIRES_RENDERER_UPDATE)
                .build();

        // Options are added in display order: toggle, freeze radius, bones, model-data radius,
        // debug overlay, AMD mode. The debug overlay has no enabled predicate and no
        // renderer-update flag, so it stays editable regardless of the toggle. The AMD mode
        // ignores the toggle and is enabled only when ChaosGpuDriverInfo.isAmdAtiRadeon returns
        // true. Its cycling labels come from amdRenderingSafetyModeNames.
        return List.of(OptionGroup.createBuilder()
                .setId(GLOBAL_GROUP_ID)
                .add(enableOverrideOption)
                .add(OptionImpl.createBuilder(Integer.class, storage)
                        .setId(FREEZE_DISTANCE_ID)
                        .setName(Component.m_237115_(
                                "chaoslib.embeddium.option.forced_freeze_radius"))
                        .setTooltip(Component.m_237115_(
                                "chaoslib.embeddium.option.forced_freeze_radius.tooltip"))
                        .setBinding(
                                (options, value) -> options.embeddium.forcedFreezeRadius = value,
                                options -> options.embeddium.forcedFreezeRadius)
                        .setControl(option ->
                                new SliderControl(option, MIN_DISTANCE, MAX_DISTANCE, STEP,
                                        radiusFormatter()))
                        .setEnabledPredicate(() -> Boolean.TRUE.equals(enableOverrideOption.getValue()))
                        .setImpact(OptionImpact.HIGH)
                        .setFlags(OptionFlag.REQUIRES_RENDERER_UPDATE)
                        .build())
                .add(OptionImpl.createBuilder(Boolean.class, storage)
                        .setId(KEEP_LIVE_BONES_ID)
                        .setName(Component.m_237115_(
                                "chaoslib.embeddium.option.keep_frozen_live_bones_on_ber"))
                        .setTooltip(Component.m_237115_(
                                "chaoslib.embeddium.option.keep_frozen_live_bones_on_ber.tooltip"))
                        .setBinding(
                                (options, value) -> options.embeddium.keepFrozenLiveBonesOnBer = value,
                                options -> options.embeddium.keepFrozenLiveBonesOnBer)
                        .setControl(TickBoxControl::new)
                        .setEnabledPredicate(() -> Boolean.TRUE.equals(enableOverrideOption.getValue()))
                        .setImpact(OptionImpact.HIGH)
                        .setFlags(OptionFlag.REQUIRES_RENDERER_UPDATE)
                        .build())
                .add(OptionImpl.createBuilder(Integer.class, storage)
                        .setId(MODEL_DATA_DISTANCE_ID)
                        .setName(Component.m_237115_(
                                "chaoslib.embeddium.option.forced_modeldata_radius"))
                        .setTooltip(Component.m_237115_(
                                "chaoslib.embeddium.option.forced_modeldata_radius.tooltip"))
                        .setBinding(
                                (options, value) -> options.embeddium.forcedModelDataRadius = value,
                                options -> options.embeddium.forcedModelDataRadius)
                        .setControl(option ->
                                new SliderControl(option, MIN_DISTANCE, MAX_DISTANCE, STEP,
                                        radiusFormatter()))
                        .setEnabledPredicate(() -> Boolean.TRUE.equals(enableOverrideOption.getValue()))
                        .setImpact(OptionImpact.HIGH)
                        .setFlags(OptionFlag.REQUIRES_RENDERER_UPDATE)
                        .build())
                .add(OptionImpl.createBuilder(Boolean.class, storage)
                        .setId(DEBUG_OVERLAY_ID)
                        .setName(Component.m_237115_(
                                "chaoslib.embeddium.option.debug_overlay"))
                        .setTooltip(Component.m_237115_(
                                "chaoslib.embeddium.option.debug_overlay.tooltip"))
                        .setBinding(
                                (options, value) -> options.embeddium.showDebugOverlay = value,
                                options -> options.embeddium.showDebugOverlay)
                        .setControl(TickBoxControl::new)
                        .setImpact(OptionImpact.LOW)
                        .build())
                .add(OptionImpl.createBuilder(ChaosAmdRenderingSafetyMode.class, storage)
                        .setId(AMD_RENDERING_SAFETY_MODE_ID)
                        .setName(Component.m_237115_(
                                "chaoslib.config.option.amd_rendering_safety_mode"))
                        .setTooltip(Component.m_237115_(
                                "chaoslib.config.option.amd_rendering_safety_mode.tooltip"))
                        .setBinding(
                                (options, value) -> options.rendering.amdRenderingSafetyMode = value,
                                options -> options.rendering.amdRenderingSafetyMode)
                        .setControl(option ->
                                new CyclingControl<>(option, ChaosAmdRenderingSafetyMode.class,
                                        amdRenderingSafetyModeNames()))
                        .setEnabledPredicate(ChaosGpuDriverInfo::isAmdAtiRadeon)
                        .setImpact(OptionImpact.HIGH)
                        .setFlags(OptionFlag.REQUIRES_RENDERER_UPDATE)
                        .build())
                .build());
    }

    /**
     * Gives one group per entry in the order entries() yields them, and all of them share one
     * storage. An empty registry gives an empty list.
     */
    public static List<OptionGroup> createIndividualGroups() {
        ChaosEmbeddiumOptionsStorage storage =
                new ChaosEmbeddiumOptionsStorage();
        List<OptionGroup> groups = new ArrayList<>();

        for (var entry : ChaosEmbeddiumBlockEntityOptionRegistry.entries()) {
            groups.add(createObjectGroup(storage, entry));
        }

        // Returns an unmodifiable snapshot, so callers cannot add or remove groups.
        return List.copyOf(groups);
    }

    private static ControlValueFormatter radiusFormatter() {
        // Zero maps to the "unlimited" translation key. Any other value is passed as an argument
        // to the "value" key, so 32 renders through "chaoslib.embeddium.option.radius.value" with
        // 32.
        return value -> value == UNLIMITED_DISTANCE
                ? Component.m_237115_("chaoslib.embeddium.option.radius.unlimited")
                : Component.m_237110_("chaoslib.embeddium.option.radius.value", value);
    }

    /**
     * Builds one entry's group: an enable toggle first, then freeze radius, bones, model-data
     * radius and skinning mode. The last four are enabled only while that entry's toggle is
     * ticked.
     */
    private static OptionGroup createObjectGroup(
            ChaosEmbeddiumOptionsStorage storage,
            ChaosEmbeddiumBlockEntityOptionRegistry.Entry entry
    ) {
        // The entry's double defaults are turned into slider integers once, here, and captured by
        // every binding below. For example, 48.6 becomes 49, while -1 or infinity becomes 0, which
        // is unlimited.
        int defaultFreeze = toStoredRadius(entry.defaultFreezeRadius());
        int defaultModelData = toStoredRadius(entry.defaultModelDataRadius());
        // Child option ids keep this namespace and add a suffix to the path. An optionPath of
        // "foo" gives "embeddium/object/foo/enabled", ".../freeze", ".../bones", ".../modeldata"
        // and ".../gpu_skinning".
        ResourceLocation baseId = ChaosLib.id(
                "embeddium/object/" + entry.optionPath());

        // Both the getter and the setter call getOrCreateObjectOverride with the entry key and the
        // converted defaults on each access instead of holding a reference. That way they always
        // act on whatever override the storage's copy holds at that moment.
        var enableObjectOption = OptionImpl.createBuilder(Boolean.class, storage)
                .setId(ResourceLocation.m_214293_(
                        baseId.m_135827_(),
                        baseId.m_135815_() + "/enabled"))
                .setName(entry.displayName().m_6881_())
                .setTooltip(Component.m_237115_(
                        "chaoslib.embeddium.option.object_override.tooltip"))
                .setBinding(
                        (options, value) -> options.embeddium.getOrCreateObjectOverride(
                                entry.key(), defaultFreeze, defaultModelData).enabled = value,
                        options -> options.embeddium.getOrCreateObjectOverride(
                                entry.key(), defaultFreeze, defaultModelData).enabled)
                .setControl(TickBoxControl::new)
                .setImpact(OptionImpact.HIGH)
                .setFlags(OptionFlag.REQUIRES_RENDERER_UPDATE)
                .build();

        // The group takes baseId as its id. Each dependent option's predicate checks
        // enableObjectOption, so unticking one entry disables only that entry's settings. The
        // skinning selector gets its labels from gpuSkinningModeNames.
        return OptionGroup.createBuilder()
                .setId(baseId)
                .add(enableObjectOption)
                .add(OptionImpl.createBuilder(Integer.class, storage)
                        .setId(ResourceLocation.m_214293_(
                                baseId.m_135827_(),
                                baseId.m_135815_() + "/freeze"))
                        .setName(Component.m_237115_(
                                "chaoslib.embeddium.option.forced_freeze_radius"))
                        .setTooltip(Component.m_237115_(
                                "chaoslib.embeddium.option.forced_freeze_radius.tooltip"))
                        .setBinding(
                                (options, value) -> options.embeddium.getOrCreateObjectOverride(
                                        entry.key(), defaultFreeze, defaultModelData).freezeRadius = value,
                                options -> options.embeddium.getOrCreateObjectOverride(
                                        entry.key(), defaultFreeze, defaultModelData).freezeRadius)
                        .setControl(option ->
                                new SliderControl(option, MIN_DISTANCE, MAX_DISTANCE, STEP,
                                        radiusFormatter()))
                        .setEnabledPredicate(() -> Boolean.TRUE.equals(enableObjectOption.getValue()))
                        .setImpact(OptionImpact.HIGH)
                        .setFlags(OptionFlag.REQUIRES_RENDERER_UPDATE)
                        .build())
                .add(OptionImpl.createBuilder(Boolean.class, storage)
                        .setId(ResourceLocation.m_214293_(
                                baseId.m_135827_(),
                                baseId.m_135815_() + "/bones"))
                        .setName(Component.m_237115_(
                                "chaoslib.embeddium.option.keep_frozen_live_bones_on_ber"))
                        .setTooltip(Component.m_237115_(
                                "chaoslib.embeddium.option.keep_frozen_live_bones_on_ber.tooltip"))
                        .setBinding(
                                (options, value) -> options.embeddium.getOrCreateObjectOverride(
                                        entry.key(), defaultFreeze, defaultModelData).keepAnimatedBones = value,
                                options -> options.embeddium.getOrCreateObjectOverride(
                                        entry.key(), defaultFreeze, defaultModelData).keepAnimatedBones)
                        .setControl(TickBoxControl::new)
                        .setEnabledPredicate(() -> Boolean.TRUE.equals(enableObjectOption.getValue()))
                        .setImpact(OptionImpact.HIGH)
                        .setFlags(OptionFlag.REQUIRES_RENDERER_UPDATE)
                        .build())
                .add(OptionImpl.createBuilder(Integer.class, storage)
                        .setId(ResourceLocation.m_214293_(
                                baseId.m_135827_(),
                                baseId.m_135815_() + "/modeldata"))
                        .setName(Component.m_237115_(
                                "chaoslib.embeddium.option.forced_modeldata_radius"))
                        .setTooltip(Component.m_237115_(
                                "chaoslib.embeddium.option.forced_modeldata_radius.tooltip"))
                        .setBinding(
                                (options, value) -> options.embeddium.getOrCreateObjectOverride(
                                        entry.key(), defaultFreeze, defaultModelData).modelDataRadius = value,
                                options -> options.embeddium.getOrCreateObjectOverride(
                                        entry.key(), defaultFreeze, defaultModelData).modelDataRadius)
                        .setControl(option ->
                                new SliderControl(option, MIN_DISTANCE, MAX_DISTANCE, STEP,
                                        radiusFormatter()))
                        .setEnabledPredicate(() -> Boolean.TRUE.equals(enableObjectOption.getValue()))
                        .setImpact(OptionImpact.HIGH)
                        .setFlags(OptionFlag.REQUIRES_RENDERER_UPDATE)
                        .build())
                .add(OptionImpl.createBuilder(ChaosEmbeddiumGpuSkinningMode.class, storage)
                        .setId(ResourceLocation.m_214293_(
                                baseId.m_135827_(),
                                baseId.m_135815_() + "/gpu_skinning"))
                        .setName(Component.m_237115_(
                                "chaoslib.embeddium.option.skinning_mode"))
                        .setTooltip(Component.m_237115_(
                                "chaoslib.embeddium.option.skinning_mode.tooltip"))
                        .setBinding(
                                (options, value) -> options.embeddium.getOrCreateObjectOverride(
                                        entry.key(), defaultFreeze, defaultModelData).gpuSkinningMode = value,
                                options -> options.embeddium.getOrCreateObjectOverride(
                                        entry.key(), defaultFreeze, defaultModelData).gpuSkinningMode)
                        .setControl(option ->
                                new CyclingControl<>(
                                        option,
                                        ChaosEmbeddiumGpuSkinningMode.class,
                                        gpuSkinningModeNames()
                                ))
                        .setEnabledPredicate(() -> Boolean.TRUE.equals(enableObjectOption.getValue()))
                        .setImpact(OptionImpact.HIGH)
                        .setFlags(OptionFlag.REQUIRES_RENDERER_UPDATE)
                        .build())
                .build();
    }

    /**
     * Index i holds the display text of the i-th constant in declaration order, so the labels line
     * up one-to-one with values().
     */
    private static Component[] gpuSkinningModeNames() {
        var values = ChaosEmbeddiumGpuSkinningMode.values();
        Component[] names = new Component[values.length];
        for (int i = 0; i < values.length; i++) {
            names[i] = values[i].displayText();
        }
        return names;
    }

    /**
     * Same index-for-index label array as above, built for the AMD safety modes.
     */
    private static Component[] amdRenderingSafetyModeNames() {
        var values = ChaosAmdRenderingSafetyMode.values();
        Component[] names = new Component[values.length];
        for (int i = 0; i < values.length; i++) {
            names[i] = values[i].displayText();
        }
        return names;
    }

    // Non-finite or negative radii are stored as unlimited.
    private static int toStoredRadius(double value) {
        // NaN and both infinities return zero before any cast. Without this check, (int) on a
        // rounded infinity would saturate instead of meaning unlimited.
        if (!Double.isFinite(value)) {
            return UNLIMITED_DISTANCE;
        }
        // Rounds half up, then lifts anything below zero to zero. For example, 12.5 becomes 13,
        // -0.4 rounds to 0, and -3 becomes 0.
        return Math.max(UNLIMITED_DISTANCE, (int) Math.round(value));
    }
}
