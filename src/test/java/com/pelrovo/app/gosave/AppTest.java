package com.pelrovo.app.gosave;

import android.os.Looper;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.Callable;

import backend.StubBackend;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: one stub backend for the whole test JVM, on a free port of this
 * machine, set as the app's base URL before any app class is loaded.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static final StubBackend BACKEND;

    static {
        try {
            BACKEND = StubBackend.start(0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("gosave.baseURL", "http://127.0.0.1:" + BACKEND.port());
    }

    /** Runs the main looper (where Ion delivers its callbacks) until the condition holds. */
    protected static void waitUntil(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    fail("timed out waiting for " + what);
                }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
