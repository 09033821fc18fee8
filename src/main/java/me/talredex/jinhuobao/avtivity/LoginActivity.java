/*
 * Logs the user in with a username and password. login checks that both fields are filled, then
 * sends them with the client type and Constants.CLIENTID through PersonControl.userLogin on a
 * background thread. A progress dialog stays up until handleMessage gets the reply. On success the
 * key, user id and name are stored through app.putInfo and the screen closes, and onResume also
 * closes it whenever a user key is already stored.
 */
package me.talredex.jinhuobao.avtivity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import java.util.HashMap;

import me.talredex.jinhuobao.Control.PersonControl;
import me.talredex.jinhuobao.MyApplication;
import me.talredex.jinhuobao.R;
import me.talredex.jinhuobao.avtivity.base.BaseActivity;
import me.talredex.jinhuobao.config.Constants;

public class LoginActivity extends BaseActivity implements Handler.Callback {

    private MyApplication app;
    private Handler handler;
    private HashMap<String,String> params;
    /**
     * Message.what codes: TRUE carries the login reply, and FALSE marks a null reply from
     * PersonControl.
     */
    private final int TRUE = 200;
    private final int FALSE = 404;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        app = (MyApplication) getApplication();
        handler = new Handler(this);
        params = new HashMap<>();
        initview();

    }
    @Override
    protected void initview() {

        findViewById(R.id.img_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Both fields must be non-empty, or only a prompt is shown. The fields are put into the shared
     * params map before the thread starts, because the Runnable reads that map.
     */
    public void login(View view){
        EditText edUsername,edPassword;
        edUsername = (EditText) findViewById(R.id.txt_username);
        edPassword = (EditText) findViewById(R.id.txt_password);
        String username = edUsername.getText().toString();
        String password = edPassword.getText().toString();
        if (!username.equals("")&&!password.equals("")){
            params.put("client","android");
            params.put("username",username);
            params.put("password",password);
            params.put("cid", Constants.CLIENTID);
            new Thread(runnable).start();
            // The dialog is closed in handleMessage on both the TRUE and FALSE paths.
            showProgressDialog();
        }else {
            DisPlay("请将信息填写完整");
        }
    }
    public void register(View view){
        startActivity(new Intent(this,RegisterActivity.class));
        // Finishing removes the login screen from the back stack, so leaving registration does not
        // return here.
        finish();
    }
    /**
     * Calls userLogin with params on the worker thread. It posts TRUE with the reply map, or FALSE
     * when the call returned null.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            HashMap<String,Object> result = PersonControl.userLogin(params);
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

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what){
            case TRUE:
                HashMap<String,Object> result = (HashMap<String, Object>) msg.obj;

                // The reply's Boolean "result" decides success. When it is false, the server's
                // "error" text is shown and the screen stays open.
                if ((Boolean)result.get("result")){
                    // The "userkey" saved here is the value that onResume and other screens look
                    // up to tell that a user is logged in.
                    app.putInfo("userkey",result.get("key"));
                    app.putInfo("userid",result.get("userid"));
                    app.putInfo("username",result.get("username"));
                    DisPlay("登陆成功");
                    finish();
                }else {
                    DisPlay(result.get("error").toString());
                }
                closeProgressDialog();
                break;
            case FALSE:
                DisPlay("网络异常");
                closeProgressDialog();
                break;
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If a user key is already stored, the screen closes at once, so a logged-in user is never
        // left on it.
        if (!app.getPreferences().getString("userkey","").equals("")){
            finish();
        }
    }
}
