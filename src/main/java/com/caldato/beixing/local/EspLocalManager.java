/*
 * Static facade over three singletons: mDNS discovery of local nodes, property get and set on a
 * node through NovaLocalCtrl, and a local notification server that can be opened and closed. init
 * hands the Context to the discovery manager and the notification server, and every other method
 * forwards straight to the matching singleton.
 */
package com.caldato.beixing.local;

import android.content.Context;

import com.caldato.beixing.local.ctrl.NovaLocalCtrl;
import com.caldato.beixing.local.mdns.MDNSManager;
import com.caldato.beixing.local.notification.LocalNotificationServer;

public class EspLocalManager {

    public static void init(Context context) {
        MDNSManager.INSTANCE.init(context);
        LocalNotificationServer.INSTANCE.init(context);
    }

    /**
     * Found nodes and discovery errors reach the caller through the given listener.
     */
    public static void startDiscoverLocalNodes(LocalNodeListener localNodeListener) {
        MDNSManager.INSTANCE.startDiscover(localNodeListener);
    }

    public static void stopDiscoverLocalNodes() {
        MDNSManager.INSTANCE.stopDiscover();
    }

    public static boolean getNodeProperties(LocalNode node) {
        return NovaLocalCtrl.INSTANCE.getNodeProperties(node);
    }

    public static boolean setNodeProperties(LocalNode node, String properties) {
        return NovaLocalCtrl.INSTANCE.setNodeProperties(node, properties);
    }

    public static void startListenLocalNotification() {
        LocalNotificationServer.INSTANCE.open();
    }

    public static void stopListenLocalNotification() {
        LocalNotificationServer.INSTANCE.close();
    }
}
