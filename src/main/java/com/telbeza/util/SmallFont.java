package com.telbeza.util;

/**
 * Turns text into Unicode small capitals for menu and lore labels.
 */
public final class SmallFont {

    // One small capital per letter a-z; q and x have no small capital, so they keep their own shape.
    private static final String SMALL_CAPS = "ᴀʙᴄᴅᴇꜰɢʜɪᴊᴋʟᴍɴᴏᴘqʀꜱᴛᴜᴠᴡxʏᴢ";

    private SmallFont() {
    }

    /**
     * Letters of either case become small capitals; digits, '&', symbols and spaces stay as they
     * are, so colour codes written beside the text are unaffected.
     */
    public static String toSmallCaps(String text) {
        if (text == null) return "";
        StringBuilder out = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            char lower = Character.toLowerCase(c);
            out.append(lower >= 'a' && lower <= 'z' ? SMALL_CAPS.charAt(lower - 'a') : c);
        }
        return out.toString();
    }
}
