package me.talredex.jinhuobao.avtivity;

import android.os.Bundle;

import me.talredex.jinhuobao.R;
import me.talredex.jinhuobao.avtivity.base.UpdateActivity;

/**
 * 启动界面: runs the update check, which then opens MainActivity.
 */
public class FirstActivity extends UpdateActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_first);
		upapp("firstactivity");
	}
}
