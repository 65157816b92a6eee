/*
 * Wires the in-call screen's views to an InAudioCallActivity. The two-argument constructor looks
 * up each required view inside a source view and stores five of them in the activity's fields. It
 * also gives every one of the seventeen views a debounced click listener that calls the matching
 * activity method. The binder keeps its own reference to each of those views, so unbind can later
 * detach the listeners and clear the activity fields. unbind is meant to run once per binding, and
 * a second call throws.
 */
package com.cysadex.call.frontend;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;

/**
 * Implementing Unbinder lets the activity hold this object and release every binding through a
 * single unbind call.
 */
public class InAudioCallActivity_ViewBinding implements Unbinder {
    /**
     * The activity being bound. unbind sets it to null, and that null is how a repeated unbind is
     * detected.
     */
    private InAudioCallActivity target;
    /**
     * Each of these fields keeps a view that received a click listener, so unbind can remove the
     * listener without searching the layout again.
     */
    private View view7f0a04d1;
    private View view7f0a063a;
    private View view7f0a090c;
    private View view7f0a05f9;
    private View view7f0a0569;
    private View view7f0a0b45;
    private View view7f0a04ca;
    private View view7f0a04cd;
    private View view7f0a059d;
    private View view7f0a030d;
    private View view7f0a006c;
    private View view7f0a0615;
    private View view7f0a0631;
    private View view7f0a009b;
    private View view7f0a092e;
    private View view7f0a0933;
    private View view7f0a0459;

