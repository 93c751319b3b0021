package com.renlelia.qixin.ui.messages;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.renlelia.qixin.CoreService;
import com.renlelia.qixin.R;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.testing.CoreHost;
import com.renlelia.qixin.testing.Ui;
import com.renlelia.qixin.ui.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's user lisi logged in as the login screen does (server addresses, LoginAsyncTask),
 * other users with CoreServices of their own in the same process (they share the one database).
 */
public class Screens {

    public static final String LISI = "lisi@127.0.0.1";
    public static final String ZHANGSAN = "zhangsan@127.0.0.1";

    public final CoreHost host;
    public final ICoreService core;
    private final List<ActivityController<?>> mShown = new ArrayList<ActivityController<?>>();

    private Screens(CoreHost host, ICoreService core) {
        this.host = host;
        this.core = core;
    }

    public static Screens start() throws Exception {
        CoreHost host = CoreHost.start();
        host.findServer();
        ICoreService core = host.bind();
        host.login(core, "lisi", "Lisi2024b");
        return new Screens(host, core);
    }

    /** Another user, logged in with a CoreService of its own. */
    public CoreService other(String user, String password) throws Exception {
        return host.other(user, password);
    }

    /** MainActivity shown on this tab (0 messages, 3 contacts). */
    public MainActivity main(int tab) {
        MainActivity main = show(Robolectric.buildActivity(MainActivity.class).setup());
        idle();
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(tab, false);
        idle();
        return main;
    }

    /** The shown screen; stop ends it. */
    public <T extends Activity> T show(ActivityController<T> screen) {
        mShown.add(screen);
        return screen.get();
    }

    /** As Ui.follow; stop ends the screen. */
    public <T extends Activity> T follow(Class<T> cls, int seconds) throws Exception {
        return show(Ui.followController(cls, seconds));
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first view under root (laid out as the user sees it) showing a text that contains text, or null. */
    public static View find(View root, String text) {
        if (root instanceof TextView && root.isShown() && ((TextView) root).getText().toString().contains(text)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The row (direct child of list) that shows text, or null. */
    public static View row(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (find(list.getChildAt(i), text) != null) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The column of the first row matching selection, waiting up to 10 s for one. */
    public String value(Uri table, String column, String selection, String... args) throws Exception {
        for (int i = 0; i < 200; i++) {
            Cursor c = host.app.getContentResolver().query(table, new String[] { column }, selection, args, null);
            try {
                if (c.moveToFirst()) {
                    return c.getString(0);
                }
            } finally {
                c.close();
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no row in " + table + " where " + selection);
    }

    /** Taps the entry called name in MainActivity's "+" popup. */
    public void plus(MainActivity main, String name) {
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().getItem(1).getActionView()
                .performClick();
        ViewGroup grid = (ViewGroup) ((ViewGroup) shadowOf(host.app).getLatestPopupWindow().getContentView()).getChildAt(0);
        grid.measure(0, 0);
        grid.layout(0, 0, 1000, 1000);
        tap(grid, name);
    }

    /** Taps the view showing text under root (or its nearest clickable parent). */
    public static void tap(View root, String text) {
        idle();
        View view = find(root, text);
        if (view == null) {
            throw new AssertionError("nothing shows " + text);
        }
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle();
    }

    /** Taps the entry showing text in the latest ContextMenuDialog (a long-press menu). */
    public static void menu(String text) {
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no menu entry " + text);
    }

    /**
     * Ends the shown screens, last first, before the host deletes the user database: a live screen's
     * loader reloading from it would throw on its own thread, and the crash handler ends the test
     * JVM (an ended screen's load is cancelled, its throw dropped).
     */
    public void stop() {
        for (int i = mShown.size() - 1; i >= 0; i--) {
            mShown.get(i).pause().stop().destroy();
        }
        host.stop();
    }
}
