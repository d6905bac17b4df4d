package com.ixbetia.platform.ixroria;

/**
 * A player of a starting lineup (no caller builds one).
 */
public final class StartingLineupPlayer {
}
