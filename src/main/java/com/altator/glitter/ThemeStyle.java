package com.altator.glitter;

/**
 * The styles Scene can render. Section values only head the rows of the home grid; DOWNLOADED and
 * CUSTOM draw an image from the external files directory. Names are stored in preferences.
 */
public enum ThemeStyle {
    SECTION_FEATURED,
    SECTION_INITIALS,
    SECTION_UNLOCK,
    CUSTOM,
    DOWNLOADED,
    RAINBOW,
    STARRY_NIGHT,
    BEACH,
    SWEET_BUTTERFLIES,
    KING_DIAMONDS,
    BIG_DIAMOND,
    BALLOON_GIRL,
    GLITTER_CAT,
    LOVE_HEARTS,
    HOLOGRAM,
    APPLE_FREE,
    LIQUID_GOLD,
    UNICORN
}
