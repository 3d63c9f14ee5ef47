// Stand-in for Minecraft 1.21.1 (Mojang names): only the members ChaosLib calls.
package net.minecraft.util.thread;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

/** The task queue of a game thread: tasks handed to {@link #execute} run when the thread drains its queue. */
public abstract class BlockableEventLoop<R extends Runnable> implements Executor {
    private final Queue<Runnable> pendingRunnables = new ConcurrentLinkedQueue<>();

    @Override
    public void execute(Runnable task) {
        pendingRunnables.add(task);
    }

    /** Runs every queued task, including tasks queued while draining. */
    public void runAllTasks() {
        for (Runnable task = pendingRunnables.poll(); task != null; task = pendingRunnables.poll()) {
            task.run();
        }
    }
}
