package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import org.robolectric.shadows.ShadowDialog;

import com.brinetia.mobileclient.R;
import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.appmain.MCActivity;
import com.brinetia.mobileclient.screens.MediaAppStart;
import com.brinetia.mobileclient.ui.DatePicker;
import com.brinetia.mobileclient.ui.DatePickerDialog;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.language.LanguageManager;

/** The app's dialogs open in a screen, take their input and hand it back. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    @Test
    public void dateRangePickerReturnsThePickedDate() {
        int[] picked = new int[3];
        DatePickerDialog dialog = showDatePicker(14, Calendar.JANUARY, 1, picked);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2026, picked[0]);
        assertEquals(Calendar.MARCH, picked[1]);
        assertEquals(14, picked[2]);
    }

    @Test
    public void aRefusedMonthStepKeepsThePickedDay() {
        int[] picked = new int[3];
        DatePickerDialog dialog = showDatePicker(31, Calendar.MARCH, 10, picked);
        // The month's "-" button: February is before the range, so the step is refused.
        ((android.view.ViewGroup) dialog.findViewById(R.id.month)).getChildAt(2).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2026, picked[0]);
        assertEquals(Calendar.MARCH, picked[1]);
        assertEquals(31, picked[2]);
    }

    @Test
    public void aPickerWithoutARangeTakesAMonthStep() {
        int[] picked = new int[3];
        DatePickerDialog dialog = new DatePickerDialog(startedHost(), into(picked), 2026, Calendar.MARCH, 14);
        dialog.show();
        // The month's "+" button, with the default 1900 to 2100 span.
        ((android.view.ViewGroup) dialog.findViewById(R.id.month)).getChildAt(0).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2026, picked[0]);
        assertEquals(Calendar.APRIL, picked[1]);
        assertEquals(14, picked[2]);
    }

    @Test
    public void aboutDialogOpensWithTheAppsInformation() {
        AppCompatActivity host = startedHost();
        FullWidthDialogFragment about = new FullWidthDialogFragment();
        host.getSupportFragmentManager().beginTransaction().add(about, "AboutDialog").commit();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = about.getDialog();
        assertTrue(dialog instanceof AboutDialog);
        assertEquals(LanguageManager.getMainString("CopyrightYear") + " " + AppMain.copyrightYear,
                ((TextView) dialog.findViewById(R.id.textViewAboutTitle)).getText().toString());
    }

    @Test
    public void replicationEndsWithAnErrorWithoutSignInAndCompletesSignedIn() throws Exception {
        AppCompatActivity host = startedHost();
        // Not signed in: the environment list cannot be fetched, and the app reports an error.
        assertEquals("Error", replicateFully(host).getText().toString());
        server.PlatformServer server = MediaAppStart.startServer();
        try {
            MediaAppStart.signIn();
            // Signed in: the stand-in lists alice's environment and hands over the database.
            TextView title = replicateFully(host);
            assertEquals(LanguageManager.getMainString("CompleteFullRep"),
                    ((TextView) title.getRootView().findViewById(android.R.id.message)).getText().toString());
        } finally {
            server.stop();
        }
    }

    /** Local DB's dialog with its full replication box checked, Replicate pressed: the title of the message that ends it. */
    /** Shows the date range picker on a day of March 2026, with a range from the given day to the year's end; picked gets the date set. */
    private DatePickerDialog showDatePicker(int day, int fromMonth, int fromDay, int[] picked) {
        AppCompatActivity host = startedHost();
        DateRangePickerFragment fragment = new DateRangePickerFragment();
        Bundle args = new Bundle();
        args.putInt("YEAR", 2026);
        args.putInt("MONTH", Calendar.MARCH);
        args.putInt("DAY", day);
        fragment.setArguments(args);
        fragment.setDateRange(new GregorianCalendar(2026, fromMonth, fromDay), new GregorianCalendar(2026, Calendar.DECEMBER, 31));
        fragment.setDateSetListener(into(picked));
        fragment.show(host.getSupportFragmentManager(), "dates");
        shadowOf(Looper.getMainLooper()).idle();
        return (DatePickerDialog) fragment.getDialog();
    }

    /** A listener that writes the set year, month and day into picked. */
    private static DatePickerDialog.OnDateSetListener into(int[] picked) {
        return (DatePicker view, int year, int month, int day) -> {
            picked[0] = year;
            picked[1] = month;
            picked[2] = day;
        };
    }

    private static TextView replicateFully(AppCompatActivity host) {
        DatabaseReplicationDialogFragment fragment = new DatabaseReplicationDialogFragment();
        fragment.show(host.getSupportFragmentManager(), "dbrep");
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) fragment.getDialog();
        CheckBox full = dialog.findViewById(R.id.fullDBRepCheckbox);
        assertTrue(full.isEnabled());
        full.setChecked(true);
        Dialog before = ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TextView[] title = new TextView[1];
        MediaAppStart.waitFor(() -> {
            Dialog shown = ShadowDialog.getLatestDialog();
            title[0] = shown == before ? null : shown.findViewById(androidx.appcompat.R.id.alertTitle);
            return title[0] != null && title[0].length() > 0;
        });
        return title[0];
    }

    private AppCompatActivity startedHost() {
        MediaAppStart.start();
        return Robolectric.buildActivity(Host.class).setup().get();
    }

    /** A screen of the app in front (AppMain.currentActivity), as the dialogs' callers are. */
    public static class Host extends MCActivity {
    }
}
