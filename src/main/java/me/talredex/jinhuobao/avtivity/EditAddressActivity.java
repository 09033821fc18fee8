/*
 * Add, edit or delete one delivery address. When the Intent carries an "address_id" extra, the
 * screen goes into edit mode, loads that address on a background thread and fills the form;
 * otherwise it starts empty in add mode. Province, city and district are picked one level at a
 * time through AreaInfoActivity, and the chosen ids are kept in fields that onCommit sends along
 * with the typed text. Every request runs on a new Thread that posts a Message to the Handler, so
 * handleMessage shows the outcome on the main thread and closes the screen after a successful add,
 * update or delete.
 */
package me.talredex.jinhuobao.avtivity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.androidquery.AQuery;

import de.greenrobot.event.EventBus;

import java.util.HashMap;

import me.talredex.jinhuobao.Control.PersonControl;
import me.talredex.jinhuobao.MyApplication;
import me.talredex.jinhuobao.R;
import me.talredex.jinhuobao.avtivity.base.BaseActivity;
import me.talredex.jinhuobao.config.Keyresult;

public class EditAddressActivity extends BaseActivity implements Handler.Callback,View.OnClickListener{

    /**
     * Supplies the stored "userkey" preference, which each request sends as "key".
     */
    private MyApplication app;
    private Handler handler;
    /**
     * Request parameters read by whichever Runnable runs next. The worker thread reads this field
     * when it calls PersonControl, so the map is rebuilt and filled before each thread is started.
     */
    private HashMap<String,String> params;
    /**
     * Message.what codes. TRUE marks a loaded address, and TRUE_ADD, TRUE_DELETE and TRUE_UPDATE
     * mark the reply to each action. FALSE marks a null reply from PersonControl, which
     * handleMessage reports as a network error.
     */
    private final int TRUE = 200;
    private final int TRUE_ADD = 201;
    private final int TRUE_DELETE = 202;
    private final int TRUE_UPDATE= 203;
    private final int FALSE = 404;
    private AQuery aq;
    /**
     * True when the launching Intent had "address_id". It sets the header text and chooses between
     * update and add in onCommit.
     */
    private Boolean isUpdate;
    private String addressId = "";

