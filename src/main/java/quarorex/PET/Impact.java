/*
 * Holds one recorded impact as raw integer samples: preTrigger samples before the trigger, the
 * trigger sample, then postTrigger samples. CalcScreensPointsIfNeeded turns them into a screen
 * polyline by integration, bias removal, amplification, sharpening and smoothing. It caches the
 * result until the drawing settings change. draw, drawEOL, HitTest, GuessDepth and DistanceToBlow
 * all read that polyline. writeWithTag and read move the samples to and from a binary stream as
 * 16-bit values.
 */
package quarorex.PET;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;

import java.io.IOException;
import java.util.Arrays;

public class Impact {
	private int[] mSamples;
	private int mPreTrigger;
	private int mPostTrigger;
	/**
	 * Null until first computed; rebuilt whenever the helper differs from CachedImpactDrawHelper.
	 */
	private PointF[] mPoly = null;
	private ImpactDrawHelper CachedImpactDrawHelper = null;
	private PointF mEOL = new PointF(0, 0);
	/**
	 * Samples per polyline point, used to map between the two index ranges.
	 */
	private float mPolyIndexToSamplesIndex;
	
	/**
	 * Last polyline point in screen coordinates, (0,0) until the polyline is first computed.
	 */
	protected PointF getEOL() {
		return mEOL;
	}

	public Impact(int A[], int triggerIndex, int preTrigger, int postTrigger) {
		create(A, triggerIndex, preTrigger, postTrigger);
	}

	public Impact(FileBinaryInputStream fb) throws IOException {
		read(fb);
	}

	public Impact(int preTrigger, int postTrigger) {
		// One slot per sample from preTrigger before the trigger to postTrigger after it, so 100
		// and 400 give 501 zeroed slots.
		mSamples = new int[preTrigger + postTrigger + 1];
		mPreTrigger = preTrigger;
		mPostTrigger = postTrigger;
	}

	private class floatPair {
		float a;
		float b;
	}

	private void PreTriggerCorrection(float[] v) {
		if (v.length == 0)
			return;
		// Shifts the wave to start at zero, then subtracts a ramp rising from zero toward the
		// average: four values averaging 8 lose 0, 2, 4 and 6.
		VectorUtils.Add(v, -v[0]);
		float avg = VectorUtils.Average(v);
		for (int i = 0; i < v.length; ++i)
			v[i] -= avg * i / v.length;
	}

	private floatPair CalcShiftRotate(float[] values, int left, int count) {
		floatPair res = new floatPair();
		res.a = res.b = 0;
		// With no points the line is zero, so the bias step subtracts nothing.
		if (count <= 0) {
			return res;
		}
		int right = left + count - 1;
		float sumX = 0;
		float sumY = 0;
		for (int i = left; i <= right; ++i) {
			// The square root spreads the picks toward the right end. With left 0 and right 100, i
			// = 25 already picks j = 50, so about three quarters of the picks fall in the right
			// half and weigh more in the fit.
			int j = (int) (left + (right - left) * Math.sqrt(1.0f * (i - left) / (right - left)));
			sumX += j;
			sumY += values[j];
		}
		sumX /= count;
		sumY /= count;
		float sumXY = 0;
		float sumXX = 0;
		for (int i = left; i <= right; ++i) {
			int j = (int) (left + (right - left) * Math.sqrt(1.0f * (i - left) / (right - left)));
			float t = j - sumX;
			sumXY += t * (values[j] - sumY);
			sumXX += t * t;
		}
		// Least-squares slope a and intercept b of values[j] against j over those picks.
		res.a = sumXY / sumXX;
		res.b = sumY - res.a * sumX;
		return res;
	}

	private void Sharpen(float[] values, int level) {
		if (level == 0)
			return;
		for (int i = 0; i < values.length; ++i) {
			float t = 0;
			try {
				// Raises the magnitude to 1 + 0.2 * level and keeps the sign. At level 1, 100
				// becomes about 251, while values below 1 shrink.
				t = (float) Math.pow(Math.abs(values[i]), 1 + 0.2 * level);
			} catch (RuntimeException e) {

			}
			if (values[i] > 0)
				values[i] = t;
			else
				values[i] = -t;
		}
	}

