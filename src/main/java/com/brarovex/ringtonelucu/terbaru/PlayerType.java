package com.brarovex.ringtonelucu.terbaru;

/** How the audio service plays a track; the screens send its ordinal as the PLAYER_TYPE extra. */
public enum PlayerType { STREAM }
