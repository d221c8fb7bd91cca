/*
 * Keeps one XMPP connection over TCP and uses it to send XML command strings to a single remote
 * JID and to pass incoming message bodies to a callback. login stores host, domain, port and the
 * callback, then starts LoginTask. On a background thread, LoginTask builds and connects the
 * connection, tries to register the account, authenticates, turns on automatic reconnection and
 * creates the ChatManager. Its result is then sent to the login callback on the main thread. The
 * sendRemote* helpers wrap their arguments in fixed XML elements and all go through sendRemote to
 * the JID set by setJid. They return 0 once the message is handed to the chat and -1 otherwise.
 */
package com.bravinex.module.xmpp;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.bravinex.module.util.SmackLoginCall;
import com.bravinex.module.util.SmackReceiveCall;

import java.io.IOException;
import java.net.InetAddress;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.chat2.Chat;
import org.jivesoftware.smack.chat2.ChatManager;
import org.jivesoftware.smack.chat2.IncomingChatMessageListener;
import org.jivesoftware.smack.chat2.OutgoingChatMessageListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.iqregister.AccountManager;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Localpart;

public class XmppModule {

    private XMPPTCPConnection connection;
    private String host;
    private String domain;
    private int port;
    private boolean debugEnabled = true;
    private ChatManager chatManager;
    /**
     * Passed to the reconnection manager as a fixed delay between automatic reconnect attempts.
     */
    private final int reconnectDelay = 10;
    /**
     * Target for every sendRemoteKey/Text/PlayUrl/StartApp/PlayVideo call. It is set only through
     * setJid and may be a bare name that sendRemote completes with the domain.
     */
    private String jid;
    private SmackReceiveCall receiveCall;
    private SmackLoginCall loginCall;

