/*
 * The two language codes, ZH and EN, that a collection can be set to.
 */
package com.ixbetia.platform.ixroria;

@SuppressWarnings("ALL")
public enum CollectionLanguage {
    ZH,
    EN
}
