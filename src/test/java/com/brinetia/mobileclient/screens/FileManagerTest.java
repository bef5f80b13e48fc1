package com.brinetia.mobileclient.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brinetia.mobileclient.R;
import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.appmain.AppMainScreen;
import com.brinetia.mobileclient.signin.SignInDriver;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;


@RunWith(RobolectricTestRunner.class)
public class FileManagerTest {

    private static FileManager open() {
        FileManager screen = Robolectric.buildActivity(FileManager.class,
                new Intent(AppMain.appContext, FileManager.class)).setup().get();
        ListView list = screen.findViewById(R.id.filemanager_folderlist);
        list.layout(0, 0, 480, 800);
        return screen;
    }

    @Test
    public void filesAreListedAndOneIsDeleted() throws Exception {
        MediaAppStart.start();
        FileManager first = open();
        File home = first.homeDir;
        int before = ((ListView) first.findViewById(R.id.filemanager_folderlist)).getAdapter().getCount();
        File report = new File(home, "report.csv");
        try (FileOutputStream out = new FileOutputStream(report)) {
            out.write(new byte[3000]);
        }
        new File(home, "photos").mkdirs();

        FileManager screen = open();
        ListView list = screen.findViewById(R.id.filemanager_folderlist);
        assertEquals(before + 2, list.getAdapter().getCount());
        int at = 0;
        while (!((File) list.getAdapter().getItem(at)).getName().equals("report.csv")) {
            at++;
        }
        TextView size = list.getAdapter().getView(at, null, list).findViewById(R.id.textViewFileManagerFileSize);
        assertEquals("2 KB ", size.getText().toString());

        shadowOf(list).performItemClick(at);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(report.exists());
        assertEquals(before + 1, list.getAdapter().getCount());
    }

    @Test
    public void opensFromTheAppListInTheFirstSession() throws Exception {
        // The first sign-in screen resets the storage once; the app list's File Manager still finds its folders.
        SignInDriver driver = new SignInDriver();
        driver.startServer();
        try {
            MCLogin login = driver.launchToLogin();
            driver.pointAtServer();
            ((EditText) login.findViewById(R.id.editTextTCLoginUserId)).setText("alice");
            ((EditText) login.findViewById(R.id.editTextTCLoginPassword)).setText("secret1");
            login.findViewById(R.id.buttonTCLoginOK).performClick();
            AppMainScreen list = driver.follow(AppMainScreen.class);
            shadowOf(list).clickMenuItem(R.id.menu_file_manager);
            FileManager screen = driver.follow(FileManager.class);
            assertTrue(screen.homeDir.isDirectory());
        } finally {
            AppMain.inactivityTimer.stopTimer();
            driver.stop();
        }
    }
}
