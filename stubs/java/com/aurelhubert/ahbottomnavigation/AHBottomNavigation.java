// Stand-in for AHBottomNavigation's AHBottomNavigation: a bottom bar (a horizontal LinearLayout)
// that shows one cell per item (icon, title, notification badge), tints the selected item with
// the accent colour and the others with the inactive colour, and tells its listener when an item
// is selected, by a tap or by setCurrentItem.
package com.aurelhubert.ahbottomnavigation;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;

import java.util.ArrayList;
import java.util.List;

public class AHBottomNavigation extends LinearLayout
{
    public enum TitleState
    {
        SHOW_WHEN_ACTIVE,
        ALWAYS_SHOW,
        ALWAYS_HIDE
    }

    public interface OnTabSelectedListener
    {
        /**
         * @param position    the selected item
         * @param wasSelected whether it was already the selected item
         * @return true when the selection is taken
         */
        boolean onTabSelected(int position, boolean wasSelected);
    }

    private final List<AHBottomNavigationItem> items = new ArrayList<>();
    private final List<View> itemViews = new ArrayList<>();
    private final List<TextView> badgeViews = new ArrayList<>();
    private final List<String> notifications = new ArrayList<>();

    private OnTabSelectedListener tabSelectedListener;
    private TitleState titleState = TitleState.SHOW_WHEN_ACTIVE;
    private int currentItem = -1;
    private int accentColor = Color.BLACK;
    private int inactiveColor = Color.GRAY;
    private int notificationBackgroundColor = Color.RED;

    public AHBottomNavigation(Context context)
    {
        super(context);
        init();
    }

