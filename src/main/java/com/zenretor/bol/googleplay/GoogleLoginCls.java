/*
 * Wraps Google Sign-In around one GoogleApiClient held by a lazily created singleton. Init must
 * run first to build the client. GoogleLogin then opens the sign-in screen, and the host activity
 * hands the result back through onActivityResult, which reports it and reconnects. The activity's
 * onStart and onStop connect and disconnect the client, and SignOut acts only while the client is
 * connected.
 */
package com.zenretor.bol.googleplay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import org.json.JSONObject;

/**
 * 用于GOOGLE的登录和登出
 */
public class GoogleLoginCls implements GoogleApiClient.ConnectionCallbacks,GoogleApiClient.OnConnectionFailedListener  {

    /**
     * Stays null until Init builds it; while it is null, GoogleLogin, SignOut, onStart and onStop
     * only log or do nothing.
     */
    private  GoogleApiClient mGoogleApiClient = null;
    protected Activity mActivity = null;
    protected  static GoogleLoginCls instance = null;
    /**
     * MainActivity.onActivityResult matches this code to send the sign-in result back here.
     */
    public final static int RC_SIGN_IN = 10001;
    private SignInButton sign_in_button;

    public static GoogleLoginCls getInstance() {
        if (instance == null ) {
            instance = new GoogleLoginCls();
        }
        return instance;
    }

    /**
     * Builds the client without connecting it; connecting happens in onStart or after a sign-in
     * result. An exception while building is only logged and leaves the previous client in place.
     */
    public void Init(Activity activity){
        mActivity = activity;

        // The options request the email, the account id and an ID token for the given web client
        // id, and handleSignInResult forwards that token.
        try {
            // 配置登录
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .requestId()
                    .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                    .build();
            MLog.d("初始化登录1");
            // Registering this object makes the three connection callbacks below fire for this
            // client.
            mGoogleApiClient = new GoogleApiClient.Builder(mActivity)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .build();
            MLog.d("初始化登录2");
        }
        catch (Exception e) {
            MLog.e("GoogleLoginCls Exception: " + e.toString());

        }

    }

    /**
     * Launches the sign-in screen under RC_SIGN_IN; the outcome arrives later through
     * onActivityResult, not as a return value.
     */
    public void GoogleLogin() {
        MLog.d("GoogleLogin2222222222222222222");
        if (mGoogleApiClient == null) {
            MLog.d("mGoogleApiClient is null");
        } else {
            Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
            mActivity.startActivityForResult(signInIntent, RC_SIGN_IN);
            MLog.d("GoogleLogin33333333333333333333");
        }
    }


    public void SignOut(){

        MLog.d("SignOut");
        if (mGoogleApiClient == null) {
            MLog.d("SignOut mGoogleApiClient is null");
        } else {

            MLog.d("SignOut1");
            // A disconnected client gets no sign-out request. The result callback below only logs,
            // so callers get no notice when sign-out completes.
            if (!mGoogleApiClient.isConnected()) {
                MLog.d("SignOut 断开中");
            } else {
                try {

                    Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(

                            new ResultCallback<Status>() {

                                @Override

                                public void onResult(@NonNull Status status)
                                {
                                    MLog.d("signOut2");

                                }

                            });

                } catch (Exception e) {
                    MLog.e("SignOut Exception:" + e.toString());
                }

            }

        }

    }
    /**
     * Success with an account sends code 0 and a JSON string with user_id and access_token, where
     * access_token carries the ID token requested in Init. Any unsuccessful result sends code 1
     * with a fixed message. Errors while building the JSON or calling back are caught and only
     * logged.
     */
    private void handleSignInResult(GoogleSignInResult result) {
        if (result.isSuccess()) {
            Log.i("signin", "成功");
            GoogleSignInAccount acct = result.getSignInAccount();
            if (acct != null) {
                try {
                    JSONObject jobj = new JSONObject();
                    jobj.put("user_id",acct.getId());
                    jobj.put("access_token",acct.getIdToken());
                    Unity3DCallback.doLoginCallback(0,jobj.toString());
                }catch (Throwable e){
                    MLog. e(e.getMessage());
                }

                MLog.d("用户名是:" + acct.getDisplayName());
                MLog.d("用户email是:" + acct.getEmail());
                MLog.d("用户头像是:" + acct.getPhotoUrl());
                MLog.d("用户Id是:" + acct.getId());
            }
        } else {
            Unity3DCallback.doLoginCallback(1,"没有成功");
        }

    }


    @Override
    public void onConnected(@Nullable Bundle bundle) {
        MLog.d("google登录-->onConnected,bundle=="+bundle);
    }

    @Override
    public void onConnectionSuspended(int i) {
        MLog.d("google登录-->onConnectionSuspended,i=="+i);
        // Reconnects right away so sign-out keeps working after a suspension.
        if(null != mGoogleApiClient) {
            mGoogleApiClient.connect();
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // Only logs and tries no resolution, so the client stays disconnected until onStart or
        // onActivityResult connects it again.
        MLog.d("google登录-->onConnectionFailed,connectionResult=="+connectionResult);
    }

    public void onStart(){

        MLog.d("onStart11111111111111111");
        if(null != mGoogleApiClient)
        mGoogleApiClient.connect();

    }

    public void onStop(){
        MLog.e("onStop sdfsdfsdfs111111111111111");
        // A client that is still connecting is not disconnected here.
        if (mGoogleApiClient != null &&mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }

    }

    public void onActivityResult(int requestCode, int resultCode, Intent data){
        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
            // Reconnects after each sign-in result unless a connection is already underway, so
            // SignOut can find the client connected.
            if (!mGoogleApiClient.isConnecting()) {
                MLog.d("connect ising ...");
                mGoogleApiClient.connect();
            }
        }

    }


}
