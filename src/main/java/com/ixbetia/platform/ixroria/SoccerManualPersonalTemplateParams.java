package com.ixbetia.platform.ixroria;

/**
 * Parameters of a manual soccer personal collection (no caller builds one).
 */
public final class SoccerManualPersonalTemplateParams {
}
