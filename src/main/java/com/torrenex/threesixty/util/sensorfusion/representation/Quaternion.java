package com.torrenex.threesixty.util.sensorfusion.representation;

/**
 * A rotation as the unit quaternion w + xi + yj + zk; the identity until set.
 */
public class Quaternion {
    private double w = 1;
    private double x;
    private double y;
    private double z;

    public void set(double w, double x, double y, double z) {
        this.w = w;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void set(Quaternion q) {
        set(q.w, q.x, q.y, q.z);
    }

    /**
     * Returns {yaw, pitch, roll} in radians (Z-Y-X order); yaw is the turn about the world's
     * vertical axis, in [-PI, PI].
     */
    public double[] toEulerAngles() {
        double yaw = Math.atan2(2 * (w * z + x * y), 1 - 2 * (y * y + z * z));
        double pitch = Math.asin(Math.max(-1, Math.min(1, 2 * (w * y - z * x))));
        double roll = Math.atan2(2 * (w * x + y * z), 1 - 2 * (x * x + y * y));
        return new double[]{yaw, pitch, roll};
    }
}
