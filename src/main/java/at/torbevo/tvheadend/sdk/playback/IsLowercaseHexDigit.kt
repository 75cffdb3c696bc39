package at.torbevo.tvheadend.sdk.playback

/** True for 0-9 and a-f only. */
internal fun isLowercaseHexDigit(char: Char): Boolean = char in '0'..'9' || char in 'a'..'f'
