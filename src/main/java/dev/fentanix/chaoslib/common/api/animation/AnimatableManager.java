/*
 * Builds the set of animation controllers for one animatable and runs them. create has the
 * animatable register its controllers through a registrar, then copies them into the manager's
 * lists. process passes the same state to each controller in list order. One triggered controller
 * is held apart and appended to both lists on the first triggerAnimation call. From then on
 * process runs it too, and the read-only views include it.
 */
package dev.fentanix.chaoslib.common.api.animation;

import dev.fentanix.chaoslib.common.api.animatable.GeoAnimatable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AnimatableManager<T extends GeoAnimatable> {
    private final List<AnimationController<T>> controllers;
    private final List<AnimationPlaybackController<T>> playbackControllers;
    private final List<AnimationController<T>> controllerView;
    private final List<AnimationPlaybackController<T>> playbackControllerView;
    private final AnimationController<T> triggeredController;
    private boolean triggeredControllerActive;

    private AnimatableManager(T animatable, List<AnimationController<T>> controllers) {
        // The triggered controller has the highest possible priority and additive blending by
        // default, and its state handler always returns CONTINUE.
        this.triggeredController = new AnimationController<>(animatable, 0, state -> PlayState.CONTINUE)
                .priority(Integer.MAX_VALUE)
                .blendMode(AnimationPlaybackController.BlendMode.ADDITIVE);
        this.controllers = new ArrayList<>(controllers);

        // The capacity leaves one spare slot for the triggered controller. addAll only compiles
        // because AnimationController is a kind of AnimationPlaybackController.
        final var playbackControllers = new ArrayList<AnimationPlaybackController<T>>(this.controllers.size() + 1);
        playbackControllers.addAll(this.controllers);
        this.playbackControllers = playbackControllers;

        // These are unmodifiable wrappers rather than copies, so they show the triggered
        // controller once it is appended.
        this.controllerView = Collections.unmodifiableList(this.controllers);
        this.playbackControllerView = Collections.unmodifiableList(this.playbackControllers);
    }

    public static <T extends GeoAnimatable> AnimatableManager<T> create(T animatable) {
        final var registrar = new RegistrarImpl<T>();
        animatable.registerControllers(registrar);
        return new AnimatableManager<>(animatable, registrar.controllers);
    }

    public List<AnimationController<T>> getControllers() {
        return this.controllerView;
    }

    public List<AnimationPlaybackController<T>> getPlaybackControllers() {
        return this.playbackControllerView;
    }

    public void process(AnimationState<T> state) {
        for (final var controller : this.controllers) {
            controller.process(state);
        }
    }

    public void triggerAnimation(RawAnimation animation) {
        triggerAnimation(animation, AnimationPlaybackController.BlendMode.ADDITIVE);
    }

    /**
     * The blend mode is set on the single shared triggered controller on every call, so the mode
     * from the latest call replaces any earlier one.
     */
    public void triggerAnimation(RawAnimation animation, AnimationPlaybackController.BlendMode blendMode) {
        activateTriggeredController();
        this.triggeredController.blendMode(blendMode).trigger(animation);
    }

    private void activateTriggeredController() {
        // The flag stops the triggered controller from being appended more than once, so repeated
        // triggers reuse the one entry at the end of both lists.
        if (!this.triggeredControllerActive) {
            this.triggeredControllerActive = true;
            this.controllers.add(this.triggeredController);
            this.playbackControllers.add(this.triggeredController);
        }
    }

    public interface ControllerRegistrar {
        <T extends GeoAnimatable> void add(AnimationController<T> controller);
    }

    private static final class RegistrarImpl<T extends GeoAnimatable> implements ControllerRegistrar {
        private final List<AnimationController<T>> controllers = new ArrayList<>();

        @Override
        public <A extends GeoAnimatable> void add(AnimationController<A> controller) {
            // Controllers registered with any type argument are stored under the manager's T
            // through an unchecked cast.
            this.controllers.add((AnimationController<T>)controller);
        }
    }
}
