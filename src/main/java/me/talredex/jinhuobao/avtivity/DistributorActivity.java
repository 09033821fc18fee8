/*
 * Collects a distributor application: a province, city and area chosen in turn through
 * AreaInfoActivity, plus typed name, address and contact fields. Each area level needs its
 * parent's id, and picking a higher level clears the levels below it. onCommit packs the form and
 * user details into params and sends them on a background thread. The reply comes back through the
 * Handler on the main thread.
 */
package me.talredex.jinhuobao.avtivity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.util.HashMap;

import me.talredex.jinhuobao.Control.PersonControl;
import me.talredex.jinhuobao.MyApplication;
import me.talredex.jinhuobao.R;
import me.talredex.jinhuobao.avtivity.base.BaseActivity;
import me.talredex.jinhuobao.config.Keyresult;

public class DistributorActivity extends BaseActivity implements Handler.Callback {

    /**
     * These show only the chosen area names; the matching ids are held in the string fields below.
     */
    private TextView txtProvince, txtCity, txtArea;
    private MyApplication app;
    private Handler handler;
    private HashMap<String, String> params;

    private final int TRUE = 200, FALSE = 404;
    /**
     * An empty id means that level is not chosen yet; the city and area pickers check it before
     * opening.
     */
    private String provinceid = "", cityid = "", areaid = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_distributor);
        // Built on the main thread, so handleMessage runs on the UI thread.
        handler = new Handler(this);
        params = new HashMap<String, String>();

        app = (MyApplication) getApplication();
        initview();

    }

    @Override
    protected void initview() {
        txtProvince = (TextView) findViewById(R.id.textView_province_content);
        txtCity = (TextView) findViewById(R.id.textView_city_content);
        txtArea = (TextView) findViewById(R.id.textView_area_content);
    }

    /**
     * Request codes 1, 2 and 3 match province, city and area; area_info tells the picker which
     * level to list, and area_id passes the parent's id.
     */
    public void onStartAreaDialog(View view) {
        final Intent intent = new Intent(DistributorActivity.this, AreaInfoActivity.class);
        switch (view.getId()) {
            case R.id.textView_province_content:
                intent.putExtra("area_info", "province");
                startActivityForResult(intent, 1);
                break;
            case R.id.textView_city_content:
                if (!provinceid.equals("")) {
                    intent.putExtra("area_info", "city");
                    intent.putExtra("area_id", provinceid);
                    startActivityForResult(intent, 2);
                } else {
                    DisPlay("请先对上一级地区信息进行选择");
                }
                break;
            case R.id.textView_area_content:
                if (!cityid.equals("")) {
                    intent.putExtra("area_info", "area");
                    intent.putExtra("area_id", cityid);
                    startActivityForResult(intent, 3);
                } else {
                    DisPlay("请先对上一级地区信息进行选择");
                }
                break;
        }

    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case TRUE:
                HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
                if ((Boolean) result.get("result")) {
                    // On success the server's data text is shown and the screen closes.
                    DisPlay(result.get("data").toString());
                    finish();
                } else {
                    DisPlay(result.get("error").toString());
                    EventBus.getDefault().post(new Keyresult(result, DistributorActivity.this));
                }
                break;
        }
        return false;
    }

    /**
     * Reads the fields at tap time, so whatever text is in them when tapped is sent, empty or not.
     */
    public void onCommit(View view) {
        EditText distributorName = (EditText) findViewById(R.id.editText_distributor);
        EditText addressInfo = (EditText) findViewById(R.id.editText_address_info);
        EditText name = (EditText) findViewById(R.id.editText_name);
        EditText phone = (EditText) findViewById(R.id.editText_phone);
        EditText email = (EditText) findViewById(R.id.editText_email);

        params = new HashMap<String, String>();
        params.put("member_id", app.getPreferences().getString("userid", ""));
        params.put("member_name", app.getPreferences().getString("username", ""));
        params.put("agent_store_name", distributorName.getText().toString());
        // The three area names are joined with no separator; for example "A", "B", "C" become
        // "ABC", and levels not chosen add nothing.
        params.put("agent_store_address", txtProvince.getText().toString() + txtCity.getText().toString() + txtArea.getText().toString());
        params.put("agent_store_address_detail", addressInfo.getText().toString());
        params.put("contacts_name", name.getText().toString());
        params.put("contacts_phone", phone.getText().toString());
        params.put("contacts_email", email.getText().toString());

        new Thread(runnable).start();
    }

    /*  提交信息 */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Runs off the main thread; a null result becomes a FALSE message, which handleMessage
            // has no case for.
            HashMap<String, Object> result = PersonControl.CommitDistributor(params);
            Message msg = handler.obtainMessage();
            if (result != null) {
                msg.obj = result;
                msg.what = TRUE;
                handler.sendMessage(msg);
            } else {
                msg.what = FALSE;
                handler.sendMessage(msg);
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // data is null when the picker is left without a selection
        if (data != null && data.hasExtra("area_id")) {
            // A new province clears the city and area along with their ids, so a stale child level
            // cannot remain under a different parent.
            if (requestCode == 1) {
                provinceid = data.getStringExtra("area_id");
                txtProvince.setText(data.getStringExtra("area"));

                txtCity.setText("");
                txtArea.setText("");
                cityid = "";
                areaid = "";
            } else if (requestCode == 2) {
                cityid = data.getStringExtra("area_id");
                txtCity.setText(data.getStringExtra("area"));

                txtArea.setText("");
                areaid = "";
            } else if (requestCode == 3) {
                areaid = data.getStringExtra("area_id");
                txtArea.setText(data.getStringExtra("area"));
            }
        }
    }


}
