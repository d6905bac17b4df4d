package com.ixbetia.platform.ixroria;

/**
 * Parameters of a badminton team collection (no caller builds one).
 */
public final class BadmintonGameTemplateParams {
}
