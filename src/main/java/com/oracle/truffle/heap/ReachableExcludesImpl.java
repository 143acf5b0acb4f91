package com.oracle.truffle.heap;

import java.util.HashSet;
import java.util.Set;

/**
 * The fields that {@code reachables} does not follow, read from a comma-separated list of
 * {@code className.fieldName}; blanks around the entries are ignored.
 */
final class ReachableExcludesImpl implements ReachableExcludes {

    private final Set<String> fields = new HashSet<>();

    ReachableExcludesImpl(String list) {
        for (String entry : list.split(",")) {
            String field = entry.trim();
            if (!field.isEmpty()) {
                fields.add(field);
            }
        }
    }

    @Override
    public boolean isExcluded(String fqn) {
        return fields.contains(fqn);
    }
}
