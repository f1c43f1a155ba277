/* Stand-in for material-dialogs 0.9.x (its support-library dependencies are not served): the members this app calls, drawn with the platform AlertDialog. */
package com.afollestad.materialdialogs;

import android.app.AlertDialog;
import android.content.Context;

public class MaterialDialog {
    public interface SingleButtonCallback {
        void onClick(MaterialDialog dialog, DialogAction which);
    }

    private final Builder builder;
    private CharSequence content;
    private AlertDialog shown;

    private MaterialDialog(Builder builder) {
        this.builder = builder;
    }

    public void setContent(CharSequence content) {
        this.content = content;
    }

    public void show() {
        AlertDialog.Builder alert = new AlertDialog.Builder(builder.context)
                .setTitle(builder.title).setMessage(content).setCancelable(builder.cancelable);
        if (builder.positiveText != null) alert.setPositiveButton(builder.positiveText, (d, w) -> click(builder.onPositive, DialogAction.POSITIVE));
        if (builder.negativeText != null) alert.setNegativeButton(builder.negativeText, (d, w) -> click(builder.onNegative, DialogAction.NEGATIVE));
        // Each call builds and shows a new AlertDialog and keeps only the last one for dismiss,
        // unlike the library, where show reopens the same dialog; content set after show does not
        // change the open dialog here.
        shown = alert.show();
    }

    public void dismiss() {
        if (shown != null) shown.dismiss();
    }

    private void click(SingleButtonCallback callback, DialogAction which) {
        if (callback != null) callback.onClick(this, which);
    }

    public static class Builder {
        private final Context context;
        private CharSequence title, positiveText, negativeText;
        private boolean cancelable = true;
        private SingleButtonCallback onPositive, onNegative;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder title(CharSequence value) { title = value; return this; }
        public Builder positiveText(CharSequence value) { positiveText = value; return this; }
        public Builder negativeText(CharSequence value) { negativeText = value; return this; }
        public Builder cancelable(boolean value) { cancelable = value; return this; }
        public Builder onPositive(SingleButtonCallback value) { onPositive = value; return this; }
        public Builder onNegative(SingleButtonCallback value) { onNegative = value; return this; }

        public MaterialDialog build() {
            return new MaterialDialog(this);
        }
    }
}
