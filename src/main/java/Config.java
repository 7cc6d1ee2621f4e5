/*
 * Build options of the menus. The "more games" promo is an operator's ad service: off in this build.
 */
public final class Config {
    static final String version = "1.0.0";
    static final String promoName = "";
    static final boolean promoEnabled = false;
    static final boolean promoAltEnabled = false;
    static final boolean promoActive = false;
    static final boolean splitScreen = false;
    static final boolean rememberSelection = true;
}
