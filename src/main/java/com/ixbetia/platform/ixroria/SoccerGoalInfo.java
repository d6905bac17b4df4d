package com.ixbetia.platform.ixroria;

/**
 * One goal of a soccer game (no caller builds one).
 */
public final class SoccerGoalInfo {
}
