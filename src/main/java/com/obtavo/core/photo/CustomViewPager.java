package com.obtavo.core.photo;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager that hands a gesture to paging only when the current photo already touches the edge in
 * the swipe direction. This way panning a zoomed photo doesn't turn the page.
 */
public class CustomViewPager extends ViewPager {

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private float startX = 0;
	
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
    	int action = event.getAction();

    	int direction = 0;
    	switch (action & MotionEvent.ACTION_MASK) {
    	case MotionEvent.ACTION_DOWN: 
            // startX == 0 means no gesture is being tracked, so a touch starting exactly at x = 0
            // yields no direction.
            startX = event.getX(); // get the start position
            break;
        case MotionEvent.ACTION_UP:		
        case MotionEvent.ACTION_POINTER_UP:
        case MotionEvent.ACTION_POINTER_2_UP:
        	startX = 0;
        	break;
        case MotionEvent.ACTION_MOVE:
            if (startX != 0) {
                float curx = event.getX(); // get points as they swipe and compare
                // with start position. Depending on which way they go the old position
                // may need to be changed.

                float dx = curx - startX; // Get how far moved
                if (dx > 0) {
                	//Moved to the right.
                	direction = 1;
                } else if(dx < 0) {
                	//Moved to the left
                	direction = -1;
                }
                // Direction is measured against the previous move event, not the down point.
                startX = curx;
            }
            break;
        default:
        	break;

        }

    	// The adapter must be a PhotoViewerAdapter, or this cast throws ClassCastException.
    	PhotoViewerAdapter adapter = (PhotoViewerAdapter) getAdapter();
    	PhotoView touched = adapter.getActiveView();
    	if( touched != null) {
        	//Scroll edge: 0 = left, 1 = right, 2 = both
        	int edge = touched.getScrollEdge(); 
        	boolean hasReachedLeft = edge == 0 || edge == 2;
        	boolean hasReachedRight = edge == 1 || edge == 2;
        	
        	//Should we intercept this event for the pager view?
        	//if swiping left when at the right edge, OR
        	//swiping right when at the left edge, yes.
        	if( (hasReachedLeft && direction != -1) ||
        		(hasReachedRight && direction != 1)) {
		        // If ViewPager throws on this event, the exception is logged and the event is not
		        // intercepted.
		        try {
		            return super.onInterceptTouchEvent(event);
		        } catch (IllegalArgumentException ex) {
		            ex.printStackTrace();
		        } catch (ArrayIndexOutOfBoundsException ex) {
		            ex.printStackTrace();
		        }
        	}
    	}

        return false;
    }

}
