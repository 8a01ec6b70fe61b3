package com.parse;

/**
 * Parse keeps its set-up in statics, which outlive one test's application: this ends it so the
 * next application can initialize Parse again.
 */
public class ParseTestReset {

    public static void reset() {
        if (Parse.isInitialized()) {
            if (Parse.eventuallyQueue != null) {
                Parse.eventuallyQueue.pause();
            }
            Parse.destroy();
        }
    }
}
