/*
 * A RelativeLayout that turns horizontal touches on its drag handle into translate animations of
 * that handle and mirrors each translation into the width of a progress view. onFinishInflate must
 * run first: it resolves the handle and progress views and attaches a touch listener whose fields
 * hold the start, last and end x of the current gesture. Move events translate the handle between
 * its start and the track end, and release or cancel chooses animateForward, which ends in the
 * listener's onCompletion, or animateBack, paired with onCancel. The listener is called on move
 * and release without a null check, so setListener has to come before the first drag.
 */
package com.cysadex.call.frontend;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.widget.RelativeLayout;

import com.cysadex.call.CompletionListener;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.log.Logger;
import com.cysadex.util.frontend.CustomTranslateAnimation;
import com.cysadex.util.frontend.EmptyAnimationListener;

/**
 * A simple {@link RelativeLayout} that watches for touch events and moves
 * the view with id R.id.drag_handle along the track, to the right or to the
 * left depending on which half of the layout the handle starts in.
 *
 * If the user drags the handle enough, it will animate till it reaches
 * the end of the track ({@link #mListener} is notified of completion).
 * Otherwise the R.id.drag_handle animates back to it's starting location
 * ({@link #mListener} is notified of cancellation when the touch is released).
 * If the touch moves too far from the track vertically, the handle also
 * animates back.
 *
 * The translation applied to the handle is mirrored in R.id.accept_progress
 * or R.id.decline_progress which should expand / contract accordingly
 *
 */

public class DragTrack extends RelativeLayout {
    private static final Logger log = new Logger(DragTrack.class);

    /**
     * Pixels the touch may stray above the handle's top or below its bottom before the drag is
     * abandoned.
     */
    private static final float Y_TOLERANCE = 100;

    private View acceptProgress;
    private View declineProgress;

    private View mHandle;

    private CompletionListener mListener;

    public DragTrack(final Context context) {
        this(context, null);
    }

