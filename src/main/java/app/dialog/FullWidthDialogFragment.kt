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

    override fun N0() {
        super.N0()
        val dialog = R1()!!
        dialog.window?.let { window ->
            val params = window.attributes
            // Width is reread from display metrics on each run, so it tracks the current screen
            // width in pixels; the !! throws when that lookup yields null.
            params.width = m()?.resources!!.displayMetrics.widthPixels
            window.attributes = params
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The flag stays false when no arguments are set or the key is absent.
        super.r()?.let { args ->
            invokedFromApp = args.getBoolean("IS_INVOKED_FROM_APP", false)
        }
        return AboutDialog(t(), invokedFromApp)
    }

    // region - implement view cache
    var viewCache: MutableMap<Int, View> = LinkedHashMap()

    fun clearViewCache() {
        viewCache.clear()
    }

    override fun z0() {
        super.z0()
        clearViewCache()
    }
    // endregion
}
