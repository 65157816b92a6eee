// Stand-in for AHBottomNavigation's AHBottomNavigationItem: one item of the bar, a title and an
// icon, given as resources or as values.
package com.aurelhubert.ahbottomnavigation;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

public class AHBottomNavigationItem
{
    private String title;
    private Drawable drawable;
    private int titleRes;
    private int drawableRes;

    /**
     * @param titleRes    string resource of the title
     * @param drawableRes drawable resource of the icon
     * @param colorRes    colour resource of the item's background in a coloured bar; the
     *                    stand-in bar has one background colour, so it is not used
     */
    public AHBottomNavigationItem(int titleRes, int drawableRes, int colorRes)
    {
        this.titleRes = titleRes;
        this.drawableRes = drawableRes;
    }

    public AHBottomNavigationItem(String title, Drawable drawable)
    {
        this.title = title;
        this.drawable = drawable;
    }

    public String getTitle(Context context)
    {
        return titleRes != 0 ? context.getString(titleRes) : title;
    }

    Drawable getDrawable(Context context)
    {
        return drawableRes != 0 ? ContextCompat.getDrawable(context, drawableRes) : drawable;
    }
}
