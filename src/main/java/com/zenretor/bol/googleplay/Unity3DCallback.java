/*
 * Wraps each login or pay result in JSON such as {"type":"pay","code":0,"msg":"..."} and sends it
 * to the Unity game object and method that Init stored. Init must therefore run before any
 * callback.
 */
package com.zenretor.bol.googleplay;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

/**
 * 把登录和支付的结果发回给Unity
 */
public class Unity3DCallback {

    private static String sGameObject = null;
    private static String sMethod = null;

    public static void Init(String gameObject, String method) {
        sGameObject = gameObject;
        sMethod = method;
    }

    public static void doLoginCallback(int code, String msg) {
        sendMessage("login", code, msg);
    }

    public static void doPayCallback(int code, String msg) {
        sendMessage("pay", code, msg);
    }

    private static void sendMessage(String type, int code, String msg) {
        try {
            JSONObject jobj = new JSONObject();
            jobj.put("type", type);
            jobj.put("code", code);
            jobj.put("msg", msg);
            UnityPlayer.UnitySendMessage(sGameObject, sMethod, jobj.toString());
        } catch (Exception e) {
            // A failure is only logged: the result never reaches Unity and is not sent again.
            MLog.e("Unity3DCallback send failed! msg:" + e.getMessage());
        }
    }
}
