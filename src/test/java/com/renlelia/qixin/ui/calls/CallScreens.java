package com.renlelia.qixin.ui.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.renlelia.qixin.R;
import com.renlelia.qixin.calls.Party;
import com.renlelia.qixin.service.LoginAsyncTask;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.testing.CoreHost;
import com.renlelia.qixin.ui.MainActivity;
import com.renlelia.qixin.ui.fragment.PhoneFragment;
import com.renlelia.qixin.utils.SharePrefUtils;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import stubserver.pbx.PbxModule;

/**
 * The screens' side of the call tests: zhangsan (SIP 8001) logged in through the app's own
 * CoreService as the login screen does, MainActivity open on a tab; lisi (8002) as a {@link Party}.
 */
public class CallScreens {

    private static final int[] KEYS = {R.id.dialpad_key_zero, R.id.dialpad_key_one, R.id.dialpad_key_two,
            R.id.dialpad_key_three, R.id.dialpad_key_four, R.id.dialpad_key_five, R.id.dialpad_key_six,
            R.id.dialpad_key_seven, R.id.dialpad_key_eight, R.id.dialpad_key_nine};

    public final CoreHost host;
    public final ICoreService core;
    public final Party lisi;
    public MainActivity main;
    public ActivityController<MainActivity> mainController;

    private CallScreens(CoreHost host, ICoreService core, Party lisi) {
        this.host = host;
        this.core = core;
        this.lisi = lisi;
    }

    /** Stand-in up, zhangsan logged in, lisi logged in and registered, MainActivity on this tab. */
    public static CallScreens start(int tab) throws Exception {
        return start(tab, true);
    }

    /** The same, zhangsan with or without the right to start conferences. */
    public static CallScreens start(int tab, boolean conferenceRight) throws Exception {
        CoreHost host = CoreHost.start();
        // the phone is on Wi-Fi (Robolectric's default network is 2G, where the app allows no soft-phone)
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Party.findServer(host);
        ICoreService core = host.bind();
        SharePrefUtils.saveUserToPreference(host.app, "zhangsan");
        SharePrefUtils.savePswdToPreference(host.app, "Zhang2024a");
        assertEquals(LoginAsyncTask.RESULT_SUCCESS, login(core));
        CallScreens s = new CallScreens(host, core, new Party(host, "lisi", "Lisi2024b", "8002"));
        PbxModule.pbx(host.server).user("zhangsan").conference = conferenceRight;
        s.mainController = Robolectric.buildActivity(MainActivity.class).setup();
        s.main = s.mainController.get();
        idle();
        ((ViewPager) s.main.findViewById(R.id.viewpager)).setCurrentItem(tab, false);
        idle();
        s.until(new Callable<Boolean>() {
            public Boolean call() {
                return PbxModule.pbx(host.server).isRegistered("8001");
            }
        });
        return s;
    }

