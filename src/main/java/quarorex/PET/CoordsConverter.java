package quarorex.PET;

import android.graphics.Rect;

/*******************************************************************************
 * 
 * For converting to/from coordinate systems for: time (displayed by
 * oscilloscope-like part), length along pile in meters and screen coordinates,
 * when displayed vertically aligned wave and pile's sketch. Note - it doesn't
 * know anything e.g about marks, but just prepares data for rendering and
 * aligning the wave with the pile sketch.
 ******************************************************************************/

public class CoordsConverter {
	
	protected float mSampleRate_Hz;
	protected float mPreTrigger_m;
	protected float mScale_m;
	protected float mVelocity_mps;
	protected Rect mRect;
	
	public CoordsConverter(Rect rect, float pretrigger_m, float scale_m, float velocity_mps, float sampleRate_Hz) {
		super();
		mRect = rect;
		mPreTrigger_m = pretrigger_m;
		mScale_m = scale_m;
		mVelocity_mps = velocity_mps;
		mSampleRate_Hz = sampleRate_Hz;
	}
	
	public void setRect(Rect rect) {
		mRect = rect;
	}
	
	public Rect getRect() {
		return mRect;
	}
	
	public void setPreTrigger_m(float value) {
		mPreTrigger_m = value;
	}

	public float getPreTrigger_m() {
		return mPreTrigger_m;
	}


	public void setScale_m(float value) {
		mScale_m = value;
	}
	
	public float getScale_m(){
		return mScale_m;
	}
	
	public void setVelocity_mps(float value) {
		mVelocity_mps = value;
	}
	
	public float getVelocity_mps() {
		return mVelocity_mps;
	}

	public void setSampleRate_Hz(float value) {
		mSampleRate_Hz = value;
	}
	
	public float getSampleRate_Hz() {
		return mSampleRate_Hz;
	}
	
	/*
	 * Convert seconds to screen x-coordinate
	 */
	public float timeToScreenX(float time_s) {
		Assert.assertTrue(mVelocity_mps > 0);
		// Echo time covers the path down and back, so length is half the distance: 2 ms at 4000
		// m/s gives 4 m.
		float length_m = time_s*mVelocity_mps/2;			// time * velocity / 2
		return lengthToScreenX(length_m);
	}
	
	public float lengthToScreenX(float length_m) {
		Assert.assertTrue(mPreTrigger_m > 0);
		Assert.assertTrue(mScale_m > 0);
		// Maps [-pretrigger, scale] metres linearly onto [left, right]; with pretrigger 1 m, scale
		// 9 m and width 100 px, 0 m lands 10 px from the left.
		return Utils.mapRange(length_m, -mPreTrigger_m, mScale_m, mRect.left, mRect.right);
	}

	
	public int lengthToIndex(float length_m) {
		Assert.assertTrue(mVelocity_mps > 0);
		Assert.assertTrue(mSampleRate_Hz > 0);
		// Inverse of indexToLength_m, rounded to the nearest sample: 4 m at 4000 m/s and 50 kHz
		// gives index 100.
		return Math.round(length_m*2/mVelocity_mps*mSampleRate_Hz);
	}
	
	public float indexToLength_m(int index) {
		Assert.assertTrue(mVelocity_mps > 0);
		Assert.assertTrue(mSampleRate_Hz > 0);
		return index/mSampleRate_Hz*mVelocity_mps*0.5f;
	}
	

	public float indexToScreenX(int index) {
		Assert.assertTrue(mSampleRate_Hz > 0);
		Assert.assertTrue(mVelocity_mps > 0);
		return timeToScreenX(index/mSampleRate_Hz);
	}

	public float screenXToLength_m(float x) {
		Assert.assertTrue(mPreTrigger_m > 0);
		Assert.assertTrue(mScale_m > 0);
		return Utils.mapRange(x, mRect.left, mRect.right, -mPreTrigger_m, mScale_m);
	}
	
	/**
	 * Rect is compared by reference, so an equal but separate Rect counts as different.
	 */
	public boolean eq(CoordsConverter c) {
		return (mRect == c.mRect && mPreTrigger_m == c.mPreTrigger_m && mScale_m == c.mScale_m && mVelocity_mps == c.mVelocity_mps && mSampleRate_Hz == c.mSampleRate_Hz);
	}
}
