package unnamed;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Reports how fast the device is turning, from the gyroscope: the length of the angular speed
 * vector in radians per second (0.4 is a slow turn of about 23 degrees a second). A device
 * without a gyroscope never reports, so it always counts as still.
 */
public class MotionSensor implements SensorEventListener {

    public interface Listener {
        void onMotionChanged(MotionSensor sensor, double angle);
    }

    public final SensorManager sensorManager;
    public final Sensor gyroscope;
    public Listener listener;
    public boolean started;

    public MotionSensor(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        gyroscope = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void start() {
        if (!started && gyroscope != null) {
            started = sensorManager.registerListener(this, gyroscope, SensorManager.SENSOR_DELAY_UI);
        }
    }

    public void stop() {
        if (started) {
            sensorManager.unregisterListener(this);
            started = false;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (listener == null || event.values.length < 3) {
            return;
        }
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        listener.onMotionChanged(this, Math.sqrt(x * x + y * y + z * z));
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
