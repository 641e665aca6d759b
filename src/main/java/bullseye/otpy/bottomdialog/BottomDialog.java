/*
 * Builds and shows a full-width dialog anchored to the bottom of the screen, using values gathered
 * through chained setters. Each setter stores one value and returns the same instance. show()
 * calls createDialog, which inflates the layout, applies only the values that are non-null, wires
 * the two buttons and places the window at the bottom. A button click calls the matching listener
 * with this builder and then dismisses the dialog. The context passed in must be an Activity,
 * because the constructor casts it and createDialog uses its layout inflater.
 */
package bullseye.otpy.bottomdialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import bullseye.otpy.R;

/**
 * Holds every display option until show() is called; no view is touched before createDialog runs.
 */
public class BottomDialog {
    private Context context;
    private Activity activity;
    private View customView;
    private CharSequence title;
    private CharSequence content;
    private CharSequence positiveText;
    private CharSequence negativeText;
    private Drawable icon;
    private OnButtonClickListener positiveListener;
    private OnButtonClickListener negativeListener;
    /**
     * Set to true by the constructor and applied to each dialog that is built, so the back key can
     * cancel the dialog unless this value is changed.
     */
    private boolean cancelable;
    private int paddingLeft;
    private int paddingRight;
    private int paddingTop;
    private int paddingBottom;

    public BottomDialog(Context context) {
        // Any Context that is not an Activity makes this cast throw ClassCastException, so the
        // builder can only be created from an Activity.
        this.activity = ((Activity) context);
        this.context = context;

        cancelable = true;
    }

    /**
     * Each call inflates a new view and creates a new Dialog, so values changed through the
     * setters between two show() calls take effect the next time.
     */
    private Dialog createDialog() {
        final Dialog dialog = new Dialog(activity, R.style.BottomDialogs);

        View dialogView = activity.getLayoutInflater().inflate(R.layout.bottom_dialog, null);

        ImageView iconView = dialogView.findViewById(R.id.bottomDialog_icon);
        TextView titleView = dialogView.findViewById(R.id.bottomDialog_title);
        TextView contentView = dialogView.findViewById(R.id.bottomDialog_content);
        FrameLayout customViewFrame = dialogView.findViewById(R.id.bottomDialog_custom_view);
        Button negativeButton = dialogView.findViewById(R.id.bottomDialog_cancel);
        Button positiveButton = dialogView.findViewById(R.id.bottomDialog_ok);

        // Icon, title, content and custom view are applied only when non-null; otherwise the views
        // keep whatever the layout gives them.
        if (icon != null) {
            iconView.setVisibility(View.VISIBLE);
            iconView.setImageDrawable(icon);
        }
        if (title != null) {
            titleView.setText(title);
        }
        if (content != null) {
            contentView.setText(content);
        }
        if (customView != null) {
            customViewFrame.addView(customView);
            customViewFrame.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        }
        // A button is made visible only when its text was set. The listener field is read at click
        // time rather than here, so a listener set after show() is still called.
        if (positiveText != null) {
            positiveButton.setVisibility(View.VISIBLE);
            positiveButton.setText(positiveText);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (positiveListener != null) {
                        positiveListener.onClick(BottomDialog.this);
                    }
                    // Dismissal follows the listener call and also happens when no listener was
                    // set, so either button always closes the dialog.
                    dialog.dismiss();
                }
            });
        }
        if (negativeText != null) {
            negativeButton.setVisibility(View.VISIBLE);
            negativeButton.setText(negativeText);
            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (negativeListener != null) {
                        negativeListener.onClick(BottomDialog.this);
                    }
                    dialog.dismiss();
                }
            });
        }

        dialog.setContentView(dialogView);
        dialog.setCancelable(cancelable);
        // The window size and gravity are set after setContentView: the width matches the parent,
        // the height wraps the content, and the window sits at the bottom of the screen.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        return dialog;
    }

    public BottomDialog setPositiveListener(OnButtonClickListener positiveListener) {
        this.positiveListener = positiveListener;
        return this;
    }

    public BottomDialog setTitle(CharSequence title) {
        this.title = title;
        return this;
    }

    /**
     * No reference to the built Dialog is kept, so it can only be closed by its buttons or, while
     * cancelable, by the back key.
     */
    public void show() {
        Dialog dialog = createDialog();
        dialog.show();
    }

    public BottomDialog setNegativeListener(OnButtonClickListener negativeListener) {
        this.negativeListener = negativeListener;
        return this;
    }

    public BottomDialog setContent(CharSequence content) {
        this.content = content;
        return this;
    }

    public BottomDialog setPositiveText(CharSequence positiveText) {
        this.positiveText = positiveText;
        return this;
    }

    public BottomDialog setNegativeText(CharSequence negativeText) {
        this.negativeText = negativeText;
        return this;
    }


    /**
     * Callbacks receive the BottomDialog builder, not the underlying Dialog; closing the dialog is
     * left to the click handler.
     */
    public interface OnButtonClickListener {
        void onClick(BottomDialog dialog);
    }

}
