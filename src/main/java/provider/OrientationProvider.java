package provider;

import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the device orientation up to date from sensor events while started. Subclasses pick the
 * sensors and update the orientation in onSensorChanged. Readers may be on another thread (the GL
 * thread), so the orientation is only touched while holding {@link #lock}.
 */
public abstract class OrientationProvider implements SensorEventListener {
    protected final Object lock = new Object();
    protected final SensorManager sensorManager;
    protected final List<Sensor> sensors = new ArrayList<>();
    /** Current orientation; identity until the first events arrive. */
    protected final Quaternion orientation = new Quaternion();
    /** The same orientation as a 3x3 rotation matrix (device to reference frame). */
    protected final float[] rotationMatrix = new float[]{1f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f};
    private boolean listening;

    protected OrientationProvider(SensorManager sensorManager) {
        this.sensorManager = sensorManager;
    }

    /**
     * Registers for the sensors. Events come on the calling thread's looper if it has one (Scene
     * starts the provider on its own sensor thread on some devices), else on the main thread.
     */
    public void start() {
        if (listening || sensorManager == null) return;
        Looper looper = Looper.myLooper();
        Handler handler = looper != null ? new Handler(looper) : null;
        for (Sensor sensor : sensors) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME, handler);
        }
        listening = true;
    }

    public void stop() {
        if (!listening) return;
        sensorManager.unregisterListener(this);
        listening = false;
    }

    /** Copies the current orientation into out. */
    public void getQuaternion(Quaternion out) {
        synchronized (lock) {
            out.set(orientation);
        }
    }

    /**
     * Writes azimuth, pitch and roll in radians to angles[0..2], as SensorManager.getOrientation
     * computes them from the current rotation matrix.
     */
    public void getEulerAngles(float[] angles) {
        synchronized (lock) {
            SensorManager.getOrientation(rotationMatrix, angles);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
