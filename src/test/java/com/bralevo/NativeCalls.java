package com.bralevo;

import java.util.ArrayList;
import java.util.List;

/**
 * What reached the native (Qt C++) side in a test: each shadow of a native method adds one line.
 */
public class NativeCalls {
    private static final List<String> calls = new ArrayList<>();

    public static synchronized void add(String call) {
        calls.add(call);
    }

    public static synchronized List<String> all() {
        return new ArrayList<>(calls);
    }

    public static synchronized void clear() {
        calls.clear();
    }
}
