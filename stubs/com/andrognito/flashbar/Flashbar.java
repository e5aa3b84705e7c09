// Stand-in for the Flashbar library: a bar with the message, added to the activity's content at the
// top or bottom; it comes in with its enter animation, stays for its duration and leaves with its
// exit animation.
package com.andrognito.flashbar;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.andrognito.flashbar.anim.FlashAnim;

/**
 * Builder collects the settings, build wraps them, and show adds one white-text TextView to the
 * activity's content, slides it in from its edge with the enter FlashAnim (a default one when none
 * is set), and after the builder's duration slides it back out with the exit FlashAnim and removes
 * it from its parent.
 */
public class Flashbar {

    public enum Gravity { TOP, BOTTOM }

    private final Builder builder;
    private TextView bar;

    private Flashbar(Builder builder) {
        this.builder = builder;
    }

    public void show() {
        Activity activity = builder.activity;
        ViewGroup content = activity.findViewById(android.R.id.content);
        if (content == null || bar != null) {
            return;
        }
        float density = activity.getResources().getDisplayMetrics().density;
        int pad = (int) (16 * density);
        bar = new TextView(activity);
        bar.setText(builder.message);
        bar.setTextColor(Color.WHITE);
        bar.setPadding(pad, pad, pad, pad);
        if (builder.backgroundColorRes != 0) {
            bar.setBackgroundColor(activity.getResources().getColor(builder.backgroundColorRes, activity.getTheme()));
        }
        bar.setElevation(8 * density);
        content.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                builder.gravity == Gravity.TOP ? android.view.Gravity.TOP : android.view.Gravity.BOTTOM));

        FlashAnim enter = builder.enter != null ? builder.enter : FlashAnim.with(activity);
        bar.setTranslationY(offscreen(content));
        bar.setAlpha(enter.fade ? 0f : 1f);
        bar.animate().translationY(0f).alpha(1f)
                .setDuration(enter.duration).setInterpolator(enter.interpolator);
        bar.postDelayed(new Runnable() {
            @Override
            public void run() {
                hide();
            }
        }, builder.duration);
    }

    private void hide() {
        final TextView shown = bar;
        if (shown == null) {
            return;
        }
        FlashAnim exit = builder.exit != null ? builder.exit : FlashAnim.with(builder.activity);
        shown.animate().translationY(offscreen((View) shown.getParent())).alpha(exit.fade ? 0f : 1f)
                .setDuration(exit.duration).setInterpolator(exit.interpolator)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        ViewGroup parent = (ViewGroup) shown.getParent();
                        if (parent != null) {
                            parent.removeView(shown);
                        }
                    }
                });
    }

    // How far the bar moves to be outside its edge of the content.
    private float offscreen(View content) {
        int width = content != null ? content.getWidth() : 0;
        bar.measure(width > 0 ? View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY)
                : View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int h = bar.getMeasuredHeight();
        return builder.gravity == Gravity.TOP ? -h : h;
    }

    public static class Builder {
        private final Activity activity;
        private Gravity gravity = Gravity.BOTTOM;
        private String message;
        private int backgroundColorRes;
        private long duration = 2000;
        private FlashAnim enter;
        private FlashAnim exit;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder gravity(Gravity gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder message(String message) {
            this.message = message;
            return this;
        }

        public Builder backgroundColorRes(int colorRes) {
            this.backgroundColorRes = colorRes;
            return this;
        }

        public Builder duration(long millis) {
            this.duration = millis;
            return this;
        }

        public Builder enterAnimation(FlashAnim anim) {
            this.enter = anim;
            return this;
        }

        public Builder exitAnimation(FlashAnim anim) {
            this.exit = anim;
            return this;
        }

        public Flashbar build() {
            return new Flashbar(this);
        }
    }
}
