/*
 * Runs an Alipay payment or account check on a new thread and posts the outcome to a Handler made
 * in the constructor, which acts on it on that handler's thread. pay fetches the signed order
 * string from the server with key and pay_sn, hands it to PayTask, and sends the returned string
 * as an SDK_PAY_FLAG message. The handler reads its resultStatus: "9000" opens PayResultActivity
 * with result=true, "8000" shows a pending toast, anything else opens it with result=false. The
 * constructor's Boolean is passed on as "confirmOrder" and, when true, closes the calling activity
 * afterwards.
 */
package me.talredex.jinhuobao.alipay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.alipay.sdk.app.PayTask;

import me.talredex.jinhuobao.Tools.HTTP;
import me.talredex.jinhuobao.Tools.ToastMgr;
import me.talredex.jinhuobao.avtivity.PayResultActivity;
import me.talredex.jinhuobao.config.Constants;

import org.apache.http.conn.HttpHostConnectException;

public class AlipayUtil {
    /**
     * Message codes the handler uses to tell a payment result from an account-check result.
     */
    public static final int SDK_PAY_FLAG	= 1;
    public static final int SDK_CHECK_FLAG	= 2;
    private Activity	activity;
    private Handler		mHandler;
    private Boolean		result;
    /**
     * Must run on a thread with a Looper, as the handler created here starts activities and shows
     * toasts.
     */
    public AlipayUtil(Activity activity, Boolean result) {
        this.activity	= activity;
        this.result		= result;
        mHandler		= getHandler();
    }

    /**
     * 支付结果回调
     * */
    @SuppressLint("HandlerLeak")
    private Handler getHandler() {
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case SDK_PAY_FLAG: {
                        // Result is built from the raw string PayTask.pay returned.
                        Result resultObj = new Result((String) msg.obj);
                        // 判断resultStatus 为“9000”则代表支付成功
                        String resultStatus = resultObj.resultStatus;
                        if (TextUtils.equals(resultStatus, "9000")) {
                            activity.startActivity(new Intent(activity, PayResultActivity.class)
                            									.putExtra("confirmOrder", result)
                            									.putExtra("result", true));
                        } else {
                            // “8000”代表支付结果还在等待确认
                            if (TextUtils.equals(resultStatus, "8000")) {
                                ToastMgr.builder.display("支付结果确定中", 0, activity);
                            } else {
                                activity.startActivity(new Intent(activity, PayResultActivity.class)
																.putExtra("confirmOrder", result)
																.putExtra("result", false));
                            }
                        }
                        // The Boolean is unboxed here, so the constructor needs a non-null value;
                        // when true the activity closes whatever the status was.
                        if (result)
                            activity.finish();
                        break;
                    }
                    case SDK_CHECK_FLAG: {
                        // msg.obj is the Boolean from checkAccountIfExist, so the toast shows
                        // "true" or "false".
                        ToastMgr.builder.display("检查结果为：" + msg.obj, 0, activity);
                        break;
                    }
                    default:
                        break;
                }
            }
        };
        return handler;
    }
    

    /**
     * 支付宝支付接口
     * @param key
     * @param pay_sn
     * */
    public void pay(final String key,final String pay_sn) {
        final Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                // If the host cannot be reached, payInfo stays empty and is still passed to
                // PayTask.
                String payInfo		= "";
				try {
					payInfo = HTTP.getString(Constants.URL+"index.php?act=member_payment&op=payapp&key="+key+"&pay_sn="+pay_sn, null, "get");
				} catch (HttpHostConnectException e) {
					e.printStackTrace();
				}
                Log.i("asdadasd", payInfo);
                PayTask alipay		= new PayTask(activity);
                // PayTask.pay blocks until the payment flow ends, which is why this runs on its
                // own thread.
                String result		= alipay.pay(payInfo);
                Log.i("asdadasd", result);
                Message msg			= new Message();
                msg.what			= SDK_PAY_FLAG;
                msg.obj				= result;
                mHandler.sendMessage(msg);
            }
        };
        // 在子线程中调用
        Thread payThread	= new Thread(payRunnable);
        payThread.start();
    }

    /**
     * 查询终端设备是否存在支付宝认证账户
     * @param v
     */
    public void check(final View v) {
        Runnable checkRunnable	= new Runnable() {
            @Override
            public void run() {
                // 构造PayTask 对象
                PayTask payTask			= new PayTask(activity);
                // 调用查询接口，获取查询结果
                boolean isExist = payTask.checkAccountIfExist();
                Message msg				= new Message();
                msg.what				= SDK_CHECK_FLAG;
                msg.obj					= isExist;
                mHandler.sendMessage(msg);
            }
        };
        Thread checkThread	= new Thread(checkRunnable);
        checkThread.start();
    }

    /**
     * get the sdk version. 获取SDK版本号
     *
     */
    public void getSDKVersion() {
        // Unlike pay and check, this runs on the calling thread and shows the version in a toast.
        PayTask payTask		= new PayTask(activity);
        String version		= payTask.getVersion();
        ToastMgr.builder.display(version,0,activity);
    }
}