    /** LoginAsyncTask, with the main looper running meanwhile (the managers post to it). */
    private static int login(ICoreService core) throws Exception {
        LoginAsyncTask task = new LoginAsyncTask(RuntimeEnvironment.getApplication());
        task.execute(core);
        long end = System.currentTimeMillis() + 40000;
        while (true) {
            idle();
            try {
                return task.get(20, TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                assertTrue("login timed out", System.currentTimeMillis() < end);
            }
        }
    }

    /** The view of this id on the tab's own fragment (the tabs share view ids). */
    public View view(Class<? extends Fragment> tab, int id) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (tab.isInstance(f)) {
                return f.getView().findViewById(id);
            }
        }
        throw new AssertionError("no " + tab.getSimpleName());
    }

    /** Types a number on the phone tab's dial pad (opening it) and presses the call key. */
    public void dial(String number) {
        view(PhoneFragment.class, R.id.include_layout).performClick();
        for (char c : number.toCharArray()) {
            view(PhoneFragment.class, KEYS[c - '0']).performClick();
        }
        view(PhoneFragment.class, R.id.dialpad_key_call).performClick();
        idle();
    }

    /** The rows of a list, as its adapter makes and binds them. */
    @SuppressWarnings("unchecked")
    public static List<View> rows(RecyclerView list) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        List<View> rows = new ArrayList<View>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            rows.add(holder.itemView);
        }
        return rows;
    }

    /** The rows a list shows, laid out (their holders know their positions). */
    private static List<View> shownRows(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1000, 5000);
        List<View> rows = new ArrayList<View>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    /** Long-presses a row made by {@link #rows} (held in a parent, as in its list). */
    public static void longPress(View row) {
        new FrameLayout(row.getContext()).addView(row);
        row.performLongClick();
        idle();
    }

    /** A row's visible texts joined by "/". */
    public static String text(View row) {
        StringBuilder b = new StringBuilder();
        if (row instanceof TextView) {
            return row.isShown() || row.getVisibility() == View.VISIBLE ? ((TextView) row).getText().toString() : "";
        }
        if (row instanceof ViewGroup && row.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) row).getChildCount(); i++) {
                String t = text(((ViewGroup) row).getChildAt(i));
                if (t.length() > 0) {
                    b.append(b.length() > 0 ? "/" : "").append(t);
                }
            }
        }
        return b.toString();
    }

    /** The texts of the phone tab's call-log rows, in list order. */
    public List<String> logRows() {
        List<String> rows = new ArrayList<String>();
        for (View row : rows((RecyclerView) view(PhoneFragment.class, R.id.call_history_list))) {
            rows.add(text(row));
        }
        return rows;
    }

    /**
     * The texts of a grid's or list's items, as its adapter draws them. A conference's members merge
     * on a binder thread: when one leaves between the count and the drawing, the items are read again.
     */
    public static List<String> items(AdapterView<?> view) {
        try {
            return drawn(view);
        } catch (IndexOutOfBoundsException e) {
            return drawn(view);
        }
    }

    private static List<String> drawn(AdapterView<?> view) {
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            items.add(text(view.getAdapter().getView(i, null, view)));
        }
        return items;
    }

    /** Taps the first item whose text contains this. */
    public static void tap(AdapterView<?> view, String text) {
        List<String> items = items(view);
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).contains(text)) {
                view.performItemClick(view.getAdapter().getView(i, null, view), i, i);
                idle();
                return;
            }
        }
        throw new AssertionError(text + " not in " + items);
    }

    /** Taps the entry with this text of the bottom sheet or dialog shown last. */
    public static void chooseInDialog(String text) {
        View content = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        List<View> found = new ArrayList<View>();
        find(content, found);
        if (!found.isEmpty() && found.get(0) instanceof RecyclerView) {
            for (View row : shownRows((RecyclerView) found.get(0))) {
                if (text(row).equals(text)) {
                    row.performClick();
                    idle();
                    return;
                }
            }
        }
        clickText(content, text);
    }

    /** Taps the entry with this text of the popup menu shown last. */
    public static void chooseInPopup(String text) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        clickText(popup.getContentView(), text);
        popup.dismiss();
        idle();
    }

    private static void clickText(View root, String text) {
        View v = findText(root, text);
        if (v == null) {
            throw new AssertionError(text + " not in " + text(root));
        }
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
        idle();
    }

    private static View findText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps this entry of the bottom sheet or list dialog shown last. */
    public static void chooseInDialog(int position) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View content = dialog.getWindow().getDecorView();
        List<View> found = new ArrayList<View>();
        find(content, found);
        View list = found.get(0);
        if (list instanceof RecyclerView) {
            shownRows((RecyclerView) list).get(position).performClick();
        } else {
            ListView l = (ListView) list;
            l.performItemClick(null, position, position);
        }
        idle();
    }

    private static void find(View v, List<View> found) {
        if (v instanceof RecyclerView || v instanceof ListView) {
            found.add(v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                find(((ViewGroup) v).getChildAt(i), found);
            }
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (15 s at most). */
    public void until(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            Thread.sleep(20);
        }
    }

    /** The next activity a screen started, of this class (others are skipped). */
    public Intent started(Class<? extends Activity> cls) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            Intent intent = shadowOf(host.app).getNextStartedActivity();
            if (intent != null && intent.getComponent() != null
                    && intent.getComponent().getClassName().equals(cls.getName())) {
                return intent;
            }
            if (intent == null) {
                Thread.sleep(20);
            }
        }
        throw new AssertionError("not started: " + cls.getSimpleName());
    }

    public void stop() {
        host.stop();
    }
}
