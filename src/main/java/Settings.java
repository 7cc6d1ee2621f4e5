/*
 * What this build of the game does on this phone; reset() sets the values at start.
 */
public final class Settings {
    static boolean plainTextMode;
    static boolean touchEnabled;
    static boolean useRgbDrawing;
    static boolean musicEnabled;
    static boolean keyboardEnabled;
    static boolean splashEnabled;
    static boolean restricted;
    static int clickSound;
    static boolean advancedMode;
    static boolean wideScreen;
    static boolean tallScreen;
    static boolean useFileResources;

    /**
     * Sets the start values; wideScreen and tallScreen are not touched here.
     */
    static void reset() {
        plainTextMode = true;
        touchEnabled = false;
        useRgbDrawing = false;
        musicEnabled = false;
        keyboardEnabled = true;
        splashEnabled = false;
        restricted = false;
        clickSound = 14;
        advancedMode = false;
        useFileResources = true;
    }

    static void applyLanguage(int language) {
        // Only the index changes: getString loads the table once, so texts already loaded keep
        // their old language.
        Util.languageIndex = (byte) language;
    }
}
