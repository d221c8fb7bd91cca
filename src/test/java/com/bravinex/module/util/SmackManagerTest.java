/*
 * Tests SmackManager against a live XMPP server. A second connection logged in as "tv" plays the
 * device: it is built once, kept in a static field, registers its account (a failure is ignored on
 * reruns) and puts each incoming body into atDevice. Before every test, setUp points the singleton
 * manager's receive callback at received, logs in as "phone" only if not yet connected, sets the
 * device JID and empties both queues. The command tests check the exact XML body the device gets
 * and a return code of 0. disconnectThenLoginErrors leaves the manager disconnected, so the next
 * setUp logs it in again.
 */
package com.bravinex.module.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.net.InetAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.chat2.ChatManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.iqregister.AccountManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Localpart;
import org.robolectric.RobolectricTestRunner;

/** Runs SmackManager against the XMPP server named by xmpp.host, xmpp.port and xmpp.domain (README). */
@RunWith(RobolectricTestRunner.class)
public class SmackManagerTest {

    static final String HOST = System.getProperty("xmpp.host", "127.0.0.1");
    /**
     * Integer.getInteger falls back to 5222 when the property is missing or not a number.
     */
    static final int PORT = Integer.getInteger("xmpp.port", 5222);
    static final String DOMAIN = System.getProperty("xmpp.domain", "localhost");
    static final String DEVICE = "tv@" + DOMAIN;

    /**
     * Static, so every test in the JVM shares one device connection, and nothing here closes it.
     */
    static XMPPTCPConnection device;
    /**
     * Holds the bodies the device receives; received holds the bodies the manager passes to its
     * receive callback.
     */
    static final BlockingQueue<String> atDevice = new LinkedBlockingQueue<>();
    static final BlockingQueue<String> received = new LinkedBlockingQueue<>();

    /**
     * A singleton, so connection state and the JID carry over from one test to the next.
     */
    final SmackManager manager = SmackManager.getInstance();

