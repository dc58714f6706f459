package com.nordedex.analytics;

/**
 * String limits shared by the event model.
 */
final class Limits {

    private Limits() {
    }

    static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /** Cuts {@code s} to at most {@code max} chars, never between the two halves of a surrogate pair. */
    static String truncate(String s, int max) {
        if (s == null || s.length() <= max) {
            return s;
        }
        int end = max;
        // A high surrogate at the cut would be left without its low half, so it goes too.
        if (end > 0 && Character.isHighSurrogate(s.charAt(end - 1))) {
            end--;
        }
        return s.substring(0, end);
    }
}
