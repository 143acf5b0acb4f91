/*
 * Describes the two options, hprof.replay and hprof.warn, that HeapLanguage exposes through its
 * REPLAY and WARN keys. get looks one up by exact name, iterator lists both, and getSandboxPolicy
 * reports the sandbox level for a known name. get and iterator each build fresh descriptors from
 * identical builder chains, so any change to help text, category or stability must be made in both
 * places.
 */
package com.oracle.truffle.heap;

import com.oracle.truffle.api.TruffleOptionDescriptors;
import com.oracle.truffle.api.dsl.GeneratedBy;

import java.util.Arrays;
import java.util.Iterator;

import org.graalvm.options.OptionCategory;
import org.graalvm.options.OptionDescriptor;
import org.graalvm.options.OptionStability;
import org.graalvm.polyglot.SandboxPolicy;

@GeneratedBy(HeapLanguage.class)
final class HeapLanguageOptionDescriptors implements TruffleOptionDescriptors {

    HeapLanguageOptionDescriptors() {
    }

    @Override
    public OptionDescriptor get(String optionName) {
        // Matching is by exact, case-sensitive string. Any other name, including a bare prefix
        // such as "hprof", falls to the default and yields null, which callers read as an unknown
        // option; a null name throws NullPointerException from the switch.
        switch (optionName) {
            case "hprof.replay":
                return OptionDescriptor.newBuilder(HeapLanguage.REPLAY, "hprof.replay").deprecated(false).help("Replay .hprof file after loading it").usageSyntax("").category(OptionCategory.EXPERT).stability(OptionStability.STABLE).build();
            case "hprof.warn":
                return OptionDescriptor.newBuilder(HeapLanguage.WARN, "hprof.warn").deprecated(false).help("Warn .hprof support is experimental").usageSyntax("").category(OptionCategory.USER).stability(OptionStability.EXPERIMENTAL).build();
            default:
                return null;
        }
    }

    @Override
    public SandboxPolicy getSandboxPolicy(String optionName) {
        // The assert runs only with assertions enabled. Without them an unknown name still gets
        // TRUSTED rather than failing.
        assert get(optionName) != null : "Unknown option " + optionName;
        return SandboxPolicy.TRUSTED;
    }

    @Override
    public Iterator<OptionDescriptor> iterator() {
        // Lists replay then warn. Arrays.asList gives a fixed-size list, so remove on this
        // iterator throws UnsupportedOperationException.
        return Arrays.asList(OptionDescriptor.newBuilder(HeapLanguage.REPLAY, "hprof.replay").deprecated(false).help("Replay .hprof file after loading it").usageSyntax("").category(OptionCategory.EXPERT).stability(OptionStability.STABLE).build(), OptionDescriptor.newBuilder(HeapLanguage.WARN, "hprof.warn").deprecated(false).help("Warn .hprof support is experimental").usageSyntax("").category(OptionCategory.USER).stability(OptionStability.EXPERIMENTAL).build()).iterator();
    }
}
