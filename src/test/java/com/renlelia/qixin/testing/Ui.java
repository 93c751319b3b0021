package com.renlelia.qixin.testing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renlelia.qixin.ui.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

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
            assertTrue("timed out: " + what + " (last toast: " + toast() + ")", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Waits until some screen starts the given activity, then creates and shows it with that Intent. */
    public static <T extends Activity> T follow(final Class<T> cls, int seconds) throws Exception {
        return followController(cls, seconds).get();
    }

    /** As follow, with the controller that ends the screen. */
    public static <T extends Activity> ActivityController<T> followController(final Class<T> cls, int seconds)
            throws Exception {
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
        return Robolectric.buildActivity(cls, intent[0]).setup();
    }

    /** The text of the latest toast, as the user reads it. */
    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Taps the row at the given position of the bottom sheet (JeRecyclerBottomSheetDialog) shown last. */
    public static void tapSheetRow(int position) {
        Dialog sheet = ShadowDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = find(sheet.getWindow().getDecorView(), RecyclerView.class);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 480, list.getMeasuredHeight());
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /** The first view of that class in the tree. */
    public static <V extends View> V find(View root, Class<V> cls) {
        if (cls.isInstance(root)) {
            return cls.cast(root);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                V found = find(group.getChildAt(i), cls);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Logs the user in through CoreService as the login screen does. */
    public static void login(CoreHost host, String user, String password) throws Exception {
        host.findServer();
        host.login(host.bind(), user, password);
    }

    /** Logs the user in through CoreService as the login screen does and shows the main screen. */
    public static ActivityController<MainActivity> main(CoreHost host, String user, String password) throws Exception {
        login(host, user, password);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** The first shown view under root whose text or description contains text, or null. */
    public static View text(View root, String text) {
        if (root.isShown() && (root instanceof TextView && ((TextView) root).getText().toString().contains(text)
                || root.getContentDescription() != null && root.getContentDescription().toString().contains(text))) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = text(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The next activity started (any screen), or null. */
    public static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The login screen as MainActivity.fallbackToLogin brings it back (an alarm 1 s later on this brand). */
    public static com.renlelia.qixin.ui.account.AccountDirectLoginActivity backToLogin() throws Exception {
        final android.app.AlarmManager alarms = (android.app.AlarmManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.ALARM_SERVICE);
        until("alarm to the login screen", 10, new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(alarms).peekNextScheduledAlarm() != null;
            }
        });
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        return follow(com.renlelia.qixin.ui.account.AccountDirectLoginActivity.class, 5);
    }
}
