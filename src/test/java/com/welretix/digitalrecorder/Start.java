/*
 * Boots the app through Init as a device would: grants whatever permissions Init asks for, runs
 * the main looper and clicks yes on any dialog until Init starts the next activity. It then opens
 * MainActivity from that intent, prints the toolbar title, edition, drawer menu and visible tab,
 * and saves a rendered PNG of the window. PlayStore.install is called first so billing during Init
 * finds a store to talk to.
 */
package com.welretix.digitalrecorder;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.android.vending.billing.PlayStore;
import com.welretix.digitalrecorder.Activities.Init;
import com.welretix.digitalrecorder.Activities.MainActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start: Robolectric hosts the app as Android would. Opens Init, answers the permission prompt
 * yes, lets billing run against the stand-in Play Store, passes the what's-new dialog, then prints
 * what MainActivity shows and writes a screenshot to target/start.png. Run through the README's
 * start command (it is no test: surefire does not pick it up).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        PlayStore.install();
        Init init = Robolectric.buildActivity(Init.class).setup().get();
        // Takes the permission prompt's intent off the started-activity queue, so the loop below
        // only sees what Init starts after it.
        shadowOf(init).getNextStartedActivity(); // the permission prompt
        String[] asked = shadowOf(init).getLastRequestedPermission().requestedPermissions;
        System.out.println("Init asks for: " + String.join(", ", asked));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        // Request code 4, as BillingHelperTest also uses. The new int array is all zeros, which is
        // PackageManager.PERMISSION_GRANTED for every permission asked.
        init.onRequestPermissionsResult(4, asked, new int[asked.length]);

        Intent next = null;
        // Up to 500 rounds of about 10 ms each. Every round runs posted work, confirms any dialog
        // that is showing, and checks whether Init has started an activity.
        for (int i = 0; i < 500 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("Dialog: " + shadowOf(dialog).getMessage());
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
            next = shadowOf(init).getNextStartedActivity();
            Thread.sleep(10);
        }

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Screen: " + ((Toolbar) main.findViewById(R.id.toolbar)).getTitle()
                + (App.isPremium() ? " (PRO)" : " (free edition)"));
        printMenu(((NavigationView) main.findViewById(R.id.navigationView)).getMenu(), "  ");
        View pager = main.findViewById(R.id.viewpager);
        // The tab is printed only when the pager view is a ViewPager with an adapter to ask for
        // titles.
        if (pager instanceof ViewPager) {
            ViewPager viewPager = (ViewPager) pager;
            System.out.println("Visible tab: "
                    + viewPager.getAdapter().getPageTitle(viewPager.getCurrentItem()));
        }

        View decor = main.getWindow().getDecorView();
        // Measured and laid out at an exact 1080 by 1920 so the view tree matches the bitmap it
        // draws into.
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // Creates the output directory if it is missing; the PNG is written at quality 100, which
        // PNG ignores as it is lossless.
        new java.io.File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");
    }

    /**
     * Prints each visible item, indenting two more spaces per submenu level. Submenus are walked
     * even under hidden items, so their visible children still print.
     */
    private static void printMenu(Menu menu, String indent) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible()) {
                System.out.println(indent + "Drawer: " + item.getTitle());
            }
            if (item.hasSubMenu()) {
                printMenu(item.getSubMenu(), indent + "  ");
            }
        }
    }
}
