/*
 * Colour table for strips and groups, with lookups by stored number and by console label; both
 * lookups fall back to Blue for unknown input. Each constant carries a background colour and an
 * accent colour, and the accent also serves as iconColor.
 */
package app.mixer.strip;

/**
 * The strip colours, in the order of GradientBackgroundView.gradientsByTheme. The ordinal is the
 * colour number that native-lib and GroupInfo.xml store; the console names a colour by its label,
 * the constant name in lower case.
 */
public enum StripColor {
    Blue(0xFFA323D5, 0xFF8410B6),
    Pink(0xFFDE227F, 0xFFBD095E),
    Red(0xFFD81B0B, 0xFFB80000),
    Orange(0xFFF65F03, 0xFFED4E00),
    Yellow(0xFFD6A200, 0xFFBE8600),
    Navy(0xFF1252E6, 0xFF2432CE),
    Sky(0xFF009CE8, 0xFF0078D2),
    Green(0xFF0D9C4B, 0xFF098632),
    Lime(0xFF3DC232, 0xFF14A014),
    White(0xFFC8C8C8, 0xFF707070),
    Off(0xFF666666, 0xFF444444);

    // Same order as StripColor, so colorId.ordinal() equals ordinal().
    public enum ColorId {
        Blue, Pink, Red, Orange, Yellow, Navy, Sky, Green, Lime, White, Off
    }

    public final ColorId colorId;
    // Middle of the top bar's gradient; the colour bars shade it lighter and darker.
    public final int backgroundColor;
    // Icon tint on the grey info box of a strip, and of a group.
    public final int accentColor;
    public final int iconColor;

    StripColor(int backgroundColor, int accentColor) {
        // Indexes ColorId by this constant's ordinal, so the two enums must keep the same count
        // and order. An extra StripColor without a matching ColorId would throw while the enum
        // initialises.
        this.colorId = ColorId.values()[ordinal()];
        this.backgroundColor = backgroundColor;
        this.accentColor = accentColor;
        this.iconColor = accentColor;
    }

    /**
     * 0 gives Blue and 10 gives Off; 11, -1 and any other unknown number give Blue.
     */
    public static StripColor fromColorId(int colorId) {
        for (StripColor color : values()) {
            if (color.colorId.ordinal() == colorId) {
                return color;
            }
        }
        return Blue;
    }

    /**
     * The match is case-sensitive against the lower-case name: sky gives Sky, but Sky or null
     * gives Blue.
     */
    public static StripColor fromLabel(String label) {
        for (StripColor color : values()) {
            if (color.name().toLowerCase().equals(label)) {
                return color;
            }
        }
        return Blue;
    }
}