	protected void CalcScreensPointsIfNeeded(ImpactDrawHelper Helper) {
		// Recomputes only when no polyline exists or the helper differs from the cached copy.
		if (CachedImpactDrawHelper != null && mPoly != null && CachedImpactDrawHelper.Eq(Helper))
			return;
		// A copy is kept, so a later change to the caller's helper is seen as a change.
		CachedImpactDrawHelper = Helper.clone();
		// The end of line is an index relative to the trigger, so adding mPreTrigger makes it an
		// array index, capped at the last sample.
		int lenghtOfPoly = Math.min(Helper.getEndOfLine_index() + mPreTrigger, mSamples.length - 1);
		// values extend 2 m past the end of line
		int lenghtOfValues = Math.min(lenghtOfPoly + Helper.lengthToIndex(2), mSamples.length - 1);
		// The extra samples take part in integration, fitting and smoothing but are never drawn.
		float[] values = new float[lenghtOfValues];
		for (int i = 0; i < values.length; ++i)
			values[i] = mSamples[i];

		VectorUtils.Integrate(values);
		// get middle line
		int left = Helper.lengthToIndex(Helper.getPreTrigger_m() + 3);
		// A line is fitted to the samples from left onward, then subtracted from the whole wave.
		floatPair ShiftRotate = CalcShiftRotate(values, left, values.length - left - 1);
		// remove bias
		for (int i = 0; i < values.length; ++i)
			values[i] -= ShiftRotate.a * i + ShiftRotate.b;
		// Only the stretch from the trigger to the end of line is amplified.
		VectorUtils.Amplify(values, Math.min(mPreTrigger, values.length - 1), Math.min(Helper.getEndOfLine_index() + mPreTrigger,
				values.length - 1), Helper.getAmplification());
		Sharpen(values, Helper.getSharpning());

		// The window grows with the sample rate: smoothing 2 at 50000 Hz gives round(12.5) = 13.
		VectorUtils.Smooth(values, Math.round(Helper.getSmoothing() * 2 * (Helper.getSampleRate_Hz() / 16000f)));
		PreTriggerCorrection(values);

		// The largest magnitude sets the vertical scale, so the wave fills the height whatever its
		// size.
		float scale = VectorUtils.GetMaxAbs(values);

		// One point per five pixels, so 1000 pixels give 200 points. The rect must be at least 5
		// pixels wide for mEOL to have a last point.
		int maxIndex = Helper.getRect().width() / 5;
		mPoly = new PointF[maxIndex];

		mPolyIndexToSamplesIndex = lenghtOfPoly * 1.0f / maxIndex;
		for (int i = 0; i < maxIndex; ++i) {
			// Point i takes sample lenghtOfPoly*i/maxIndex, and x is measured from the trigger so
			// the trigger sits at zero.
			int j = lenghtOfPoly * i / maxIndex;
			mPoly[i] = new PointF(Helper.indexToScreenX(j - mPreTrigger), Helper.ValueToScreenY(values[j], scale));
		}
		mEOL = mPoly[maxIndex - 1];
	}

