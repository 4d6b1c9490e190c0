/*
 * Wraps a non-cancelable AlertDialog that shows a progress value as a percentage, as a count out
 * of 100 and on a bar. The dialog is built once in the constructor and then shown and hidden with
 * show and dismiss. Its cancel text runs the caller's CancelCallback and closes it, and release
 * drops it for good.
 */
package syrivel.project.com.audioconvert.view.fragment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.tool.mp3converter.video.mp3.converter.mediaconverter.R;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public class ProgressDialogHelper {
    private AlertDialog dialog;
    private final TextView progressText;
    private final TextView percentText;
    private final MaterialProgressBar progressBar;
    private final CancelCallback cancelCallback;
    private final Context context;

    public interface CancelCallback {
        void onCancel();
    }

    public ProgressDialogHelper(Context context, CancelCallback cancelCallback) {
        this.context = context;
        this.cancelCallback = cancelCallback;

        View view = LayoutInflater.from(context).inflate(R.layout.dialog_progress, null);
        progressText = view.findViewById(R.id.tv_progress);
        percentText = view.findViewById(R.id.tv_percent);
        progressBar = view.findViewById(R.id.progressBar2);
        TextView tvSaving = view.findViewById(R.id.tv_saving);

        // Cancel button
        view.findViewById(R.id.tv_cancel).setOnClickListener(this::onCancelClicked);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(view);
        dialog = builder.create();
        // Back presses and outside taps do not close it, so tv_cancel or a caller's dismiss are
        // the only ways out.
        dialog.setCancelable(false);
    }

    private void onCancelClicked(View v) {
        // The callback runs while the dialog is still showing, before it is dismissed.
        cancelCallback.onCancel();
        dismiss();
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public void release() {
        // After release, show, dismiss and isShowing become no-ops or return false. A dialog still
        // on screen is dismissed first.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    public void setProgress(int progress) {
        // There is no range check: 42 shows "42%", "42/100" and a bar at 42, and values outside 0
        // to 100 are written into both texts as given.
        percentText.setText(progress + "%");
        progressText.setText(progress + "/" + 100);
        progressBar.setProgress(progress);
    }

    public void show() {
        if (dialog != null) {
            dialog.show();
        }
    }
}
