/*
 * Talks to the app's service through a pair of Messengers. bindService connects to the service, and on
 * connection the client sends what=1 with its replyTo so the service can answer. sendKey (what=0)
 * and sendAppConfig (what=3) send bundles only while connected. unbindService sends what=2 and then
 * disconnects. Replies with what=3 arrive on IncomingHandler and are forwarded to the
 * TrafficListener as up and down byte counts.
 */
package me.galnetra.android.powerstatus;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.lang.ref.WeakReference;

import me.galnetra.android.powerstatus.data.AppConfig;

public class MessengerClient {
    /**
     * Replies are handled on the Looper of the thread that creates this client, because Handler()
     * binds to the current thread's Looper.
     */
    final Messenger replyMessenger = new Messenger(new IncomingHandler(this));
    Messenger serviceMessenger = null;
    /**
     * Becomes true only in onServiceConnected, so every send before the connection completes is
     * silently dropped.
     */
    boolean connected;
    /**
     * True from a successful bindService until unbindService, also while not connected.
     */
    boolean bound;

    private final Context context;
    TrafficListener listener;

    public MessengerClient(Context context) {
        this.context = context;
    }
    public void setTrafficListener(TrafficListener listener) {
        this.listener = listener;
    }
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            serviceMessenger = new Messenger(service);
            connected = true;
            try {
                Message msg = Message.obtain(null, 1);
                msg.replyTo = replyMessenger;
                serviceMessenger.send(msg);
            } catch (RemoteException e) {
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceMessenger = null;
            connected = false;
        }
    };
    public void bindService() {
        Intent intent = new Intent(context, AppUtils.getServiceClass(context));
        bound = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }
    /**
     * Sends the interface name under "key" with what=0; a RemoteException is only logged.
     */
    public void sendKey(String interfaceName) {
        if (connected) {
            Bundle bundle = new Bundle();
            bundle.putString("key", interfaceName);

            Message msg = Message.obtain(null, 0, 0, 0);
            msg.obj = bundle;
            try {
                serviceMessenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Packs the package id, ignore flag and uid into a bundle sent with what=3.
     */
    public void sendAppConfig(AppConfig cfg) {
        if (connected) {
            Bundle bundle = new Bundle();
            bundle.putString("packageid", cfg.packageName);
            bundle.putBoolean("ignore", cfg.enabled);
            bundle.putInt("uid", cfg.uid);

            Message msg = Message.obtain(null, 3, 0, 0);
            msg.obj = bundle;
            try {
                serviceMessenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends what=2 with the same replyTo before unbinding, so the service can drop this client; the
     * message goes only while connected, and the unbinding whenever bound.
     */
    public void unbindService() {
        if (connected) {
            if (serviceMessenger != null) {
                try {
                    Message msg = Message.obtain(null, 2);
                    msg.replyTo = replyMessenger;
                    serviceMessenger.send(msg);
                } catch (RemoteException e) {
                }
            }
        }
        if (bound) {
            context.unbindService(serviceConnection);
            connected = bound = false;
        }
    }

    /**
     * Holds the client weakly so that queued messages do not keep it alive; once the client is
     * gone, messages are ignored.
     */
    static class IncomingHandler extends Handler {
        WeakReference<MessengerClient> owner;

        IncomingHandler(MessengerClient owner) {
            super();
            this.owner = new WeakReference<>(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            MessengerClient client = owner.get();
            if (client == null) {
                return;
            }

            switch (msg.what) {
                case 3:
                    client.dispatchTraffic((Bundle) msg.obj);
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * The bundle must carry "up" and "down" longs. Updates are dropped while no listener is set.
     */
    private void dispatchTraffic(Bundle traffic) {
        if (listener != null) {
            listener.onTrafficUpdate(traffic.getLong("up"), traffic.getLong("down"));
        }
    }

    interface TrafficListener {
        void onTrafficUpdate(long up, long down);
    }
}
