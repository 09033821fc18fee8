/*
 * Provides a quantity stepper: an editable number between a minus and a plus button. It inflates
 * its own children in onFinishInflate, so it has to be declared in a layout XML, and none of its
 * methods may be called before inflation ends. Each button changes the number and, only when the
 * number changed, forwards the click to the listener set through setListener. The listener
 * receives the button, whose tag from setMyTag tells it which item the click belongs to.
 */
package me.talredex.jinhuobao.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import me.talredex.jinhuobao.R;

public class MyEditText extends LinearLayout {
    private EditText mTextView;
    private Button bReduce;
    private Button bAdd;
    private OnClickListener listener;

    public MyEditText(Context ctxt, AttributeSet attrs) {
        super(ctxt, attrs);
    }

    @Override
    protected void onFinishInflate() {

        super.onFinishInflate();

        // Attaches the inflated layout to this view, so the widgets found below live inside it.
        LayoutInflater.from(getContext()).inflate(R.layout.my_edit_text, this);

        init_widget();

        addListener();

    }

    public void init_widget() {

        mTextView = (EditText) findViewById(R.id.et01);

        bReduce = (Button) findViewById(R.id.bt01);

        bAdd = (Button) findViewById(R.id.bt02);
        // Every stepper starts at 1, the lowest count the minus button allows.
        mTextView.setText("1");
    }


    public void addListener() {

        bAdd.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // A cleared field leaves the count as it is; any other text is an int, as the
                // field takes digits only.
                if (mTextView.getText().length() == 0) {
                    return;
                }
                int num = Integer.valueOf(mTextView.getText().toString());
                num = num + 1;
                mTextView.setText(Integer.toString(num));
                if (listener != null) {
                    listener.onClick(v);
                }

            }
        });

        bReduce.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mTextView.getText().length() == 0) {
                    return;
                }
                int num = Integer.valueOf(mTextView.getText().toString());
                // Keeps the count at 1 or above: 2 becomes 1, while 1 stays 1 and the listener is
                // not told.
                if (num > 1) {
                    num = num - 1;
                    mTextView.setText(Integer.toString(num));
                    if (listener != null) {
                        listener.onClick(v);
                    }
                }
            }
        });

    }

    public int getCount() {
        // Parses the field directly, so the field must hold an int when this is called.
        int num = Integer.valueOf(mTextView.getText().toString());
        return num;

    }

    public void setCount(String count) {
        mTextView.setText(count);
    }

    public void setListener(OnClickListener l) {
        listener = l;
    }

    /**
     * Gives the same tag to both buttons, the field and the stepper itself, so whichever of these
     * views reaches a listener carries it.
     */
    public void setMyTag(Object o) {
        bAdd.setTag(o);
        bReduce.setTag(o);
        mTextView.setTag(o);
        this.setTag(o);
    }
}
