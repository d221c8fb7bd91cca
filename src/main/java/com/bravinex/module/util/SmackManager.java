/*
 * Gives the app one process-wide entry point to a single XmppModule, which holds the connection,
 * the stored target JID and the callbacks. getInstance must run first, since it is the only place
 * the shared module is created; every other method just forwards to that module. Login happens in
 * the background, so its outcome arrives later through the optional SmackLoginCall, and the send
 * methods only work once that login has connected. Send methods return the module's status code, 0
 * for sent and -1 for not sent.
 */
package com.bravinex.module.util;

import android.util.Log;

import com.bravinex.module.xmpp.XmppModule;

public class SmackManager {

    public static SmackManager INSTANCE;
    private static XmppModule smackModule;

    private SmackManager() {
    }

    /**
     * The null check is repeated inside the lock so that two threads racing past the first check
     * still create only one module and one manager.
     */
    public static SmackManager getInstance() {
        if (INSTANCE == null) {
            synchronized (SmackManager.class) {
                if (INSTANCE == null) {
                    smackModule = new XmppModule();
                    INSTANCE = new SmackManager();
                }
            }
        }
        return INSTANCE;
    }

    public void login(String host, String domain,int port,String username,String password) {
        // Passes a null callback, so the module logs nothing back to the caller and the login
        // result goes unreported.
        login(host,domain,port,username,password,null);
    }

    public void login(String host,String domain,int port,String username,String password,SmackLoginCall loginCall) {
        smackModule.login(host,domain,port,username,password,loginCall);
    }

    public void setSmackReceiveCall(SmackReceiveCall receiveCall) {
        smackModule.setReceiveCall(receiveCall);
    }

    public boolean isConnected() {
        return smackModule.isConnected();
    }

    public void setJid(String jid) {
        smackModule.setJid(jid);
    }

    public int sendRemote(String jid,String text) {
        return smackModule.sendRemote(jid,text);
    }

    /**
     * Sends to the JID stored through setJid and drops the 0/-1 status that the other overload
     * returns.
     */
    public void sendRemote(String text) {
        smackModule.sendRemote(smackModule.getJid(),text);
    }

    public int sendRemoteKey(int code) {
        return smackModule.sendRemoteKey(code);
    }

    public int sendRemoteKey(String code) {
        return smackModule.sendRemoteKey(code);
    }

    public int sendRemoteText(String text) {
        return smackModule.sendRemoteText(text);
    }

    public int sendRemotePlayUrl(String url,String xml) {
        return smackModule.sendRemotePlayUrl(url,xml);
    }

    public int sendRemoteStartApp(String packName) {
        return smackModule.sendRemoteStartApp(packName);
    }

    public int sendRemotePlayVideo(String url,String title,String resumePoint) {
        return smackModule.sendRemotePlayVideo(url,title,resumePoint);
    }

    /**
     * Any exception from closing the connection is logged and swallowed, so callers can call this
     * even if no login ever happened.
     */
    public void disconnect() {
        try {
            smackModule.disconnect();
        } catch (Exception e) {
            Log.e("disconnect", e.toString());
        }
    }
}
