// Stands in for LeanCloud's IM client (com.avos.avoscloud.im.v2.AVIMClient): one per client id, opened and closed in-process.
package com.avos.avoscloud.im.v2;

import com.avos.avoscloud.AVOSCloud;
import com.avos.avoscloud.SignatureFactory;
import com.avos.avoscloud.im.v2.callback.AVIMClientCallback;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AVIMClient {
    private static final Map<String, AVIMClient> sClients = new HashMap<>();
    static AVIMClientEventHandler sClientEventHandler;
    static SignatureFactory sSignatureFactory;

    private final String mClientId;
    private final Map<String, AVIMConversation> mConversations = new HashMap<>();
    private volatile boolean mOpened;

    private AVIMClient(String clientId) {
        mClientId = clientId;
    }

    public static synchronized AVIMClient getInstance(String clientId) {
        AVIMClient client = sClients.get(clientId);
        if (client == null) {
            client = new AVIMClient(clientId);
            sClients.put(clientId, client);
        }
        return client;
    }

    static synchronized AVIMClient peekInstance(String clientId) {
        return sClients.get(clientId);
    }

    public static void setClientEventHandler(AVIMClientEventHandler handler) {
        sClientEventHandler = handler;
    }

    public static void setSignatureFactory(SignatureFactory factory) {
        sSignatureFactory = factory;
    }

    public String getClientId() {
        return mClientId;
    }

    boolean isOpened() {
        return mOpened;
    }

    /**
     * Opens the session; a SignatureFactory, if set, signs the login first and its refusal fails the open.
     */
    public void open(final AVIMClientCallback callback) {
        AVIMException error = null;
        if (sSignatureFactory != null) {
            try {
                // The returned signature is dropped, and only a thrown SignatureException counts,
                // as code 4102; the SDK sends the signature to the server with the login.
                sSignatureFactory.createSignature(mClientId, Collections.<String>emptyList());
            } catch (SignatureFactory.SignatureException e) {
                error = new AVIMException(4102, e.getMessage());
            }
        }
        // The client counts as open at once, before the callback runs; the SDK waits for the
        // server's reply.
        mOpened = error == null;
        final AVIMException result = error;
        AVOSCloud.runOnMain(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.done(AVIMClient.this, result);
                }
            }
        });
    }

    public void close(final AVIMClientCallback callback) {
        // Only the flag is cleared and no server is told; the SDK ends the client's session with
        // the server.
        mOpened = false;
        AVOSCloud.runOnMain(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.done(AVIMClient.this, null);
                }
            }
        });
    }

    /**
     * A local handle on an existing conversation. The server counts this client among its members,
     * as the backend does for the rooms a user belongs to.
     */
    public AVIMConversation getConversation(String conversationId) {
        synchronized (mConversations) {
            AVIMConversation conversation = mConversations.get(conversationId);
            if (conversation == null) {
                conversation = new AVIMConversation(this, conversationId);
                mConversations.put(conversationId, conversation);
                LocalIMServer.addMember(conversationId, mClientId);
            }
            return conversation;
        }
    }

    public AVIMConversationQuery getQuery() {
        return new AVIMConversationQuery(this);
    }
}
