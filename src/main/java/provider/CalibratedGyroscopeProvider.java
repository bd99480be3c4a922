package provider;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

/**
 * Orientation from the calibrated gyroscope alone: each event's angular speed (rad/s) times the
 * time since the previous event is turned into a small rotation and added to the current one.
 * The orientation starts at identity, so the angles it gives are relative to how the device was
 * held when the provider started.
 */
public class CalibratedGyroscopeProvider extends OrientationProvider {
    private static final float NANOS_TO_SECONDS = 1.0e-9f;
    /** Below this speed (rad/s) the axis is not normalised, to avoid dividing by almost zero. */
    private static final float MIN_SPEED = 1.0e-9f;

    private final Quaternion step = new Quaternion();
    private final float[] rotationVector = new float[4];
    private long lastTimestamp;

    public CalibratedGyroscopeProvider(SensorManager sensorManager) {
        super(sensorManager);
        if (sensorManager != null) {
            Sensor gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
            if (gyroscope != null) sensors.add(gyroscope);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() != Sensor.TYPE_GYROSCOPE) return;
        if (lastTimestamp != 0) {
            float dt = (event.timestamp - lastTimestamp) * NANOS_TO_SECONDS;
            float axisX = event.values[0];
            float axisY = event.values[1];
            float axisZ = event.values[2];
            float speed = (float) Math.sqrt(axisX * axisX + axisY * axisY + axisZ * axisZ);
            if (speed > MIN_SPEED) {
                axisX /= speed;
                axisY /= speed;
                axisZ /= speed;
            }
            // A turn of angle a about a unit axis is (axis * sin(a/2), cos(a/2)).
            float halfAngle = speed * dt / 2f;
            float sin = (float) Math.sin(halfAngle);
            step.set(axisX * sin, axisY * sin, axisZ * sin, (float) Math.cos(halfAngle));
            synchronized (lock) {
                orientation.multiply(step);
                orientation.normalize();
                orientation.toRotationVector(rotationVector);
                SensorManager.getRotationMatrixFromVector(rotationMatrix, rotationVector);
            }
        }
        lastTimestamp = event.timestamp;
    }

    @Override
    public void stop() {
        super.stop();
        // A later start must not integrate over the time the provider was stopped.
        lastTimestamp = 0;
    }
}
