package app.startup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.brinetia.mobileclient.R;
import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.screens.MediaAppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import app.language.LanguageManager;
import server.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class LoginDialogTest {

    @Test
    public void signsInAndReturnsTrueToTheWaitingStep() throws Exception {
        MediaAppStart.start();
        PlatformServer server = MediaAppStart.startServer();
        try {
            FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
            LoginDialog dialog = new LoginDialog(host);
            dialog.show();
            dialog.okButton.performClick();
            assertEquals(LanguageManager.getMainString("UserIDRequired"),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

            ((EditText) dialog.findViewById(R.id.username_edit_text_login_dialog)).setText("alice");
            ((EditText) dialog.findViewById(R.id.password_edit_text_login_dialog)).setText("secret1");
            dialog.okButton.performClick();
            MediaAppStart.waitFor(() -> !dialog.isShowing());
            assertEquals(Boolean.TRUE, MediaAppStart.postedResult());
            assertEquals("alice", AppMain.controller.getCurrentUser().getUserName());
        } finally {
            server.stop();
            if (AppMain.inactivityTimer != null) {
                AppMain.inactivityTimer.stopTimer();
            }
        }
    }
}
