/*
 * The languages of the text table.
 */
public final class Util {
    static byte languageIndex;
    static boolean[] languageAvailable = {true};  // English
}
