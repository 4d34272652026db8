/*
 * Maps impact data onto screen coordinates for drawing. It builds on the length and velocity
 * mapping of CoordsConverter and adds an end-of-line length, a depth-mark x position fixed at
 * construction, and smoothing, sharpening and amplification settings. Instances are compared with
 * Eq and copied with clone.
 */
package quarorex.PET;

import android.graphics.Rect;

public class ImpactDrawHelper extends CoordsConverter implements Cloneable
{
	private float mEndOfLine_m;
	private float mDepthMark_x;
	private int mSmoothing;
	private int mSharpning;
	private float mAmplification;
	
	public ImpactDrawHelper(Rect _rect, float minM, float maxM, float minVel, float maxVel, float endOfLineM, float depthMarkM, int smoothing, int sharpning, float amplification) {
		super(_rect, minM, maxM, minVel, maxVel);
		
		mEndOfLine_m = endOfLineM;
		// The depth mark is converted to a screen x once, here, and there is no setter, so only a
		// new instance changes it.
		mDepthMark_x = lengthToScreenX(depthMarkM);
		mSmoothing = smoothing;
		mSharpning = sharpning;
		mAmplification = amplification;
	}
	
	/**
	 * The converter's own mapping is compared through super.eq, then each of this class's settings
	 * except the derived depth-mark x.
	 */
	public boolean Eq(ImpactDrawHelper id) {
		return super.eq(id) && mEndOfLine_m == id.mEndOfLine_m && mSmoothing == id.mSmoothing && mSharpning == id.mSharpning && mAmplification == id.mAmplification;
	}
	
	int ValueToScreenY(float y, float MaxVal) {
		float fDirection = PreferencesUI.isDown() ? -1 : 1;
		// With y equal to MaxVal, relative_y is 0.45, so Y is 0.95 of the height, or 0.05 when
		// isDown() is set. y of 0 gives the middle, so any |y| up to MaxVal stays within 5% to 95%
		// of the height.
		double relative_y = (fDirection * (0.45 * (y/MaxVal)));
		return (int)(mRect.height() * (0.5 + relative_y));
	}
	

	@Override
	protected ImpactDrawHelper clone() {
		try {
			// Object.clone copies every field of this class, and they are all primitives, so
			// setters on the copy leave the original alone.
			return (ImpactDrawHelper) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}

	public void setEndOfLine_m(float endOfLine_m) {
		mEndOfLine_m = endOfLine_m;
	}
	public float getEndOfLine_m() {
		return mEndOfLine_m;
	}


	public int getEndOfLine_index()
	{
		return lengthToIndex(mEndOfLine_m);
	}


	public void setSmoothing(int smoothing) {
		mSmoothing = smoothing;
	}

	public int getSmoothing() {
		return mSmoothing;
	}
	

	public void setSharpning(int sharpning) {
		mSharpning = sharpning;
	}

	public int getSharpning() {
		return mSharpning;
	}
	
	public void setAmplification(float amplification) {
		mAmplification = amplification;
	}
	
	public float getAmplification() {
		return mAmplification;
	}
	
	public float getLengthMark_x() {
		return mDepthMark_x;
	}

}
