package com.cyrevik.ayat_alkursi;

/** How the screens' audio is played; this app streams (or plays cached copies) through AudioService. */
public enum PlayerType {
    STREAM
}
