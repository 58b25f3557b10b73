/*
 * Turns raw accelerometer readings into one onShake call by counting strong readings spaced in
 * time. The constructor registers at once, so readings that arrive before setOnShakeListener still
 * count, and a shake finished then resets the count without calling anything.
 */
package com.melsavio.copyandpaste;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Listens to the accelerometer from its creation until pause() and calls onShake when the phone
 * is shaken: SHAKE_COUNT strong movements, each within SHAKE_TIMEOUT ms of the one before. A
 * reading is strong when the acceleration is over FORCE_THRESHOLD times gravity; strong readings
 * closer than MOVE_GAP ms to the last counted one belong to the same movement.
 */
public class ShakeListener implements SensorEventListener {
	private static final float FORCE_THRESHOLD = 2.5f;
	private static final int SHAKE_COUNT = 3;
	private static final long MOVE_GAP = 100;
	private static final long SHAKE_TIMEOUT = 500;

	public interface OnShakeListener {
		public void onShake();
	}

	private SensorManager mSensorMgr;
	private OnShakeListener mShakeListener;
	private int mMoveCount = 0;
	private long mLastMove = 0;

	public ShakeListener(Context context) {
		mSensorMgr = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = mSensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (accelerometer != null) {
			// Without an accelerometer nothing is registered, and onShake never fires.
			mSensorMgr.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
		}
	}

	public void setOnShakeListener(OnShakeListener listener) {
		mShakeListener = listener;
	}

	public void pause() {
		mSensorMgr.unregisterListener(this);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0], y = event.values[1], z = event.values[2];
		// A phone at rest reads about 1 g. The reading (30, 0, 9.81) gives sqrt(900 + 96.2) / 9.81
		// ≈ 3.22 g, which counts.
		double gForce = Math.sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH;
		// Event timestamps are in nanoseconds; dividing by 1,000,000 gives ms to compare with
		// MOVE_GAP and SHAKE_TIMEOUT.
		long now = event.timestamp / 1000000;
		// The gap check applies only once a movement is counted, so the first strong reading
		// always counts.
		if (gForce < FORCE_THRESHOLD || (mMoveCount > 0 && now - mLastMove < MOVE_GAP)) {
			return;
		}
		// Strong readings at 2000, 2150 and 2300 ms are 150 ms apart, over 100 and under 500. The
		// count reaches 3 at 2300 and fires. A gap over 500 ms starts again from 1.
		if (now - mLastMove > SHAKE_TIMEOUT) {
			mMoveCount = 0;
		}
		mMoveCount++;
		mLastMove = now;
		if (mMoveCount >= SHAKE_COUNT) {
			// The count is reset before the callback, so the next shake needs three new movements.
			mMoveCount = 0;
			if (mShakeListener != null) {
				mShakeListener.onShake();
			}
		}
	}
}
