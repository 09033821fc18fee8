/*
 * Wraps one reusable popup with a title, two clickable text buttons and an optional number field.
 * setDialog must be called first: it builds the dialog and finds the views that every other method
 * reads or writes. Each later call rebuilds them and dismisses a dialog still on screen. Callers
 * then fill in the texts and click handlers and call showDialog; nothing here dismisses the dialog
 * on a click, so the handlers close it through closeDialog.
 */
package me.talredex.jinhuobao.view;

import android.app.Dialog;
import android.content.Context;
import android.text.InputFilter;
import android.text.Selection;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import me.talredex.jinhuobao.R;

public class MyDialog {

    /**
     * Type for the number-entry variant, which shows the field; any other value passed to
     * setDialog hides it.
     */
    public final static  int CHANG_NUME = 1;
    public final static int CHOOSE_TYPE = 2;
    private EditText mChaNum;
    private TextView mTitle;
    private TextView mLeft;
    private TextView mRight;
    private Dialog dialog;
    private View dialogView;
    private Context context;

    public MyDialog(Context mContext) {
        this.context = mContext;
    }

    public void setDialog(int type) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialogView = LayoutInflater.from(context)
                .inflate(R.layout.dialog_change_num,
                        null);
        mTitle = (TextView) dialogView.findViewById(R.id.txt_title);
        mLeft = (TextView) dialogView.findViewById(R.id.txt_cancel);
        mRight = (TextView) dialogView.findViewById(R.id.txt_confirm);
        mChaNum = (EditText) dialogView.findViewById(R.id.edit_goodsnum);

        dialog = new Dialog(context, R.style.ActionSheetDialogStyle);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(dialogView);
        dialog.setCancelable(true);
        if (type == CHANG_NUME) {
            // Opens the keyboard with the dialog and resizes the window so the field stays above
            // it.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            mChaNum.setVisibility(View.VISIBLE);
            // Caps input at 6 characters.
            mChaNum.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        } else {
            mChaNum.setVisibility(View.GONE);
        }

    }

    public void setEditText(String num) {
        mChaNum.setText(num);
        // Puts the cursor after the last character so typing appends to the preset number.
        Selection.setSelection(mChaNum.getText(), mChaNum.getText().length());

    }

    /**
     * Returns the field's text even when the dialog was built with the field hidden.
     */
    public String getEditTest() {
        return mChaNum.getText().toString();
    }

    public void setTitle(String title) {
        mTitle.setText(title);
    }

    public void setLeft(String left) {
        mLeft.setText(left);

    }

    public void setRight(String right) {
        mRight.setText(right);
    }

    public void setLeftClick(View.OnClickListener leftClick) {
        mLeft.setOnClickListener(leftClick);
    }

    public void setRightClick(View.OnClickListener rightClick) {
        mRight.setOnClickListener(rightClick);
    }

    public void showDialog() {
        // Keeps show() from being called again on a dialog that is already visible.
        if (!dialog.isShowing()) {
            dialog.show();
        }

    }

    public void closeDialog() {
        dialog.dismiss();
    }

    public Boolean dialogIsShow() {
        return dialog.isShowing();
    }
}
