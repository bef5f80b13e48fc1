package app.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import app.language.LanguageManager
import com.brinetia.mobileclient.R
import com.brinetia.mobileclient.appmain.AppMain
import java.util.LinkedHashMap

class DatabaseReplicationDialogFragment : DialogFragment() {

    init {
        isCancelable = false
    }

    /**
     * build a dialog for database replication
     */
    private fun buildDialog(): AlertDialog {
        val builder = ProgressDialogHelper.createAlertBuilder(requireContext())
        val alertDialog = builder.create()
        // get the layout view
        val layoutView = View.inflate(requireContext(), R.layout.database, null)
        // get the Full db replication checkbox
        val fullDbRepCheckbox = layoutView.findViewById<CheckBox>(R.id.fullDBRepCheckbox)!!
        // get the text from the language manager
        val fullyDbRepCheckBoxText = LanguageManager.getString(0, "LocalDB_ForceFullRep")
        // set the text on the checkbox
        fullDbRepCheckbox.setText(fullyDbRepCheckBoxText)
        // enable or disable the check box depending on the current value
        val enable = !AppMain.controller.settings.restrictFullDbReplication
        // A disabled checkbox cannot be toggled by the user, so a full replication can only be
        // chosen when the controller allows it.
        fullDbRepCheckbox.isEnabled = enable

        // default checkbox text
        fullDbRepCheckbox.setText(LanguageManager.getString(0, "LocalDB_ForceFullRep"))
        // set the view
        alertDialog.setView(layoutView)
        // get the title
        val title = "Database Replication"
        // set the title
        alertDialog.setTitle(title)
        // Button labels come from the language manager, but the title above is a fixed English
        // string.
        val replicateString = LanguageManager.getString(0, "Replicate")
        // replicate button
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, replicateString
        ) { dialog, which -> onReplicateConfirmed(fullDbRepCheckbox, dialog, which) }
        // cancel button
        alertDialog.setButton(
                DialogInterface.BUTTON_NEGATIVE,
                resources.getText(android.R.string.cancel, "Cancel"), // Cancel
                DialogInterface.OnClickListener { dialog, which -> onCancelClicked(alertDialog, dialog, which) })

        return alertDialog
    }

    /**
     * The checkbox is read at click time, so the choice made while the dialog is open decides
     * between full and normal replication.
     */
    private fun onReplicateConfirmed(fullDbRepCheckbox: CheckBox, di: DialogInterface, which: Int) {
        // a checked box forces a full DB replication
        val isForceFullReplication = fullDbRepCheckbox.isChecked
        DbReplication.startDbReplication(isForceFullReplication)
    }

    /**
     * Cancel only dismisses the dialog and never starts a replication.
     */
    private fun onCancelClicked(alertDialog: AlertDialog, di: DialogInterface, which: Int) {
        alertDialog.dismiss()

    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Each call builds a fresh layout and dialog, and the checkbox text and enabled state are
        // set again every time.
        return buildDialog()
    }

    // region - implement view cache
    var viewCache: MutableMap<Int, View> = LinkedHashMap()

    fun clearViewCache() {
        viewCache.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }
    // endregion
}
