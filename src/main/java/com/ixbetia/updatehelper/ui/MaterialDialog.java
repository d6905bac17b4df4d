/*
 * Wraps a plain Dialog inflated from update_material_dialog and exposes chaining setters that fill
 * its title, message, content frame and two buttons. Each setter that fills a part also makes it
 * visible, so parts never set stay as the layout defines them. The view references are looked up
 * once in the constructor, and the cancel, dismiss and show calls are forwarded to the Dialog.
 */
package com.ixbetia.updatehelper.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ixbetia.updatehelper.R;

/**
 * A dialog with a title, a message or a custom view, and up to two buttons. The setters chain; a
 * button click runs only its listener and leaves closing the dialog to it; back does not close
 * it unless setCancelable(true) is called.
 */
public class MaterialDialog {

    private Dialog mDialog;
    private TextView mTitleView;
    private TextView mMessageView;
    private FrameLayout mContentView;
    private Button mPositiveButton;
    private Button mNegativeButton;

    public MaterialDialog(Context context) {
        mDialog = new Dialog(context);
        // Must come before setContentView, because Android allows window features only before
        // content is added.
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View root = LayoutInflater.from(context).inflate(R.layout.update_material_dialog, null);
        mTitleView = (TextView) root.findViewById(R.id.md_title);
        mMessageView = (TextView) root.findViewById(R.id.md_message);
        mContentView = (FrameLayout) root.findViewById(R.id.md_content);
        mPositiveButton = (Button) root.findViewById(R.id.md_positive);
        mNegativeButton = (Button) root.findViewById(R.id.md_negative);
        mDialog.setContentView(root);
        // Only setCancelable(true) lets back close it.
        mDialog.setCancelable(false);
    }

    public MaterialDialog setTitle(CharSequence title) {
        mTitleView.setText(title);
        mTitleView.setVisibility(View.VISIBLE);
        return this;
    }

    public MaterialDialog setTitle(int resId) {
        // getText keeps any styling in the string resource, unlike getString.
        return setTitle(mDialog.getContext().getText(resId));
    }

    public MaterialDialog setMessage(CharSequence message) {
        mMessageView.setText(message);
        mMessageView.setVisibility(View.VISIBLE);
        return this;
    }

    public MaterialDialog setMessage(int resId) {
        return setMessage(mDialog.getContext().getText(resId));
    }

    public MaterialDialog setContentView(View view) {
        // Clears the frame first, so each call replaces the previous custom view rather than
        // stacking it.
        mContentView.removeAllViews();
        mContentView.addView(view);
        return this;
    }

    public MaterialDialog setPositiveButton(int resId, View.OnClickListener listener) {
        return setButton(mPositiveButton, resId, listener);
    }

    public MaterialDialog setNegativeButton(int resId, View.OnClickListener listener) {
        return setButton(mNegativeButton, resId, listener);
    }

    /**
     * The listener goes on the Button itself, bypassing Dialog's button handling, so nothing
     * dismisses the dialog on click.
     */
    private MaterialDialog setButton(Button button, int resId, View.OnClickListener listener) {
        button.setText(resId);
        button.setOnClickListener(listener);
        button.setVisibility(View.VISIBLE);
        return this;
    }

    /**
     * Gives callers the view, so they can enable, disable or restyle it after show.
     */
    public Button getPositiveButton() {
        return mPositiveButton;
    }

    /**
     * Changes only the text; the listener and visibility set earlier stay.
     */
    public void setPositiveButtonText(int resId) {
        mPositiveButton.setText(resId);
    }

    public MaterialDialog setCanceledOnTouchOutside(boolean cancel) {
        mDialog.setCanceledOnTouchOutside(cancel);
        return this;
    }

    public MaterialDialog setCancelable(boolean cancelable) {
        mDialog.setCancelable(cancelable);
        return this;
    }

    /**
     * Fires on every dismiss: a call to dismiss(), back when cancelable, or an outside touch when
     * that is enabled.
     */
    public MaterialDialog setOnDismissListener(DialogInterface.OnDismissListener listener) {
        mDialog.setOnDismissListener(listener);
        return this;
    }

    public void show() {
        mDialog.show();
    }

    public void dismiss() {
        mDialog.dismiss();
    }
}
