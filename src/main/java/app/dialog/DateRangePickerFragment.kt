/*
 * Shows a date picker dialog whose selectable dates lie between a minimum and a maximum, starting
 * at a year, month and day taken from the fragment arguments. Callers set the range and listener
 * through the setters before the dialog is created. onCreate copies the arguments into fields, and
 * onCreateDialog builds the picker from all of them.
 */
package app.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.View
import androidx.fragment.app.DialogFragment
import com.brinetia.mobileclient.ui.DatePickerDialog
import java.util.Calendar
import java.util.LinkedHashMap

class DateRangePickerFragment : DialogFragment() {

    private var minDate: Calendar? = null
    private var maxDate: Calendar? = null
    private var dateSetListener: DatePickerDialog.OnDateSetListener? = null
    private var year: Int = 0
    private var month: Int = 0
    private var day: Int = 0

    init {
        // Runs at construction, before onCreate, so every instance gets this style.
        super.setStyle(STYLE_NORMAL, android.R.style.Theme_Dialog)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dateDialog = DatePickerDialog(requireContext(), dateSetListener, year, month, day)

        // set date range
        dateDialog.setRange(minDate, maxDate)

        return dateDialog
    }

    fun setDateRange(minDate: Calendar, maxDate: Calendar) {
        this.minDate = minDate
        this.maxDate = maxDate
    }

    fun setDateSetListener(dateSetListener: DatePickerDialog.OnDateSetListener?) {
        this.dateSetListener = dateSetListener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // A missing key reads as 0 from getInt, and without arguments all three fields keep 0.
        arguments?.let { args ->
            year = args.getInt("YEAR")
            month = args.getInt("MONTH")
            day = args.getInt("DAY")
        }
        super.onCreate(savedInstanceState)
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
