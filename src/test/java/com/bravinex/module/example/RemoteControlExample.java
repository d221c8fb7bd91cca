/*
 * Runs SmackManager end to end from the phone side. It prints every incoming body through the
 * receive callback, logs in, and waits until either login callback sets a shared flag. It then
 * sends a plain message and five remote commands to the target JID and prints each return code.
 * The wait loop idles the Robolectric main looper so the login callbacks can run, and the final
 * sleep leaves time for replies to print before disconnecting.
 */
package com.bravinex.module.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bravinex.module.util.SmackLoginCall;
import com.bravinex.module.util.SmackManager;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's part: logs in, sends a message and each remote command to the device's JID and prints what comes back.
 * Run it with the README's command; each value is a system property with a default.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteControlExample {

    /**
     * Every setting can be overridden with a -D system property, so the example runs with no
     * arguments against a local server.
     */
    static String get(String name, String def) {
        return System.getProperty(name, def);
    }

    @Test
    public void run() throws InterruptedException {
        // Sends android.util.Log output to stdout so the manager's own log lines appear next to
        // the printed results.
        ShadowLog.stream = System.out;
        SmackManager manager = SmackManager.getInstance();
        // Registered before login so the callback is already in place for any body that arrives
        // once connected.
        manager.setSmackReceiveCall(body -> System.out.println("receive: " + body));
        // Both callbacks set this flag, so the wait below ends on failure as well as on success.
        AtomicBoolean answered = new AtomicBoolean();
        manager.login(get("xmpp.host", "127.0.0.1"), get("xmpp.domain", "localhost"),
                Integer.parseInt(get("xmpp.port", "5222")), get("xmpp.user", "phone"), get("xmpp.password", "secret"),
                new SmackLoginCall() {
                    @Override
                    public void loginSucceed() {
                        System.out.println("loginSucceed");
                        answered.set(true);
                    }

                    @Override
                    public void loginFail(String msg) {
                        System.out.println("loginFail: " + msg);
                        answered.set(true);
                    }
                });
        // Has no upper bound, unlike SmackManagerTest.login, which gives up after about 30
        // seconds.
        while (!answered.get()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        System.out.println("isConnected: " + manager.isConnected());
        // The one-argument sendRemote and the command senders below all address this JID, so it
        // must be set before they are called.
        manager.setJid(get("xmpp.jid", "tv"));
        manager.sendRemote(get("message", "hello"));
        System.out.println("sendRemoteKey: " + manager.sendRemoteKey(get("key", "19")));
        System.out.println("sendRemoteText: " + manager.sendRemoteText(get("text", "abc")));
        System.out.println("sendRemotePlayUrl: " + manager.sendRemotePlayUrl(get("url", "http://example.com/a.mp4"), get("meta", "metadata")));
        System.out.println("sendRemoteStartApp: " + manager.sendRemoteStartApp(get("app", "com.example.player")));
        System.out.println("sendRemotePlayVideo: " + manager.sendRemotePlayVideo(get("video", "http://example.com/b.mp4"),
                get("title", "Film"), get("resume", "0")));
        // Leaves time for the device's replies to reach the receive callback before the connection
        // is closed.
        Thread.sleep(5000);
        manager.disconnect();
    }
}