    @Before
    public void setUp() throws Exception {
        if (device == null) {
            device = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                    .setHostAddress(InetAddress.getByName(HOST)).setPort(PORT).setXmppDomain(DOMAIN).build());
            device.connect();
            try {
                // Throws if "tv" already exists, and the catch lets a rerun carry on to login.
                AccountManager.getInstance(device).createAccount(Localpart.from("tv"), "secret");
            } catch (Exception alreadyRegistered) {
                // a rerun against the same server
            }
            device.login("tv", "secret");
            ChatManager.getInstanceFor(device).addIncomingListener((from, message, chat) -> atDevice.add(message.getBody()));
        }
        manager.setSmackReceiveCall(received::add);
        // Skips the login when a previous test left the manager connected, so login runs about
        // once per run.
        if (!manager.isConnected()) assertEquals("succeed", login(PORT, "secret"));
        manager.setJid(DEVICE);
        // Cleared after login so that leftover traffic from an earlier test cannot satisfy this
        // test's polls.
        atDevice.clear();
        received.clear();
    }

    /** Logs in as phone with the password and idles the main looper, as the app's main thread would, until the callback comes. */
    static String login(int port, String password) throws InterruptedException {
        BlockingQueue<String> result = new LinkedBlockingQueue<>();
        SmackManager.getInstance().login(HOST, DOMAIN, port, "phone", password, new SmackLoginCall() {
            @Override
            public void loginSucceed() {
                result.add("succeed");
            }

            @Override
            public void loginFail(String msg) {
                result.add("fail: " + msg);
            }
        });
        // Gives up after 600 rounds of 50 ms, about 30 seconds; poll then returns null on an empty
        // queue.
        for (int i = 0; i < 600 && result.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return result.poll();
    }

    static void assertAtDevice(String body, int sent) throws InterruptedException {
        // sent is the send method's return code: 0 on success, while refused sends return -1. A
        // 10-second poll that times out returns null and fails the comparison.
        assertEquals(0, sent);
        assertEquals(body, atDevice.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void loginRegistersAndConnects() {
        assertTrue(manager.isConnected());
    }

    @Test
    public void receiveGetsEachIncomingBody() throws Exception {
        // The device writes to the phone's bare JID, so the body must come back through the
        // manager's receive callback.
        ChatManager.getInstanceFor(device).chatWith(JidCreate.entityBareFrom("phone@" + DOMAIN)).send("<Ack/>");
        assertEquals("<Ack/>", received.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void sendRemoteToBareNameAndToSetJid() throws Exception {
        // The two-argument form takes the bare name "tv" and reaches tv@DOMAIN; the one-argument
        // form relies on the JID set in setUp, and its return value is not checked.
        assertAtDevice("hello", manager.sendRemote("tv", "hello"));
        manager.sendRemote("again");
        assertEquals("again", atDevice.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void sendRemoteKey() throws Exception {
        // The int 19 and the string "HOME" produce the same Keyboard envelope and differ only in
        // Target.
        assertAtDevice("<Keyboard><InstanceID>0</InstanceID><Unit>KEYBOARD_CODE</Unit><Target>19</Target></Keyboard>",
                manager.sendRemoteKey(19));
        assertAtDevice("<Keyboard><InstanceID>0</InstanceID><Unit>KEYBOARD_CODE</Unit><Target>HOME</Target></Keyboard>",
                manager.sendRemoteKey("HOME"));
    }

    @Test
    public void sendRemoteText() throws Exception {
        assertAtDevice("<InputMethod><InstanceID>0</InstanceID><Unit>InputText</Unit><Target>abc</Target></InputMethod>",
                manager.sendRemoteText("abc"));
    }

    @Test
    public void sendRemotePlayUrl() throws Exception {
        assertAtDevice("<SetAVTransportURI><InstanceID>0</InstanceID><CurrentURI>http://v/1.mp4</CurrentURI>"
                + "<CurrentURIMetaData>meta</CurrentURIMetaData></SetAVTransportURI>",
                manager.sendRemotePlayUrl("http://v/1.mp4", "meta"));
    }

    @Test
    public void sendRemoteStartApp() throws Exception {
        assertAtDevice("<SetApp><InstanceID>0</InstanceID><CurrentURIMetaData>com.tv.app</CurrentURIMetaData></SetApp>",
                manager.sendRemoteStartApp("com.tv.app"));
    }

    @Test
    public void sendRemotePlayVideo() throws Exception {
        assertAtDevice("<SetVideoURI><InstanceID>0</InstanceID><VideoUrl>http://v/2.mp4</VideoUrl>"
                + "<VideoTitle>Film</VideoTitle><ResumePoint>120</ResumePoint></SetVideoURI>",
                manager.sendRemotePlayVideo("http://v/2.mp4", "Film", "120"));
    }

    @Test
    public void emptyBodyOrJidIsRefused() {
        // An empty body is refused with -1, while an empty JID throws.
        assertEquals(-1, manager.sendRemote("tv", ""));
        assertThrows(NullPointerException.class, () -> manager.sendRemote("", "hello"));
    }

    @Test
    public void disconnectThenLoginErrors() throws Exception {
        // Uses the overload without a callback; an empty host or password throws instead of
        // reporting through loginFail.
        assertThrows(NullPointerException.class, () -> manager.login("", DOMAIN, PORT, "phone", "secret"));
        assertThrows(NullPointerException.class, () -> manager.login(HOST, DOMAIN, PORT, "phone", ""));
        manager.disconnect();
        assertFalse(manager.isConnected());
        assertEquals(-1, manager.sendRemote("tv", "hello"));
        // Nothing is expected to listen on port 1, so login must fail. The length check passes
        // only if a non-empty message follows the six-character "fail: " prefix.
        String result = login(1, "secret");
        assertNotNull(result);
        assertTrue(result, result.startsWith("fail: ") && result.length() > 6);
        // A wrong password reports this exact text rather than the underlying error.
        assertEquals("fail: 登录失败", login(PORT, "wrong"));
        assertFalse(manager.isConnected());
    }
}
