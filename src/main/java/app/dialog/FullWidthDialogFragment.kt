/*
 * Shows an AboutDialog, told whether it was opened from the app, then widens its window to the
 * display's full pixel width. onCreateDialog reads the flag from the arguments, and onStart
 * resizes the window once the dialog exists; only the width is changed.
 */
package app.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.View
import androidx.fragment.app.DialogFragment
import java.util.LinkedHashMap

/**
 * Dialog fragment whose dialog spans the full screen width.
 */
class FullWidthDialogFragment : DialogFragment() {

    private var invokedFromApp: Boolean = false

    override fun onStart() {
        super.onStart()
        val dialog = requireDialog()
        dialog.window?.let { window ->
            val params = window.attributes
            params.width = activity?.resources!!.displayMetrics.widthPixels
            window.attributes = params
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The flag stays false when the arguments are missing or lack the key.
        super.getArguments()?.let { args ->
            invokedFromApp = args.getBoolean("IS_INVOKED_FROM_APP", false)
        }
        return AboutDialog(requireContext(), invokedFromApp)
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
