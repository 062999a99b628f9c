/*
 * Posts integer codes to the main thread through one process-wide Handler whose callback is this
 * object. init must run first, because sendMessage drops codes while no instance exists, and a
 * later init replaces the instance. handleMessage returns true for every message without acting on
 * it.
 */
package com.meltario.vpn;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class MessageDispatcher implements Handler.Callback {

    private static MessageDispatcher instance;

    private final Context context;
    private final Handler handler;

    private MessageDispatcher(Context context) {
        this.context = context;
        this.handler = new Handler(Looper.getMainLooper(), this);
    }

    public static void init(Context context) {
        instance = new MessageDispatcher(context);
    }

    @Override
    public boolean handleMessage(Message message) {
        return true;
    }

    public static void sendMessage(int what) {
        if (instance != null) {
            instance.handler.sendEmptyMessage(what);
        }
    }
}
