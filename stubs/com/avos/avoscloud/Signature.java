// Stands in for LeanCloud's IM signature (com.avos.avoscloud.Signature), as a SignatureFactory returns it.
package com.avos.avoscloud;

/**
 * Empty here; the SDK's Signature carries the signature string, timestamp, nonce and signed peer
 * ids.
 */
public class Signature {
}
