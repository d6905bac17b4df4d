// Stands in for LeanCloud's IM conversation query (com.avos.avoscloud.im.v2.AVIMConversationQuery): a query bound to its client.
package com.avos.avoscloud.im.v2;

/**
 * Holds only its client in this stub; LeanCloud's query also sets conditions and runs
 * findInBackground, which this stub does not have.
 */
public class AVIMConversationQuery {
    private final AVIMClient mClient;

    AVIMConversationQuery(AVIMClient client) {
        mClient = client;
    }
}
