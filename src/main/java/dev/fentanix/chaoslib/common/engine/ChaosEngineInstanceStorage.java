/*
 * Contract for a pool of indexed instance slots behind a buffer id: slots are allocated and freed
 * by index, get packed light written per slot, and the pool can be flushed, cleared and closed.
 */
package dev.fentanix.chaoslib.common.engine;

import dev.fentanix.chaoslib.common.platform.ClientOnly;

@ClientOnly
public interface ChaosEngineInstanceStorage extends AutoCloseable {

    int getBufferId();

    int getScanCount();

    int allocate();

    void free(int index);

    void writePackedLight(int index, int packedLight);

    boolean flush();

    void clear();

    @Override
    void close();
}
