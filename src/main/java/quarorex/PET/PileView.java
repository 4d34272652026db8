package quarorex.PET;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

//Component form which pile data is drawn and modified
public class PileView extends AppCompatImageView {

   private static final String TAG = "Quarorex";

   //Modifies pile data
   private Pile mPile;

   //Tracks progress of drawing pile data in multiple phases
   private Pile.DrawPhaseLock mPileDrawPhase;

   // Clipping region for the canvas
   private Rect mClipRect;

   //stores current display resolution
   private int m_dpi = 200;


   public PileView(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
   }


   public PileView(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   public PileView(Context context) {
      super(context);
   }


   /*
      Sets Pile object that modies and draws the data
 */
   public void setPile(Pile pile) {
      mPile = pile;
      //handle touch events from screen
      this.setOnTouchListener(
         new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
               // Touches are ignored until a pile is set; returning false lets the event pass on
               // to other handlers.
               if (mPile == null) return false;
               // The clip rect is refreshed first because a touch can arrive before the first
               // onDraw after a resize.
               CalcClipRect();
               return mPile.onTouch(view, event, mClipRect, m_dpi);
            }
         });
      // A newly set pile is drawn from the first phase, even when the view already showed another
      // pile.
      StartDrawing();
   }


   //calculates clip rectable again if view size changed
   private void CalcClipRect() {
      // The rect is rebuilt when the width or the height changes.
      if (mClipRect == null || mClipRect.width() != getWidth() || mClipRect.height() != getHeight()) {
         mClipRect = new Rect(0, 0, getWidth(), getHeight());
      }
   }


   /*
    Called to start drawing of pile data in multiple phases
    */
   public void StartDrawing() {
      if (mPile == null) return;
      Log.d(TAG, "StartDrawing()");
      setDrawingCacheEnabled(true); //enable drawing in buffer so partial graphics does not flas on the screen
      if (mPileDrawPhase == null) {
         // DrawPhaseLock is an inner class of Pile, so it stays bound to the pile set at the time
         // it was made; a later setPile reuses that lock through reset().
         mPileDrawPhase = mPile.new DrawPhaseLock();
      } else {
         mPileDrawPhase.reset();
      }
      super.invalidate(); //force redraw
   }


   //called when size of this component changes, start drawing again to the new size
   @Override
   protected void onSizeChanged(int w, int h, int oldw, int oldh) {
      // The old cache bitmap has the old size, so it is dropped before drawing restarts at the new
      // size.
      destroyDrawingCache();
      StartDrawing();
   }


   //system call to redraw
   @Override
   protected void onDraw(Canvas canvas) {
      CalcClipRect();
      if (mPile == null) {
         // Solid blue marks a view that has no pile yet.
         canvas.drawColor(0xFF0000FF);
         return;
      }
      if (mPileDrawPhase == null) {
         Log.e(TAG, "onDraw() pileDrawPhase is null");
         return;
      }
      // Each phase draws into the cached bitmap, so earlier phases stay on it and only the full
      // bitmap reaches the screen.
      Bitmap bitmap = getDrawingCache();
      Canvas cvs = new Canvas(bitmap);
      // The background is painted only once per drawing pass, in the CLEAR phase, and drawing then
      // moves to START at step 0.
      if (mPileDrawPhase.getPhase() == Pile.DrawPhase.CLEAR) {
         cvs.drawColor(PreferencesUI.getColors().background);
         mPileDrawPhase.set(Pile.DrawPhase.START, 0);
      }
      if (!mPileDrawPhase.isDone()) {
         mPile.draw(mPileDrawPhase, cvs, mClipRect, getResources().getDimensionPixelSize(R.dimen.myFontSize));
      }
      canvas.drawBitmap(bitmap, 0, 0, null);
      //force another redraw as long as pile is not fully draw
      if (!mPileDrawPhase.isDone()) {
         // Each call to onDraw draws one phase; invalidate schedules the next one until the pile
         // reports it is done.
         invalidate();
      }
   }


   //called after new size is set
   @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      // Takes whatever size the parent offers and ignores the measure mode, so wrap_content fills
      // the available space.
      setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
      DisplayMetrics metrics = getResources().getDisplayMetrics();
      // The dpi is read here so touch handling has the current density before the next touch
      // arrives.
      m_dpi = metrics.densityDpi;
      // Every measure pass restarts drawing from the first phase.
      StartDrawing();
   }
}
