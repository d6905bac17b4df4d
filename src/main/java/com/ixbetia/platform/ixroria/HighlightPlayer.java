package com.ixbetia.platform.ixroria;

/**
 * A standout player of a soccer game (no caller builds one).
 */
public final class HighlightPlayer {
}
