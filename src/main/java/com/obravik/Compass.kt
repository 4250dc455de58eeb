/*
 * Turns accelerometer and magnetometer readings into a compass heading. start() registers this
 * object for both sensors at game rate, and stop() unregisters it. Between the two, each
 * onSensorChanged call smooths the matching reading into gravity or geomagnetic, rebuilds the
 * rotation matrix from both, and passes the azimuth to the listener set by setListener. The two
 * filtered arrays are shared across events, so a heading comes out only when the platform accepts
 * the current pair as a rotation.
 */
package com.obravik

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

/**
 * Reads the accelerometer and magnetic field between start() and stop() and reports the heading
 * in degrees (0 until 360, 0 = north) to the listener.
 */
class Compass(context: Context) : SensorEventListener {
    interface CompassListener {
        fun onNewAzimuth(azimuth: Float)
    }

    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val gravity = FloatArray(3)
    private val geomagnetic = FloatArray(3)
    /**
     * rotation is the 3x3 matrix that getRotationMatrix fills; orientation receives azimuth, pitch
     * and roll in radians.
     */
    private val rotation = FloatArray(9)
    private val orientation = FloatArray(3)
    private var listener: CompassListener? = null

    fun setListener(listener: CompassListener) {
        this.listener = listener
    }

    fun start() {
        for (type in intArrayOf(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD)) {
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(type), SensorManager.SENSOR_DELAY_GAME)
        }
    }

    fun stop() {
        sensorManager.unregisterListener(this)
    }

    override fun onSensorChanged(event: SensorEvent) {
        // Low-pass filter: each reading moves the kept value only 3% of the way.
        val kept = if (event.sensor.type == Sensor.TYPE_ACCELEROMETER) gravity else geomagnetic
        // With ALPHA 0.97, a kept value of 0 and a reading of 10 become 0.3 after one event;
        // closing half of any gap takes about 23 events (0.97^23 ≈ 0.5).
        for (i in 0..2) kept[i] = ALPHA * kept[i] + (1 - ALPHA) * event.values[i]
        // getRotationMatrix returns false when the two vectors cannot form a rotation, such as
        // while gravity is still tiny; no heading is sent then.
        if (SensorManager.getRotationMatrix(rotation, null, gravity, geomagnetic)) {
            SensorManager.getOrientation(rotation, orientation)
            // orientation[0] runs from -π to π; adding 360 and taking the remainder maps -90° to
            // 270° and leaves 90° as 90°.
            val degrees = Math.toDegrees(orientation[0].toDouble()).toFloat()
            listener?.onNewAzimuth((degrees + 360) % 360)
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    private companion object {
        const val ALPHA = 0.97f
    }
}
