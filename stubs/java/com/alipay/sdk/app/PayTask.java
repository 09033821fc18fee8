package com.alipay.sdk.app;

import android.app.Activity;

import java.util.function.Function;

/**
 * Stand-in for the payment service's PayTask, which is not rebuilt here: with only the members the
 * app calls. It always answers unpaid (resultStatus 6001, cancelled by the user). service is the
 * replaceable answering function; only tests replace it.
 */
public class PayTask {

    /** Takes the order string, returns the pay service's result string. */
    public static Function<String, String> service =
            orderInfo -> "resultStatus={6001};memo={用户取消};result={}";

    public PayTask(Activity activity) {
    }

    public String pay(String orderInfo) {
        return service.apply(orderInfo);
    }

    /** No account exists in the stand-in. */
    public boolean checkAccountIfExist() {
        return false;
    }

    public String getVersion() {
        return "stand-in";
    }
}