    /**
     * Binds against the window's decor view, so ids are searched across the whole window. The
     * content layout must already be set, or the first required lookup fails.
     */
    public InAudioCallActivity_ViewBinding(InAudioCallActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    public InAudioCallActivity_ViewBinding(final InAudioCallActivity target, View source) {
        this.target = target;

        View view;
        // findRequiredView throws if the id is absent from source, and the description string
        // names the field and method in that error. castView then throws if the view is not a
        // TwoStateButton.
        view = Utils.findRequiredView(source, R.id.holdButton, "field 'holdButton' and method 'onHoldClicked'");
        target.holdButton = Utils.castView(view, R.id.holdButton, "field 'holdButton'", TwoStateButton.class);
        view7f0a04d1 = view;
        // The debouncing listener ignores repeat clicks that arrive in quick succession, so a fast
        // double tap fires onHoldClicked once. The same applies to every listener below.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onHoldClicked();
            }
        });
        view = Utils.findRequiredView(source, R.id.muteButton, "field 'muteButton' and method 'onMuteClicked'");
        target.muteButton = Utils.castView(view, R.id.muteButton, "field 'muteButton'", TwoStateButton.class);
        view7f0a063a = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onMuteClicked();
            }
        });
        view = Utils.findRequiredView(source, R.id.speakerButton, "field 'speakerButton' and method 'onSpeakerClicked'");
        target.speakerButton = Utils.castView(view, R.id.speakerButton, "field 'speakerButton'", TwoStateButton.class);
        view7f0a090c = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onSpeakerClicked();
            }
        });
        view = Utils.findRequiredView(source, R.id.meetingButton, "field 'meetingButton' and method 'onMeetingClicked'");
        target.meetingButton = Utils.castView(view, R.id.meetingButton, "field 'meetingButton'", Button.class);
        view7f0a05f9 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onMeetingClicked();
            }
        });
        // The downward arrow is stored as an ImageView, and its click leads to
        // onCloseButtonPressed rather than a method named after the view.
        view = Utils.findRequiredView(source, R.id.in_video_arrow_downward, "field 'downArrow' and method 'onCloseButtonPressed'");
        target.downArrow = Utils.castView(view, R.id.in_video_arrow_downward, "field 'downArrow'", ImageView.class);
        view7f0a0569 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onCloseButtonPressed();
            }
        });
        // From here on, views only get listeners and are not assigned to activity fields, so
        // unbind has no target field to clear for them.
        view = Utils.findRequiredView(source, R.id.videoButton, "method 'onVideoClicked'");
        view7f0a0b45 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onVideoClicked();
            }
        });
        view = Utils.findRequiredView(source, R.id.hangupButton, "method 'onHangupClicked'");
        view7f0a04ca = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onHangupClicked();
            }
        });
        view = Utils.findRequiredView(source, R.id.hide_keypad_button, "method 'onHideKeypadClicked'");
        view7f0a04cd = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                // This is the only handler that passes the clicked view on to the activity method.
                target.onHideKeypadClicked(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.keypadButton, "method 'onKeypadClicked'");
        view7f0a059d = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onKeypadClicked();
            }
        });
        view = Utils.findRequiredView(source, R.id.completeTransferButton, "method 'onCompleteTransferClicked'");
        view7f0a030d = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onCompleteTransferClicked();
            }
        });
        view = Utils.findRequiredView(source, R.id.addTransferButton, "method 'onAddCallClicked'");
        view7f0a006c = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onAddCallClicked();
            }
        });
        view = Utils.findRequiredView(source, R.id.mergeCallsButton, "method 'onMergeCallClicked'");
        view7f0a0615 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onMergeCallClicked();
            }
        });
        view = Utils.findRequiredView(source, R.id.moreButton, "method 'onMoreClicked'");
        view7f0a0631 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onMoreClicked();
            }
        });
        view = Utils.findRequiredView(source, R.id.audioRouteButton, "method 'onAudioRouteClicked'");
        view7f0a009b = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onAudioRouteClicked();
            }
        });
        // The click is taken on the wrapper view around the swap control, so taps anywhere inside
        // it trigger onSwapCall.
        view = Utils.findRequiredView(source, R.id.swap_calls_wrapper, "method 'onSwapCall'");
        view7f0a092e = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onSwapCall();
            }
        });
        view = Utils.findRequiredView(source, R.id.switchButton, "method 'onSwitchClicked'");
        view7f0a0933 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                // InCallMoreDialogFragment also calls onSwitchClicked directly when its switch
                // menu item is chosen, so this method has two entry points.
                target.onSwitchClicked();
            }
        });
        view = Utils.findRequiredView(source, R.id.favoritesButton, "method 'onFavsClicked'");
        view7f0a0459 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onFavsClicked();
            }
        });
    }

    @Override
    public void unbind() {
        InAudioCallActivity target = this.target;
        // Guards against a double unbind. At that point target and all view fields are already
        // null and would otherwise cause a NullPointerException.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // target is cleared before anything else, so any later unbind call fails at the guard
        // above.
        this.target = null;

        // Only the five fields assigned in the constructor are reset here. Other state of the
        // activity is left alone.
        target.holdButton = null;
        target.muteButton = null;
        target.speakerButton = null;
        target.meetingButton = null;
        target.downArrow = null;

        // Each anonymous listener captures target, so removing it stops a view that outlives this
        // binding from keeping the activity reachable.
        view7f0a04d1.setOnClickListener(null);
        view7f0a04d1 = null;
        view7f0a063a.setOnClickListener(null);
        view7f0a063a = null;
        view7f0a090c.setOnClickListener(null);
        view7f0a090c = null;
        view7f0a05f9.setOnClickListener(null);
        view7f0a05f9 = null;
        view7f0a0569.setOnClickListener(null);
        view7f0a0569 = null;
        view7f0a0b45.setOnClickListener(null);
        view7f0a0b45 = null;
        view7f0a04ca.setOnClickListener(null);
        view7f0a04ca = null;
        view7f0a04cd.setOnClickListener(null);
        view7f0a04cd = null;
        view7f0a059d.setOnClickListener(null);
        view7f0a059d = null;
        view7f0a030d.setOnClickListener(null);
        view7f0a030d = null;
        view7f0a006c.setOnClickListener(null);
        view7f0a006c = null;
        view7f0a0615.setOnClickListener(null);
        view7f0a0615 = null;
        view7f0a0631.setOnClickListener(null);
        view7f0a0631 = null;
        view7f0a009b.setOnClickListener(null);
        view7f0a009b = null;
        view7f0a092e.setOnClickListener(null);
        view7f0a092e = null;
        view7f0a0933.setOnClickListener(null);
        view7f0a0933 = null;
        view7f0a0459.setOnClickListener(null);
        view7f0a0459 = null;
    }

}
