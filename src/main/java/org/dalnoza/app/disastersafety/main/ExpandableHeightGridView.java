/*
 * A GridView that, while expanded is true, measures itself against the largest AT_MOST height so
 * that every row is laid out. It then stores the measured height in its layout params. While
 * expanded is false it measures like a normal GridView. setExpanded only changes the flag, and the
 * new mode applies from the next measure pass.
 */
package org.dalnoza.app.disastersafety.main;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.GridView;

public class ExpandableHeightGridView extends GridView
{

    /**
     * The default is false, so the view behaves as a plain GridView until setExpanded(true) is
     * called.
     */
    public boolean expanded = false;
    
    public ExpandableHeightGridView(Context context, AttributeSet attrs)
    {
        super(context,attrs);
    
    }

    public boolean isExpanded()
    {
        return expanded;
    }

    
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        if (isExpanded())
        {
            // Calculate entire height by providing a very large height hint.
            // View.MEASURED_SIZE_MASK represents the largest height possible.
            int expandSpec = MeasureSpec.makeMeasureSpec(MEASURED_SIZE_MASK,
                                                         MeasureSpec.AT_MOST);
            super.onMeasure(widthMeasureSpec, expandSpec);

            ViewGroup.LayoutParams params = getLayoutParams();
            // Writing the full height into the layout params makes the parent keep giving the grid
            // that height. This needs the view to have layout params, which it gets once attached
            // to a parent.
            params.height = getMeasuredHeight();
        }
        else
        {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
    
    public void setExpanded(boolean expanded)
    {
        this.expanded = expanded;
    } 
}
