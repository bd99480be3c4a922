package provider;

/**
 * A rotation quaternion (x, y, z vector part, w scalar part). A new one is the identity.
 */
public class Quaternion {
    public float x;
    public float y;
    public float z;
    public float w = 1f;

    public Quaternion() {
    }

    public void set(float x, float y, float z, float w) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
    }

    public void set(Quaternion other) {
        set(other.x, other.y, other.z, other.w);
    }

    /**
     * Sets this to this * other (Hamilton product), which applies other after this in the
     * rotated frame: the way body-frame increments such as gyroscope steps are added.
     */
    public void multiply(Quaternion other) {
        float nx = w * other.x + x * other.w + y * other.z - z * other.y;
        float ny = w * other.y - x * other.z + y * other.w + z * other.x;
        float nz = w * other.z + x * other.y - y * other.x + z * other.w;
        float nw = w * other.w - x * other.x - y * other.y - z * other.z;
        set(nx, ny, nz, nw);
    }

    /**
     * Scales back to unit length, which integration slowly drifts away from.
     */
    public void normalize() {
        float length = (float) Math.sqrt(x * x + y * y + z * z + w * w);
        if (length > 0f) {
            set(x / length, y / length, z / length, w / length);
        }
    }

    /**
     * Writes (x, y, z, w), the form SensorManager.getRotationMatrixFromVector takes.
     */
    public void toRotationVector(float[] out) {
        out[0] = x;
        out[1] = y;
        out[2] = z;
        out[3] = w;
    }
}
