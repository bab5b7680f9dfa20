/*
 * Runs the App test class through JUnitCore, prints each failure's stack trace to standard error,
 * and exits with status 0 when all passed and 1 otherwise.
 */
package br.com.veldavia.tv_mbox.start;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/** The start command: runs {@link App} (the app in Robolectric, keys read from standard input) through JUnitCore. */
public final class StartApp {
    public static void main(String[] args) {
        Result r = new JUnitCore().run(App.class);
        for (Failure f : r.getFailures()) System.err.println(f.getTrace());
        System.exit(r.wasSuccessful() ? 0 : 1);
    }
}
