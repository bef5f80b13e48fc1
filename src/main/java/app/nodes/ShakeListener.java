/*
 * Turns accelerometer readings into the root view's device-shake actions: it fires when the total
 * acceleration exceeds 1.5 g and then ignores readings for three seconds.
 */
package app.nodes;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import app.util2.Logger;
import com.obsavio.android.container.RootView;

public class ShakeListener implements SensorEventListener {
    /**
     * Holds the time the cooldown ends, not the shake time; being static, it is shared by every
     * listener.
     */
    private static long lastShakeTime = 0;
    private final RootView rootView;

    public ShakeListener(RootView rootView) {
        this.rootView = rootView;
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    public void onSensorChanged(SensorEvent event) {
        if (System.currentTimeMillis() < lastShakeTime) return;

        double ax = event.values[0] / SensorManager.GRAVITY_EARTH;
        double ay = event.values[1] / SensorManager.GRAVITY_EARTH;
        double az = event.values[2] / SensorManager.GRAVITY_EARTH;

        // Example: a device at rest reads about 9.81 m/s² in total, which is 1.0 g; a total near
        // 15 m/s² gives about 1.53 g and fires.
        double acel = Math.sqrt(ax * ax + ay * ay + az * az);

        if (acel > 1.5) {
            Logger.debug("ShakeListener", "Shake listener activated.");
            lastShakeTime = System.currentTimeMillis() + 3000;
            rootView.getActionManager().runDeviceShakeActions(rootView);
        }
    }
}
