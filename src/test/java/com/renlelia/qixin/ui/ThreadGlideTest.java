/*
 * Checks three things about ThreadGlide. A task runs on a worker thread and its result reaches the
 * target on the main thread. Destroying the activity cancels delivery. Binding a target to a
 * second request keeps the first request's result away from it. RecordingTarget captures what was
 * delivered and on which thread. The idleMainUntil helper pumps the paused main looper, which is
 * needed because results are posted to the main thread and only run when the looper is idled.
 */
package com.renlelia.qixin.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.renlelia.qixin.threadsupport.ThreadGlide;
import com.renlelia.qixin.threadsupport.core.Task;
import com.renlelia.qixin.threadsupport.target.SimpleTarget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/** ThreadGlide runs a task off the main thread and hands its result to the target while the activity lives. */
@RunWith(RobolectricTestRunner.class)
public class ThreadGlideTest {

    /** Records what the target was told and on which thread. */
    private static class RecordingTarget extends SimpleTarget<String> {
        /**
         * Stays null unless onFinished is called.
         */
        String result;
        Thread finishedOn;
        boolean canceled;

        @Override
        public void onFinished(String resource) {
            // The base class's handling is kept; the tests check afterwards that the target's
            // request has been cleared.
            super.onFinished(resource);
            result = resource;
            finishedOn = Thread.currentThread();
        }

        @Override
        public void onCanceled() {
            // The base implementation is not called; only the flag is recorded.
            canceled = true;
        }
    }

    /**
     * Waits for the worker to signal, then idles the main looper for up to 5 s until a result or a
     * cancel arrives.
     */
    private static void idleMainUntil(CountDownLatch workerDone, RecordingTarget target) throws Exception {
        // The latch only proves the task body reached countDown. The result may still be unposted,
        // hence the loop.
        assertTrue(workerDone.await(5, TimeUnit.SECONDS));
        long end = System.currentTimeMillis() + 5000;
        // A timeout ends the loop without failing; the caller's assertions fail instead.
        while (target.result == null && !target.canceled && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    @Test
    public void resultOfBackgroundTaskArrivesOnMainThread() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        final AtomicReference<Thread> ranOn = new AtomicReference<>();
        final CountDownLatch done = new CountDownLatch(1);

        // The result is typed by the Task, so "12.5M" is delivered unchanged to the target.
        RecordingTarget target = ThreadGlide.with(activity).doInBackground("size", new Task<String>() {
            @Override
            public String doInBackground() {
                ranOn.set(Thread.currentThread());
                done.countDown();
                return "12.5M";
            }
        }).forTarget(new RecordingTarget());

        idleMainUntil(done, target);
        // A different thread from the main looper's proves the work ran off the main thread.
        assertNotSame(Looper.getMainLooper().getThread(), ranOn.get());
        assertEquals("12.5M", target.result);
        assertSame(Looper.getMainLooper().getThread(), target.finishedOn);
        // After delivery the target holds no request.
        assertNull(target.getRequest());
    }

    @Test
    public void nothingIsDeliveredOnceTheActivityIsDestroyed() throws Exception {
        // The controller is kept so the activity can be destroyed while the task runs.
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        final CountDownLatch release = new CountDownLatch(1);
        final CountDownLatch done = new CountDownLatch(1);

        RecordingTarget target = ThreadGlide.with(controller.get()).doInBackground("slow", new Task<String>() {
            @Override
            public String doInBackground() {
                try {
                    // Holds the task until after the activity is destroyed, so the result is ready
                    // only when there is no live activity.
                    release.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                done.countDown();
                return "late";
            }
        }).forTarget(new RecordingTarget());

        // The activity is destroyed before the task is released.
        controller.pause().stop().destroy();
        release.countDown();
        idleMainUntil(done, target);

        assertNull(target.result);
        // Destruction is reported as a cancel, not as a result.
        assertTrue(target.canceled);
        assertNull(target.getRequest());
    }

    @Test
    public void aTargetBoundToANewRequestOnlyGetsTheNewResult() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        final CountDownLatch oldStarted = new CountDownLatch(1);
        final CountDownLatch releaseOld = new CountDownLatch(1);
        final CountDownLatch oldDone = new CountDownLatch(1);
        final CountDownLatch newDone = new CountDownLatch(1);
        RecordingTarget target = new RecordingTarget();

        // The first request blocks until released, so it is still running when the target is
        // rebound.
        ThreadGlide.with(activity).doInBackground("old", new Task<String>() {
            @Override
            public String doInBackground() {
                oldStarted.countDown();
                try {
                    releaseOld.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                oldDone.countDown();
                return "old";
            }
        }).forTarget(target);
        // Makes sure the old task has started before the new request claims the target.
        assertTrue(oldStarted.await(5, TimeUnit.SECONDS));

        ThreadGlide.with(activity).doInBackground("new", new Task<String>() {
            @Override
            public String doInBackground() {
                newDone.countDown();
                return "new";
            }
        }).forTarget(target);
        idleMainUntil(newDone, target);
        assertEquals("new", target.result);

        // Cleared so that a late delivery of "old" would show up.
        target.result = null;
        releaseOld.countDown();
        assertTrue(oldDone.await(5, TimeUnit.SECONDS));
        // Gives the old worker time to post its result after its latch before the main looper is
        // idled.
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(target.result);
        // A request that lost its target is dropped silently; the target gets no cancel.
        assertFalse(target.canceled);
    }
}
