package com.oracle.truffle.heap;

import com.oracle.truffle.api.CallTarget;
import com.oracle.truffle.api.frame.VirtualFrame;
import com.oracle.truffle.api.nodes.RootNode;

import org.graalvm.visualvm.lib.jfluid.heap.Heap;

/**
 * Replays the thread stacks recorded in a heap dump.
 */
final class HeapReplay {

    private HeapReplay() {
    }

    static CallTarget create(HeapLanguage language, Heap heap) {
        return new RootNode(language) {
            @Override
            public Object execute(VirtualFrame frame) {
                throw new UnsupportedOperationException("TODO " + heap);
            }
        }.getCallTarget();
    }
}
