/*
 * Lays out its visible children as a grid of equal cells, each as big as the largest child.
 * onMeasure() stores that cell size in mMaxWidth and mMaxHeight, and onLayout() reuses and may
 * shrink those fields, so it relies on a measure pass having run first. onLayout() searches for a
 * column count and padding that let all rows fit the height, lowering the gap first, then
 * shrinking cells a pixel at a time and applying the total shrink as a view scale.
 */
package quarorex.PET;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class AutoGridLayout extends ViewGroup
{
    private int mMaxWidth;
    private int mMaxHeight;

    public AutoGridLayout(Context context)
    {
        super(context);
    }

    public AutoGridLayout(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public AutoGridLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int numChildren = getChildCount();

        // Reset each pass, because onLayout() lowers these fields when it shrinks cells.
        mMaxHeight = 0;
        mMaxWidth = 0;

        for (int i = 0; i < numChildren; i++)
        {
            final View child = getChildAt(i);
            if (child.getVisibility() != GONE)
            {
                measureChild(child, widthMeasureSpec, heightMeasureSpec);
                mMaxWidth = Math.max(mMaxWidth, child.getMeasuredWidth());
                mMaxHeight = Math.max(mMaxHeight, child.getMeasuredHeight());
            }
        }

        mMaxHeight = Math.max(mMaxHeight, getSuggestedMinimumHeight());
        mMaxWidth = Math.max(mMaxWidth, getSuggestedMinimumWidth());

        // The requested size is a single cell; resolveSizeAndState() fits it to the parent's
        // constraints.
        int actualWidth = resolveSizeAndState(mMaxWidth, widthMeasureSpec, 0);
        int actualHeight = resolveSizeAndState(mMaxHeight, heightMeasureSpec, 0);
        setMeasuredDimension(actualWidth, actualHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        // The right and bottom edges are exclusive, so l=0, r=100 gives a width of 100.
        final float layoutWidth = r - l;
        final float layoutHeight = b - t;

        int numChildren = 0;
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++)
            if (getChildAt(i).getVisibility() != GONE)
                numChildren++;

        // Nothing visible to lay out
        if (numChildren == 0)
            return;

        boolean foundLayout = false;
        // Trial horizontal gap, starting at a twentieth of the width and lowered to about a
        // hundredth before cells shrink.
        float hPadding = layoutWidth / 20; // Temporary to determine column count
        float scaleFactorWidth = 1, scaleFactorHeight = 1;
        int children_in_row = 0;
        int hPadd = 0, vPadd = 0; // Final padding values
        while (!foundLayout)
        {
            // Columns that fit with the trial padding; e.g. width 400, cells 80, padding 20 gives
            // 4 columns. A cell wider than that still gets one column.
            children_in_row = Math.max(1, (int) (layoutWidth / (mMaxWidth + hPadding)));
            int children_in_column = (int) Math.ceil((float) numChildren / children_in_row);

            int emptySlots = (children_in_row*children_in_column) - numChildren; // how many empty slots in the array?
            // Drops columns that a row-by-row fill would leave empty; e.g. 5 children in 4 columns
            // give 2 rows with 3 empty slots, so 3 / 2 = 1 column goes, leaving 3 columns by 2
            // rows.
            int columnsToRemove = emptySlots / children_in_column; // how many entire columns can be removed?
            children_in_row -= columnsToRemove;

            // Spreads the spare space evenly into gaps before, between and after the cells: width
            // 400 and 3 cells of 80 give (400 - 240) / 4 = 40.
            hPadd = (int) Math.max(0, (layoutWidth - mMaxWidth * children_in_row) / (children_in_row+1));
            vPadd = (int) Math.max(0, (layoutHeight - mMaxHeight * children_in_column) / (children_in_column+1));

            if ((mMaxHeight * children_in_column) <= layoutHeight)
            {
                foundLayout = true;
                break;
            }

            // Step 1: try to reduce horizontal padding
            if (hPadding > layoutWidth / 100)
            {
                hPadding -= 1;
            }
            else
            {
                // Items won't fit, scale them down
                mMaxWidth -= 1;
                // Each step multiplies in new size over old size, so the product equals the
                // current size over the original; 100 shrunk to 98 gives 99/100 * 98/99 = 0.98.
                scaleFactorWidth *= (mMaxWidth) / (float)(mMaxWidth+1);
                mMaxHeight -= 1;
                scaleFactorHeight *= (mMaxHeight) / (float)(mMaxHeight+1);
            }
        }

        int requiredColumn = 0, requiredRow = 0;
        for (int i = 0; i < childCount; i++)
        {
            final View child = getChildAt(i);
            if (child.getVisibility() != GONE)
            {
                // Cells sit one gap plus one cell apart; with gap 40 and cell 80, column 2 starts
                // at 40 + 2 * 120 = 280.
                int childLeft = hPadd + requiredColumn * (mMaxWidth + hPadd);
                int childTop = vPadd + requiredRow * (mMaxHeight + vPadd);
                child.setScaleX(scaleFactorWidth);
                child.setScaleY(scaleFactorHeight);
                child.layout(childLeft, childTop, childLeft + mMaxWidth, childTop + mMaxHeight);
                requiredColumn++;
                if (requiredColumn >= children_in_row)
                {
                    requiredColumn = 0;
                    requiredRow++;
                }
            }
        }
    }

    @Override
    public boolean shouldDelayChildPressedState()
    {
        // Not a scrolling container, so children show their pressed state without delay.
        return false;
    }
}
