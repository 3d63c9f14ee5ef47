package dev.fentanix.chaoslib.common.api.animation;

/** What an animation handler decides for its controller this evaluation. */
public enum PlayState {
    /** Keep playing the controller's animation. */
    CONTINUE,
    /** Stop the controller; it contributes nothing until its handler continues again. */
    STOP
}
