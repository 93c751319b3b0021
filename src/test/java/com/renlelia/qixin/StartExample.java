package com.renlelia.qixin;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.EditText;

import com.renlelia.qixin.testing.CoreHost;
import com.renlelia.qixin.testing.Ui;
import com.renlelia.qixin.ui.MainActivity;
import com.renlelia.qixin.ui.SinglePicWizardActivity;
import com.renlelia.qixin.ui.WelcomeActivity;
import com.renlelia.qixin.ui.account.AccountDirectLoginActivity;
import com.renlelia.qixin.ui.account.AccountLoginConnectActivity;
import com.renlelia.qixin.utils.PathUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/**
 * The start example (README): Robolectric boots the program as Android does, creating
 * JeApplication from the manifest, and prints the start log libjelog wrote. Then, with the server
 * stand-in up and CoreService hosted (CoreHost), it launches the launcher as Android would, logs
 * in with a user of the stand-in's data and saves a PNG of each screen reached to target/screens/.
 * Kept out of the default test run; run it with
 * mvn -B -q test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    private final File mScreens = new File("target/screens");

    @Test
    public void start() throws Exception {
        File log = new File(PathUtils.LOG_DIR, "log.txt");
        System.out.println(new String(Files.readAllBytes(log.toPath()), "UTF-8"));

        CoreHost host = CoreHost.start();
        try {
            mScreens.mkdirs();
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClassName(host.app, WelcomeActivity.class.getName());
            Robolectric.buildActivity(WelcomeActivity.class, launcher).setup();

            SinglePicWizardActivity wizard = Ui.follow(SinglePicWizardActivity.class, 5);
            save(wizard, "1-wizard");
            wizard.findViewById(R.id.btn_login2).performClick();

            AccountDirectLoginActivity login = Ui.follow(AccountDirectLoginActivity.class, 5);
            ((EditText) login.findViewById(R.id.input_phone_num)).setText("13800000001");
            ((EditText) login.findViewById(R.id.input_password)).setText("Zhang2024a");
            save(login, "2-login");
            login.findViewById(R.id.btn_login).performClick();

            AccountLoginConnectActivity connecting = Ui.follow(AccountLoginConnectActivity.class, 5);
            save(connecting, "3-connecting", ShadowDialog.getLatestDialog());
            final MainActivity main = Ui.follow(MainActivity.class, 60);
            ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
            String[] tabs = {"messages", "phone", "conference", "contacts"};
            for (int i = 0; i < tabs.length; i++) {
                pager.setCurrentItem(i, false);
                Ui.until("tab " + i, 5, new Callable<Boolean>() {
                    public Boolean call() {
                        return true;
                    }
                });
                save(main, "4-main-" + (i + 1) + "-" + tabs[i]);
            }
            final DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
            drawer.openDrawer(GravityCompat.START, false);
            Ui.until("drawer open", 5, new Callable<Boolean>() {
                public Boolean call() {
                    return drawer.isDrawerOpen(GravityCompat.START);
                }
            });
            save(main, "5-drawer");
        } finally {
            host.stop();
        }
    }

    /** Draws the screen's decor view, as the user sees it, into a PNG. */
    private void save(Activity activity, String name) throws Exception {
        save(activity, name, null);
    }

    /** As save, with the dialog shown over the screen (its window drawn on top). */
    private void save(Activity activity, String name, Dialog dialog) throws Exception {
        View decor = activity.getWindow().getDecorView();
        int width = decor.getWidth() > 0 ? decor.getWidth() : 480;
        int height = decor.getHeight() > 0 ? decor.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        if (dialog != null && dialog.isShowing()) {
            dialog.getWindow().getDecorView().draw(canvas);
        }
        File file = new File(mScreens, name + ".png");
        FileOutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        System.out.println("screen: " + file.getAbsolutePath());
    }
}
