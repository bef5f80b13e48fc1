/*
 * Shows a LocationOptionsDialog linked to a LocationFetcher, in one mode when both the GPS and
 * network providers are off and in another mode otherwise. Both setters must be called before the
 * dialog is created. The retained instance keeps these fields across configuration changes.
 */
package app.dialog

import android.app.Dialog
import android.location.LocationManager
import android.os.Bundle
import android.view.View
import androidx.fragment.app.DialogFragment
import app.core2.LocationFetcher
import java.util.LinkedHashMap

class LocationDialogFragment : DialogFragment() {

    private var locationManager: LocationManager? = null
    private var locationUtil: LocationFetcher? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Kept across a configuration change, so the dialog is built again with the same fields.
        retainInstance = true
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Without both references, the fragment falls back to the plain dialog from super.
        if (locationManager != null && locationUtil != null) {
            val locationOptionsDialog = LocationOptionsDialog(requireContext())
            // check for the enabled providers
            val gpsEnabled = locationManager?.isProviderEnabled(LocationManager.GPS_PROVIDER)
            // mode 2 when neither provider is enabled, mode 1 otherwise
            if (gpsEnabled == false && locationManager?.isProviderEnabled(LocationManager.NETWORK_PROVIDER) == false) {
                // The !! throws if locationUtil is null.
                locationOptionsDialog.configure(LocationOptionsDialog.MODE_PROVIDERS_DISABLED, locationUtil?.isRequired()!!)
            } else {
                // Reached when at least one of the two providers is enabled.
                locationOptionsDialog.configure(LocationOptionsDialog.MODE_ACQUIRING, locationUtil?.isRequired()!!)
            }
            // The link goes both ways: the fetcher receives the dialog, and the dialog receives
            // the fetcher.
            locationUtil?.setDialog(locationOptionsDialog)
            locationOptionsDialog.setLocationUtil(locationUtil!!)
            return locationOptionsDialog
        }
        return super.onCreateDialog(savedInstanceState)
    }

    /**
     * Only stored here; it takes effect the next time onCreateDialog runs.
     */
    fun setLocationUtil(locationUtil: LocationFetcher) {
        this.locationUtil = locationUtil
    }

    fun setLocationManager(locationManager: LocationManager) {
        this.locationManager = locationManager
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
