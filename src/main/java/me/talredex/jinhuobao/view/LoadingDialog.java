/*
 * Shows loading indicators in two independent ways: a titleless spinner ProgressDialog paired with
 * closeWaitingDialog, and a dialog built from a caller's layout with an animated image, paired
 * with closeDialog. The second kind is held in a static field, so all instances share it, and
 * opening one dismisses any still on screen. The animation is loaded once per instance and reused
 * by every showRoundProcessDialog call.
 */
package me.talredex.jinhuobao.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import me.talredex.jinhuobao.R;

public class LoadingDialog {

    private static Dialog mDialog;
    private Animation operatingAnim;
    private Context mContext;
    private ProgressDialog dialog;
    private ImageView imageView;

    public LoadingDialog(Context c) {
        mContext = c;
        // 定义的加载动画效果
        operatingAnim = AnimationUtils.loadAnimation(
                mContext, R.anim.loading);
        // Linear interpolation runs the animation at a steady rate with no easing at either end.
        LinearInterpolator lin = new LinearInterpolator();
        operatingAnim.setInterpolator(lin);
    }

    public void waitingNoTitle(Context con, String msg) {
        dialog = new ProgressDialog(con);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setMessage(msg);
        // Touches outside the spinner do not dismiss it; closing is left to closeWaitingDialog.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); //大圆圈风格
        dialog.setIndeterminate(true);
        dialog.show();
    }

    public void closeWaitingDialog() {
        // Does nothing when waitingNoTitle was never called.
        if (dialog != null)
            dialog.dismiss();
    }

    public void showRoundProcessDialog(int layout) {
        DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                // Consumes the home and search keys so they do nothing while loading. All other
                // keys get default handling.
                if (keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_SEARCH) {
                    return true;
                } else {
                    return false;
                }
            }
        };
        // Keeps only one such dialog on screen at a time.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        mDialog = new AlertDialog.Builder(mContext).create();
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setOnKeyListener(keyListener);
        // show() comes before setContentView because AlertDialog sets up its own content when it
        // is first shown, which would replace a layout set earlier.
        mDialog.show();
        mDialog.setContentView(layout);

        // The layout passed in must contain this image view, or the animation call below fails.
        imageView = (ImageView) mDialog.findViewById(R.id.imageView_dialog_loading);

        imageView.startAnimation(operatingAnim); // 开始动画
    }

    // 关闭dialog
    public void closeDialog() {
        // Requires showRoundProcessDialog to have run first, since mDialog is null until then.
        if (mDialog.isShowing()) {
            imageView.clearAnimation();  // 关闭动画
            mDialog.dismiss();

        }
    }
}
