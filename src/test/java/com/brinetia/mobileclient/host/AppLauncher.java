package com.brinetia.mobileclient.host;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command's host (README): Robolectric plays Android. It starts the Application and the
 * launcher Activity that the manifest names, lets the app's own code run, follows the Activities
 * that the app starts, and prints what the screen shows (its texts) and writes a PNG of it.
 * Not part of the test run (its name does not end in Test): run it with -Dtest=AppLauncher.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(launch, 0);
        if (found.isEmpty()) {
            System.out.println("The manifest names no launcher Activity.");
            return;
        }
        String name = found.get(0).activityInfo.name;
        System.out.println("Launcher Activity: " + name);
        // The device has granted what the app asks for, as its user would.
        android.app.Application app = RuntimeEnvironment.getApplication();
        String[] permissions = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions;
        if (permissions != null) {
            org.robolectric.Shadows.shadowOf(app).grantPermissions(permissions);
        }
        // The content providers the manifest declares, as the device creates them at the process start.
        server.SignedIn.installProviders();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
        Activity activity = Robolectric.buildActivity(type, launch.setClassName(context, name)).setup().get();
        boolean serverSet = false;
        long waitMillis = Long.getLong("launcher.wait", 5000);
        while (true) {
            if (!serverSet && System.getProperty("server.port") != null
                    && com.brinetia.mobileclient.appmain.AppMain.controller != null) {
                // The server setting, as the app's settings screen saves it, points at this machine.
                com.brinetia.mobileclient.appmain.AppMain.controller.deviceHandler.setHostIp(System.getProperty("server.host", "127.0.0.1"));
                com.brinetia.mobileclient.appmain.AppMain.controller.deviceHandler.setHostPort(System.getProperty("server.port"));
                com.brinetia.mobileclient.appmain.AppMain.controller.deviceHandler.save();
                serverSet = true;
            }
            Intent next = null;
            long end = System.currentTimeMillis() + waitMillis;
            while (next == null && System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper();
                next = org.robolectric.Shadows.shadowOf(app).getNextStartedActivity();
                if (next == null) {
                    Thread.sleep(20);
                }
            }
            if (next == null || next.getComponent() == null) {
                break;
            }
            System.out.println("Started: " + next.getComponent().getClassName());
            @SuppressWarnings("unchecked")
            Class<? extends Activity> nextType =
                    (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            activity = Robolectric.buildActivity(nextType, next).setup().get();
        }
        show(activity);
    }

    private static void show(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getClass().getName());
        printTexts(root, "  ");
        // A picture of the screen: each view's bounds, and the texts where they stand.
        int width = Math.max(root.getWidth(), 1);
        int height = Math.max(root.getHeight(), 1);
        java.awt.image.BufferedImage image =
                new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, width, height);
        g.setFont(new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, 16));
        paint(root, g);
        g.dispose();
        File png = new File(System.getProperty("launcher.png", "target/screen.png")).getAbsoluteFile();
        javax.imageio.ImageIO.write(image, "png", png);
        System.out.println("Picture: " + png);
    }

    private static void paint(View view, java.awt.Graphics2D g) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        int[] at = new int[2];
        view.getLocationInWindow(at);
        g.setColor(java.awt.Color.LIGHT_GRAY);
        g.drawRect(at[0], at[1], view.getWidth(), view.getHeight());
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text == null || text.length() == 0) {
                text = ((TextView) view).getHint();
                g.setColor(java.awt.Color.GRAY);
            } else {
                g.setColor(java.awt.Color.BLACK);
            }
            if (text != null) {
                g.drawString(text.toString(), at[0] + 4, at[1] + Math.min(view.getHeight(), 22) - 4);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                paint(group.getChildAt(i), g);
            }
        }
    }

    private static void printTexts(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            if (text != null && text.length() > 0) {
                System.out.println(indent + view.getClass().getSimpleName() + ": " + text);
            } else if (hint != null && hint.length() > 0) {
                System.out.println(indent + view.getClass().getSimpleName() + " (hint): " + hint);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), indent);
            }
        }
    }
}
