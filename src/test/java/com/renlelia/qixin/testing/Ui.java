package com.renlelia.qixin.testing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

/** Drives screens as a user would: waits (bounded) on the main looper, follows started activities. */
public class Ui {

    private Ui() {
    }

    /** Runs the main looper until the condition holds; fails after the given seconds. */
    public static void until(String what, int seconds, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            assertTrue("timed out: " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Waits until some screen starts the given activity, then creates and shows it with that Intent. */
    public static <T extends Activity> T follow(final Class<T> cls, int seconds) throws Exception {
        final Intent[] intent = new Intent[1];
        until("start of " + cls.getSimpleName(), seconds, new Callable<Boolean>() {
            public Boolean call() {
                Intent next;
                while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                    if (next.getComponent() != null && cls.getName().equals(next.getComponent().getClassName())) {
                        intent[0] = next;
                        return true;
                    }
                }
                return false;
            }
        });
        return Robolectric.buildActivity(cls, intent[0]).setup().get();
    }
}
