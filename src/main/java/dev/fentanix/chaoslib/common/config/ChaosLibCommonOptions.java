/*
 * Holds common options; enableExamples starts out true.
 */
package dev.fentanix.chaoslib.common.config;

public final class ChaosLibCommonOptions {
    public boolean enableExamples = true;
}
