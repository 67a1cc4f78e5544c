/*
 * Stand-in for the styled dialog library behind com.e.b.a (not on Maven Central): a builder of
 * a dialog with a header image or colour, a title, a description, a positive and a negative
 * button with their callbacks, and scrollable text. It hands on to material-dialogs'
 * MaterialDialog.Builder: the header image becomes the dialog's icon and the header colour its
 * title colour.
 */
package com.e.b.a.b_2;

import android.content.Context;
import android.text.method.ScrollingMovementMethod;

import com.afollestad.materialdialogs.MaterialDialog;

public class StyledDialogBuilder {
    private final MaterialDialog.Builder builder;
    private Integer maxLines;

    public StyledDialogBuilder(Context context) {
        builder = new MaterialDialog.Builder(context);
    }

    /** Title. */
    public StyledDialogBuilder title(CharSequence title) {
        builder.title(title);
        return this;
    }

    /** Description. */
    public StyledDialogBuilder content(CharSequence description) {
        builder.content(description);
        return this;
    }

    /** Positive button text. */
    public StyledDialogBuilder positiveText(CharSequence text) {
        builder.positiveText(text);
        return this;
    }

    /** Negative button text. */
    public StyledDialogBuilder negativeText(CharSequence text) {
        builder.negativeText(text);
        return this;
    }

    /** Header image. */
    public StyledDialogBuilder headerImage(Integer drawableRes) {
        builder.iconRes(drawableRes);
        return this;
    }

    /** Header colour. */
    public StyledDialogBuilder headerColor(int colorRes) {
        builder.titleColorRes(colorRes);
        return this;
    }

    /** Whether Back or a touch outside closes the dialog. */
    public StyledDialogBuilder cancelable(Boolean cancelable) {
        builder.cancelable(cancelable);
        return this;
    }

    /** Whether a button closes the dialog after its callback. */
    public StyledDialogBuilder autoDismiss(Boolean autoDismiss) {
        builder.autoDismiss(autoDismiss);
        return this;
    }

    /** Scrollable description, at most maxLines lines high. */
    public StyledDialogBuilder scrollable(Boolean scrollable, Integer maxLines) {
        this.maxLines = scrollable ? maxLines : null;
        return this;
    }

    /** Header style. */
    public StyledDialogBuilder style(com.e.b.a.a.HeaderStyle style) {
        return this;
    }

    /** Positive button callback. */
    public StyledDialogBuilder onPositive(MaterialDialog.SingleButtonCallback callback) {
        builder.onPositive(callback);
        return this;
    }

    /** Negative button callback. */
    public StyledDialogBuilder onNegative(MaterialDialog.SingleButtonCallback callback) {
        builder.onNegative(callback);
        return this;
    }

    /** Builds and shows the dialog. */
    public MaterialDialog show() {
        MaterialDialog dialog = builder.build();
        if (maxLines != null && dialog.getContentView() != null) {
            dialog.getContentView().setMaxLines(maxLines);
            dialog.getContentView().setMovementMethod(new ScrollingMovementMethod());
        }
        dialog.show();
        return dialog;
    }
}
