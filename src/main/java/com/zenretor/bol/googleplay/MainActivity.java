/*
 * Unity host activity that ties Google sign-in and billing to the activity lifecycle. It forwards
 * onStart and onStop to the login client, disposes of the billing helper in onDestroy, and routes
 * activity results by request code. Its public methods Init, GoogleLogin, SignOut and Pay are the
 * entry points; Init must run after onCreate and before the others for them to act.
 */
package com.zenretor.bol.googleplay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

public class MainActivity extends UnityPlayerActivity {
    private Activity mActivity = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Init depends on this field; a call made before onCreate returns without initializing
        // anything.
        mActivity = this;
        MLog.d("MainActivitysssssssssssssssss");

    }

    @Override
    public void onDestroy() {
        MLog.d("onDestroyysssssssssssssssss");
        super.onDestroy();
        GooglePay.getInstance().destoryIabHelper();
    }

    @Override
    public void onStart() {
        MLog.d("onStart 222222222222");
        super.onStart();
        GoogleLoginCls.getInstance().onStart();

    }

    @Override
    public void onStop() {
        MLog.d("onStop 222222222222");
        super.onStop();
        GoogleLoginCls.getInstance().onStop();
    }

    // 处理登录和支付的返回结果
    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode, Intent data) {
        MLog.d("onActivityResult1111requestCode:"+requestCode+"==resultCode:"+resultCode);

        // Request codes other than these two reach neither handler nor the superclass.
        switch (requestCode) {
            case GoogleLoginCls.RC_SIGN_IN: {
                GoogleLoginCls.getInstance().onActivityResult(requestCode,
                        resultCode, data);
                super.onActivityResult(requestCode, resultCode, data);
                break;
            }
            case GooglePay.RC_REQUEST: {
                // When the helper is null the result is dropped; when the helper does not claim
                // the result, the superclass receives it.
                if (null != GooglePay.getInstance().getIabHelper()) {
                    if (!GooglePay.getInstance().getIabHelper().handleActivityResult(requestCode,
                            resultCode, data)) {
                        super.onActivityResult(requestCode, resultCode, data);
                    } else {
                        MLog.d("onActivityResult handled by IABUtil.");
                    }
                }
                break;
            }
        }
    }

    /**
     * 初始化登录和支付服务
     */
    public void Init(String unityCallObjName,String callback_fnName,boolean isTestGooglePay) {
        if(mActivity==null){
            MLog.d("mActivity==null");
            return;
        }
        // Logging is switched first so that the lines below follow the test flag, and the callback
        // target is set before either service can produce a result. Each service has its own try
        // block, so a failure in one still lets the other initialize.
        MLog.Init(isTestGooglePay);
        Unity3DCallback.Init(unityCallObjName,callback_fnName);
        MLog.d("222222222222");
        try {
            GoogleLoginCls.getInstance().Init(mActivity);
        }catch (Exception e){
            MLog.d("GoogleLoginCls Exception:" + e.toString());

        }
        try {
            GooglePay.getInstance().Init(mActivity,isTestGooglePay);
        }catch (Exception e) {
            MLog.d("GooglePay Exception:" + e.toString());
        }

    }

    public void GoogleLogin() {
        MLog.d("GoogleLogin: ");
        GoogleLoginCls.getInstance().GoogleLogin();
    }

    public void SignOut() {
        MLog.d("SignOut ");
        GoogleLoginCls.getInstance().SignOut();
    }




    /**
     * 客户端发送支付请求
     */
    public void Pay(String buykey, String orderId) {
      GooglePay.getInstance().Pay(buykey, orderId);
    }
}
