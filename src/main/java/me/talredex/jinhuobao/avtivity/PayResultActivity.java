/*
 * Shows the outcome of a payment from two boolean intent extras. "result" picks the success or
 * failure image and text. "confirmOrder" picks what the right button does: open the order list, or
 * simply close this screen. The left button always opens MainActivity and finishes this one.
 */
package me.talredex.jinhuobao.avtivity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import me.talredex.jinhuobao.R;
import me.talredex.jinhuobao.avtivity.base.BaseActivity;

public class PayResultActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pay_result);
		initview();
	}

	@Override
	protected void initview() {
		final Button txtLeft = (Button) findViewById(R.id.txt_left);
		final Button txtRight = (Button) findViewById(R.id.txt_right);
		ImageView imgResult = (ImageView) findViewById(R.id.img_result);
		TextView txtResult = (TextView) findViewById(R.id.txt_result);

		txtLeft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				openActivity(MainActivity.class);
				finish();
			}
		});

		// A missing extra reads as false, so a bare intent shows "返回上一页" on the right button and
		// the failure result below.
		if (getIntent().getBooleanExtra("confirmOrder", false)) {
			txtLeft.setText("进入首页");
			txtRight.setText("进入订单列表");
			txtRight.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					openActivity(MyOrderListActivity.class);
					finish();
				}
			});
		} else {
			txtLeft.setText("进入首页");
			txtRight.setText("返回上一页");

			txtRight.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					finish();
				}
			});
		}

		// The image is set as the background, so the success and failure drawables fill the view's
		// background rather than its image content.
		if (getIntent().getBooleanExtra("result", false)) {
			imgResult.setBackgroundResource(R.drawable.success);
			txtResult.setText("支付成功");
		} else {
			imgResult.setBackgroundResource(R.drawable.faild);
			txtResult.setText("支付失败");
		}

	}

}