    /**
     * Returns true on a null array or on the first null or zero-length element. For example, ("a",
     * "") gives true and ("a", "b") gives false.
     */
    private boolean hasEmpty(CharSequence... charSequence) {
        if (charSequence != null) {
            for (CharSequence item : charSequence) {
                if (TextUtils.isEmpty(item)) return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Validates synchronously and throws NullPointerException on an empty host, domain, username
     * or password, before any state changes. The fields are assigned before the task starts
     * because LoginTask reads them on its background thread. Every call builds a new connection,
     * replacing the previous one.
     */
    public void login(String host,String domain,int port,String username,String password,SmackLoginCall loginCall) {
        if (hasEmpty(host,domain)) throw new NullPointerException("host 或者 service 不能为空");
        if (hasEmpty(username, password)) throw new NullPointerException("用户名或密码不能为空");
        this.loginCall = loginCall;
        this.host = host;
        this.domain = domain;
        this.port = port;
        new LoginTask().execute(username,password);
    }

    public void setReceiveCall(SmackReceiveCall call) {
        receiveCall = call;
    }

    public boolean isConnected() {
        if (connection == null) return false;
        return connection.isConnected();
    }

    /**
     * Returns true only when the connection is up, was not yet authenticated, the login and
     * available presence succeed, and the listener is attached. Every failure path returns false,
     * which makes connect drop the connection.
     */
    private boolean authenticate(String account, String password) {
        if (isConnected()) {
            try {
                // An already authenticated connection is treated as a failed attempt rather than
                // as success.
                if (connection.isAuthenticated()) return false;
                connection.login(account, password);
                Presence presence = new Presence(Presence.Type.available);
                connection.sendStanza(presence);
                // The listener only writes log lines through log, so it has no effect on the
                // connection or the login result.
                connection.addConnectionListener(new ConnectionListener() {
                    @Override
                    public void connected(XMPPConnection connection) {
                        log("connected","connected");
                    }

                    @Override
                    public void authenticated(XMPPConnection connection, boolean resumed) {
                        log("authenticated","resumed=" + resumed);
                    }

                    @Override
                    public void connectionClosed() {
                        log("TaxiConnectionListener","連接關閉");
                    }

                    @Override
                    public void connectionClosedOnError(Exception e) {
                        log("异常关闭",e.toString());
                    }

                    @Override
                    public void reconnectionSuccessful() {
                        log("reconnectionSuccessful","重新连接成功");
                    }

                    @Override
                    public void reconnectingIn(int seconds) {
                        log("reconnectingIn","" + seconds);
                    }

                    @Override
                    public void reconnectionFailed(Exception e) {
                        log("重新连接失败",e.toString());
                    }
                });
                return true;
            } catch (XMPPException | SmackException | InterruptedException | IOException e) {
                Log.e("login", "登录异常");
                e.printStackTrace();
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Tries to register the account on the server and returns false when not connected or when the
     * server or network raises an error. connect ignores the result, so a failed registration, for
     * example for an existing account, never stops the login that follows.
     */
    private boolean createAccount(String account, String password) {
        if (isConnected()) {
            // Lets AccountManager perform registration even when the connection is not treated as
            // secure; without it the request could be refused on the client side.
            AccountManager.sensitiveOperationOverInsecureConnectionDefault(true);
            try {
                AccountManager accountManager = AccountManager.getInstance(connection);
                accountManager.createAccount(Localpart.from(account), password);
                return true;
            } catch (XMPPException | SmackException | InterruptedException | IOException e) {
                Log.e("createAccount", "注册异常");
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    public String getJid() {
        return this.jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    /**
     * Checks run in this order: not connected returns -1, empty body returns -1, and only then
     * does an empty JID throw NullPointerException. Any exception while building the JID or
     * sending is logged and turned into -1.
     */
    public int sendRemote(String jid,String body) {
        if (!isConnected()) {
            Log.e("SmackModule","请先登录XMPP服务");
            return -1;
        }
        // An empty body is dropped quietly, so a caller cannot tell it apart from a send failure
        // except through the log.
        if (TextUtils.isEmpty(body)) return -1;
        if (TextUtils.isEmpty(jid)) throw new NullPointerException("JID不能为空");
        try {
            // A bare name is qualified with the login domain: "tv01" with domain "home" becomes
            // "tv01@home", while a value that already holds "@" is used as is.
            if (!jid.contains("@")) jid = jid + "@" + domain;
            EntityBareJid entityBareJid = JidCreate.entityBareFrom(jid);
            Chat chat = chatManager.chatWith(entityBareJid);
            chat.send(body);
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Exception", e.toString());
            return -1;
        }
    }

    /**
     * Builds a Keyboard command around the numeric code. A code of 4 gives <Target>4</Target>, and
     * the message is sent to the stored jid.
     */
    public int sendRemoteKey(int code) {
        StringBuilder sb = new StringBuilder();
        sb.append("<Keyboard><InstanceID>0</InstanceID><Unit>KEYBOARD_CODE</Unit><Target>").append(code).append("</Target></Keyboard>");
        return sendRemote(jid,sb.toString());
    }

    /**
     * Same message as the int overload, but the string is inserted without XML escaping.
     */
    public int sendRemoteKey(String code) {
        StringBuilder sb = new StringBuilder();
        sb.append("<Keyboard><InstanceID>0</InstanceID><Unit>KEYBOARD_CODE</Unit><Target>").append(code).append("</Target></Keyboard>");
        return sendRemote(jid,sb.toString());
    }

    /**
     * The text is XML-escaped, so characters such as < or & reach the receiver as text and not as
     * markup.
     */
    public int sendRemoteText(String text) {
        StringBuilder sb = new StringBuilder();
        sb.append("<InputMethod><InstanceID>0</InstanceID><Unit>InputText</Unit><Target>").append(StringUtils.escapeForXmlText(text)).append("</Target></InputMethod>");
        return sendRemote(jid,sb.toString());
    }

    /**
     * The URL is escaped, but xml is inserted unchanged, so its elements become children of
     * CurrentURIMetaData in the sent message.
     */
    public int sendRemotePlayUrl(String url,String xml) {
        StringBuilder sb = new StringBuilder();
        sb.append("<SetAVTransportURI><InstanceID>0</InstanceID><CurrentURI>").append(StringUtils.escapeForXmlText(url)).append("</CurrentURI>")
                .append("<CurrentURIMetaData>").append(xml).append("</CurrentURIMetaData></SetAVTransportURI>");
        return sendRemote(jid,sb.toString());
    }

    /**
     * The package name is inserted unescaped inside CurrentURIMetaData of a SetApp command.
     */
    public int sendRemoteStartApp(String packName) {
        StringBuilder sb = new StringBuilder();
        sb.append("<SetApp><InstanceID>0</InstanceID><CurrentURIMetaData>").append(packName).append("</CurrentURIMetaData></SetApp>");
        return sendRemote(jid,sb.toString());
    }

    /**
     * URL and title are escaped, while resumePoint is inserted exactly as given.
     */
    public int sendRemotePlayVideo(String url,String title,String resumePoint) {
        StringBuilder sb = new StringBuilder();
        sb.append("<SetVideoURI><InstanceID>0</InstanceID><VideoUrl>").append(StringUtils.escapeForXmlText(url)).append("</VideoUrl>")
                .append("<VideoTitle>").append(StringUtils.escapeForXmlText(title)).append("</VideoTitle>")
                .append("<ResumePoint>").append(resumePoint).append("</ResumePoint></SetVideoURI>");
        return sendRemote(jid,sb.toString());
    }

    /**
     * Leaves the connection and chatManager fields set, so isConnected afterwards reflects the
     * closed connection.
     */
    public void disconnect() {
        if (connection != null) connection.disconnect();
    }

    /**
     * Writes to the info log only while debugEnabled is true and both tag and text are non-empty.
     */
    public void log(String tag, String info) {
        if (debugEnabled && !hasEmpty(tag,info)) Log.i(tag,info);
    }

    /**
     * Runs connect off the main thread, then reports the result on the main thread. The result
     * string "1" means success, and any other string is the failure text passed to loginFail.
     */
    class LoginTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... credentials) {
            return connect(credentials);
        }

        // Connects, registers the account, logs in and sets up reconnection and chat listeners; returns "1" on success
        protected String connect(String... credentials) {
            XMPPTCPConnectionConfiguration.Builder builder = XMPPTCPConnectionConfiguration.builder();
            try {
                builder.setHostAddress(InetAddress.getByName(host));
                builder.setXmppDomain(domain);
                builder.setPort(port);
                // TLS is required, so a server that cannot negotiate encryption makes connect
                // throw, which ends up as the failure text.
                builder.setSecurityMode(ConnectionConfiguration.SecurityMode.required).setCompressionEnabled(true);
                builder.setDebuggerEnabled(true);
                builder.setSendPresence(true);
                connection = new XMPPTCPConnection(builder.build());
                connection.connect();
                // Registration comes before authenticate so that a new username can log in right
                // away, and it is attempted on every login.
                createAccount(credentials[0], credentials[1]);
                // On failure the new connection is closed so that isConnected reports false and
                // sendRemote refuses to send.
                if (!authenticate(credentials[0], credentials[1])) {
                    connection.disconnect();
                    return "登录失败";
                }

                // Reconnection is enabled only after a successful login, so a connection that
                // failed to log in is never revived.
                ReconnectionManager reconnectionManager = ReconnectionManager.getInstanceFor(connection);
                reconnectionManager.setFixedDelay(reconnectDelay);
                reconnectionManager.enableAutomaticReconnection();

                chatManager = ChatManager.getInstanceFor(connection);
                // Only messages with a non-null body reach receiveCall. A receiveCall set after
                // login still applies, because the field is read per message.
                chatManager.addIncomingListener(new IncomingChatMessageListener() {
                    @Override
                    public void newIncomingMessage(EntityBareJid from, Message message, Chat chat) {
                        if (message != null && message.getBody() != null && receiveCall != null)
                            receiveCall.receive(message.getBody());
                    }
                });
                chatManager.addOutgoingListener(new OutgoingChatMessageListener() {
                    @Override
                    public void newOutgoingMessage(EntityBareJid to, Message message, Chat chat) {
                        log("EntityBareJid", to.toString());
                        if (message != null && message.getBody() != null)
                            log("Message", message.getBody());
                    }
                });
                // "1" is the sentinel that onLoginResult compares against, so it must stay in sync
                // with that check.
                return "1";
            } catch (Exception e) {
                e.printStackTrace();
                // The exception's toString becomes the message handed to loginFail.
                return e.toString();
            }
        }

        /**
         * Does nothing when no callback was given; otherwise any result other than "1" counts as a
         * failure.
         */
        protected void onLoginResult(String result) {
            if (loginCall != null) {
                if (result.equals("1")) {
                    loginCall.loginSucceed();
                } else {
                    loginCall.loginFail(result);
                }
            }
        }

        /**
         * Runs on the main thread, so the login callbacks can touch UI directly.
         */
        @Override
        protected void onPostExecute(String result) {
            onLoginResult(result);
        }
    }
}