    public DragTrack(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(final CompletionListener listener) {
        mListener = listener;
    }

    /**
     * getLeft is the laid-out position, which view animations do not change, so the direction
     * stays fixed for a whole gesture; e.g. width 600 and handle left 20 gives 20 < 300, so
     * rightwards.
     */
    private boolean isGoingRight() {
        return mHandle.getLeft() < getWidth()/2;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        acceptProgress = findViewById(R.id.accept_progress);
        declineProgress = findViewById(R.id.decline_progress);
        mHandle = findViewById(R.id.drag_handle);

        // Only the handle is required; missing progress views are skipped by translationListener.
        if (mHandle == null) {
            throw new IllegalArgumentException("DragTrack should have view with id drag_handle");
        }

        OnTouchListener ot = new OnTouchListener() {

            // Gesture state shared between touch events: x at press, x of the last applied move,
            // and the x where the handle reaches the far end.
            private float mStartX;
            private float mLastX;
            private float mEndX;
            private boolean mTracking;

            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                int action = event.getActionMasked();
                switch (action) {
                    case MotionEvent.ACTION_DOWN: {
                        mStartX = event.getX();
                        mLastX = mStartX;
                        // The far end is one track travel away from the press; e.g. width 600,
                        // handle 100, press at 50 going right gives 550.
                        mEndX = mStartX +
                                (isGoingRight() ? 1 : -1) *
                                        (getWidth() - mHandle.getWidth());

                        mTracking = true;
                        return true;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        // Scales both the translation and the 10 ms duration of each move step.
                        final int TRANSLATE = 1;
                        // onStart fires on every move event, even after tracking has stopped.
                        mListener.onStart();
                        if (!mTracking) {
                            return false;
                        }

                        // Event coordinates are relative to the handle, so the band runs from 100
                        // above its top to 100 below its bottom.
                        if (event.getY() < -1 * Y_TOLERANCE
                                || event.getY() > mHandle.getHeight() + Y_TOLERANCE) {
                            mTracking = false;
                            animateBack(event);
                            return false;
                        }

                        float x = event.getX();

                        final boolean going = isGoingRight();

                        // Moves back past the starting point are ignored; the fill-after keeps the
                        // last translation on screen.
                        if (going && x < mStartX || !going && x > mStartX) {
                            log.d("Off track");
                            return true;
                        }

                        // Moves past the far end are ignored, so the handle stops at its last
                        // in-range offset.
                        if (going && x > mEndX || !going && x < mEndX) {
                            log.d("End track");
                            return true;
                        }

                        // Each step animates from the previous offset to the new one, both
                        // relative to the press; e.g. press 50, last 80, now 120 animates from 30
                        // to 70.
                        CustomTranslateAnimation anim = new CustomTranslateAnimation(
                                (mLastX - mStartX) * TRANSLATE,
                                (x - mStartX) * TRANSLATE,
                                0, 0);
                        anim.setFillAfter(true);
                        anim.setDuration(TRANSLATE * 10);
                        anim.setTranslateListener(translationListener());

                        v.startAnimation(anim);

                        mLastX = x;
                        return true;
                    }
                    case MotionEvent.ACTION_UP: {
                        // A drag abandoned for vertical drift has already animated back, so the
                        // release only reports the cancellation.
                        if (!mTracking) {
                            mListener.onCancel();
                            return true;
                        }
                        float x = event.getX();
                        final boolean going = isGoingRight();

                        // Completion needs the release x to pass half the track travel; with width
                        // 600 and handle 100, rightwards needs x > 250 and leftwards x < -250.
                        if (going &&
                                x > (getWidth() - mHandle.getWidth())/2
                                || !going &&
                                x < (getWidth() - mHandle.getWidth()) * -1 / 2) {
                            log.d("End track");
                            animateForward(event);
                            return true;
                        } else {
                            animateBack(event);
                            mListener.onCancel();
                            return true;
                        }
                    }
                    case MotionEvent.ACTION_CANCEL: {
                        if (!mTracking) {
                            return false;
                        }
                        float x = event.getX();
                        final boolean going = isGoingRight();

                        // Cancel uses the full far end rather than half the travel as release
                        // does.
                        if (going && x > mEndX ||
                                !going && x < mEndX) {
                            animateForward(event);
                            log.d("End track on up");
                            return true;
                        } else {
                            animateBack(event);
                            mListener.onCancel();
                            return true;
                        }
                    }
                    default :
                        break;
                }
                return false;
            }

            // Springs from the current finger offset back to zero over 500 ms, with the progress
            // view following each frame.
            private void animateBack(final MotionEvent event) {
                CustomTranslateAnimation anim = new CustomTranslateAnimation(
                        event.getX() - mStartX,
                        0, 0, 0);

                anim.setFillAfter(true);
                anim.setDuration(500);
                anim.setInterpolator(new BounceInterpolator());
                anim.setTranslateListener(translationListener());

                mHandle.startAnimation(anim);
            }

            // Finishes the travel in 150 ms from the current offset to the signed track length;
            // onCompletion fires only when the animation ends.
            private void animateForward(final MotionEvent event) {
                float slackX = event.getX() - mStartX;
                int maxX = getWidth() - mHandle.getWidth();

                int direction = isGoingRight() ? 1 : -1;

                CustomTranslateAnimation anim = new CustomTranslateAnimation(
                        slackX, direction * maxX,
                        0, 0);

                anim.setFillAfter(true);
                anim.setDuration(150);
                anim.setTranslateListener(translationListener());
                anim.setAnimationListener(new EmptyAnimationListener() {
                    @Override
                    public void onAnimationStart(final Animation animation) {
                        if (mListener != null) {
                            mListener.onStart();
                        }
                    }

                    @Override
                    public void onAnimationEnd(final Animation animation) {
                        if (mListener != null) {
                            mListener.onCompletion();
                        }
                    }
                });

                mHandle.startAnimation(anim);
            }
        };
        // The listener sits on the handle alone, so touches elsewhere on the track start nothing.
        mHandle.setOnTouchListener(ot);
    }

    /**
     * Only one progress view is resized, and the accept view takes precedence when both exist.
     * Accept width is translation plus half the handle (translation 200, handle 100 gives 250);
     * decline width is half the handle minus translation, so a leftward -200 also gives 250.
     */
    private CustomTranslateAnimation.TranslateListener translationListener() {
        return new CustomTranslateAnimation.TranslateListener() {
            @Override
            public void xChanged(final int currentTranslation) {
                if (acceptProgress != null) {
                    ViewGroup.LayoutParams accept = acceptProgress.getLayoutParams();
                    accept.width = Math.round(currentTranslation) + mHandle.getWidth()/2;

                    acceptProgress.setLayoutParams(accept);
                } else if (declineProgress != null) {
                    ViewGroup.LayoutParams decline = declineProgress.getLayoutParams();
                    decline.width = mHandle.getWidth() / 2  - Math.round(currentTranslation);

                    declineProgress.setLayoutParams(decline);
                }
            }
        };
    }
}