	/**
	 * Needs a polyline from an earlier draw. It returns the sample index of the extreme point
	 * between the two bounds, in the direction the wave is drawn.
	 */
	protected int GuessDepth(int leftIndex, int rightIndex) {
		Assert.assertNotNull(mPoly);
		Assert.assertTrue(leftIndex >= 0);
		Assert.assertTrue(leftIndex < rightIndex);
		// With 2.5 samples per point, sample bounds 10 and 50 become point bounds 4 and 20.
		int ileftIndex = Math.max(0, (int) (leftIndex / mPolyIndexToSamplesIndex));
		int irightIndex = Math.min((int) (rightIndex / mPolyIndexToSamplesIndex), mPoly.length - 1);
		Assert.assertTrue(ileftIndex < irightIndex);

		int res = irightIndex;
		boolean IsDown = PreferencesUI.isDown();
		// The lowest point on the screen when the wave is drawn down, the highest when up; the
		// default stays irightIndex only if no point is found.
		float extrymun = IsDown ? 0 : Float.MAX_VALUE;

		for (int i = ileftIndex; i < irightIndex; ++i) {
			if (IsDown) {
				if (mPoly[i].y > extrymun) {
					extrymun = mPoly[i].y;
					res = i;
				}
			} else {
				if (mPoly[i].y < extrymun) {
					extrymun = mPoly[i].y;
					res = i;
				}
			}
		}
		// Point 12 at 2.5 samples per point gives sample 30.
		return (int) (res * mPolyIndexToSamplesIndex);
	}

	public void draw(Canvas canvas, Paint paint, ImpactDrawHelper Helper, int step) {
		CalcScreensPointsIfNeeded(Helper);
		Path path = new Path();
		path.moveTo(mPoly[0].x, mPoly[0].y);
		int len = mPoly.length;
		// A step above 1 skips points for speed. The first point is always drawn; the last only
		// when step divides len - 1.
		for (int i = 1; i < len; i += step)
			path.lineTo(mPoly[i].x, mPoly[i].y);
		paint.setStyle(Paint.Style.STROKE);
		paint.setAntiAlias(false);
		canvas.drawPath(path, paint);
	}

	public void draw(Canvas canvas, Paint paint, ImpactDrawHelper Helper) {
		draw(canvas, paint, Helper, 1);
	}

	public void drawEOL(Canvas canvas, ImpactDrawHelper Helper, boolean val) {
		CalcScreensPointsIfNeeded(Helper);
		float x = mPoly[mPoly.length - 1].x;
		Paint paint = new Paint();
		paint.setColor(PreferencesUI.getColors().HighlightFont);
		paint.setStyle(Paint.Style.STROKE);
		Rect screenRect = Helper.getRect();
		// The full-height line is drawn only when val is set. The square around the end point, of
		// half-size one 25th of the height, is always drawn.
		if (val) {
			paint.setStrokeWidth(2);
			canvas.drawLine(x, screenRect.top, x, screenRect.bottom, paint);
		}
		paint.setStrokeWidth(8);
		x = mPoly[mPoly.length - 1].x;
		float y = mPoly[mPoly.length - 1].y;
		float r = screenRect.height() / 25f;
		canvas.drawRect(x - r, y - r, x + r, y + r, paint);
	}

	private float Sqr(float a) {
		return a * a;
	}

	public float HitTest(float x, float y) {
		// Before any polyline exists, a huge distance means nothing is hit.
		if (mPoly == null)
			return 1E20f;
		float result = Globals.LargeNumber;
		int len = mPoly.length;
		for (int i = 0; i < len; ++i) {
			// Measures to the nearest polyline point, not to the segments between points. Squares
			// are compared, and only the smallest is rooted.
			float t = Sqr(x - mPoly[i].x) + Sqr(y - mPoly[i].y);
			if (t == 0)
				return 0;
			if (t < result)
				result = t;
		}
		return (float) Math.sqrt(result);
	}

	public int Size() {
		return mSamples.length;
	}

	public int getPostTrigger() {
		return mPostTrigger;
	}

	public int getPreTrigger() {
		return mPreTrigger;
	}

	public void writeWithTag(int impactID, FileBinaryOutputStream fb) throws IOException {
		fb.writeTag(impactID);
		// The pre-trigger count is stored negated, and read negates it back.
		fb.writeInt16(-mPreTrigger);
		fb.writeInt16(mPostTrigger);
		for (int j : mSamples)
			fb.writeInt16(j);
	}

	public void read(FileBinaryInputStream fb) throws IOException {
		mPreTrigger = -fb.readInt16();
		mPostTrigger = fb.readInt16();
		// The sample count comes from the two header values, so they must match what writeWithTag
		// stored.
		mSamples = new int[mPreTrigger + mPostTrigger + 1];
		for (int i = 0; i < mPreTrigger + mPostTrigger + 1; ++i)
			mSamples[i] = fb.readInt16();
	}

