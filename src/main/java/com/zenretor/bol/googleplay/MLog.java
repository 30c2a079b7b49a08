/*
 * Thin wrapper over android.util.Log that writes debug, error and warning lines under one shared
 * tag; Init switches all of them on or off.
 */
package com.zenretor.bol.googleplay;

import android.util.Log;

public class MLog {

	static boolean isOpenLog = true;
	public static String TAG = "GoogleLogin";

	public static void Init(boolean boo){
		isOpenLog = boo;
	}
    public static void d(String args){
    	if(isOpenLog)
    		Log.d(TAG, args);
    }


    public static void e(String args){
    	if(isOpenLog)
    		Log.e(TAG, args);
    }
    
    public static void w(String args){
    	if(isOpenLog)
    		Log.w(TAG, args);
    }
}
