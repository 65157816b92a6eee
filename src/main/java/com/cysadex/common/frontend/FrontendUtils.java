package com.cysadex.common.frontend;

import android.os.Build;
import android.view.MotionEvent;
import android.view.View;

/**
 * Utils for use in the front end.
 */
public class FrontendUtils
{
    private FrontendUtils() {}

    /**
     * Provides support for displaying a context menu when the view is short-clicked.
     */
    public static void registerForContextMenuOnShortClick(View view)
    {
        // One instance serves as both listeners, so the click handler sees the coordinates from
        // this view's own touches.
        OnTouchOrClickListener listener = new OnTouchOrClickListener();

        // Keep track of the touch coordinates for later use by the context menu.
        view.setOnTouchListener(listener);

        // Override the default click behaviour to display the context menu
        // closer to the item clicked.
        view.setOnClickListener(listener);
    }

    private static class OnTouchOrClickListener implements View.OnTouchListener, View.OnClickListener
    {
        /**
         * Coordinates of the last touch down, used to display the context menu around the item clicked.
         */
        private float lastTouchEventXCoordinate, lastTouchEventYCoordinate;

        @Override
        public boolean onTouch(View view, MotionEvent event)
        {
            if (event.getAction() == MotionEvent.ACTION_DOWN)
            {
                lastTouchEventXCoordinate = event.getX();
                lastTouchEventYCoordinate = event.getY();
            }

            // Returning false leaves the touch unconsumed, so the click still fires.
            return false;
        }

        @Override
        public void onClick(View view)
        {
            // Showing the menu at a point needs API 24 (N). Older versions fall back to the
            // default placement.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            {
                view.showContextMenu(lastTouchEventXCoordinate, lastTouchEventYCoordinate);
            }
            else
            {
                view.showContextMenu();
            }
        }
    }
}
