/*
 * Runs the app's main tabbed screen. A radio group switches among four fragments that share one
 * frame layout: each change hides every added fragment, then shows the chosen one, adding it first
 * if needed. The shopping fragment is added at start, and a "state" extra in the launching intent
 * selects the radio_3 tab instead. Keyresult events posted on EventBus reach isResultful, which
 * clears the stored user key, starts this screen and asks the user to log in again. Back must be
 * pressed twice within two seconds to end the process.
 */
package me.talredex.jinhuobao.avtivity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import me.talredex.jinhuobao.Fragment.PersonalCenterFragment;
import me.talredex.jinhuobao.Fragment.PromotionFragment;
import me.talredex.jinhuobao.Fragment.ShoppingCarFragment;
import me.talredex.jinhuobao.Fragment.ShoppingFragment;
import me.talredex.jinhuobao.MyApplication;
import me.talredex.jinhuobao.R;
import me.talredex.jinhuobao.Tools.ToastMgr;
import me.talredex.jinhuobao.config.Keyresult;
import me.talredex.jinhuobao.view.MyDialog;

/**
 * 主界面
 */
public class MainActivity extends FragmentActivity implements
        ShoppingCarFragment.GoShopping {
    /**
     * Shared by beginTransaction and the tab listener. Each of them overwrites it with a fresh
     * transaction, so it only ever holds the latest one.
     */
    private FragmentTransaction fragmentTransaction = null;// 碎片操作事务类
    /**
     * Set in beginTransaction and read by the tab listener. A tab change before beginTransaction
     * has run would find it null, which is why onCreate checks radio_3 only after the first
     * transaction.
     */
    private FragmentManager fragmentManageer = null;// 碎片管理器
    private RadioGroup radioGroup = null;
    private ShoppingFragment shoppingFragment = null;
    /**
     * Null means this tab has not been visited yet. The listener creates and adds the fragment on
     * the first visit and only shows it afterwards.
     */
    private ShoppingCarFragment shoppingCarFragment = null;
    private PromotionFragment promotionFragment = null;
    private PersonalCenterFragment personalCenterFragment = null;


    /**
     * Time of the last back press in milliseconds. Starting at 0 means the first press is always
     * treated as more than 2000 ms after the previous one.
     */
    private long exitTime = 0;
    private MyApplication app;
    /**
     * Built on first use in loginDialog and reused after that, so repeated expired-login events
     * show the same dialog.
     */
    private MyDialog _loginDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Must exist before beginTransaction adds it, because the radio_0 branch only calls show
        // and never adds it.
        shoppingFragment = new ShoppingFragment();
        initview();
        app = (MyApplication) getApplication();
        // Mode 0 adds rather than replaces, so the shopping fragment stays in the manager and can
        // be hidden and shown on later tab changes.
        beginTransaction(shoppingFragment, 0);
        // Only the presence of "state" matters here; its value is never read.
        if (getIntent().getStringExtra("state") != null) {
            // The add above is run now, so the tab listener finds the shopping fragment to hide.
            fragmentManageer.executePendingTransactions();
            RadioButton radio_3 = (RadioButton) findViewById(R.id.radio_3);
            // setChecked fires the group listener, which adds the shopping-car fragment on this
            // first visit.
            radio_3.setChecked(true);
        }

    }

    private void initview() {
        radioGroup = (RadioGroup) findViewById(R.id.main_radio);
        radioGroup
                .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        group.check(checkedId);
                        fragmentTransaction = fragmentManageer.beginTransaction();
                        // Hides every fragment the manager holds, so the previous tab disappears
                        // whichever one it was; the list is read again on each pass.
                        for (int i = 0; i < fragmentManageer.getFragments().size(); i++) {
                            fragmentTransaction
                                    .hide(fragmentManageer.getFragments()
                                            .get(i));
                        }
                        // Example: the first tap on radio_1 creates PromotionFragment and adds it
                        // to framelayout; a later tap finds the field set and just shows it.
                        switch (checkedId) {
                            case R.id.radio_0:
                                fragmentTransaction.show(shoppingFragment);
                                break;
                            case R.id.radio_1:
                                if (promotionFragment != null) {
                                    fragmentTransaction.show(promotionFragment);
                                } else {
                                    promotionFragment = new PromotionFragment();
                                    fragmentTransaction.add(R.id.framelayout,
                                            promotionFragment);
                                }
                                break;

                            case R.id.radio_3:
                                if (shoppingCarFragment != null) {
                                    fragmentTransaction.show(shoppingCarFragment);
                                } else {
                                    shoppingCarFragment = new ShoppingCarFragment();
                                    fragmentTransaction.add(R.id.framelayout,
                                            shoppingCarFragment);
                                }
                                break;

                            case R.id.radio_2:
                                if (personalCenterFragment != null) {
                                    fragmentTransaction
                                            .show(personalCenterFragment);
                                } else {
                                    personalCenterFragment = new PersonalCenterFragment();
                                    fragmentTransaction.add(R.id.framelayout,
                                            personalCenterFragment);
                                }
                                break;
                        }
                        // commit is asynchronous, so the hide, show and add steps take effect when
                        // the main thread runs pending transactions.
                        fragmentTransaction.commit();
                    }
                });
        event();
    }

    /**
     * addOrReplace 0 adds the fragment and 1 replaces whatever is in framelayout; any other value
     * commits an empty transaction.
     */
    private void beginTransaction(Fragment fragment, int addOrReplace) {

        if (fragmentManageer == null) {
            fragmentManageer = getSupportFragmentManager();
        }
        fragmentTransaction = fragmentManageer.beginTransaction();
        if (addOrReplace == 0) {
            fragmentTransaction.add(R.id.framelayout, fragment);
        } else if (addOrReplace == 1) {
            fragmentTransaction.replace(R.id.framelayout, fragment);
        }
        fragmentTransaction.commit();
    }

    /**
     * The left button only closes the dialog, and the right button closes it and opens
     * LoginActivity.
     */
    private void loginDialog() {
        if (_loginDialog == null) {

            _loginDialog = new MyDialog(this);
            _loginDialog.setDialog(MyDialog.CHOOSE_TYPE);
            _loginDialog.setTitle("当前登陆已经失效，是否重新登陆");
            _loginDialog.setLeft("一会再说");
            _loginDialog.setRight("现在登陆");
            _loginDialog.setLeftClick(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    _loginDialog.closeDialog();
                }
            });
            _loginDialog.setRightClick(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    _loginDialog.closeDialog();
                    startActivity(new Intent(MainActivity.this, LoginActivity.class));
                }
            });
        }
        _loginDialog.showDialog();
    }

    /**
     * Registers the method named isResultful for Keyresult events. The address and collect screens
     * post these when a request fails. onDestroy unregisters it.
     */
    private void event() {
        EventBus.getDefault().register(this, "isResultful", Keyresult.class);
    }

    /**
     * Runs for each posted Keyresult. When isLogin is false it blanks "userkey", starts
     * MainActivity from the event's activity, and then shows the login prompt.
     */
    public void isResultful(Keyresult event) {
        if (!event.isLogin() && !event.isLogin()) {
            app.putInfo("userkey", "");
            startActivity(new Intent(event.getAcitvity(), MainActivity.class));
            loginDialog();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Example: with exitTime 0, a press at 10000 ms gives 10000 > 2000, so a toast shows
            // and exitTime becomes 10000; a press at 11500 ms gives 1500, so the activity finishes
            // and the process exits.
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                ToastMgr.builder.display("再按一次退出程序！", Toast.LENGTH_SHORT, this);
                exitTime = System.currentTimeMillis();
            } else {
                finish();
                System.exit(0);
            }
            // Returning true consumes the back key, so the default back handling does not finish
            // the activity on the first press.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    // 点击立即购
    @Override
    public void GoShopping() {
        // Called from ShoppingCarFragment. Checking radio_0 runs the group listener, which brings
        // the shopping tab forward.
        RadioButton radio = (RadioButton) findViewById(R.id.radio_0);
        radio.setChecked(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts the analytics session for this screen; onPause closes it.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in event(), so a destroyed activity no longer receives
        // Keyresult events.
        EventBus.getDefault().unregister(this);
    }
}
