/*
 * Builds a modal busy indicator entirely in code: a spinner and a hidden tip label stacked on a
 * dark rounded panel in a transparent window. Back and outside touches do not cancel it, so its
 * owner has to dismiss it. setTip shows the label only when there is text.
 */
package com.ixroria.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A small HUD: a spinner with an optional tip under it, on a dark rounded panel.
 */
public class CommonProgressDialog extends Dialog {
    private TextView mTipView;

    public CommonProgressDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        // 16 dp in pixels. For example, density 2 gives 32 px of padding and a 16 px corner
        // radius.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER);
        panel.setPadding(padding, padding, padding, padding);
        GradientDrawable background = new GradientDrawable();
        // ARGB, with alpha 0xCC (204 of 255), which makes the black about 80% opaque.
        background.setColor(0xCC000000);
        background.setCornerRadius(padding / 2f);
        panel.setBackground(background);
        panel.addView(new ProgressBar(context));
        mTipView = new TextView(context);
        mTipView.setTextColor(Color.WHITE);
        mTipView.setGravity(Gravity.CENTER);
        mTipView.setVisibility(TextView.GONE);
        panel.addView(mTipView);
        setContentView(panel);
        if (getWindow() != null) {
            // Making the window background transparent leaves only the rounded panel visible.
            getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
    }

    public void setTip(String tip) {
        mTipView.setText(tip);
        // A null or empty tip sets GONE, which takes no space, so the panel shrinks around the
        // spinner.
        mTipView.setVisibility(TextUtils.isEmpty(tip) ? TextView.GONE : TextView.VISIBLE);
    }
}
