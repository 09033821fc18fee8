/*
 * Handles push broadcasts: one action code carries a JSON payload that is parsed into ReceiverData
 * and shown as a notification, and another carries the client ID, which is stored in
 * Constants.CLIENTID. For a notification, the payload type picks the screen to open from a fixed
 * table, an optional key/value pair rides along as an extra, and the shared counter
 * Constants.ReceiverId gives each notification a new id and request code. onReceive sets the
 * notification manager field before calling showNotification, which uses that field, so
 * showNotification must not run before onReceive.
 */
package me.talredex.jinhuobao.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.gson.Gson;

import java.util.HashMap;

import me.talredex.jinhuobao.R;
import me.talredex.jinhuobao.avtivity.ArticleDetailActivity;
import me.talredex.jinhuobao.avtivity.GoodsDetailActivity;
import me.talredex.jinhuobao.avtivity.MainActivity;
import me.talredex.jinhuobao.avtivity.MyAddressActivity;
import me.talredex.jinhuobao.avtivity.MyCollectActivity;
import me.talredex.jinhuobao.avtivity.MyOrderListActivity;
import me.talredex.jinhuobao.avtivity.ShoppingCarActivity;
import me.talredex.jinhuobao.avtivity.StoreDetailActivity;
import me.talredex.jinhuobao.config.Constants;
import me.talredex.jinhuobao.entry.data.ReceiverData;

public class PushDemoReceiver extends BroadcastReceiver {
    private NotificationManager _mNotificationManager;
    private NotificationCompat.Builder _mBuilder;

    @Override
    public void onReceive(Context context, Intent intent) {

        Bundle bundle = intent.getExtras();
        _mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Any other action value matches no case and is ignored.
        switch (bundle.getInt("action")) {
            case 10001:
                // 获取透传（payload）数据
                byte[] payload = bundle.getByteArray("payload");

                if (payload != null) {
                    // Decodes with the platform default charset, which on Android is UTF-8, before
                    // the text is parsed as JSON.
                    String data = new String(payload);
                    ReceiverData receiver_data = getStrData(data);
                    showNotification(receiver_data, context);
                }

                break;
            case 10002:
                // 获取ClientID(CID)
                Constants.CLIENTID = bundle.getString("clientid");
                break;

        }
    }

    public void showNotification(ReceiverData receiverData, Context context) {
        // A new builder for each notification, so settings from an earlier one do not carry over.
        _mBuilder = new NotificationCompat.Builder(context);
        _mBuilder.setContentTitle(receiverData.getTitle())
                .setContentText(receiverData.getContent())
                .setContentIntent(getDefalutIntent(context, Notification.FLAG_AUTO_CANCEL))
                .setTicker("您有一条新的通知")
                .setWhen(System.currentTimeMillis()).setPriority(Notification.PRIORITY_DEFAULT)
                // 点击后消失
                .setAutoCancel(true)
                .setOngoing(false).setDefaults(Notification.DEFAULT_VIBRATE)
                .setSmallIcon(R.drawable.ic_launcher);

        // A type that names no page opens the main screen.
        Class target = getActivity().get(receiverData.getPayload().getType());
        Intent resultIntent = new Intent(context, target != null ? target : MainActivity.class);
        // Only a non-null key adds an extra, and its value is passed as given, so the target
        // screen reads it under that key.
        if (receiverData.getPayload().getKey() != null) {
            resultIntent.putExtra(receiverData.getPayload().getKey(), receiverData.getPayload().getValue());
        }

        // ReceiverId serves as the request code so each notification gets a distinct
        // PendingIntent; FLAG_UPDATE_CURRENT makes a match on an existing code take the new
        // extras.
        PendingIntent pendingIntent =
                PendingIntent.getActivity(context,
                        Constants.ReceiverId ,
                        resultIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );

        // Replaces the empty default content intent set above, so a tap opens the chosen screen.
        _mBuilder.setContentIntent(pendingIntent);
        // Using the counter as the id keeps earlier notifications on screen instead of replacing
        // them; for example, with ReceiverId at 5 this posts id 5 and leaves the counter at 6 for
        // the next one.
        _mNotificationManager.notify(
                Constants.ReceiverId,
                _mBuilder.build());
        Log.i("asdasdadasd", "" + Constants.ReceiverId);
        Constants.ReceiverId++;

    }

    public ReceiverData getStrData(String data) {
        Gson gson_receiver = new Gson();
        return gson_receiver.fromJson(data, ReceiverData.class);
    }

    /**
     * Builds a new map on every call, keyed by the page name in the payload type; the promotion
     * and member pages both lead to MainActivity.
     */
    public HashMap<String, Class> getActivity() {
        HashMap<String, Class> map_activity = new HashMap<String, Class>();
        map_activity.put("goodsInfo.html", GoodsDetailActivity.class);
        map_activity.put("shopInfo.html", StoreDetailActivity.class);
        map_activity.put("article.html", ArticleDetailActivity.class);
        map_activity.put("promotion.html", MainActivity.class);
        map_activity.put("member.html", MainActivity.class);
        map_activity.put("shoppingCart.html", ShoppingCarActivity.class);
        map_activity.put("orderList.html", MyOrderListActivity.class);
        map_activity.put("favorites.html", MyCollectActivity.class);
        map_activity.put("addressList.html", MyAddressActivity.class);
        return map_activity;
    }

    /**
     * Wraps an empty intent under request code 1 with the caller's flags; showNotification
     * overwrites it before posting.
     */
    public PendingIntent getDefalutIntent(Context context, int flags) {
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 1, new Intent(), flags);
        return pendingIntent;
    }
}
