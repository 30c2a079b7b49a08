/*
 * Runs in-app purchases through IabHelper and keeps polling until every owned purchase has been
 * reported and consumed. Init reads the public key from manifest meta-data and starts asynchronous
 * setup; when setup succeeds, a timer queries the inventory every 30 seconds. Pay launches a
 * purchase flow and restarts polling. A finished purchase and each poll both lead to
 * checkThenConsume, which reports the purchase to Unity3DCallback on a worker thread and then
 * posts a consume request to the main-thread handler. Polling stops when a query finds no owned
 * purchases.
 */
package com.zenretor.bol.googleplay;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.util.IabHelper;
import com.util.IabResult;
import com.util.Inventory;
import com.util.Purchase;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class GooglePay {

    public static final String GOOGLE_PAY_SERVER = "";
    /**
     * Each value selects one branch of the handler's handleMessage.
     */
    private static final int BUY_ERROR_MSG = 0x1;
    private static final int CONSUME_MSG = 0x2;
    private static final int QUERY_TIMER_MSG = 0x3;

    /**
     * launchPurchaseFlow receives this code, and MainActivity.onActivityResult matches it to pass
     * the result to IabHelper.handleActivityResult.
     */
    public final static int RC_REQUEST = 10002; // 支付的响应码
    private static GooglePay sGooglePayInstance = null;

    /**
     * These fields are static and shared by the whole process. destoryIabHelper sets the helper to
     * null, and each of the three IabHelper result listeners returns without acting when it is
     * null.
     */
    private static Activity mActivity = null;
    private static IabHelper mIabHelper = null; // 主要负责跟支付服务的连接
    /**
     * The poll timer and its task. Both are null while nothing is scheduled, and the inventory
     * listener cancels and clears them together so that the next startQueryPurcTask builds fresh
     * ones.
     */
    private Timer timerQueryPurc = null;
    private TimerTask mPurcTask = null;

    public static GooglePay getInstance() {
        if (sGooglePayInstance == null) {
            sGooglePayInstance = new GooglePay();
        }
        return sGooglePayInstance;
    }



    public void Init(Activity context, boolean isTestGooglePay) {
        mActivity = context;
        try {
            MLog.d("初始化：");
            PackageManager packageManager = mActivity.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(mActivity.getPackageName(), PackageManager.GET_META_DATA);
            // The key is read from the application's manifest meta-data under google_publickey. A
            // failed package lookup or a missing meta-data bundle ends in the catch below, so no
            // helper is created.
            String base64EncodedPublicKey = applicationInfo.metaData.getString("google_publickey");
            MLog.d("base64EncodedPublicKey："+base64EncodedPublicKey);

            // 初始化mIabHelper
            mIabHelper = new IabHelper(mActivity,
                    base64EncodedPublicKey);
            // Debug logging follows the same test flag that MainActivity.Init passes to MLog.
            mIabHelper.enableDebugLogging(isTestGooglePay);
            // Start setup. This is asynchronous and the specified listener
            // will be called once setup completes.
            mIabHelper.startSetup(onIabSetupFinishedListener);
        }catch (Exception e) {
            MLog.e("Google_publickey not found or IabHelper init fail! Msg:" + e.getMessage());
        }

    }

    /**
     * Called from MainActivity.onDestroy; listener callbacks that arrive later see null and
     * return.
     */
    public void destoryIabHelper() {
        if (mIabHelper != null) {
            mIabHelper.dispose();
            mIabHelper = null;
        }
    }
    public IabHelper getIabHelper(){
        return mIabHelper;
    }



    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase,
                                      IabResult result) {
            MLog.d("onConsumeFinished");

            // The consume result is only logged. After a failure the purchase stays owned, so the
            // next inventory poll finds it and sends it through checkThenConsume again.
            if (mIabHelper == null)
                return;

            if (result.isSuccess()) {
                MLog.d("Consumption successful. Provisioning.");
            } else {
                MLog.d("Error while consuming: "
                        + result.toString());
            }
        }
    };

    // Listener that's called when we finish querying the items and
    // subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            MLog.d("onQueryInventoryFinished, mIabHelper:"+(mIabHelper==null));
            if (mIabHelper!=null) {

                if (result.isFailure()) {
                    MLog.e("Failed to query inventory: " + result.toString());
                } else {
                    List<Purchase> listPurchases = inventory.getAllPurchases();
                    MLog.d("listPurchases");
                    if (listPurchases != null) {
                        MLog.d("listPurchases Count:" + listPurchases.size());
                        // Only the first owned purchase is handled per poll. Example: with three
                        // unconsumed purchases and the first poll right after setup, one purchase
                        // is consumed per 30-second poll, and the fourth poll, about 90 seconds
                        // in, finds an empty list and cancels the timer.
                        if (listPurchases.size() == 0) {
                            //没有要消耗的记录了，取消定时
                            if (timerQueryPurc != null) {
                                timerQueryPurc.cancel();
                                timerQueryPurc = null;
                                mPurcTask.cancel();
                                mPurcTask = null;
                                MLog.d("cancel timer and task");
                            }
                        } else {
                            Purchase purchase = listPurchases.get(0);
                            checkThenConsume(purchase);

                        }
                    }
                }
            }

        }
    };

    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // A successful purchase is reported and consumed at once instead of waiting for the next
        // poll. A failure is only logged, and Unity gets no callback for it.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            MLog.d("onIabPurchaseFinished:"+result.toString()+" purchase:"+purchase+" mIabHelper==null:"+(mIabHelper==null));
            if (mIabHelper != null) {
                if (result.isFailure()) {
                    // 支付失败
                    MLog.d( "Error purchasing: " + result.toString());
                } else {
                    MLog.d("购买成功，0.开始查询消耗");
                    checkThenConsume(purchase);
                }
            }

        }
    };

    /**
     * Bound to the main looper, so the IabHelper calls triggered from the timer thread and from
     * checkThenConsume's worker thread run on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case BUY_ERROR_MSG:
                     Toast.makeText(mActivity,"buy_fail",Toast.LENGTH_LONG).show();

                    break;


                case CONSUME_MSG:
                    try {
                        MLog.d("Timertask consumeAsync will doing... Current time:" + System.currentTimeMillis());

                        // Consumption is skipped while the helper is busy with another async
                        // operation. The purchase then stays owned and is picked up again by a
                        // later poll while the timer runs.
                        if (msg.obj != null &&  !mIabHelper.isAsyncInProgress())
                            mIabHelper.consumeAsync((Purchase) msg.obj, mConsumeFinishedListener);
                    } catch (Exception e) {
                        MLog.d("iabHelper consume failed! msg:" + e.getMessage());
                    }

                    break;

                case QUERY_TIMER_MSG: {
                    try {
                        MLog.d("queryInventoryAsync will doing... mIabHelper.isAsyncInProgress():"+mIabHelper.isAsyncInProgress()+" mIabHelper:"+(mIabHelper==null));
                        // A poll that arrives while another async operation is running is dropped,
                        // and the timer's next tick 30 seconds later tries again.
                        if(mIabHelper!=null &&!mIabHelper.isAsyncInProgress()){
                            mIabHelper.queryInventoryAsync(mGotInventoryListener);
                        }
                    } catch (Exception e) {
                        MLog.e( "mIabHelper queryInventoryAsync failed ! msg:" + e.getMessage());
                    }

                    break;
                }
            }
        }
    };


    private IabHelper.OnIabSetupFinishedListener onIabSetupFinishedListener = new IabHelper.OnIabSetupFinishedListener() {
        @Override
        public void onIabSetupFinished(IabResult result) {
            // On failure nothing ever polls. On success the first query runs after 1 ms, so
            // purchases left unconsumed from earlier sessions are found right away.
            if (!result.isSuccess()) {
                MLog.e("Problem setting up in-app billing: " + result.toString());
            } else {
                //如果支付服务启动成功，就开始查询订单状态
                startQueryPurcTask(1);
            }
        }
    };

    /**
     * 客户端发送支付请求
     */
    public void Pay(String buykey, String orderId) {
        MLog.d("开始购买："+buykey+"-"+orderId);
        // With no helper (Init never ran, failed, or destoryIabHelper has run) the request is
        // dropped with only a log line.
        if (mIabHelper == null) {
            MLog.d("mTabHelper对象为空");
            return;
        }else {
            // Polling starts after the launch attempt whether or not the flow was launched, with
            // the first query 10 ms later.
            try {
                MLog.d("mIabHelper.isAsyncInProgress():"+mIabHelper.isAsyncInProgress());
                //还有正在进行的先不赋值
                if (!mIabHelper.isAsyncInProgress()) {
                    // The flow is launched only when no other async operation is running. orderId
                    // goes in as the developer payload, and postRechargeResult later sends it back
                    // as orderid.
                    mIabHelper.launchPurchaseFlow(mActivity, buykey, RC_REQUEST,
                            mPurchaseFinishedListener, orderId);
                }
                //再开始查询支付结果
                startQueryPurcTask(10);

            } catch (Exception e) {
                MLog.e("Fail to googlepay requestPurchase Msg:" + e.getMessage());
            }
            }

    }

    /**
     * 定时查询有没有未消耗的订单
     */
    public void startQueryPurcTask(int nDelay) {
        try {
            if (timerQueryPurc == null) {
                timerQueryPurc = new Timer();
            }

                createTimerTask();
                // nDelay is the number of milliseconds before the first query, and later queries
                // follow every 30 seconds. If the task is already scheduled, Timer.schedule throws
                // IllegalStateException, which the catch logs, so an active poll keeps its old
                // schedule.
                timerQueryPurc.schedule(mPurcTask, nDelay, 30000); //每隔30秒钟执行一次

        } catch (Exception e) {
            MLog.w("startQueryPurcTask error . msg:" + e.getMessage());
        }

    }


    /**
     * 创建定时任务
     */
    private void createTimerTask() {
        // An existing task is reused rather than replaced.
        if (mPurcTask == null) {
            mPurcTask = new TimerTask() {
                @Override
                public void run() {
                    MLog.d("rum mPurcTask");
                    // The task runs on the Timer's own thread, so it only posts a message and
                    // leaves the IabHelper call to the main-thread handler.
                    handler.sendEmptyMessage(QUERY_TIMER_MSG);
                }
            };
        }
    }

    /**
     * 校验&消耗
     */
    private void checkThenConsume(final Purchase purchase) {
        MLog.d("1.开始查询"+purchase.toString());
        if (purchase == null) {
            MLog.d( "checkThenConsume purchase=null");
        } else {
            // Reporting runs on a new thread, and the purchase is posted for consumption only if
            // postRechargeResult returns true. A purchase that is reported but not consumed is
            // reported again on a later poll, so the receiver can see the same orderid more than
            // once.
            new Thread(new Runnable() {
                public void run() {

                    if (postRechargeResult(purchase)) {
                        Message msg = new Message();
                        msg.what = CONSUME_MSG;
                        msg.obj = purchase;
                        handler.sendMessage(msg);
                    }
                }
            }).start();
        }
    }

    private boolean postRechargeResult(final Purchase purchase) {
        // Sends code 0 with JSON holding orderid (the developer payload), sign (the signature) and
        // ext (the raw purchase JSON). An exception sends code 1 and returns false, which stops
        // checkThenConsume from consuming the purchase.
        boolean flag = true;
        try {
            MLog.d("2.开始发送" + purchase.toString());
            MLog.d(purchase.getDeveloperPayload());
            JSONObject jobj = new JSONObject();
            jobj.put("orderid",purchase.getDeveloperPayload());
            jobj.put("sign",purchase.getSignature());
            jobj.put("ext",purchase.getOriginalJson());
            Unity3DCallback.doPayCallback(0,jobj.toString());
            MLog.d("3.发送消息给Unity完成");
        } catch (Exception e) {
            Unity3DCallback.doPayCallback(1,"Post recharge data exception");
            MLog.e("Post recharge data exception! msg:" + e.getMessage());
            flag = false;

        }
        return flag;
    }
}
