/*
 * A button drawn with a minus sign on its left and a plus sign on its right. A touch that goes
 * down on the left half reports -1 to the listener, and one on the right half reports +1. Other
 * touch actions are consumed without effect, so each press gives exactly one onChange call.
 */
package quarorex.PET;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatButton;

public class NumberSelector extends AppCompatButton
{
	public interface INumberSelectorListener {
		public void onChange(int direction);
	}

	private INumberSelectorListener mOnNumberSelectorListener;
    private Rect mDrawRect = new Rect();
	private Paint mPaint = new Paint();

	public NumberSelector(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	}

	public NumberSelector(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NumberSelector(Context context) {
		super(context);
	}

	public void setListener(INumberSelectorListener onNumberSelectorListener) {
		mOnNumberSelectorListener = onNumberSelectorListener;		
	}

	@Override
	protected void onDraw(Canvas canvas) {
	    super.onDraw(canvas);
	    getDrawingRect(mDrawRect);
	    // For a height of 90: sideWidth 30, padding 30, center 15, half 45. The minus runs x 30 to
	    // 60 at y 45. The plus runs from right-30 to right-60 at y 45, with its vertical stroke at
	    // right-45 from y 30 to 60.
	    int sideWidth = mDrawRect.height() / 3;
	    int padding = (mDrawRect.height() - sideWidth) / 2; 
	    int center = sideWidth / 2;
	    int half = mDrawRect.height() / 2;
	    mPaint.setColor(PreferencesUI.getUseLightColors() ? Color.DKGRAY : Color.YELLOW);
	    mPaint.setStyle(Paint.Style.STROKE);
	    mPaint.setStrokeWidth(5);

	    // The platform's default button drawable is stretched over the whole view first, so the
	    // sign strokes land on top of it.
	    Drawable d = getResources().getDrawable(android.R.drawable.btn_default, PETApplication.getContext().getTheme());
	    d.setBounds(mDrawRect);
	    d.draw(canvas); 
	    
	    // Minus sign on the left
	    canvas.drawLine(padding, half, padding + sideWidth, half, mPaint);
	    
	    // Horizontal stroke of the plus sign on the right
	    canvas.drawLine(mDrawRect.right-padding, half, mDrawRect.right-padding-sideWidth, half, mPaint);
	    
	    // Vertical stroke of the plus sign
	    canvas.drawLine(mDrawRect.right-padding-center, padding, mDrawRect.right-padding-center, mDrawRect.height()-padding, mPaint);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) { 
		float x = event.getX();
	    switch (event.getAction()) { 
	    case MotionEvent.ACTION_DOWN: 
	    	// With no listener the press is still consumed but changes nothing.
	    	if(mOnNumberSelectorListener == null) return true;
	    	if(x < getWidth() / 2.0f) {
	    		mOnNumberSelectorListener.onChange(-1);
	    	} else {
	    		mOnNumberSelectorListener.onChange(1);
	    	}
	    	break;
	    }
	    // Returning true for every event keeps the rest of the gesture coming to this view.
	    return true; 
	}


}