    public AHBottomNavigation(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public AHBottomNavigation(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init()
    {
        setOrientation(HORIZONTAL);
    }

    public void setTitleState(TitleState titleState)
    {
        this.titleState = titleState;
        refreshItems();
    }

    public void setNotificationBackgroundColor(int color)
    {
        notificationBackgroundColor = color;
        for (TextView badge : badgeViews)
        {
            badge.setBackground(badgeBackground());
        }
    }

    public void setDefaultBackgroundColor(int color)
    {
        setBackgroundColor(color);
    }

    public int getAccentColor()
    {
        return accentColor;
    }

    public void setAccentColor(int accentColor)
    {
        this.accentColor = accentColor;
        refreshItems();
    }

    public int getInactiveColor()
    {
        return inactiveColor;
    }

    public void setInactiveColor(int inactiveColor)
    {
        this.inactiveColor = inactiveColor;
        refreshItems();
    }

    public void addItem(AHBottomNavigationItem item)
    {
        items.add(item);
        notifications.add("");
        createItems();
    }

    public void addItems(List<AHBottomNavigationItem> newItems)
    {
        for (AHBottomNavigationItem item : newItems)
        {
            items.add(item);
            notifications.add("");
        }
        createItems();
    }

    public void removeAllItems()
    {
        items.clear();
        notifications.clear();
        currentItem = -1;
        createItems();
    }

    public AHBottomNavigationItem getItem(int position)
    {
        return items.get(position);
    }

    /**
     * The view of the item at this position, or null when there is none.
     */
    public View getViewAtPosition(int position)
    {
        return position >= 0 && position < itemViews.size() ? itemViews.get(position) : null;
    }

    public int getCurrentItem()
    {
        return currentItem;
    }

    /**
     * Selects the item at this position and tells the listener.
     */
    public void setCurrentItem(int position)
    {
        if (position < 0 || position >= items.size())
        {
            return;
        }
        boolean wasSelected = position == currentItem;
        currentItem = position;
        refreshItems();
        if (tabSelectedListener != null)
        {
            // The listener's answer is ignored, and the item is already selected by the time the
            // listener is called; in the library, a false answer from the listener keeps the old
            // selection.
            tabSelectedListener.onTabSelected(position, wasSelected);
        }
    }

    public void setOnTabSelectedListener(OnTabSelectedListener listener)
    {
        tabSelectedListener = listener;
    }

    /**
     * Shows this text in a badge on the item at this position; an empty or null text hides it.
     */
    public void setNotification(String title, int itemPosition)
    {
        // An out-of-range position is silently ignored here, whereas the library throws
        // IndexOutOfBoundsException.
        if (itemPosition < 0 || itemPosition >= items.size())
        {
            return;
        }
        notifications.set(itemPosition, title == null ? "" : title);
        if (itemPosition < badgeViews.size())
        {
            updateBadge(badgeViews.get(itemPosition), notifications.get(itemPosition));
        }
    }

    private void createItems()
    {
        removeAllViews();
        itemViews.clear();
        badgeViews.clear();
        if (currentItem >= items.size())
        {
            currentItem = items.isEmpty() ? -1 : 0;
        }
        else if (currentItem < 0 && !items.isEmpty())
        {
            currentItem = 0;
        }

        Context context = getContext();
        int padding = dp(6);
        for (int i = 0; i < items.size(); i++)
        {
            final int position = i;
            AHBottomNavigationItem item = items.get(i);

            FrameLayout cell = new FrameLayout(context);
            cell.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
            cell.setOnClickListener(v -> setCurrentItem(position));

            LinearLayout column = new LinearLayout(context);
            column.setOrientation(VERTICAL);
            column.setGravity(Gravity.CENTER_HORIZONTAL);
            column.setPadding(padding, padding, padding, padding);

            ImageView icon = new ImageView(context);
            Drawable drawable = item.getDrawable(context);
            if (drawable != null)
            {
                icon.setImageDrawable(DrawableCompat.wrap(drawable.mutate()));
            }
            column.addView(icon, new LinearLayout.LayoutParams(dp(24), dp(24)));

            TextView titleView = new TextView(context);
            titleView.setId(R.id.bottom_navigation_item_title);
            titleView.setText(item.getTitle(context));
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            titleView.setGravity(Gravity.CENTER_HORIZONTAL);
            titleView.setSingleLine(true);
            column.addView(titleView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

            cell.addView(column, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

            TextView badge = new TextView(context);
            badge.setTextColor(Color.WHITE);
            badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            badge.setGravity(Gravity.CENTER);
            badge.setMinWidth(dp(16));
            badge.setPadding(dp(4), 0, dp(4), 0);
            badge.setBackground(badgeBackground());
            FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, dp(16), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            badgeParams.leftMargin = dp(14);
            badgeParams.topMargin = dp(2);
            cell.addView(badge, badgeParams);
            updateBadge(badge, notifications.get(i));

            addView(cell);
            itemViews.add(cell);
            badgeViews.add(badge);
        }
        refreshItems();
    }

    private void refreshItems()
    {
        for (int i = 0; i < itemViews.size(); i++)
        {
            View cell = itemViews.get(i);
            boolean selected = i == currentItem;
            int color = selected ? accentColor : inactiveColor;

            TextView titleView = cell.findViewById(R.id.bottom_navigation_item_title);
            titleView.setTextColor(color);
            boolean showTitle = titleState == TitleState.ALWAYS_SHOW
                                || (titleState == TitleState.SHOW_WHEN_ACTIVE && selected);
            titleView.setVisibility(showTitle ? VISIBLE : GONE);

            ImageView icon = (ImageView) ((LinearLayout) ((FrameLayout) cell).getChildAt(0)).getChildAt(0);
            if (icon.getDrawable() != null)
            {
                DrawableCompat.setTintList(icon.getDrawable(), ColorStateList.valueOf(color));
            }
            cell.setSelected(selected);
        }
    }

    private void updateBadge(TextView badge, String text)
    {
        badge.setText(text);
        badge.setVisibility(text == null || text.isEmpty() ? GONE : VISIBLE);
    }

    private Drawable badgeBackground()
    {
        GradientDrawable background = new GradientDrawable();
        background.setColor(notificationBackgroundColor);
        background.setCornerRadius(dp(8));
        return background;
    }

    private int dp(int value)
    {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
