package com.avoscloud.leanchatlib.controller;

import com.avos.avoscloud.Signature;

import java.util.List;

/**
 * The chat's signing hook. The app signs nothing on this side: every request goes unsigned (null),
 * which the IM server accepts when signing is not required.
 */
public class SignatureFactory implements com.avos.avoscloud.SignatureFactory {

  @Override
  public Signature createSignature(String peerId, List<String> watchIds) throws SignatureException {
    return null;
  }

  @Override
  public Signature createGroupSignature(String groupId, String peerId, List<String> targetPeerIds, String action)
      throws SignatureException {
    return null;
  }

  @Override
  public Signature createConversationSignature(String conversationId, String clientId, List<String> targetIds,
                         String action) throws SignatureException {
    return null;
  }
}
