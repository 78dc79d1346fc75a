// Stand-in for com.tapadoo.alerter.Alerter (not served): a banner laid over the top of the activity's window.
package com.tapadoo.alerter;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

public final class Alerter {

    private static Alerter current;

    private final Activity activity;
    private final LinearLayout view;
    private final TextView title;
    private final TextView text;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable autoHide = Alerter::hide;
    private long duration = 3000;
    private OnHideAlertListener onHide;

    private Alerter(Activity activity) {
        this.activity = activity;
        view = new LinearLayout(activity);
        view.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * activity.getResources().getDisplayMetrics().density);
        int bar = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        view.setPadding(pad, pad + (bar == 0 ? 0 : activity.getResources().getDimensionPixelSize(bar)), pad, pad);
        title = line();
        text = line();
    }

    /** Removes a banner still showing, without calling its hide listener. */
    public static Alerter create(Activity activity) {
        if (current != null) current.remove();
        current = null;
        return new Alerter(activity);
    }

    public static boolean isShowing() {
        return current != null;
    }

    /** Removes the banner at once; its hide listener runs later on the main thread. */
    public static void hide() {
        Alerter a = current;
        if (a == null) return;
        current = null;
        a.remove();
        if (a.onHide != null) a.handler.post(a.onHide::onHide);
    }

    public Alerter setDuration(long millis) {
        duration = millis;
        return this;
    }

    /** This banner has no icon. */
    public Alerter hideIcon() {
        return this;
    }

    public Alerter setBackgroundColorRes(int colorRes) {
        view.setBackgroundColor(ContextCompat.getColor(activity, colorRes));
        return this;
    }

    public Alerter setTitleAppearance(int styleRes) {
        title.setTextAppearance(styleRes);
        return this;
    }

    public Alerter setTextAppearance(int styleRes) {
        text.setTextAppearance(styleRes);
        return this;
    }

    public Alerter setTitle(String s) {
        title.setText(s);
        title.setVisibility(View.VISIBLE);
        return this;
    }

    public Alerter setText(String s) {
        text.setText(s);
        text.setVisibility(View.VISIBLE);
        return this;
    }

    public Alerter addButton(String label, int styleRes, View.OnClickListener listener) {
        Button b = new Button(activity, null, 0, styleRes);
        b.setText(label);
        b.setOnClickListener(listener);
        view.addView(b, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return this;
    }

    public Alerter setOnClickListener(View.OnClickListener listener) {
        view.setOnClickListener(listener);
        return this;
    }

    public Alerter setOnHideListener(OnHideAlertListener listener) {
        onHide = listener;
        return this;
    }

    /** Shows the banner over the window's top; it hides itself after the duration. */
    public void show() {
        // Unlike the library, which slides the alert in from the top and animates it out again,
        // this stub adds the banner at once here, and remove() takes it out at once.
        current = this;
        ((ViewGroup) activity.getWindow().getDecorView()).addView(view,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        handler.postDelayed(autoHide, duration);
    }

    private TextView line() {
        TextView t = new TextView(activity);
        t.setVisibility(View.GONE);
        view.addView(t);
        return t;
    }

    private void remove() {
        handler.removeCallbacks(autoHide);
        if (view.getParent() != null) ((ViewGroup) view.getParent()).removeView(view);
    }
}
