/*
 * Delivers string messages to a Unity GameObject method through UnityPlayer.UnitySendMessage,
 * found by reflection so the Unity player classes are not needed at compile time. init replaces
 * the target object and method names, and sendMessage checks them before callUnity makes the call.
 * Any reflection failure is logged and yields false.
 */
package com.ralvitix.unity.analytics;

import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 与Unity回调通信的类
 *
 */
public class UnityCallbacks {
    private final static String TAG = "[U3D]";
    /**
     * Defaults used until init is called. init stores whatever it receives, and a null or empty
     * name makes sendMessage drop every message.
     */
    private static String unityCallback = "OnCallback";
    private static String unityObjectName = "GuruCallback";

    public static void init(String callbackGameObjectName, String gameObjectCallback) {
        unityObjectName = callbackGameObjectName;
        unityCallback = gameObjectCallback;
    }

    public static boolean isNullOrEmpty(String str){
        return str == null || str.equals("");
    }

    public static void sendMessage(Object message){
        if(isNullOrEmpty(unityObjectName) || isNullOrEmpty(unityCallback)){
            Log.d(TAG,"=== Unity key object is not available, NAME:["+unityObjectName+"]    METHOD:["+unityCallback+"]");
            return;
        }
        // String.valueOf turns a null message into the text "null" rather than failing.
        callUnity(unityObjectName, unityCallback, String.valueOf(message));
    }


    public static boolean callUnity(String gameObject, String functionName, String message) {
        try {
            // load the main Unity player class
            Class<?> playerClass = Class.forName("com.unity3d.player.UnityPlayer");

            // call Unity's UnitySendMessage() method
            Method unitySendMessage = playerClass.getMethod(
                    "UnitySendMessage", String.class, String.class, String.class);
            Object[] args = {gameObject, functionName, message};
            // UnitySendMessage is static, so the receiver argument passed to invoke is ignored.
            unitySendMessage.invoke(playerClass, args);

            return true;
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "ClassNotFoundException:" + e.getMessage());
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "NoSuchMethodException:" + e.getMessage());
        } catch (IllegalAccessException e) {
            Log.e(TAG, "IllegalAccessException:" + e.getMessage());
        } catch (InvocationTargetException e) {
            Log.e(TAG, "InvocationTargetException:" + e.getMessage());
        }

        return false;
    }
}
