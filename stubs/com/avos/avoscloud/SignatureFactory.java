// Stands in for LeanCloud's IM signing hook (com.avos.avoscloud.SignatureFactory): AVIMClient.open asks it to sign the login.
package com.avos.avoscloud;

import java.util.List;

public interface SignatureFactory {
    Signature createSignature(String peerId, List<String> watchIds) throws SignatureException;

    Signature createGroupSignature(String groupId, String peerId, List<String> targetPeerIds, String action)
            throws SignatureException;

    Signature createConversationSignature(String conversationId, String clientId, List<String> targetIds,
                                          String action) throws SignatureException;

    class SignatureException extends Exception {
    }
}