    /**
     * Ids of the chosen region levels, where an empty string means that level is not picked yet.
     * onCommit sends nothing until all three are set, and picking a higher level clears the lower
     * ones.
     */
    private String provinceid="",cityid="",areaid="";
    /**
     * Region names shown to the user; onCommit joins their text into area_info.
     */
    private TextView txtProvince,txtCity,txtArea;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_address);
        handler = new Handler(this);
        app = (MyApplication) getApplication();
        params = new HashMap<>();
        aq = new AQuery(this);
        initview();

        // In edit mode the header changes, the delete button is shown, and the stored address is
        // requested using the user key and its id.
        isUpdate = getIntent().hasExtra("address_id");
        if (isUpdate){
            addressId = getIntent().getStringExtra("address_id");
            aq.id(findViewById(R.id.headertitle)).text("修改收货地址");
            findViewById(R.id.txt_delete).setVisibility(View.VISIBLE);
            params.clear();
            params.put("key",app.getPreferences().getString("userkey",""));
            params.put("address_id",addressId);

            // The reply comes back as a TRUE message, and handleMessage copies it into the form.
            new Thread(runnable).start();
        }else {
            aq.id(findViewById(R.id.headertitle)).text("添加收货地址");
            findViewById(R.id.txt_delete).setVisibility(View.GONE);
        }
    }

    @Override
    protected void initview() {
        txtProvince = (TextView) findViewById(R.id.textView_province_content);
        txtCity = (TextView) findViewById(R.id.textView_city_content);
        txtArea = (TextView) findViewById(R.id.textView_area_content);

        findViewById(R.id.img_cancel).setOnClickListener(this);
        findViewById(R.id.txt_delete).setOnClickListener(this);
        findViewById(R.id.ll_moren).setOnClickListener(this);
    }
    /**
     * Each of the four Runnables works the same way. It calls PersonControl with params on the
     * worker thread, then posts its success code with the reply map, or FALSE when the call
     * returned null.
     */
    Runnable runnable_add = new Runnable() {
        @Override
        public void run() {
            HashMap<String,Object> result = PersonControl.AddAddress(params);
            Message msg = handler.obtainMessage();
            if (result != null){
                msg.what = TRUE_ADD;
                msg.obj = result;
                handler.sendMessage(msg);
            }else {
                msg.what = FALSE;
                handler.sendMessage(msg);
            }
        }
    };
    /**
     * Loads the address named in params for edit mode.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            HashMap<String,Object> result = PersonControl.GetAddressInfo(params);
            Message msg = handler.obtainMessage();
            if (result != null){
                msg.what = TRUE;
                msg.obj = result;
                handler.sendMessage(msg);
            }else {
                msg.what = FALSE;
                handler.sendMessage(msg);
            }
        }
    };
    Runnable runnable_update = new Runnable() {
        @Override
        public void run() {
            HashMap<String,Object> result = PersonControl.UpdateAddress(params);
            Message msg = handler.obtainMessage();
            if (result != null){
                msg.what = TRUE_UPDATE;
                msg.obj = result;
                handler.sendMessage(msg);
            }else {
                msg.what = FALSE;
                handler.sendMessage(msg);
            }
        }
    };
    Runnable runnable_delete = new Runnable() {
        @Override
        public void run() {
            HashMap<String,Object> result = PersonControl.DeleteAddress(params);
            Message msg = handler.obtainMessage();
            if (result != null){
                msg.what = TRUE_DELETE;
                msg.obj = result;
                handler.sendMessage(msg);
            }else {
                msg.what = FALSE;
                handler.sendMessage(msg);
            }
        }
    };
    /**
     * Runs on the main thread. Each success code casts msg.obj to the reply map and checks its
     * Boolean "result"; when that is false, it shows "error" and posts a Keyresult with the reply
     * on EventBus. Returning false lets the Handler's own handleMessage run as well.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what){
            case TRUE:
                HashMap<String,Object> result = (HashMap<String, Object>) msg.obj;

                if ((Boolean)result.get("result")){
                    aq.id(findViewById(R.id.editText_name)).text(result.get("true_name").toString());
                    // area_info holds the region names separated by spaces. For example, "A B C"
                    // splits into three parts and fills all three labels. A shorter string fills
                    // only the levels it has, and city_id or area_id is read only when that part
                    // exists.
                    String[] strs = result.get("area_info").toString().split(" ");
                    txtProvince.setText(strs[0]);
                    provinceid = result.get("prov_id").toString();
                    if (strs.length>1){
                        txtCity.setText(strs[1]);
                        cityid = result.get("city_id").toString();
                    }
                    if (strs.length>2){
                        txtArea.setText(strs[2]);
                        areaid = result.get("area_id").toString();
                    }
                    aq.id(findViewById(R.id.editText_address_info)).text(result.get("address").toString());
                    aq.id(findViewById(R.id.editText_phone)).text(result.get("mob_phone").toString());
                    CheckBox checkBox = (CheckBox) findViewById(R.id.checkBox_collect);
                    // is_default is "1" for checked and "0" for unchecked; any other value leaves
                    // the checkbox as it was.
                    if (result.get("is_default").toString().equals("0")){
                        checkBox.setChecked(false);
                    }else if (result.get("is_default").toString().equals("1")){
                        checkBox.setChecked(true);
                    }
                }else {
                    DisPlay(result.get("error").toString());
                    EventBus.getDefault().post(new Keyresult(result,this));
                }
                break;
            case TRUE_ADD:
                HashMap<String,Object> resultADD = (HashMap<String, Object>) msg.obj;

                if ((Boolean)resultADD.get("result")){
                    DisPlay("添加成功");
                    finish();
                }else {
                    DisPlay(resultADD.get("error").toString());
                    EventBus.getDefault().post(new Keyresult(resultADD,this));
                }
                break;
            case TRUE_DELETE:
                HashMap<String,Object> resultDelete = (HashMap<String, Object>) msg.obj;

                if ((Boolean)resultDelete.get("result")){
                    DisPlay("删除成功");
                    finish();
                }else {
                    DisPlay(resultDelete.get("error").toString());
                    EventBus.getDefault().post(new Keyresult(resultDelete,this));
                }
                break;
            case TRUE_UPDATE:
                HashMap<String,Object> resultUpdate = (HashMap<String, Object>) msg.obj;

                if ((Boolean)resultUpdate.get("result")){
                    DisPlay("修改成功");
                    finish();
                }else {
                    DisPlay(resultUpdate.get("error").toString());
                    EventBus.getDefault().post(new Keyresult(resultUpdate,this));
                }
                break;
            case FALSE:
                DisPlay("网络异常");
                break;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // The whole default row toggles the checkbox, not only the box itself.
            case R.id.ll_moren:
                CheckBox checkBox  = (CheckBox) findViewById(R.id.checkBox_collect);

                checkBox.setChecked(!checkBox.isChecked());
                break;
            case R.id.img_cancel:
                finish();
                break;
            case R.id.txt_delete:
                // The delete button is visible only in edit mode, so addressId holds the id read
                // in onCreate.
                params = new HashMap<>();
                params.put("key",app.getPreferences().getString("userkey",""));
                params.put("address_id",addressId);
                new Thread(runnable_delete).start();
                break;
        }
    }

    /**
     * Collects the form and joins the three region names with single spaces into area_info, the
     * same format handleMessage splits. The checkbox becomes "1" or "0". The method then sends an
     * update carrying address_id or a new add. Only the three region ids are checked before
     * sending; if any is empty, a prompt is shown instead.
     */
    public void onCommit(View view){
        String name = ((EditText)findViewById(R.id.editText_name)).getText().toString();
        String areaInfo = txtProvince.getText().toString()+" "+txtCity.getText().toString()+" "+txtArea.getText().toString();
        String address = ((EditText)findViewById(R.id.editText_address_info)).getText().toString();
        String phone = ((EditText)findViewById(R.id.editText_phone)).getText().toString();
        String isDefault ;
        if (((CheckBox)findViewById(R.id.checkBox_collect)).isChecked()) isDefault="1";
        else  isDefault = "0";
        params = new HashMap<>();
        params.put("key",app.getPreferences().getString("userkey",""));
        params.put("true_name",name);
        params.put("prov_id",provinceid);
        params.put("city_id",cityid);
        params.put("area_id",areaid);
        params.put("area_info",areaInfo);
        params.put("address",address);
        params.put("mob_phone",phone);
        params.put("is_default",isDefault);
        if (!provinceid.equals("")&&!cityid.equals("")&&!areaid.equals("")){
            if (isUpdate){
                params.put("address_id",addressId);
                new Thread(runnable_update).start();
            }else
                new Thread(runnable_add).start();
        }else {
            DisPlay("请将地址信息填写完整");
        }

    }
    /**
     * Opens AreaInfoActivity for one level, using request code 1 for province, 2 for city and 3
     * for district. City and district pass their parent's id as "area_id" and are refused until
     * that parent is chosen, so the levels fill from the top down.
     */
    public void  onStartAreaDialog(View view){
        Intent intent = new Intent(EditAddressActivity.this,AreaInfoActivity.class);
        switch (view.getId()){
            case R.id.textView_province_content:
                intent.putExtra("area_info","province");
                startActivityForResult(intent,1);
                break;
            case R.id.textView_city_content:
                if (!provinceid.equals("")){
                    intent.putExtra("area_info","city");
                    intent.putExtra("area_id",provinceid);
                    startActivityForResult(intent,2);
                }else {
                    DisPlay("请先对上一级地区信息进行选择");
                }

                break;
            case R.id.textView_area_content:
                if (!cityid.equals("")){
                    intent.putExtra("area_info","area");
                    intent.putExtra("area_id",cityid);
                    startActivityForResult(intent,3);
                }else {
                    DisPlay("请先对上一级地区信息进行选择");
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Replies without an "area_id" extra, including a null Intent, are ignored. This outer if
        // guards the whole request-code chain below.
        if (data != null && data.hasExtra("area_id"))
        if (requestCode==1){
            provinceid = data.getStringExtra("area_id");
            txtProvince.setText(data.getStringExtra("area"));
            // A new province clears city and district, because the earlier lower choices were
            // picked under the old province id.
            txtCity.setText("");
            txtArea.setText("");
            cityid="";
            areaid="";

        }else if (requestCode==2){
            cityid = data.getStringExtra("area_id");
            txtCity.setText(data.getStringExtra("area"));
            // A new city clears only the district, for the same reason.
            txtArea.setText("");
            areaid="";
        }else if (requestCode==3){
            areaid = data.getStringExtra("area_id");
            txtArea.setText(data.getStringExtra("area"));
        }
    }

}
