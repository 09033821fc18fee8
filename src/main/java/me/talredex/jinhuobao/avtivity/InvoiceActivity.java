/*
 * Lists the user's saved invoice headers so that one can be picked. The list is fetched through
 * OrderControl on a background thread and shown through ListViewUtil. The entry whose id matches
 * the "inv_id" extra is marked "select" so its checkbox appears checked. Tapping an unchecked
 * entry returns its title, content and id with result code 2, and each row's delete icon removes
 * that invoice on the server and then from the adapter. Every request follows the same pattern: a
 * Runnable posts a Message, and handleMessage handles it on the main thread.
 */
package me.talredex.jinhuobao.avtivity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;

import com.androidquery.AQuery;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;

import me.talredex.jinhuobao.Control.OrderControl;
import me.talredex.jinhuobao.MyApplication;
import me.talredex.jinhuobao.R;
import me.talredex.jinhuobao.Tools.ListViewUtil;
import me.talredex.jinhuobao.avtivity.base.BaseActivity;
import me.talredex.jinhuobao.config.Keyresult;

public class InvoiceActivity extends BaseActivity implements Handler.Callback,View.OnClickListener{


    private ListViewUtil invoiceListUtil;
    /**
     * Message.what codes: TRUE for the loaded list, TRUE_DEL for a delete reply, and FALSE for a
     * null reply.
     */
    private final int TRUE = 200;
    private final int TRUE_DEL = 201;
    private final int FALSE = 404;
    private HashMap<String,String> params;
    /**
     * Position of the row whose delete request was last started. When the delete succeeds, the
     * adapter removes this index.
     */
    private int indix;
    /**
     * Id of the invoice the caller already has chosen, used to mark the matching entry. If the
     * extra is absent it is null; equals(null) is false, so no entry gets marked.
     */
    private String invId;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invoice);
        app = (MyApplication) getApplication();
        mHandler = new Handler(this);
        params = new HashMap<>();
        invId = getIntent().getStringExtra("inv_id");
        initview();
        // The key must be in params before the fetch thread reads the map.
        params.put("key",app.getPreferences().getString("userkey",""));
        new Thread(runnable).start();
    }

    @Override
    protected void initview() {
        ListView listview = (ListView) findViewById(R.id.list_invoice);
        invoiceListUtil = new ListViewUtil(this,listview,R.layout.item_invoice,invoiceListener);

        findViewById(R.id.btn_add).setOnClickListener(this);
        findViewById(R.id.img_cancel).setOnClickListener(this);
    }

    ListViewUtil.OnListViewListener invoiceListener = new ListViewUtil.OnListViewListener() {
        @Override
        public void onCreateItem(int position, View convertView, ViewGroup parent) {
            ArrayList<HashMap<String,Object>> listItem = invoiceListUtil.getListItem();
            // Tags the row view with its invoice id.
            convertView.setTag(listItem.get(position).get("inv_id"));

            AQuery aq = new AQuery(InvoiceActivity.this);
            aq.id(convertView.findViewById(R.id.txt_invtitle)).text(listItem.get(position).get("inv_title").toString());
            aq.id(convertView.findViewById(R.id.txt_invcontent)).text(listItem.get(position).get("inv_content").toString());

            CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.checkBox_invoice);
            checkBox.setChecked(Boolean.parseBoolean(listItem.get(position).get("select").toString()));

            // The listener captures this row's position. It rebuilds params with the key and this
            // row's inv_id, and stores the position in indix so the success branch removes the
            // same row.
            convertView.findViewById(R.id.img_delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    params = new HashMap<>();
                    params.put("key",app.getPreferences().getString("userkey",""));
                    params.put("inv_id",listItem.get(position).get("inv_id").toString());
                    indix = position;
                    new Thread(runnable_del).start();
                }
            });
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox_invoice);
            if (checkBox.isChecked()){
                finish();
            }else {
                setResult(2,new Intent()
                    .putExtra("inv_title",invoiceListUtil.getListItem().get(position).get("inv_title").toString())
                        .putExtra("inv_content",invoiceListUtil.getListItem().get(position).get("inv_content").toString())
                        .putExtra("inv_id",invoiceListUtil.getListItem().get(position).get("inv_id").toString()));
                finish();
            }
        }
    };
    /**
     * Fetches the invoice list with the key in params. It posts TRUE with the reply, or FALSE when
     * OrderControl returned null.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            HashMap<String,Object> result = OrderControl.GetInvoiceList(params);
            Message msg = mHandler.obtainMessage();
            if (result!= null){
                msg.what = TRUE;
                msg.obj = result;
                mHandler.sendMessage(msg);
            }else {
                msg.what = FALSE;
                mHandler.sendMessage(msg);
            }
        }
    };
    /**
     * Deletes the invoice named by params "inv_id", then posts TRUE_DEL or FALSE.
     */
    Runnable runnable_del = new Runnable() {
        @Override
        public void run() {
            HashMap<String,Object> result = OrderControl.DelInvoice(params);
            Message msg = mHandler.obtainMessage();
            if (result!= null){
                msg.what = TRUE_DEL;
                msg.obj = result;
                mHandler.sendMessage(msg);
            }else {
                msg.what = FALSE;
                mHandler.sendMessage(msg);
            }
        }
    };

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what){
            case TRUE:
                HashMap<String,Object> result = (HashMap<String, Object>) msg.obj;
                if ((Boolean)result.get("result")){
                    // Marks the entry whose inv_id equals invId with "select" set to "true", which
                    // onCreateItem turns into a checked box.
                    ArrayList<HashMap<String,Object>> arrayList = (ArrayList<HashMap<String, Object>>) result.get("invoice_list");
                    for (int i = 0; i < arrayList.size(); i++) {
                        if (arrayList.get(i).get("inv_id").toString().equals(invId)){
                            arrayList.get(i).put("select","true");
                        }
                    }
                    invoiceListUtil.initListView(arrayList,ListViewUtil.NO_LOCK_HEIGHT,ListViewUtil.IS_INIT);
                }else {
                    EventBus.getDefault().post(new Keyresult(result,this));
                    DisPlay(result.get("error").toString());
                }
                break;
            case TRUE_DEL:
                HashMap<String,Object> resultDel = (HashMap<String, Object>) msg.obj;
                if ((Boolean)resultDel.get("result")){
                    DisPlay("删除成功");
                    // Removes the row stored in indix from the adapter after the server confirms
                    // the delete.
                    invoiceListUtil.getAdapter().remove(indix);
                }else {
                    DisPlay(resultDel.get("error").toString());
                    EventBus.getDefault().post(new Keyresult(resultDel,this));
                }
                break;
            // A null reply is dropped without showing anything.
            case FALSE:
                break;
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        params = new HashMap<>();
        params.put("key",app.getPreferences().getString("userkey",""));
        if (!"".equals(params.get("key").toString()))
            new Thread(runnable).start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.img_cancel:
                finish();
                break;
            case R.id.btn_add:
                openActivity(AddInvoiceActivity.class);
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On Back, the loop calls finish when any entry is marked selected. The method then sets
        // result code 2 with the title "不需要发票" and an empty content and id, closes the screen, and
        // consumes the key.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            for (int i = 0; i < invoiceListUtil.getListItem().size(); i++) {
                if (Boolean.parseBoolean(invoiceListUtil.getListItem().get(i).get("select").toString())){
                    finish();
                }
            }
            setResult(2,new Intent().putExtra("inv_title","不需要发票").putExtra("inv_content","").putExtra("inv_id",""));
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
