package dev.fentanix.chaoslib.common.molang;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Answers {@code query.*} reads and calls for {@link MolangRuntime}. Names arrive lower-case with the full prefix
 * ({@code "query.position"}); a {@code null} answer means "not handled" and the next provider is asked.
 */
public interface MolangQueryProvider {
    /** The value of the query {@code normalizedPath}, e.g. {@code "query.position"}, or null when not handled. */
    MolangRuntime.@Nullable MolangValue getQueryValue(String normalizedPath);

    /** The result of calling {@code normalizedName}, e.g. {@code "query.is_name_any"}, or null when not handled. */
    default MolangRuntime.@Nullable MolangValue callQuery(String normalizedName, List<MolangRuntime.MolangValue> args) {
        // A provider that answers only plain reads can keep this default. An empty call it leaves
        // unanswered is then retried through getQueryValue, while a call with arguments reads as
        // 0.
        return null;
    }
}
