/*
 * A plain two-value choice that holds no state or behaviour.
 */
package com.zaltavio.Hi1Music;

/**
 * How tracks reach the player: streamed from their source, or played from a downloaded copy.
 */
public enum PlayerType {
    STREAM, DOWNLOAD
}
