/*
 * Reads back what the app sent to the game, as the "UnityPlayer" log entries in the form
 * "object.method: message", and polls until a condition holds, so tests can see work finished on
 * the app's background threads.
 */
package com.lorralor.tankgo3dlite;

import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowLog;

/** What the game received, read back from the UnityPlayer stand-in's log lines. */
class GameLog {
    static List<String> messages() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** Waits, at most ten seconds, for the app's background threads to make the condition true. */
    static void await(Callable<Boolean> condition) throws Exception {
        // The condition is checked before the deadline, so one that is already true returns at
        // once. Missing the deadline fails the test with "timed out", and an exception from the
        // condition propagates.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    static void await(String message) throws Exception {
        // Matches one exact message anywhere in the log, so a message sent earlier in the same
        // test satisfies it at once.
        await(() -> messages().contains(message));
    }
}