	private void create(int[] A, int triggerIndex, int preTrigger, int postTrigger) {
		mSamples = new int[preTrigger + postTrigger + 1];
		// Copies A from triggerIndex - preTrigger to triggerIndex + postTrigger. Trigger 500 with
		// 100 and 400 takes A[400..900], which must all exist.
		for (int i = 0; i < mSamples.length; ++i)
			mSamples[i] = A[i + triggerIndex - preTrigger];
		mPreTrigger = preTrigger;
		mPostTrigger = postTrigger;
	}

	public int get(int i) {
		return mSamples[i];
	}

	protected void set(int i, int value) {
		mSamples[i] = value;
	}

	public boolean isTooStrong() {
		// Only the negative side is tested, against a limit near the 16-bit minimum of -32768.
		for (int v : mSamples)
			if (v < -30000) // int(short) is to strong
				return true;
		return false;
	}

	public boolean isGoodTrigger(double SampleRate_HZ) {
		// Uses the first 2 * mPreTrigger samples, so mPostTrigger must be at least mPreTrigger -
		// 1.
		int size = mPreTrigger * 2;
		float[] Energy = new float[size];
		Energy[0] = mSamples[0];
		for (int i = 1; i < size; ++i)
			Energy[i] = Energy[i - 1] + mSamples[i] - Energy[0];

		VectorUtils.Smooth(Energy, 2);
		// L and R are the nearest points on either side, starting two samples from the trigger,
		// whose sum reaches 20% of the sum at the trigger.
		double threshold = Energy[mPreTrigger] * 0.2; // 20% energy point

		int L;
		for (L = mPreTrigger - 2; L >= 0; --L)
			if (!(Energy[L] < threshold))
				break;

		int R;
		for (R = mPreTrigger + 2; R < size; ++R)
			if (!(Energy[R] < threshold))
				break;
		double lengthOfImpact = R - L;

		// Compares the part before the trigger with half the window; 1 means centred.
		double pos = 2 * (mPreTrigger - L) / (lengthOfImpact - 0.01);
		double lengthOfImpact_sec = lengthOfImpact / SampleRate_HZ;
		// At 50000 Hz, 18 to about 59 samples pass. For example, L 80, R 120 and mPreTrigger 100
		// give 40 samples, 0.8 ms and pos about 1.0.
		if (lengthOfImpact_sec < 0.00036f || lengthOfImpact_sec > 0.0011875f)
			return false;

		if (pos < .525f || pos > 1.5f)
			return false;

		return true;
	}

	/**
	 * @return sum of vertical screen distances between the shape of other and
	 *         this shape
	 */
	public float DistanceToBlow(Impact other, ImpactDrawHelper Helper) {
		// Both polylines come from the same helper, so they have the same point count; every third
		// point is compared.
		CalcScreensPointsIfNeeded(Helper);
		other.CalcScreensPointsIfNeeded(Helper);
		int len = mPoly.length;
		float res = 0;
		for (int i = 0; i < len; i += 3) {
			res += Math.abs(mPoly[i].y - other.mPoly[i].y);
		}
		return res;
	}

	private boolean eq(double a, double b) {
		return Math.abs(a - b) < 1e-6;
	}

	public boolean equals(Impact other) {
		if (other == null)
			return false;
		// The end-of-line point is compared too, so impacts with equal samples can differ when
		// they were drawn with different settings.
		if (!eq(mEOL.x, other.mEOL.x)) {
			return false;
		}
		if (!eq(mEOL.y, other.mEOL.y)) {
			return false;
		}
		if (mPostTrigger != other.mPostTrigger) {
			return false;
		}
		if (mPreTrigger != other.mPreTrigger) {
			return false;
		}
		if (!Arrays.equals(mSamples, other.mSamples)) {
			return false;
		}
		return true;
	}
}
