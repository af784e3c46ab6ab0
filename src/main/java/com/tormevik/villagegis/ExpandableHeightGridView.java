/*
 * A GridView that, after setExpanded(true), measures itself tall enough to show every row instead
 * of scrolling, and writes that height into its layout params; when not expanded it measures like
 * a plain GridView.
 */
package com.tormevik.villagegis;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.GridView;

public class ExpandableHeightGridView extends GridView {
	
	boolean expanded = false;
	
	public ExpandableHeightGridView(Context context) {
	   super(context);
	}
	
	public ExpandableHeightGridView(Context context, AttributeSet attrs) {
	   super(context, attrs);
	}

	public ExpandableHeightGridView(Context context, AttributeSet attrs, int defStyle) {
	   super(context, attrs, defStyle);
	}
	
	public boolean isExpanded()
	{
	   return expanded;
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	  if (isExpanded()) {
	     // Calculate entire height by providing a very large height hint.
	     int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
	     super.onMeasure(widthMeasureSpec, expandSpec);
	     ViewGroup.LayoutParams params = getLayoutParams();
	     // Storing the measured height in the layout params makes the parent lay out the grid at
	     // its full height on later passes.
	     params.height = getMeasuredHeight();
	      } 
	  else {
	     super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    }
	}     
	
	public void setExpanded(boolean expand)
	{
	   expanded = expand;
	}
	
}
