package com.cysadex.util.frontend;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.core.content.ContextCompat;

import com.cysadex.common.PhoneNumbers;
import com.cysadex.common.frontend.EnhancedActivity;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.log.Logger;

import io.michaelrocks.libphonenumber.android.PhoneNumberMatch;

import java.util.Arrays;
import java.util.Comparator;

import org.koin.java.KoinJavaComponent;

/**
 * Class with static methods designed to aid working with {@link View} objects.
 */
public class ViewUtils {

    // No instances of this class
    private ViewUtils() {
    }

    static final Logger log;

    static {
        log = new Logger(ViewUtils.class);
    }

    /**
     * Resolved once when the class loads, so Koin must be started before ViewUtils is first used.
     */
    private static final PhoneNumbers phoneNumbers = KoinJavaComponent.get(PhoneNumbers.class);

    /**
     * Convert density independent pixels to device pixels.
     */
    static public int dpToPx(Context context, int dp) {
        float scale = getPixelScaleFactor(context);
        return Math.round(dp * scale);
    }

    static private float getPixelScaleFactor(Context context) {
        // Uses the display density bucket over 160 rather than the physical dpi. At 320 dpi, 10 dp
        // becomes 20 px.
        return context.getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
    }

    /**
     * Return whether a view is visible or not.
     *
     * Contrary to the name of {@link View#isShown()}, this still means that it is visible if
     * the view you are using this method on is later shown as a child of another view.
     */
    public static boolean isVisible(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    /**
     * Expands a view.
     * @param view - the view to expand
     */
    static public void expand(View view) {
        expand(view, null);
    }

    /**
     * Expands a view with a listener
     * @param v - the view to expand
     * @param listener - the listener
     */
    static public void expand(final View v, final ExpandAnimationListener listener) {
        // Measures at the full screen width with unbounded height to find the height the content
        // wants. This assumes the view spans the screen width.
        v.measure(View.MeasureSpec.makeMeasureSpec(Resources.getSystem().getDisplayMetrics().widthPixels,
                View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int targetHeight = v.getMeasuredHeight();

        // Starts at 1 px before it becomes visible, so the view grows from almost nothing instead
        // of showing at full height on the first frame.
        v.getLayoutParams().height = 1;
        v.setVisibility(View.VISIBLE);
        Animation a = new Animation() {

            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Ends on WRAP_CONTENT rather than the measured pixel height, so the view can
                // still resize when its content changes.
                v.getLayoutParams().height = interpolatedTime == 1
                        ? ViewGroup.LayoutParams.WRAP_CONTENT
                        : (int)(targetHeight * interpolatedTime);
                // Skips requestLayout while a layout pass is already running on this view.
                if (!v.isInLayout()) {
                    v.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        a.setDuration(200);
        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (listener != null) {
                    listener.onAnimationStart();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                if (listener != null) {
                    listener.onAnimationEnd();
                }
            }
        });

        v.startAnimation(a);
    }

    /**
     * Collapses a view.
     * @param view - the view to collapse
     */
    static public void collapse(View view) {
        collapse(view, null);
    }

    /**
     * Collapses a view with a listener.
     * @param v - the view to collapse
     * @param listener - the listener
     */
    static public void collapse(final View v, final ExpandAnimationListener listener) {
        // Uses the last measured height, so the view should have been laid out before it is
        // collapsed.
        final int initialHeight = v.getMeasuredHeight();

        Animation a = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // On the last frame the view is hidden instead of being set to 0 height. Its
                // layout params keep the last partial height, which expand overwrites.
                if(interpolatedTime == 1) {
                    v.setVisibility(View.GONE);
                } else {
                    ViewGroup.LayoutParams params = v.getLayoutParams();
                    params.height = initialHeight - (int)(initialHeight * interpolatedTime);
                    v.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        a.setDuration(200);
        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (listener != null) {
                    listener.onAnimationStart();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                if (listener != null) {
                    listener.onAnimationEnd();
                }
            }
        });

        v.startAnimation(a);
    }

    /**
     * Draws a drawable into a new ARGB_8888 bitmap of its intrinsic size.
     * @param drawable - the drawable to draw
     * @return a bitmap version of the drawable, or null if the drawable is null or has no valid size
     */
    static public Bitmap getBitmapFromDrawable(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        try {
            // createBitmap throws IllegalArgumentException for a width or height of 0 or less, for
            // example a drawable with no intrinsic size (-1). That case returns null.
            Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);

            return bitmap;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Link a TextView with the telephone application to make phone numbers in
     * the TextView clickable.
     */
    public static void addLinksToTextView(final Context context, TextView tv) {
        // Only EnhancedActivity contexts can report a showing context menu, so only they get this
        // listener.
        if (context instanceof EnhancedActivity) {
            // Consumes up and cancel events while the context menu is showing, so a link span does
            // not also fire its click.
            tv.setOnTouchListener((view, event) -> {
                int action = event.getAction();
                return (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) &&
                        ((EnhancedActivity) context).getContextMenuShowing();
            });
        }

        CharSequence text = tv.getText();
        Spannable sp = new SpannableString(text);
        // Loop through all the phone numbers in the text view
        for (PhoneNumberMatch match : phoneNumbers.findNumbers(text, "IN", Long.MAX_VALUE)) {
            final String phoneNumber = match.rawString();
            log.d("Found phone number " + phoneNumber);
            sp.setSpan(new ClickableSpan() {

                @Override
                public void onClick(View widget) {
                    log.user("Clicked on link to phone number " + phoneNumber);
                    ClickableDNPopupMenu menu = new ClickableDNPopupMenu(context, widget, phoneNumber);
                    menu.show();
                }
            }, match.start(), match.end(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }
        tv.setText(sp);
        // Without LinkMovementMethod, the ClickableSpans in the text receive no clicks.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        Linkify.addLinks(tv, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.MAP_ADDRESSES);
    }

    /**
     * Changes the visual appearance of the views to look enabled or disabled:
     * the text colour of the TextViews and the alpha of the icon are changed.
     *
     * @param value true for the enabled appearance, false for disabled
     * @param primary primary TextView
     * @param secondary secondary TextView
     * @param icon icon ImageView
     */
    public static void changeVisualAppearance(boolean value, TextView primary, TextView secondary, ImageView icon) {
        if (primary != null) {
            @ColorInt int color = value ? ContextCompat.getColor(primary.getContext(), R.color.TEXT_COLOR_PRIMARY) :
                                          ContextCompat.getColor(primary.getContext(), R.color.TEXT_COLOR_DISABLED);
            primary.setTextColor(color);
        }

        if (secondary != null) {
            @ColorInt int color = value ? ContextCompat.getColor(secondary.getContext(), R.color.TEXT_COLOR_SECONDARY) :
                                          ContextCompat.getColor(secondary.getContext(), R.color.TEXT_COLOR_DISABLED);
            secondary.setTextColor(color);
        }

        if (icon != null) {
            // mutate() keeps the alpha change from reaching other views that share this drawable's
            // state. The icon must have a drawable. Alpha 255 is fully opaque; 100 looks dimmed.
            icon.getDrawable().mutate().setAlpha(value ? 255 : 100);
        }

    }

    /**
     * Returns all spans in the given Spannable sorted by their location.
     */
    public static <T> T[] getSpans(final Spannable s, int start, int end, Class<T> type) {
        T[] spans = s.getSpans(start, end, type);
        // getSpans does not promise any order, hence the sort by start position.
        Arrays.sort(spans, new Comparator<T>() {
            @Override
            public int compare(T o1, T o2) {
                // The subtraction cannot overflow, because span starts are never negative.
                return s.getSpanStart(o1) - s.getSpanStart(o2);
            }
        });

        return spans;
    }

    public interface ExpandAnimationListener {
        public void onAnimationStart();
        public void onAnimationEnd();
    }
}
