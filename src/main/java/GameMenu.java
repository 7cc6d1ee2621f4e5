/*
 * Runs the front-end menus: it builds each screen's items, background, title, popups and text
 * boxes, advances their timers and paints them. setPage resets the shared static state and opens
 * the first screen. update then runs each frame, polls MenuItem for an action and passes it to
 * enterMenu, which fades to a new screen for ids up to 49 or runs the action at once through
 * switchMenu. paint draws the layers in a fixed order keyed on menuState. initLayout must run
 * before any screen is built, since every builder reads its positions. The versus screen's loader,
 * animator and painter live here too.
 */
import javax.microedition.lcdui.Graphics;

public final class GameMenu extends CareerState {

    public static byte[] tileTypes = {2, 2, 2, 2, 7, 7, 10};
    /**
     * True only until the first setPage call. That call forces mode 0 and allocates savedFocus and
     * optionValues once; later setPage calls keep both arrays and the option values in them.
     */
    static boolean firstRun = true;
    static int screenH;
    static int screenW;
    static int centerX;
    static int centerY;
    /**
     * Width used for proportional layout: the screen height when Settings.wideScreen is set,
     * otherwise the screen width. The title bar spans three quarters of it, popups are three
     * quarters wide, and message lines wrap at seven eighths of it.
     */
    static int layoutW;
    static int rowStep;
    static int lineHeight;
    static int messageWidth;
    static boolean titleShown;
    static boolean inGame;
    static boolean messagesShown;
    static boolean textBoxShown;
    static boolean popupTextBoxShown;
    /**
     * Where paint draws the popup's scrolling text box; openTextBox sets it.
     */
    static int popupBoxX;
    static int popupBoxY;
    static boolean leftKeyShown;
    static boolean rightKeyShown;
    static int leftKeyText;
    static int rightKeyText;
    static byte[] titleText;
    static LineList messages;
    static IntList menuList;
    static int[] optionValues;
    static int[] choiceCounts = {2, 2, 2, 2};  // the values each option cycles through
    static int[] savedFocus;
    /**
     * Id of the screen on display, or -1 after setPage until the first switch. paint and update
     * dispatch on it, and enterMenu treats -1 as having nothing to fade out of. Only ids up to 49
     * are ever stored here.
     */
    static int menuState;
    /**
     * The screen shown before the latest switchMenu call, which may be -1. Screen 4 uses it as the
     * target of its right soft key, so it returns to whichever screen opened it.
     */
    static int previousMenu = -1;
    static int msgLines;
    static int msgY;
    static int msgHeight;
    static int openMode;
    /**
     * Screen id waiting for the darkening fade to finish. update passes it to switchMenu at full
     * black and then sets it back to -1; a second enterMenu during the fade replaces it.
     */
    static int menuPending;
    /**
     * Alpha of the black overlay, from 0 to 255. fadeIn raises it toward black and fadeOut lowers
     * it back to clear. While either flag is set, update returns before any input is read.
     */
    static int fadeLevel;
    static boolean fadeIn;
    static boolean fadeOut;
    /**
     * Selects the branch in paintBackground: 0 is a plain colour, 1 is two centred layers, 2 and 4
     * are a tiled pattern with border, and 3 is a colour plus one centred image with border.
     */
    static int backgroundType;
    static int backgroundColor;
    static int titleSprite;
    /**
     * First wrapped message line to draw; paintMessages skips the lines before it. msgPerPage is
     * how many lines fit the message area, and layoutMessages sets it.
     */
    static int msgRow;
    static int msgPerPage;
    /**
     * initLayout sets these: fontLarge and fontMain both refer to font 0, and fontSmall to font 2.
     */
    static BitmapFont fontLarge;
    static BitmapFont fontSmall;
    static BitmapFont fontMain;
    /**
     * Frame of the animated sprite 6 drawn over the logo on the main menu; updateMainMenu advances
     * it.
     */
    private static int hudFrame;
    private static int hudFrameTime;
    private static int hudFrameCount;
    /**
     * Frame of sprite 5 shown over the title. Values at or past that sprite's frame count hide it,
     * which is why setupMainMenu starts it at 999.
     */
    private static int hudBlinkFrame;
    private static int hudBlinkTime;
    private static int logoX;
    private static int logoY;
    private static int logoW;
    private static int logoH;
    private static int titleX;
    private static int titleY;
    private static int titleW;
    private static int titleH;
    private static int titleCenterX;
    private static int titleCenterY;
    private static int menuItemX;
    public static int contentTop;
    public static int contentBottom;
    /**
     * Position in CareerState.highScores of the score just inserted, which the ranking screen
     * draws in the large font. -1 means none, and leaving screen 7 resets it.
     */
    public static int newScoreIndex = -1;
    public static Pointer pointer;
    private static ScrollBar textBoxScrollBar;
    private static TextBox textBox;
    static short[] cheatKeys = {16, 7, 8, 18, 19, 26, 15};
    static short[] tipKeys = {2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 20, 21, 22, 23, 24, 25, 27, 28,
            29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55,
            56, 57, 58, 59, 60, 61, 62, 178, 179};
    private static short[] hintA = {9, 19, 21, 31, 10, 21, 39, 81, 15, 1, 0, 16, 40, 63, 2};
    private static short[] hintB = {9, 31, 22, 47, 0, 22, 49, 3, 15, 1, 0, 16, 40, 63, 2};
    private static short[] optionA;
    private static short[] optionB;
    private static short[] optionC;
    private static short[] optionD;
    private static short[] optionE;
    private static short[] optionF;
    private static short[] optionG;
    private static short[] optionH;
    private static short[] optionI;
    private static short[] optionJ;
    private static short[] optionK;
    private static short[] optionL;
    private static short[] optionM;
    private static final int[] cellSpriteIds;
    private static final int[] lockedSpriteIds;
    private static final int[] slotIconIds;
    private static final int[] powerPips;
    private static final int[] speedPips;
    private static final int[] slotColors;
    /**
     * Slot whose details the fighter screen shows. It persists between visits, setupMainMenu
     * resets it to 0, and actions 52 to 55 use it as the career fighter.
     */
    private static int selectedSlot;
    private static int slotPanelX;
    private static int slotPanelY;
    private static int slotIconX;
    private static int slotIconY;
    private static int slotNameX;
    private static int slotNameY;
    private static int statBarX;
    private static int statBarY;
    private static int statBarStep;
    /**
     * Slot being moved to and the milliseconds elapsed in the change. A slotFadeTime of 0 means no
     * change is running.
     */
    private static int targetSlot;
    private static int slotFadeTime;
    /**
     * Slide of the fighter screen's content in 1/256 units, from 0 for none to 256 for a full
     * slide.
     */
    private static int slotSlide;
    /**
     * Start and end colour components of the background blend during a slot change.
     */
    private static int fromRed;
    private static int fromGreen;
    private static int fromBlue;
    private static int toRed;
    private static int toGreen;
    private static int toBlue;
    /**
     * Encoded text for the fighter screen. Row 0 is drawn in the top panel, and rows 2 to 5 label
     * the four stat bars. Rows 0, 2 and 3 are set in setupSlotMenu; rows 1, 4 and 5 are set in
     * selectSlot each time the slot changes.
     */
    private static byte[][] textRows;
    /**
     * Column positions of the stats screen, which paintStats recomputes on every call and drawStat
     * reads: the left and right edges, their midpoint, and the point two thirds of the way across.
     */
    public static int statLeft;
    public static int statMid;
    public static int statTwoThirds;
    public static int statRight;
    public static boolean popupVisible;
    private static int popupW;
    private static int popupH;
    private static byte[] popupTitle;
    private static LineList popupLines;
    private static IntList popupFlags;
    private static int popupLineCount;
    /**
     * Slide amount of the versus screen in 1/1024 units. 1024 puts the pieces a full versusSpan
     * away from their resting places; 0 has them in place.
     */
    private static int versusProgress;
    private static int leftPortrait;
    private static int rightPortrait;
    private static int versusOffset;
    /**
     * Larger of the two screen dimensions, so a full slide carries the pieces off screen in either
     * orientation.
     */
    private static int versusSpan;
    public static boolean versusLoaded;
    public static boolean versusEntering;
    static int primaryGroup = 2;    // the sprite groups of the menus
    static int secondaryGroup = 3;
    static TextBox dialog;
    /**
     * State shared by wrapText and appendLine: the list receiving lines, the font index used to
     * encode them, and the number of lines the latest wrapText call added. Callers read that count
     * afterwards.
     */
    static LineList wrapTarget;
    static int wrapFont;
    static int wrapCount;

    static {
        short[] introScript = {9, 32, 21, 62, 24, 21, 64, 25, 21, 66, 26, 21, 71, 27, 15, 1, 0, 16, 3, 1, 2};
        optionA = new short[]{9, 62, 10, 63, 16, 3, 11, 2};
        optionB = new short[]{9, 64, 10, 65, 16, 3, 11, 2};
        optionC = new short[]{9, 71, 10, 72, 16, 3, 11, 2};
        optionD = new short[]{9, 71, 10, 72, 16, 3, 11, 2};
        optionE = new short[]{9, 34, 5, 10, 58, 10, 59, 10, 60, 16, 3, 1, 2};
        optionF = new short[0];
        optionG = new short[]{1, 10, 44, 15, 9, 65, 16, 8, 66, 4, 2};
        optionH = new short[0];
        optionI = new short[0];
        optionJ = new short[0];
        optionK = new short[]{1, 10, 54, 15, 9, 62, 16, 8, 1, 4, 2};
        optionL = new short[]{1, 10, 54, 15, 9, 67, 16, 8, 1, 4, 2};
        optionM = new short[]{15, 35, 67, 16, 36, 63, 4, 2};
        short[] returnScript = {16, 36, 1, 4, 2};
        short[] closeScript = {16, 40, 63, 4, 2};
        short[] closeScriptAlt = {16, 40, 63, 4, 2};
        short[][] menuScripts = {null, null, null, null, null, null, null, null, hintA, null, hintB, null, optionE,
                optionM, optionF, optionG, optionH, optionI, optionJ, optionK, optionL, null, null, optionA, optionB,
                null, optionC, optionD};
        // Per-slot sprite ids for the seven fighter cells; lockedSpriteIds replaces cellSpriteIds
        // for fighters not yet unlocked.
        cellSpriteIds = new int[]{29, 30, 31, 32, 33, 34, 35};
        lockedSpriteIds = new int[]{0, 36, 37, 0, 38, 39, 40};
        slotIconIds = new int[]{41, 42, 43, 44, 45, 46, 47};
        // Filled pips, out of the five drawn, for each slot: powerPips on the first stat bar and
        // speedPips on the second.
        powerPips = new int[]{5, 4, 3, 2, 3, 3, 5};
        speedPips = new int[]{2, 3, 4, 5, 4, 3, 5};
        // background colour per slot, three RGB components each
        slotColors = new int[]{168, 121, 255, 41, 146, 253, 240, 212, 56, 132, 229, 246, 255, 133, 184, 67, 200, 60,
                118, 118, 118};
        // Six encoded rows, filled by setupSlotMenu and selectSlot.
        textRows = new byte[6][];
        versusEntering = true;
    }

    GameMenu() {}

    /**
     * Recomputes every screen-size dependent position from GameScreen's size and the loaded
     * sprites. Menu builders and painters read these fields, so it runs from setPage before any
     * screen is built and again from onVisibilityChanged. Title size is read only when logo sprite
     * 2 is loaded. Otherwise titleW and titleH keep their earlier values, which are 0 on the first
     * run, and titleX then falls on centerX.
     */
    private static void initLayout() {
        screenW = GameScreen.screenWidth;
        screenH = GameScreen.screenHeight;
        centerX = screenW >> 1;
        centerY = screenH >> 1;
        fontLarge = Resources.fonts[0];
        fontSmall = Resources.fonts[2];
        fontMain = Resources.fonts[0];
        if (Resources.hasSprite(2)) {
            logoW = Resources.sprites[2].getWidth();
            logoH = Resources.sprites[2].getHeight();
            if (Resources.hasSprite(4)) {
                titleW = Resources.sprites[4].getWidth();
                titleH = Resources.sprites[4].getHeight();
            }
        }
        // The wide layout puts the logo on the left and the menu column on the right. The narrow
        // layout stacks the logo under the title and centres the menu column.
        if (Settings.wideScreen) {
            layoutW = screenH;
            titleCenterX = centerX;
            titleX = titleCenterX - (titleW >> 1);
            titleCenterY = screenH >> 2;
            titleY = titleCenterY - (titleH >> 1);
            if (titleY < 0) {
                titleY = 0;
            }
            short gap = Resources.metrics[2];
            int free;
            // Horizontal space left beside the logo after the gap, clamped at 0 so a logo wider
            // than the screen does not produce negative positions.
            if ((free = screenW - logoW - gap) < 0) {
                free = 0;
            }
            int third;
            // The logo sits one third of the free space from the left. The menu column sits the
            // same distance plus half the gap from the right. Example: screenW 640, logoW 300 and
            // gap 20 give free 320, third 106, logoX 106 and menuItemX 640 - 106 - 10 = 524.
            logoX = third = free / 3;
            logoY = screenH * 2 / 3 - (logoH >> 1);
            menuItemX = screenW - third - (gap >> 1);
        } else {
            layoutW = screenW;
            titleCenterX = centerX;
            titleX = titleCenterX - (titleW >> 1);
            titleCenterY = screenH >> 2;
            titleY = titleCenterY - (titleH >> 1);
            if (titleY < 0) {
                titleY = 0;
            }
            // Shift binds looser than minus, so this is (screenW - logoW) / 2, which centres the
            // logo.
            logoX = screenW - logoW >> 1;
            logoY = titleCenterY + (titleH >> 1) - (logoH >> 1);
            menuItemX = centerX;
            // On screens 640 pixels tall or less, the logo is pinned to the top instead of being
            // centred on the title.
            if (screenH <= 640) {
                logoY = 0;
            }
        }
        if (Resources.hasSprite(16)) {
            rowStep = Resources.sprites[16].getHeight();
        }
        lineHeight = fontSmall.getLineHeight();
        if (Resources.hasSprite(6)) {
            hudFrameCount = Resources.sprites[6].getFrameCount();
        }
        // Example: a layoutW of 240 gives a 210 pixel wrap width for showMessage.
        messageWidth = layoutW * 7 / 8;
    }

    /**
     * Resets the menu system and opens the first screen for the given mode. It recreates the
     * lists, pointer and layout, cancels any fade, and sets menuState to -1 so the following
     * enterMenu switches at once at full black. Mode 0 opens language choice (21) when no language
     * is set; otherwise it applies the language and shows popup 15. Mode 1 opens the stats (33),
     * the promo popup (17) or the main menu (1). Mode 3 opens the pause menu (8) and marks the
     * menu as in game. Other modes open nothing.
     */
    public static void setPage(int mode) {
        messages = new LineList();
        menuList = new IntList();
        new MenuSupport();
        pointer = new Pointer();
        initLayout();
        // The very first call ignores the requested mode. It seeds the sound and music options
        // from GameScreen so the options start from the current settings.
        if (firstRun) {
            mode = 0;
            savedFocus = new int[12];
            optionValues = new int[7];
            optionValues[0] = GameScreen.soundOn;
            optionValues[3] = GameScreen.musicSetting;
            firstRun = false;
        }
        openMode = mode;
        inGame = false;
        fadeOut = false;
        fadeIn = false;
        menuState = -1;
        fadeLevel = 0;
        switch (openMode) {
            case 0:
                if (GameScreen.language < 0) {
                    enterMenu(21);
                    return;
                }
                GameScreen.setLanguage(GameScreen.language);
                enterMenu(15);
                return;
            case 1:
                if (CareerState.showStats) {
                    Sound.play(10, true);
                    enterMenu(33);
                    return;
                }
                if (Config.promoEnabled) {
                    enterMenu(17);
                    return;
                }
                enterMenu(1);
                Sound.play(10, true);
                return;
            case 3:
                enterMenu(8);
                // Set after enterMenu returns, so switchMenu for screen 8 runs with inGame still
                // false. applyOption reads this flag later to choose between menu and ring music.
                inGame = true;
                break;
            default:
                break;
        }
    }

    /**
     * Draws one frame from back to front: background, title bar, then the content of the screens
     * that paint their own (1, 3, 7 and 33). Next come wrapped messages, the scrolling text box,
     * all menu items, the fade overlay and the state 32 string. The popup and its own text box go
     * last, on top.
     */
    public static void paint(Graphics graphics) {
        paintBackground(graphics);
        if (titleShown) {
            paintTitle(graphics);
        }
        switch (menuState) {
            case 1:
                paintMainMenu(graphics);
                break;
            case 3:
                paintSlotMenu(graphics);
                break;
            case 7:
                paintRanking(graphics);
                break;
            case 33:
                paintStats(graphics);
                break;
            default:
                break;
        }
        if (messagesShown) {
            paintMessages(graphics);
        }
        if (textBoxShown && textBox != null) {
            // Same top edge that showTextBox computed when it sized the box, so the box and its
            // painted position agree.
            int x = Resources.sprites[62].getMarginX();
            int y = (Resources.sprites[titleSprite].getHeight() << 1) + (Resources.metrics[1] << 1)
                    + Resources.sprites[62].getHeight();
            textBox.paint(graphics, x, y);
        }
        MenuItem.paintAll(graphics);
        if (fadeOut || fadeIn) {
            // Puts fadeLevel into the alpha byte of a black ARGB colour. For example, fadeLevel
            // 128 gives 0x80000000, a half-covering overlay.
            Resources.fillOverlay(graphics, (fadeLevel & 0xff) << 24);
        }
        // State 32 hands over to GameScreen state 9. Until the next screen takes over, string 13
        // is centred over everything.
        if (menuState == 32) {
            Resources.fonts[2].drawText(graphics, Platform.getString(13), centerX, centerY, 3);
        }
        if (popupVisible) {
            paintPopup(graphics);
            if (popupTextBoxShown && textBox != null) {
                // Reset the clip to the whole screen so earlier drawing cannot cut off the popup's
                // text box.
                graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                textBox.paint(graphics, popupBoxX, popupBoxY);
            }
        }
    }

    /**
     * Fills the whole screen according to backgroundType. Each sprite-based branch falls back to
     * Resources.fillBackground when its sprite is not loaded.
     */
    private static void paintBackground(Graphics graphics) {
        switch (backgroundType) {
            case 0:
                if (Resources.hasSprite(4)) {
                    graphics.setColor(backgroundColor);
                    graphics.fillRect(0, 0, screenW, screenH);
                    return;
                }
                Resources.fillBackground(graphics);
                return;
            case 1:
                if (Resources.hasSprite(27)) {
                    int frontH = Resources.sprites[27].getHeight();
                    int frontW = Resources.sprites[27].getWidth();
                    int backH = Resources.sprites[28].getHeight();
                    int backW = Resources.sprites[28].getWidth();
                    // The front layer's top sits a twelfth of its height above the centre line,
                    // and the back layer ends at the centre line, so the two overlap in the
                    // middle.
                    int frontY = centerY - frontH / 12;
                    int backY = centerY - backH;
                    int frontX = screenW - frontW >> 1;
                    int backX = screenW - backW >> 1;
                    graphics.setColor(backgroundColor);
                    graphics.fillRect(0, 0, screenW, screenH);
                    Resources.sprites[28].draw(graphics, backX, backY, 0);
                    // When the front layer is narrower than the screen, black bars fill both sides
                    // of it before it is drawn. The right bar is wider than needed and runs off
                    // screen.
                    if (frontW < screenW) {
                        graphics.setColor(0, 0, 0);
                        graphics.fillRect(0, 0, frontX, screenH);
                        graphics.fillRect(frontX + frontW, 0, screenW, screenH);
                    }
                    Resources.sprites[27].draw(graphics, frontX, frontY, 0);
                    return;
                }
                Resources.fillBackground(graphics);
                return;
            case 2:
            case 4:
                if (Resources.hasSprite(22)) {
                    int width = Resources.sprites[22].getWidth();
                    int height = Resources.sprites[22].getHeight();
                    // Tiles from the top-left corner; the last row and column may run past the
                    // screen edge.
                    for (int y = 0; y < screenH; y += height) {
                        for (int x = 0; x < screenW; x += width) {
                            Resources.sprites[22].draw(graphics, x, y, 0);
                        }
                    }
                } else {
                    Resources.fillBackground(graphics);
                }
                paintBorder(graphics);
                break;
            case 3:
                graphics.setColor(backgroundColor);
                graphics.fillRect(0, 0, screenW, screenH);
                if (Resources.hasSprite(21)) {
                    int bgH = Resources.sprites[21].getHeight();
                    int bgW = Resources.sprites[21].getWidth();
                    int bgY = screenH - bgH >> 1;
                    int bgX = screenW - bgW >> 1;
                    // The image stays centred unless it is more than four thirds of the screen
                    // height. Then it moves up so only its bottom eighth falls below the screen.
                    // Example: screenH 320 and bgH 640 centre at -160 and cap at 320 - 560 = -240,
                    // so the image is drawn at -240 and ends 80 pixels below the bottom.
                    int bgMaxY = screenH - (bgH * 7 >> 3);
                    if (bgY > bgMaxY) {
                        bgY = bgMaxY;
                    }
                    Resources.sprites[21].draw(graphics, bgX, bgY, 0);
                } else {
                    Resources.fillBackground(graphics);
                }
                paintBorder(graphics);
                return;
            default:
                break;
        }
    }

    /**
     * Draws the title bar as whole tiles of sprite titleSprite across three quarters of layoutW,
     * centred, using frame 0 for the first tile, 2 for the last and 1 between. A titleSprite of 0
     * draws nothing. Example: layoutW 240 with 16 pixel tiles gives 11 tiles, 176 pixels, starting
     * at x 32 on a 240 wide screen. The tile width also sets the vertical position: the bar sits
     * 1.5 tile widths down and the text one tile width below that.
     */
    private static void paintTitle(Graphics graphics) {
        if (titleSprite != 0) {
            Sprite bar;
            int tileW = (bar = Resources.sprites[titleSprite]).getFrameWidth(0);
            int count = layoutW * 3 / 4 / tileW;
            int x = screenW - count * tileW >> 1;
            int y = tileW * 3 >> 1;
            for (int tile = 0; tile < count; tile++) {
                int frame = 1;
                if (tile == 0) {
                    frame = 0;
                } else if (tile == count - 1) {
                    frame = 2;
                }
                bar.drawFrame(graphics, x, y, frame, 0);
                x += tileW;
            }
            fontLarge.drawBytes(graphics, titleText, centerX, y + tileW, 33, false);
        }
    }

    /**
     * Frames the screen with sprite 62, whose frames are drawn by position: 0 top-left, 1 top, 2
     * top-right, 3 right, 4 bottom-right, 5 bottom, 6 bottom-left and 7 left. The edge runs are
     * clipped to stop short of the corners. The corners are drawn last, with the clip back to the
     * full screen.
     */
    private static void paintBorder(Graphics graphics) {
        if (!Resources.hasSprite(62)) {
            return;
        }
        Sprite border;
        int edgeW = (border = Resources.sprites[62]).getFrameWidth(0);
        int edgeH = border.getFrameHeight(0);
        graphics.setClip(edgeW, 0, screenW - (edgeW << 1), screenH);
        for (int x = edgeW; x < screenW - edgeW; x += edgeW) {
            border.drawFrame(graphics, x, 0, 1, 0);
            border.drawFrame(graphics, x, screenH - edgeH, 5, 0);
        }
        graphics.setClip(0, edgeH, screenW, screenH - (edgeH << 1));
        for (int y = edgeH; y < screenH - edgeH; y += edgeH) {
            border.drawFrame(graphics, 0, y, 7, 0);
            border.drawFrame(graphics, screenW - edgeW, y, 3, 0);
        }
        graphics.setClip(0, 0, screenW, screenH);
        border.drawFrame(graphics, 0, 0, 0, 0);
        border.drawFrame(graphics, screenW - edgeW, 0, 2, 0);
        border.drawFrame(graphics, 0, screenH - edgeH, 6, 0);
        border.drawFrame(graphics, screenW - edgeW, screenH - edgeH, 4, 0);
    }

    private static void paintMessages(Graphics graphics) {
        int count = messages.size();
        short x = Resources.metrics[1];
        int shown = 0;
        int y = msgY;
        int row = 0;
        for (int index = 0; shown < msgPerPage && index < count; index++) {
            byte[] line = messages.get(index);
            if (row >= msgRow) {
                fontSmall.drawWithOffsets(graphics, line, x, y, 0, null, 0, 0);
                y += lineHeight;
                shown++;
            }
            row++;
        }
    }

    /**
     * Builds the main menu: four fixed items, plus one promo item when either promo flag is set,
     * laid out as a column near the bottom of the screen. The blink frame starts at 999, so
     * nothing is drawn over the title until the first 100 ms blink timer expires. The slot
     * selection resets to slot 0.
     */
    private static void setupMainMenu() {
        hudFrame = 0;
        hudBlinkFrame = 999;
        hudBlinkTime = 100;
        selectedSlot = 0;
        MenuItem.setStyle(5, 4, 0);
        new MenuItem(20, 7, 2, menuItemX, 0, 1);
        new MenuItem(31, 7, 9, menuItemX, 0, 1);
        new MenuItem(32, 7, 11, menuItemX, 0, 1);
        new MenuItem(34, 7, 12, menuItemX, 0, 1);
        if (Config.promoEnabled) {
            new MenuItem(Config.promoName, 7, 121, menuItemX, 0, 1);
        } else if (Config.promoAltEnabled) {
            new MenuItem(Config.promoName, 7, 123, menuItemX, 0, 1);
        }
        short s = Resources.metrics[3];
        // Column spacing is four thirds of metric 3, anchored one and a half times that metric
        // above the bottom edge.
        MenuItem.layoutColumn(screenH - s * 3 / 2, s * 4 / 3, 33);
        MenuItem.setAllSize(Resources.metrics[2], s);
    }

    /**
     * Advances the logo animation and the title blink once per update. hudFrameTime grows by the
     * frame count each call, and the frame advances when it passes 10. Sprites with more frames
     * therefore step more often: with 4 frames the frame steps every third call (12 > 10). Every
     * 100 ms of deltaTime a random blink frame is picked, and picks at or above sprite 5's frame
     * count keep the overlay hidden.
     */
    private static void updateMainMenu() {
        hudFrameTime += hudFrameCount;
        if (hudFrameTime > 10) {
            hudFrameTime = 0;
            if (++hudFrame >= hudFrameCount) {
                hudFrame = 0;
            }
        }
        hudBlinkTime -= CareerState.deltaTime;
        if (hudBlinkTime < 0) {
            hudBlinkTime = 100;
            hudBlinkFrame = GameScreen.randomUpTo(32);
        }
    }

    /**
     * Draws a whole sprite if it is loaded and does nothing otherwise, so optional artwork needs
     * no check at each call. drawSpriteEx does the same for a single frame.
     */
    private static void drawSprite(Graphics graphics, int id, int x, int y, int anchor) {
        if (Resources.hasSprite(id)) {
            Resources.sprites[id].draw(graphics, x, y, anchor);
        }
    }

    private static void drawSpriteEx(Graphics graphics, int id, int x, int y, int frame, int anchor) {
        if (Resources.hasSprite(id)) {
            Resources.sprites[id].drawFrame(graphics, x, y, frame, anchor);
        }
    }

    /**
     * Paints the main menu's art: header, title, the blink overlay, the logo with its animated
     * overlay, and the promo text. The blink overlay rises 10 pixels above the title, or 5 when
     * sprite 5 is under 400 pixels tall. The logo overlay is offset right by a 21st of the logo
     * width.
     */
    private static void paintMainMenu(Graphics graphics) {
        drawSprite(graphics, 3, titleCenterX, 0, 1);
        drawSprite(graphics, 4, titleX, titleY, 0);
        if (Resources.hasSprite(5) && hudBlinkFrame < Resources.sprites[5].getFrameCount()) {
            int lift = 10;
            if (Resources.sprites[5].getHeight() < 400) {
                lift = 5;
            }
            Resources.sprites[5].drawFrame(graphics, titleX, titleY - lift, hudBlinkFrame, 0);
        }
        drawSprite(graphics, 2, logoX, logoY + BoxALMidlet.offsetY, 0);
        if (Resources.hasSprite(2)) {
            int shift = Resources.sprites[2].getWidth() / 21;
            drawSpriteEx(graphics, 6, logoX + shift, logoY + BoxALMidlet.offsetY, hudFrame, 0);
        }
        // blinking promo text
        if (Config.promoEnabled && Platform.now() % 1000L < 600L) {
            // Visible for the first 600 ms of each wall-clock second, drawn at the top-left
            // corner.
            Resources.fonts[0].drawText(graphics, Platform.getString(17), 0, 0, 0);
        }
    }

    /**
     * Builds the fighter screen: seven cell items laid out for the current orientation, the fixed
     * label rows, and then the current slot via selectSlot. Unlocked cells get an extra final
     * argument of 4 that locked ones do not. Every cell posts action 105, which updateSlotMenu
     * treats as a selection rather than a screen change.
     */
    private static void setupSlotMenu() {
        targetSlot = selectedSlot;
        slotFadeTime = 0;
        MenuItem.setStyle(16, 8, 0);
        MenuItem.setFocusIcon(61);
        int cellW = Resources.sprites[29].getWidth();
        int cellH = Resources.sprites[29].getHeight();
        int backW = screenW;
        if (Resources.hasSprite(27)) {
            backW = Resources.sprites[27].getWidth();
        }
        int barW = Resources.sprites[56].getWidth();
        int barH = Resources.sprites[56].getHeight();
        int panelH = Resources.sprites[55].getHeight();
        int halfCell = cellH / 2;
        if (Settings.wideScreen) {
            int gap;
            // Wide layout: the gap is sized so four cell rows, half a cell and six gaps fill the
            // height. Example: screenH 320 and cellH 60 give gap (320 - 240 - 30) / 6 = 8, with
            // the panel at x 16, y 8.
            slotPanelX = (gap = (screenH - cellH * 4 - halfCell) / 6) << 1;
            slotPanelY = gap;
            slotIconX = screenW + backW >> 1;
            slotIconY = slotPanelY;
            slotNameX = centerX * 6 / 5;
            slotNameY = screenH / 3;
            statBarX = (screenW - barW >> 1) * 6 / 5;
            statBarY = centerY;
            statBarStep = barH * 3 >> 1;
            int left = gap << 1;
            int y = slotPanelY + halfCell + gap;
            // Two columns of pairs: odd slots go right and close a row, and slot 6 sits alone in
            // the right column of a fourth row.
            for (int slot = 0; slot < 7; slot++) {
                int x = left;
                if ((slot & 1) != 0 || slot == 6) {
                    x += cellW + gap;
                }
                if (CareerState.unlockedFighters[slot]) {
                    new MenuItem(-1, cellSpriteIds[slot], 105, x, y, 0, 4);
                } else {
                    new MenuItem(-1, lockedSpriteIds[slot], 105, x, y, 0);
                }
                if ((slot & 1) != 0) {
                    y += cellH + gap;
                }
            }
        } else {
            slotPanelX = barH >> 1;
            slotPanelY = barH >> 1;
            slotIconY = slotPanelY + panelH + (barH >> 1);
            slotIconX = screenW * 3 / 4;
            statBarX = barH >> 1;
            statBarY = screenH / 3;
            statBarStep = barH * 3 >> 1;
            slotNameX = screenW / 3;
            // Halfway between the bottom of the top panel and the first stat bar.
            slotNameY = statBarY + slotPanelY + panelH >> 1;
            // Narrow layout: a row of four cells and a row of three, the second shifted half a
            // cell step so it sits centred under the first. Example: cellW 48 gives gap 8 and a
            // 216 pixel row starting at x 12 on a 240 wide screen. The second row is offset by 28.
            int gap = cellW / 6;
            int left = screenW - 4 * cellW - 3 * gap >> 1;
            int y = screenH * 6 / 10;
            for (int slot = 0; slot < 7; slot++) {
                int x = left + (slot & 3) * (cellW + gap);
                if (slot >= 4) {
                    x += cellW + gap >> 1;
                }
                if (CareerState.unlockedFighters[slot]) {
                    new MenuItem(-1, cellSpriteIds[slot], 105, x, y, 0, 4);
                } else {
                    new MenuItem(-1, lockedSpriteIds[slot], 105, x, y, 0);
                }
                if (slot == 3) {
                    y += cellH + gap;
                }
            }
        }
        // Rows 0, 2 and 3 come from strings 94 to 96 and do not depend on the slot.
        textRows[0] = Resources.fonts[0].encodeText(Platform.getString(94).toUpperCase());
        textRows[2] = Resources.fonts[0].encodeText(Platform.getString(95).toUpperCase());
        textRows[3] = Resources.fonts[0].encodeText(Platform.getString(96).toUpperCase());
        selectSlot(selectedSlot);
    }

    /**
     * Makes slot the shown fighter. It moves the item focus, loads the name (string 73 + slot) and
     * two description lines (string 80 + 2 * slot and the one after), and sets the background to
     * the slot's colour. Example: slot 1 reads 41, 146 and 253 from slotColors and gives
     * 0xff2992fd.
     */
    private static void selectSlot(int slot) {
        selectedSlot = slot;
        MenuItem.setFocus(slot);
        textRows[1] = Resources.fonts[0].encodeText(Platform.getString(73 + slot).toUpperCase());
        textRows[4] = Resources.fonts[0].encodeText(Platform.getString(80 + (slot << 1)).toUpperCase());
        textRows[5] = Resources.fonts[0].encodeText(Platform.getString(81 + (slot << 1)).toUpperCase());
        backgroundColor = 0xff000000 | slotColors[slot * 3] << 16 | slotColors[slot * 3 + 1] << 8
                | slotColors[slot * 3 + 2];
    }

    /**
     * Handles input and the 400 ms slot change on the fighter screen. With touch, the focus is
     * checked only when a cell was tapped (action 105). With keys it is checked every frame, so
     * moving the focus starts a transition at once. Action 105 is then cleared, so only soft-key
     * actions reach enterMenu.
     */
    private static void updateSlotMenu() {
        int action;
        if ((action = MenuItem.pollAction()) == 105 || !Settings.touchEnabled) {
            int index;
            if ((index = MenuItem.getSelectedIndex()) != targetSlot) {
                targetSlot = index;
                slotFadeTime = 1;
                // The blend starts from the colour of the slot still on display. During an
                // unfinished first half, that is not yet the newly picked slot.
                fromRed = slotColors[selectedSlot * 3];
                fromGreen = slotColors[selectedSlot * 3 + 1];
                fromBlue = slotColors[selectedSlot * 3 + 2];
                toRed = slotColors[index * 3];
                toGreen = slotColors[index * 3 + 1];
                toBlue = slotColors[index * 3 + 2];
            }
            if (action == 105) {
                action = 0;
            }
        }
        if (action > 0) {
            enterMenu(action);
        }
        // Transition timeline: the colour blends over the full 400 ms, and the slide runs from 0
        // to 256 in the first 200 ms. The content swaps at 200 ms, and the second half runs the
        // slide from 0 to 256 again with a different easing argument.
        if (slotFadeTime > 0) {
            slotFadeTime += CareerState.deltaTime;
            // swap the slot contents halfway through the transition
            if (slotFadeTime >= 200 && selectedSlot != targetSlot) {
                selectSlot(targetSlot);
            }
            // At the end the target colour is set exactly. slotSlide keeps its last value for this
            // frame; the next call, with slotFadeTime back at 0, resets it to 0.
            if (slotFadeTime >= 400) {
                slotFadeTime = 0;
                backgroundColor = 0xff000000 | toRed << 16 | toGreen << 8 | toBlue;
                return;
            }
            if (slotFadeTime >= 200) {
                slotSlide = GameScreen.easedLerp(0, 256, slotFadeTime - 200, 200, 18);
            } else {
                slotSlide = GameScreen.easedLerp(0, 256, slotFadeTime, 200, 2);
            }
            backgroundColor = 0xff000000 | GameScreen.easedLerp(fromRed, toRed, slotFadeTime, 400, 1) << 16
                    | GameScreen.easedLerp(fromGreen, toGreen, slotFadeTime, 400, 1) << 8
                    | GameScreen.easedLerp(fromBlue, toBlue, slotFadeTime, 400, 1);
            return;
        }
        slotSlide = 0;
    }

    /**
     * Paints the fighter screen with its content offset by slotSlide: vertically by up to centerY
     * on wide screens, horizontally by up to centerX otherwise. Example: slotSlide 128 with
     * centerX 120 moves the stat bars 60 pixels left, the name up and the icon right. The header
     * panel does not slide.
     */
    private static void paintSlotMenu(Graphics graphics) {
        int slide = 0;
        int slideX = 0;
        int slideY = 0;
        if (Settings.wideScreen) {
            if (slotSlide > 0) {
                slide = slotSlide * centerY >> 8;
            }
            slideY = slide;
        } else {
            if (slotSlide > 0) {
                slide = slotSlide * centerX >> 8;
            }
            slideX = slide;
        }
        int halfH;
        // Both offsets come from the panel height, so the header text is placed half a panel
        // height right of and below the panel's corner. It is fitted to nine tenths of the panel
        // width less a twelfth.
        int halfW = halfH = Resources.sprites[55].getHeight() >> 1;
        int panelW;
        int textW = (panelW = Resources.sprites[55].getWidth()) - panelW / 12;
        Resources.sprites[55].draw(graphics, slotPanelX, slotPanelY, 0);
        Resources.drawFittedText(graphics, 0, textRows[0], slotPanelX + halfW, slotPanelY + halfH + 2,
                textW * 9 / 10, 2);
        int y = statBarY;
        int barHalfH = Resources.sprites[56].getHeight() >> 1;
        int textLift = (Resources.fonts[0].getLineHeight() >> 1) - 2;
        int pipW = Resources.sprites[59].getWidth();
        int barW = Resources.sprites[56].getWidth();
        // Four stat bars, one statBarStep apart. Each label is fitted into the bar width left
        // after reserving six pip widths.
        for (int row = 0; row < 4; row++) {
            Resources.sprites[56].draw(graphics, statBarX - slideX, y + slideY, 0);
            int quarter = barHalfH / 2;
            // The last two bars carry marker sprite 57 instead of pips.
            if (row >= 2) {
                Resources.sprites[57].draw(graphics, statBarX + (quarter >> 1) - slideX, y + barHalfH + slideY, 2);
            }
            int labelW = barW - pipW * 6;
            Resources.drawFittedText(graphics, 0, textRows[row + 2], statBarX - slideX + labelW / 2,
                    y + barHalfH + slideY - textLift, labelW * 9 / 10, 1);
            // The first two bars show five pips, filled up to the slot's power or speed value and
            // empty after it.
            if (row < 2) {
                int pipX = barW - pipW * 6 + (pipW >> 1);
                int filled = row == 0 ? powerPips[selectedSlot] : speedPips[selectedSlot];
                for (int pip = 0; pip < 5; pip++) {
                    int pipSprite = 60;
                    if (pip < filled) {
                        pipSprite = 59;
                    }
                    Resources.sprites[pipSprite].draw(graphics, statBarX + pipX - slideX + pipW * pip,
                            y + barHalfH + slideY, 3);
                }
            }
            y += statBarStep;
        }
        // Draws the large per-slot sprite if it is loaded, otherwise the slot name as text.
        if (Resources.hasSprite(48 + selectedSlot)) {
            Resources.sprites[48 + selectedSlot].drawFrame(graphics, slotNameX, slotNameY - slide, 0, 3);
        } else {
            Resources.fonts[0].drawTextAligned(graphics, Platform.getString(73 + selectedSlot), slotNameX, slotNameY - slide,
                    3, false);
        }
        // Draws the per-slot icon if it is loaded, otherwise the cell sprite.
        if (Resources.hasSprite(slotIconIds[selectedSlot])) {
            Sprite icon;
            (icon = Resources.sprites[slotIconIds[selectedSlot]]).drawFrame(graphics, slotIconX + slide, slotIconY, 0,
                    1);
            return;
        }
        if (Resources.hasSprite(cellSpriteIds[selectedSlot])) {
            Sprite icon;
            (icon = Resources.sprites[cellSpriteIds[selectedSlot]]).drawFrame(graphics, slotIconX + slide, slotIconY, 0,
                    1);
        }
    }

    /**
     * Sets the vertical band free for content. Its top lies below the title bar, two margins and
     * the border. Its bottom lies above the bottom margin, the border and a soft-key row the
     * height of sprite 16. paintRanking, paintStats and showTextBox read the result.
     */
    private static void computeContentArea() {
        contentTop = Resources.sprites[titleSprite].getHeight() + (Resources.metrics[1] << 1)
                + Resources.sprites[62].getHeight();
        contentBottom = GameScreen.screenHeight - Resources.metrics[1] - Resources.sprites[62].getHeight();
        contentBottom -= Resources.sprites[16].getHeight();
    }

    /**
     * Lists the last ten entries of CareerState.highScores, reading backward so the final element
     * is place 1. The band is split into 11 steps, and y grows before each row, which leaves one
     * step free at the top.
     */
    private static void paintRanking(Graphics graphics) {
        computeContentArea();
        int y = contentTop;
        int bottom = contentBottom;
        int last = CareerState.highScores.length - 10;
        int step = (bottom - y) / 11;
        int place = 1;
        int index = CareerState.highScores.length - 1;
        while (index >= last) {
            BitmapFont font;
            if (newScoreIndex == index) {
                font = Resources.fonts[0];
            } else {
                font = Resources.fonts[2];
            }
            y += step;
            font.drawText(graphics, new StringBuffer().append("").append(place).append(".").toString(),
                    GameScreen.screenWidth >> 2, y, 0);
            font.drawText(graphics, new StringBuffer().append("").append(CareerState.highScores[index]).toString(),
                    GameScreen.screenWidth >> 1, y, 0);
            index--;
            place++;
        }
    }

    /**
     * Sets the four stat columns from a square the size of the shorter screen side, less the
     * border width, centred on GameScreen.centerX, and then draws five rows. Example: a smaller
     * side of 240, centerX 160 and a border of 8 give half 112, left 48, right 272, middle 160 and
     * two thirds (48 + 544) / 3 = 197.
     */
    private static void paintStats(Graphics graphics) {
        int size;
        if ((size = GameScreen.screenWidth) > GameScreen.screenHeight) {
            size = GameScreen.screenHeight;
        }
        int border = 0;
        if (Resources.hasSprite(62)) {
            border = Resources.sprites[62].getFrameWidth(0);
        }
        int half = (size >> 1) - border;
        statLeft = GameScreen.centerX - half;
        statRight = GameScreen.centerX + half;
        statMid = statLeft + statRight >> 1;
        statTwoThirds = (statLeft + statRight + statRight) / 3;
        computeContentArea();
        int top = contentTop;
        int bottom;
        // Rows sit at 1, 2.5, 4, 5 and 6 steps below the top, where a step is a seventh of the
        // band.
        int step = ((bottom = contentBottom) - top) / 7;
        int y = top + step;
        drawStat(graphics, y, 134, CareerState.computeRoundScore(), 0);
        y += 3 * step >> 1;
        drawStat(graphics, y, 135, CareerState.computeTotalScore(), 0);
        y += 3 * step >> 1;
        drawStat(graphics, y, 136, CareerState.combo, 1000);
        y += step;
        drawStat(graphics, y, 137, CareerState.bestStreak, 10000);
        drawStat(graphics, y + step, 142, CareerState.pointsInThousands(), 1999);
    }

    /**
     * Draws one stats row. With multiplier 0 it shows the label and value in font 0. Otherwise it
     * shows the label, "multiplier x", "value =" and their product in font 2. Each part is fitted
     * to nine tenths of its column unless it measured narrower than the space it was given.
     */
    private static void drawStat(Graphics graphics, int y, int textId, int value, int multiplier) {
        int font = 2;
        int total;
        if (multiplier == 0) {
            font = 0;
            total = value;
        } else {
            total = value * multiplier;
        }
        // Without a multiplier, the label gets half the width. If the value text fits in that
        // half, the label instead gets everything but the value's width, and the value is drawn
        // unscaled.
        int labelW = statRight - statLeft >> 1;
        int fits = 0;
        // With a multiplier, the label shares the left half with the "multiplier x" text. The
        // label gets a quarter of the width, or everything left of that text when the text fits in
        // the quarter.
        if (multiplier > 0) {
            labelW = statMid - statLeft >> 1;
            int textW;
            if ((textW = Resources.fonts[font].measureWidth(Resources.fonts[font].encodeText(
                    new StringBuffer().append("").append(multiplier).append(" x").toString()))) < labelW) {
                labelW = statMid - statLeft - textW;
                fits = 1;
            }
        } else {
            int textW;
            if ((textW = Resources.fonts[font].measureWidth(Resources.fonts[font].encodeText(
                    new StringBuffer().append("").append(total).toString()))) < labelW) {
                labelW = statRight - statLeft - textW;
                fits = 1;
            }
        }
        Resources.drawFittedString(graphics, font, Platform.getString(textId), statLeft, y, labelW * 9 / 10, 0);
        int valueW;
        if (multiplier > 0) {
            int multiplierW = statMid - statLeft - labelW;
            if (fits != 0) {
                Resources.fonts[font].drawBytes(graphics, Resources.fonts[font].encodeText(
                        new StringBuffer().append("").append(multiplier).append(" x").toString()), statMid, y, 8,
                        false);
            } else {
                Resources.drawFittedString(graphics, font,
                        new StringBuffer().append("").append(multiplier).append(" x").toString(), statMid, y,
                        multiplierW * 9 / 10, 8);
            }
            int equalsW = statTwoThirds - statMid;
            Resources.drawFittedString(graphics, font,
                    new StringBuffer().append("").append(value).append(" =").toString(), statTwoThirds, y,
                    equalsW * 9 / 10, 8);
            // The product goes in the last column, from two thirds to the right edge, and is
            // always fitted because fits is cleared here.
            valueW = statRight - statTwoThirds;
            fits = 0;
        } else {
            valueW = statRight - statLeft - labelW;
        }
        if (fits != 0) {
            Resources.fonts[font].drawBytes(graphics,
                    Resources.fonts[font].encodeText(new StringBuffer().append("").append(total).toString()), statRight,
                    y, 8, false);
            return;
        }
        Resources.drawFittedString(graphics, font, new StringBuffer().append("").append(total).toString(), statRight,
                y, valueW * 9 / 10, 8);
    }

    /**
     * Clears the items and drops both lists. release needs the lists, so setPage must run again
     * before any screen is built.
     */
    public static void dispose() {
        release();
        messages = null;
        menuList = null;
    }

    /**
     * Recomputes the layout on a visibility change unless GameScreen's state is 0, so positions
     * follow a size change.
     */
    public static void onVisibilityChanged(boolean visible) {
        if (GameScreen.gameState != 0) {
            initLayout();
        }
    }

    // menus up to 49 fade through black; higher ids are actions run at once
    private static void enterMenu(int target) {
        // With no current screen, the switch happens at once under a full black overlay that then
        // clears. Otherwise the overlay first darkens, and update performs the switch at full
        // black.
        if (target <= 49) {
            if (menuState < 0) {
                switchMenu(target);
                fadeLevel = 255;
                fadeOut = true;
                return;
            }
            fadeIn = true;
            menuPending = target;
            return;
        }
        switchMenu(target);
    }

    /**
     * Replaces every occurrence of pattern in text, searching again from the start after each
     * replacement. Example: replace("%{1}", "Red", "Beat %{1}!") returns "Beat Red!".
     */
    private static String replace(String pattern, String replacement, String text) {
        int index = text.indexOf(pattern);
        while (index >= 0) {
            text = new StringBuffer().append(text.substring(0, index)).append(replacement)
                    .append(text.substring(index + pattern.length())).toString();
            index = text.indexOf(pattern);
        }
        return text;
    }

    /**
     * Switches to a screen id (up to 49) or runs an action (above 49). It first clears held keys,
     * resets newScoreIndex when leaving the ranking, and records previousMenu for every target.
     * For screen ids it also releases the old screen and sets menuState before the new one is
     * built. Cases that do not return reach the shared tail, which lays out messages, restores the
     * focus and sets the soft-key labels.
     */
    private static void switchMenu(int target) {
        GameScreen.keys = 0;
        switch (menuState) {
            case 7:
                newScoreIndex = -1;
                break;
            default:
                break;
        }
        previousMenu = menuState;
        if (target <= 49) {
            release();
            menuState = target;
        }
        switch (target) {
            case 1:
                // In pause mode the main menu redirects to the pause menu. menuState is already 1
                // here, so enterMenu fades before switching.
                if (openMode == 3) {
                    enterMenu(8);
                    return;
                }
                // Starts a career named "user" the first time the main menu opens without one
                // loaded.
                if (!CareerState.careerLoaded) {
                    CareerState.start("user", 1);
                }
                setBackground(0, 0, 1, 59, 64);
                setupMainMenu();
                addLeftSoftKey(15, 0);
                addRightSoftKey(13, 120);
                break;
            case 2:
                {
                    setBackground(1, 0, 64, 64, 160);
                    int style = 4;
                    // With promo enabled, the first item gets style 1028 and argument 9 instead of
                    // 4 and 7.
                    if (Config.promoEnabled) {
                        style = 1028;
                    }
                    MenuItem.setStyle(5, style, 0);
                    int x = centerX;
                    new MenuItem(21, Config.promoEnabled ? 9 : 7, 104, x, 0, 1);
                    MenuItem.setStyle(5, 4, 0);
                    new MenuItem(22, 7, 51, x, 0, 1);
                    short s = Resources.metrics[3];
                    MenuItem.layoutColumn(centerY, s << 1, 3);
                    MenuItem.setAllSize(Resources.metrics[2], s);
                    addLeftSoftKey(15, 0);
                    addRightSoftKey(13, 1);
                    break;
                }
            case 3:
                setBackground(1, 0, 168, 121, 255);
                setupSlotMenu();
                addLeftSoftKey(15, 4);
                addRightSoftKey(13, 1);
                break;
            case 4:
                {
                    setBackground(1, 0, 255, 0, 0);
                    MenuItem.setStyle(5, 4, 0);
                    int x = centerX;
                    new MenuItem(26, 11, 52, x, 0, 1);
                    new MenuItem(27, 11, 53, x, 0, 1);
                    short s = Resources.metrics[3];
                    MenuItem.layoutColumn(centerY, s << 1, 3);
                    MenuItem.setAllSize(Resources.metrics[2], s);
                    addLeftSoftKey(15, 0);
                    // Back returns to whichever screen opened the difficulty menu.
                    addRightSoftKey(13, previousMenu);
                    break;
                }
            case 6:
                {
                    setBackground(1, 0, 120, 240, 240);
                    MenuItem.setStyle(5, 16, 0);
                    int x = centerX;
                    new MenuItem(73, 11, 4, x, 0, 1);
                    new MenuItem(73, 11, 5, x, 0, 1);
                    new MenuItem(102, 7, 6, x, 0, 1);
                    short s = Resources.metrics[3];
                    MenuItem.layoutColumn(centerY, s << 1, 3);
                    MenuItem.setAllSize(Resources.metrics[2], s);
                    addLeftSoftKey(15, 51);
                    addRightSoftKey(13, 1);
                    break;
                }
            case 7:
                setBackground(3, 25, 110, 56, 69);
                setTitle(24);
                // After a new high score, the only soft key leads on to action 104. Otherwise the
                // right key returns to screen 9.
                if (newScoreIndex >= 0) {
                    addLeftSoftKey(15, 104);
                    break;
                }
                addRightSoftKey(13, 9);
                break;
            case 8:
                {
                    setBackground(2, 0, 0, 0, 0);
                    MenuItem.setStyle(5, 4, 0);
                    int x = centerX;
                    new MenuItem(5, 7, 80, x, 0, 1);
                    MenuItem.setStyle(5, 20, 0);
                    new MenuItem(47, 7, 0, x, 0, 1);
                    MenuItem.setStyle(5, 4, 0);
                    new MenuItem(43, 7, 81, x, 0, 1);
                    MenuItem.setStyle(5, 4, 0);
                    new MenuItem(6, 7, 82, x, 0, 1);
                    short s = Resources.metrics[3];
                    MenuItem.layoutColumn(centerY, s << 1, 3);
                    MenuItem.setAllSize(Resources.metrics[2], s);
                    addLeftSoftKey(15, 0);
                    break;
                }
            case 9:
                {
                    setBackground(2, 24, 0, 0, 0);
                    setTitle(31);
                    int x = centerX;
                    MenuItem.setStyle(5, 4, 0);
                    new MenuItem(24, 7, 7, x, 0, 1);
                    MenuItem.setStyle(5, 20, 0);
                    new MenuItem(47, 7, 0, x, 0, 1);
                    MenuItem.setStyle(5, 4, 0);
                    new MenuItem(33, 7, 124, x, 0, 1);
                    short s = Resources.metrics[3];
                    MenuItem.layoutColumn(centerY, s << 1, 3);
                    MenuItem.setAllSize(Resources.metrics[2], s);
                    addRightSoftKey(13, 1);
                    addLeftSoftKey(14, 0);
                    break;
                }
            case 11:
                {
                    setBackground(4, 25, 0, 0, 255);
                    setTitle(32);
                    MenuItem.setStyle(5, 4, 0);
                    int x = centerX;
                    new MenuItem(66, 7, 24, x, 0, 1);
                    new MenuItem(64, 7, 25, x, 0, 1);
                    new MenuItem(62, 7, 26, x, 0, 1);
                    short s = Resources.metrics[3];
                    MenuItem.layoutColumn(centerY, s << 1, 3);
                    MenuItem.setAllSize(Resources.metrics[2], s);
                    addRightSoftKey(13, 1);
                    addLeftSoftKey(14, 0);
                    break;
                }
            case 12:
                {
                    setBackground(4, 25, 0, 0, 255);
                    setTitle(34);
                    // The about text joins strings 58 and 59 with string 60, after string 60's
                    // "{ver}" placeholder is replaced by Config.version.
                    String head = Platform.getString(58);
                    String body = new StringBuffer().append(head).append(Platform.getString(59)).toString();
                    String aboutText = new StringBuffer().append(body)
                            .append(replace("{ver}", Config.version, Platform.getString(60))).toString();
                    showTextBox(aboutText);
                    addRightSoftKey(13, 1);
                    break;
                }
            case 15:
                setBackground(2, 0, 1, 59, 64);
                openPopup("", 44, 9, 65, 8, 66);
                break;
            case 17:
                if (Config.promoAltEnabled) {
                    showPopup(17, 56, 7, 61, 146, 109);
                    break;
                }
                showPopup(17, 57, -1, -1, 146, 109);
                break;
            case 21:
                {
                    setBackground(1, 0, 64, 64, 160);
                    MenuItem.setStyle(5, 4, 0);
                    int x = centerX;
                    int count = 0;
                    // Creates one item per available language. Util.languageIndex is set to each
                    // available index just before its item is created and is left at the last
                    // available index.
                    boolean[] available = Util.languageAvailable;
                    for (int index = 0; index < available.length; index++) {
                        if (available[index]) {
                            Util.languageIndex = (byte) index;
                            new MenuItem(0, 7, 50, x, 0, 3);
                            count++;
                        }
                    }
                    short s = Resources.metrics[3];
                    int spacing;
                    // Spacing is 90% of the screen height divided by the item count, clamped
                    // between metric 3 and twice metric 3. Example: screenH 320, eight languages
                    // and a metric of 20 give 288 / 8 = 36.
                    if ((spacing = screenH * 9 / 10 / count) > s * 2) {
                        spacing = s << 1;
                    }
                    if (spacing < s) {
                        spacing = s;
                    }
                    MenuItem.layoutColumn(centerY, spacing, 3);
                    MenuItem.setAllSize(Resources.metrics[2], s);
                    addLeftSoftKey(15, 0);
                    break;
                }
            case 24:
                {
                    setBackground(4, 25, 0, 0, 255);
                    setTitle(66);
                    String text = Platform.getString(67);
                    if (Config.promoEnabled) {
                        text = new StringBuffer().append(text).append(Config.promoName).append(Platform.getString(69))
                                .toString();
                    } else if (Config.promoAltEnabled) {
                        text = new StringBuffer().append(text).append(Config.promoName).append(Platform.getString(68))
                                .toString();
                    }
                    showTextBox(text);
                    addRightSoftKey(13, 11);
                    break;
                }
            case 25:
                setBackground(4, 25, 0, 0, 255);
                setTitle(64);
                showTextBoxText(65);
                addRightSoftKey(13, 11);
                break;
            case 26:
                setBackground(4, 25, 0, 0, 255);
                setTitle(62);
                showTextBoxText(147);
                addRightSoftKey(13, 11);
                break;
            case 28:
                {
                    setBackground(4, 25, 0, 0, 255);
                    setTitle(145);
                    // Fills the unlock message: "%{2}" becomes the player's fighter name and
                    // "%{1}" the name of the fighter from the latest unlock. Fighter 6 gets string
                    // 144 instead.
                    String partial = replace("%{2}", Platform.getString(73 + CareerState.playerFighter), Platform.getString(143));
                    String text = replace("%{1}", Platform.getString(73 + CareerState.fighterOfUnlock(CareerState.lastUnlock)),
                            partial);
                    if (CareerState.playerFighter == 6) {
                        text = Platform.getString(144);
                    }
                    showTextBox(text);
                    // Next step: the ranking when a score was placed, otherwise screen 12 for
                    // fighter 6, otherwise action 104.
                    if (newScoreIndex >= 0) {
                        addLeftSoftKey(15, 7);
                        break;
                    }
                    if (CareerState.playerFighter == 6) {
                        addLeftSoftKey(15, 12);
                        break;
                    }
                    addLeftSoftKey(15, 104);
                    break;
                }
            case 32:
                GameScreen.setGameState(9);
                return;
            case 33:
                {
                    setBackground(3, 25, 110, 56, 69);
                    setTitle(133);
                    // A won tournament fight increments fightsWon. After the last fight the score
                    // is inserted, and saved if it placed. The left key then leads to the ranking
                    // (7) or action 104, or to screen 28 when an achievement is reported or the
                    // fighter is 6. A won fight short of the end leads to 106, which sets up the
                    // next fight. A lost one leads to 108; outside a tournament, to the promo
                    // popup or the main menu.
                    if (CareerState.tournament) {
                        if (CareerState.hasWon) {
                            CareerState.fightsWon++;
                            if (CareerState.fightsWon == CareerState.tournamentLength()) {
                                newScoreIndex = CareerState.insertHighScore();
                                if (newScoreIndex >= 0) {
                                    CareerState.saveCareer();
                                }
                                if (!CareerState.checkAchievement() && CareerState.playerFighter != 6) {
                                    if (newScoreIndex >= 0) {
                                        addLeftSoftKey(15, 7);
                                        break;
                                    }
                                    addLeftSoftKey(15, 104);
                                    break;
                                }
                                addLeftSoftKey(15, 28);
                                break;
                            }
                            addLeftSoftKey(15, 106);
                            break;
                        }
                        addLeftSoftKey(15, 108);
                        break;
                    }
                    if (Config.promoEnabled) {
                        addLeftSoftKey(15, 17);
                        break;
                    }
                    addLeftSoftKey(15, 1);
                    break;
                }
            case 50:
                // Example: with availability [yes, no, yes, yes] and item 1 chosen, the loop below
                // turns 1 into 2 at index 1 and stops after index 2. The result is language 2, the
                // second available one.
                GameScreen.language = MenuItem.getSelectedIndex();
                // the chosen item is the n-th available language: step over the ones not listed before it
                for (int index = 0; index <= GameScreen.language; index++) {
                    if (!Util.languageAvailable[index]) {
                        GameScreen.language++;
                    }
                }
                GameScreen.setLanguage(GameScreen.language);
                enterMenu(15);
                return;
            case 51:
                // Quick match: the player gets a random unlocked fighter and the opponent a random
                // fighter, redrawn until the two differ, on a random ring.
                CareerState.setMode(0, true);
                CareerState.playerFighter = CareerState.randomUnlockedFighter();
                do {
                    CareerState.opponentFighter = CareerState.randomFighter();
                } while (CareerState.playerFighter == CareerState.opponentFighter);
                CareerState.ring = CareerState.randomRing();
                enterMenu(4);
                return;
            case 52:
            case 53:
            case 54:
            case 55:
                // Difficulty 0 to 3 comes from the action id. A career match also takes the
                // fighter from the slot screen and the ring and opponent from career progress.
                CareerState.difficulty = target - 52;
                if (!CareerState.quickMatch) {
                    CareerState.playerFighter = selectedSlot;
                    CareerState.ring = CareerState.currentRing();
                    CareerState.opponentFighter = CareerState.opponentOfRing(CareerState.ring);
                }
                enterMenu(32);
                break;
            case 59:
                // Resets and saves the career, then confirms with a popup whose only button, left
                // action 127, closes it.
                closePopup();
                CareerState.resetCareer();
                CareerState.saveCareer();
                showPopup(33, 53, 35, 127, 0, 0);
                break;
            case 60:
                closePopup();
                GameScreen.setGameState(3);
                Sound.stop();
                return;
            case 61:
                GameScreen.setGameState(2);
                Sound.stop();
                return;
            case 65:
                closePopup();
                // A yes on the sound popup turns sound on if it was off and starts the menu music;
                // a no (66) turns it off. Both then open the main menu.
                if (GameScreen.soundOn == 0) {
                    GameScreen.soundOn = 1;
                    optionValues[0] = GameScreen.soundOn;
                }
                Sound.setEnabled(true);
                Sound.play(10, true);
                enterMenu(1);
                return;
            case 66:
                closePopup();
                GameScreen.soundOn = 0;
                optionValues[0] = 0;
                Sound.setEnabled(false);
                enterMenu(1);
                return;
            case 67:
                CareerState.saveCareer();
                GameScreen.setGameState(4);
                return;
            case 70:
                GameScreen.setGameState(6);
                return;
            case 80:
                GameScreen.setGameState(10);
                return;
            case 81:
                CareerState.tournament = false;
                Sound.stop();
                GameScreen.setGameState(4);
                return;
            case 82:
                GameScreen.stage.prepare();
                GameScreen.stage.start();
                GameScreen.setGameState(10);
                return;
            case 100:
                // Seeds the random generator from the clock before a career (100) or quick (101)
                // match starts.
                GameScreen.setRandomSeed((int) Platform.now());
                CareerState.quickMatch = false;
                GameScreen.setGameState(9);
                return;
            case 101:
                GameScreen.setRandomSeed((int) Platform.now());
                CareerState.quickMatch = true;
                GameScreen.setGameState(9);
                return;
            case 102:
                // Actions 102 to 104 set the career mode through setMode and then open the fighter
                // screen.
                CareerState.setMode(1, true);
                enterMenu(3);
                return;
            case 103:
                CareerState.setMode(2, true);
                enterMenu(3);
                return;
            case 104:
                CareerState.setMode(0, false);
                enterMenu(3);
                return;
            case 106:
                {
                    // Continues the tournament: the current ring and its opponent are set, then
                    // the match starts.
                    closePopup();
                    CareerState.ring = CareerState.currentRing();
                    CareerState.opponentFighter = CareerState.opponentOfRing(CareerState.ring);
                    enterMenu(32);
                    return;
                }
            case 107:
                closePopup();
                enterMenu(1);
                break;
            case 108:
                // Popup after a lost fight, offering actions 106 and 107.
                openPopup("", 99, 9, 106, 8, 107);
                return;
            case 109:
                closePopup();
                Sound.stop();
                GameScreen.exitApp();
                break;
            case 120:
                showPopup(43, 54, 9, 60, 8, 127);
                return;
            case 121:
                // The promo popup offers its extra button only while the promo is active.
                if (Config.promoActive) {
                    openPopup(Config.promoName, 56, 7, 61, 3, 127);
                    return;
                }
                openPopup(Config.promoName, 57, 0, 0, 3, 127);
                return;
            case 122:
                if (Config.promoActive) {
                    showPopup(18, 56, 7, 61, 2, 60);
                    return;
                }
                showPopup(18, 57, 0, 0, 2, 60);
                return;
            case 123:
                openPopup(Config.promoName, 55, 9, 61, 8, 127);
                return;
            case 124:
                showPopup(33, 51, 9, 59, 8, 127);
                return;
            case 127:
                closePopup();
                return;
            default:
                {
                    // Any other id shows a placeholder message with a right key label. In pause
                    // mode the local back target is 8 instead of 1.
                    showMessage("This menu not yet implemented!");
                    int back = 1;
                    if (openMode == 3) {
                        back = 8;
                    }
                    setRightKey(36, back);
                    break;
                }
        }
        // Lays out the wrapped messages added by this screen.
        if (messagesShown) {
            layoutMessages();
        }
        // Restores the focus from savedFocus for screens below 12; other screens start on item 0.
        if (Config.rememberSelection) {
            int selection = 0;
            if (menuState < 12) {
                selection = savedFocus[menuState];
            }
            MenuItem.setFocus(selection);
        }
        GameScreen.keys = 0;
        // With touch, the GameScreen labels are cleared; with keys, the stored label ids are
        // passed to GameScreen.
        if (Settings.touchEnabled) {
            GameScreen.setLabels(0, 0);
            if (leftKeyShown) {
                fontMain.encodeText(Platform.getString(leftKeyText));
            }
            if (rightKeyShown) {
                fontMain.encodeText(Platform.getString(rightKeyText));
                return;
            }
        } else {
            GameScreen.setLabels(leftKeyText, rightKeyText);
        }
    }

    /**
     * Applies optionValues[option] to GameScreen, acting only when the value differs when compared
     * as a byte. It writes the options when save is true and something changed. The sound option
     * restarts the menu track when not in game, or the ring's track in game. The vibration option
     * pulses for 100 when switched on. The music option just stores the value.
     */
    static void applyOption(int option, boolean save) {
        int value;
        boolean enabled = (value = optionValues[option]) != 0;
        int changed = 0;
        switch (option) {
            case 0:
                if (GameScreen.soundOn != (byte) value) {
                    GameScreen.soundOn = (byte) value;
                    Sound.setEnabled(enabled);
                    Sound.stop();
                    if (value > 0) {
                        if (!inGame) {
                            Sound.play(10, false);
                        } else {
                            Sound.play(CareerState.ring, true);
                        }
                    }
                    changed = 1;
                }
                break;
            case 2:
                if (GameScreen.vibrationOn != (byte) value) {
                    GameScreen.vibrationOn = (byte) value;
                    if (enabled) {
                        GameScreen.vibrate(100);
                    }
                    changed = 1;
                }
                break;
            case 3:
                if (GameScreen.musicSetting != (byte) value) {
                    GameScreen.musicSetting = (byte) value;
                    changed = 1;
                }
                break;
            default:
                break;
        }
        if (save && changed != 0) {
            GameScreen.writeOptions();
        }
    }

    /**
     * Clears everything that belongs to the current screen: flags, title, key labels, message
     * lists, popup and menu items. switchMenu calls it before each new screen is built.
     */
    private static void release() {
        textBoxShown = false;
        popupTextBoxShown = false;
        titleShown = false;
        messagesShown = false;
        leftKeyText = 0;
        rightKeyText = 0;
        titleText = null;
        messages.clear();
        menuList.clear();
        msgLines = 0;
        leftKeyShown = false;
        rightKeyShown = false;
        closePopup();
        MenuItem.clearAll();
    }

    /**
     * Ids 41 and 42 show the promo name instead of a string.
     */
    private static void setTitle(int textId) {
        titleShown = true;
        String title;
        if (textId != 42 && textId != 41) {
            title = Platform.getString(textId);
        } else {
            title = Config.promoName;
        }
        titleText = fontLarge.encodeText(title);
    }

    /**
     * Stores only the text id and, with touch, the visibility flag.
     */
    private static void setRightKey(int textId, int action) {
        if (Settings.touchEnabled) {
            rightKeyShown = true;
        }
        rightKeyText = textId;
    }

    /**
     * Left soft key: with keys it sits at the bottom-left corner. With touch it moves to the
     * bottom-right, and no item is made for action 0. Both corners sit metric 1 from the edges.
     */
    private static void addLeftSoftKey(int label, int action) {
        short s = Resources.metrics[1];
        MenuItem.setStyle(0, 1, 0);
        if (Settings.touchEnabled) {
            if (action != 0) {
                new MenuItem(-1, label, action, screenW - s, screenH - s, 40);
                return;
            }
        } else {
            new MenuItem(-1, label, action, s, screenH - s, 32);
        }
    }

    /**
     * Right soft key, mirrored: bottom-right with keys, bottom-left with touch, and created for
     * any action.
     */
    private static void addRightSoftKey(int label, int action) {
        short s = Resources.metrics[1];
        MenuItem.setStyle(0, 2, 0);
        if (Settings.touchEnabled) {
            new MenuItem(-1, label, action, s, screenH - s, 32);
            return;
        }
        new MenuItem(-1, label, action, screenW - s, screenH - s, 40);
    }

    /**
     * Wraps text in font 2 at messageWidth into messages and adds one 65536 entry to menuList per
     * wrapped line.
     */
    private static void showMessage(String text) {
        messagesShown = true;
        wrapText(text, messageWidth, messages, 2);
        for (int line = 0; line < wrapCount; line++) {
            menuList.add(65536);
        }
    }

    /**
     * Packs RGB into an opaque ARGB colour; for example, (110, 56, 69) gives 0xff6e3845.
     */
    private static void setBackground(int type, int sprite, int red, int green, int blue) {
        backgroundType = type;
        backgroundColor = 0xff000000 | red << 16 | green << 8 | blue;
        titleSprite = sprite;
    }

    /**
     * Fits the message lines into the screen, less a margin at top and bottom, showing as many as
     * fit and centring them vertically. Example: screenH 320, margin 30 and lineHeight 14 give 260
     * pixels and room for 18 lines. Five lines then take 70 pixels and start at 30 + 95 = 125.
     */
    private static void layoutMessages() {
        int margin = Resources.metrics[1] + rowStep;
        int area = GameScreen.screenHeight - (margin << 1);
        msgLines = messages.size();
        int fit = area / lineHeight;
        if (msgLines > fit) {
            msgPerPage = fit;
        } else {
            msgPerPage = msgLines;
        }
        msgHeight = msgPerPage * lineHeight;
        msgY = margin + (area - msgHeight >> 1);
        msgRow = 0;
    }

    /**
     * Per-frame step. A running fade consumes the whole frame. Darkening adds twice deltaTime:
     * with 50 ms frames it gains 100 per frame and reaches 255 on the third. It then switches
     * screens at full black and starts clearing. When no fade runs, update scrolls an open text
     * box by key bits and passes any item action to enterMenu. Screen 3 polls its actions inside
     * updateSlotMenu.
     */
    static void update() {
        if (fadeIn) {
            fadeLevel += CareerState.deltaTime << 1;
            if (fadeLevel >= 255) {
                fadeLevel = 255;
                fadeIn = false;
                fadeOut = true;
                switchMenu(menuPending);
                menuPending = -1;
            }
            return;
        }
        if (fadeOut) {
            fadeLevel -= CareerState.deltaTime << 1;
            if (fadeLevel < 0) {
                fadeLevel = 0;
                fadeOut = false;
            }
            return;
        }
        // Scrolls whichever text box is open, by the down or up bit groups of GameScreen.keys.
        if ((textBoxShown || popupTextBoxShown) && textBox != null) {
            if ((GameScreen.keys & 0x100008) != 0) {
                textBox.scrollDown();
            } else if ((GameScreen.keys & 0x4004) != 0) {
                textBox.scrollUp();
            }
        }
        switch (menuState) {
            case 1:
                {
                    updateMainMenu();
                    int action;
                    if ((action = MenuItem.pollAction()) > 0) {
                        enterMenu(action);
                        return;
                    }
                    break;
                }
            case 3:
                updateSlotMenu();
                return;
            default:
                {
                    int action;
                    if ((action = MenuItem.pollAction()) > 0) {
                        enterMenu(action);
                    }
                    break;
                }
        }
    }

    /**
     * Hides the popup and removes its items through MenuItem.clearPopup.
     */
    private static void closePopup() {
        popupVisible = false;
        MenuItem.clearPopup();
    }

    /**
     * Same as openPopup, with the title looked up by string id.
     */
    private static void showPopup(int titleId, int textId, int leftLabel, int leftAction, int rightLabel,
            int rightAction) {
        String title;
        openPopup(title = Platform.getString(titleId), textId, leftLabel, leftAction, rightLabel, rightAction);
    }

    /**
     * Opens a modal popup. It wraps the text at popupW, three quarters of layoutW, and sizes the
     * height for the lines plus three more for the title and buttons. Buttons sit at the popup's
     * lower corners. Example: 16 pixel lines and five wrapped lines give 128. Only actions above 0
     * create buttons, so passing 0 or -1 gives a one-button popup.
     */
    private static void openPopup(String title, int textId, int leftLabel, int leftAction, int rightLabel,
            int rightAction) {
        popupTextBoxShown = false;
        popupW = layoutW * 3 / 4;
        popupH = popupW;
        if (popupLines == null) {
            popupLines = new LineList();
            popupFlags = new IntList();
        } else {
            popupLines.clear();
            popupFlags.clear();
        }
        popupLineCount = 0;
        popupTitle = Resources.fonts[0].encodeText(title.toUpperCase());
        wrapText(Platform.getString(textId), popupW, popupLines, 0);
        popupLineCount = wrapCount;
        popupH = Resources.fonts[0].getLineHeight() * (wrapCount + 3);
        int buttonY = centerY + (popupH >> 1);
        // too much text: cap the popup and show the text in a scrolling box
        if (popupH > 3 * GameScreen.screenHeight / 4) {
            popupH = 3 * GameScreen.screenHeight / 4;
            buttonY = centerY + (popupH >> 1);
            // The box sits inside the capped frame, reduced by three margins of sprite 26 and two
            // text lines, and centred on screen. It holds the same string as the wrapped lines,
            // which paintPopup then skips.
            int boxW = popupW - Resources.sprites[26].getMarginX() * 3;
            int boxH = popupH - Resources.sprites[26].getMarginY() * 3 - (Resources.fonts[0].getLineHeight() << 1);
            int boxX = GameScreen.screenWidth - boxW >> 1;
            int boxY = GameScreen.screenHeight - boxH >> 1;
            openTextBox(Platform.getString(textId), boxX, boxY, boxW, boxH, Resources.fonts[0]);
            popupTextBoxShown = true;
            textBoxShown = false;
        }
        if (leftAction > 0) {
            MenuItem.setStyle(5, 97, 0);
            new MenuItem(leftLabel, 11, leftAction, centerX - (popupW >> 1), buttonY, 0);
        }
        if (rightAction > 0) {
            MenuItem.setStyle(5, 98, 0);
            new MenuItem(rightLabel, 11, rightAction, centerX + (popupW >> 1), buttonY, 8);
        }
        // Resizes the items carrying flag 32 to half of metric 2 by metric 3.
        MenuItem.setSizeByFlag(32, Resources.metrics[2] >> 1, Resources.metrics[3]);
        popupVisible = true;
    }

    /**
     * Dims the screen, then draws the frame and the title. The title is drawn only if its encoded
     * form is over four bytes, and then the text starts two lines lower. The wrapped lines follow
     * unless the text box shows them, and the popup items go last.
     */
    private static void paintPopup(Graphics graphics) {
        Resources.fillOverlay(graphics, 1610612736);
        paintFrame(graphics, popupW, popupH, -398240963);
        int lineH = Resources.fonts[0].getLineHeight();
        int y = centerY - (popupH >> 1) + (lineH >> 1);
        if (popupTitle.length > 4) {
            Resources.fonts[0].drawWithOffsets(graphics, popupTitle, centerX, y, 1, null, 0, 0);
            y += lineH << 1;
        }
        if (!popupTextBoxShown) {
            for (int line = 0; line < popupLineCount; line++) {
                Resources.fonts[0].drawWithOffsets(graphics, popupLines.get(line), centerX, y, 1, null, 0, 0);
                y += lineH;
            }
        }
        MenuItem.paintPopup(graphics);
    }

    /**
     * Draws a nine-piece frame of sprite 26 around a centred innerW by innerH area filled with
     * color. Frames by position: 0 top-left, 1 top, 2 top-right, 3 right, 4 bottom-right, 5
     * bottom, 6 bottom-left and 7 left. Edge runs are clipped where the right or bottom corner
     * starts, so a partial last tile cannot cover it.
     */
    private static void paintFrame(Graphics graphics, int innerW, int innerH, int color) {
        Sprite frame;
        int edgeW = (frame = Resources.sprites[26]).getFrameWidth(0);
        int edgeH = frame.getFrameHeight(0);
        int outerW = innerW + (edgeW << 1);
        int outerH = innerH + (edgeH << 1);
        int left = screenW - outerW >> 1;
        int top = screenH - outerH >> 1;
        graphics.setColor(color);
        graphics.fillRect(left + edgeW, top + edgeH, innerW, innerH);
        frame.drawFrame(graphics, left, top, 0, 0);
        graphics.setClip(0, 0, left + outerW - edgeW, GameScreen.screenHeight);
        for (int dx = 0; dx < outerW - (edgeW << 1); dx += edgeW) {
            frame.drawFrame(graphics, left + edgeW + dx, top, 1, 0);
        }
        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        frame.drawFrame(graphics, left + outerW - edgeW, top, 2, 0);
        graphics.setClip(0, 0, GameScreen.screenWidth, top + outerH - edgeH);
        for (int y = top + edgeH; y < top + outerH - edgeH; y += edgeH) {
            frame.drawFrame(graphics, left, y, 7, 0);
            frame.drawFrame(graphics, left + outerW - edgeW, y, 3, 0);
        }
        int bottom = top + outerH - edgeH;
        graphics.setClip(0, 0, left + outerW - edgeW, GameScreen.screenHeight);
        frame.drawFrame(graphics, left, bottom, 6, 0);
        for (int dx = 0; dx < outerW - (edgeW << 1); dx += edgeW) {
            frame.drawFrame(graphics, left + edgeW + dx, bottom, 5, 0);
        }
        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        frame.drawFrame(graphics, left + outerW - edgeW, bottom, 4, 0);
    }

    /**
     * Loads the versus screen's art and places it fully off screen. The left portrait follows the
     * player fighter. The right one follows the opponent, except in modes 1 and 2, which use fixed
     * portraits.
     */
    public static void loadVersus() {
        leftPortrait = CareerState.playerFighter + 67;
        Resources.loadSprite(leftPortrait);
        if (CareerState.gameMode == 1) {
            rightPortrait = 81;
        } else if (CareerState.gameMode == 2) {
            rightPortrait = 82;
        } else {
            rightPortrait = CareerState.opponentFighter + 74;
        }
        Resources.loadSprite(rightPortrait);
        Resources.loadSprite(66);
        Resources.loadSprite(65);
        Resources.loadSprite(63);
        Resources.loadSprite(64);
        // Without background 64, background 63 is dropped too, so both halves use the drawn
        // fallback together.
        if (!Resources.hasSprite(64)) {
            Resources.unloadSprite(63);
        }
        // fall back to the small slot images
        if (!Resources.hasSprite(leftPortrait)) {
            // Swaps both portraits for the cell sprites when the player's large portrait did not
            // load, so the two sides stay matched.
            Resources.unloadSprite(rightPortrait);
            leftPortrait = CareerState.playerFighter + 29;
            rightPortrait = CareerState.opponentFighter + 29;
            Resources.loadSprite(leftPortrait);
            Resources.loadSprite(rightPortrait);
        }
        versusProgress = 1024;
        // Shift binds looser than minus, so this is an eighth of (screenW - screenH), negative on
        // tall screens.
        versusOffset = screenW - screenH >> 3;
        versusSpan = screenW;
        if (versusSpan < screenH) {
            versusSpan = screenH;
        }
        versusLoaded = true;
        versusEntering = true;
    }

    public static void unloadVersus() {
        Resources.unloadSprite(63);
        Resources.unloadSprite(64);
        Resources.unloadSprite(65);
        Resources.unloadSprite(66);
        Resources.unloadSprite(leftPortrait);
        Resources.unloadSprite(rightPortrait);
        versusLoaded = false;
    }

    /**
     * Advances the versus animation by deltaTime, capped at 200 ms per call. It returns true once
     * the animation reaches its end, and false while running or when nothing is loaded. Entering
     * runs linearly from 1024 to 0, so it takes at least 1024 ms. Leaving accelerates: each step
     * adds (512 + progress) * step / 512, so from 0 a 50 ms step adds 50, and from 512 it adds
     * 100.
     */
    public static boolean updateVersus(boolean entering) {
        versusEntering = entering;
        if (!versusLoaded) {
            return false;
        }
        int step;
        if ((step = CareerState.deltaTime) >= 200) {
            step = 200;
        }
        if (entering) {
            versusProgress -= step;
            if (versusProgress <= 0) {
                versusProgress = 0;
                return true;
            }
        } else {
            versusProgress += (512 + versusProgress) * step >> 9;
            if (versusProgress >= 1024) {
                versusProgress = 1024;
                return true;
            }
        }
        return false;
    }

    /**
     * Paints the versus screen at the current progress. shift is the progress scaled to
     * versusSpan. The two background halves move in opposite diagonal directions from offset
     * positions, and the portraits follow them. The two captions slide in from the top-left and
     * bottom-right corners. Example: progress 512 with span 640 gives shift 320.
     */
    public static void paintVersus(Graphics graphics) {
        if (Config.splitScreen && GameScreen.gameState == 9) {
            Resources.fonts[2].drawText(graphics, Platform.getString(13), centerX, centerY, 3);
        }
        if (!versusLoaded) {
            return;
        }
        int shift = versusProgress * versusSpan >> 10;
        int dx = versusOffset - (shift >> 1);
        int dy = -versusOffset + shift;
        short edge = Resources.metrics[12];
        if (Resources.hasSprite(64)) {
            Resources.sprites[64].draw(graphics, centerX + dx, centerY + dy, 3);
        } else {
            // Fallback for background 64: a red triangle, one pixel wider per row and leaning
            // left, from the diagonal down to the bottom.
            graphics.setColor(184, 46, 27);
            int x = centerX + dx + (edge >> 1);
            int y = centerY + dy - (edge >> 1);
            int width = 1;
            while (y < screenH) {
                graphics.fillRect(x, y, width, 1);
                x--;
                y++;
                width++;
            }
        }
        if (Resources.hasSprite(63)) {
            Resources.sprites[63].draw(graphics, centerX - dx, centerY - dy, 3);
        } else {
            // Fallback for background 63: a blue area, one pixel wider per row, from the diagonal
            // up to the top.
            graphics.setColor(1, 70, 229);
            int x = centerX - dx - (edge >> 1);
            int y = centerY - dy + (edge >> 1);
            int width = 1;
            while (y >= 0) {
                graphics.fillRect(x, y, width, 1);
                y--;
                width++;
            }
        }
        if (Resources.hasSprite(leftPortrait)) {
            if (Config.splitScreen) {
                Resources.sprites[leftPortrait].draw(graphics, centerX / 2 - shift, centerY / 2, 3);
            } else {
                Resources.sprites[leftPortrait].draw(graphics, centerX - dx, centerY - dy, 3);
            }
        }
        // A stripe of sprite 66 tiles running up and right along the diagonal until it leaves the
        // screen.
        if (Resources.hasSprite(66)) {
            int stepW = Resources.sprites[66].getWidth();
            int stepH = Resources.sprites[66].getHeight();
            int x = centerX - dx - (edge >> 1);
            int y = centerY - dy + (edge - stepW - stepH >> 1);
            for (; x < screenW && y >= -stepH; x += stepW, y -= stepW) {
                Resources.sprites[66].draw(graphics, x, y, 0);
            }
        }
        if (Resources.hasSprite(rightPortrait)) {
            if (Config.splitScreen) {
                Resources.sprites[rightPortrait].draw(graphics, centerX + centerX / 2 + shift, centerY + centerY / 2,
                        3);
            } else {
                // The right portrait's vertical offset is raised to at least minY before drawing.
                int minY = centerY - (Resources.sprites[rightPortrait].getHeight() >> 1)
                        + Resources.sprites[rightPortrait].getHeight() / 6;
                if (dy < minY) {
                    dy = minY;
                }
                Resources.sprites[rightPortrait].draw(graphics, centerX + dx, centerY + dy, 3);
            }
            // Sprite 65 is drawn centred only once the slide is complete.
            if (versusProgress == 0 && Resources.hasSprite(65)) {
                Resources.sprites[65].draw(graphics, centerX, centerY, 3);
            }
        }
        short margin = Resources.metrics[1];
        Resources.fonts[0].drawText(graphics, Platform.getString(97), margin + (shift >> 1), margin - shift, 0);
        Resources.fonts[0].drawText(graphics, Platform.getString(98), screenW - margin - (shift >> 1),
                screenH - margin + shift, 40);
    }

    /**
     * Creates the scrolling text box used inside a popup at the given place, with a scroll bar as
     * tall as the box, and keeps its position for paint.
     */
    private static void openTextBox(String text, int x, int y, int width, int height, BitmapFont font) {
        popupBoxX = x;
        popupBoxY = y;
        popupTextBoxShown = true;
        textBoxScrollBar = new ScrollBar(Resources.metrics[13], height, Resources.metrics[14]);
        textBox = new TextBox(width, height, Resources.metrics[13] << 1, null, text, font, textBoxScrollBar);
        textBox.setDelay(820);
        if (pointer != null) {
            textBox.setPointer(pointer);
        }
    }

    /**
     * Creates the text box for text screens. Its top lies below twice the title sprite's height
     * plus margins and border, and its bottom at contentBottom. It spans the screen less the
     * border sprite's side margins. paint uses the same top.
     */
    private static void showTextBox(String text) {
        textBoxShown = true;
        computeContentArea();
        int bottom = contentBottom;
        int top = (Resources.sprites[titleSprite].getHeight() << 1) + (Resources.metrics[1] << 1)
                + Resources.sprites[62].getHeight();
        int width = GameScreen.screenWidth - (Resources.sprites[62].getMarginX() << 1);
        textBoxScrollBar = new ScrollBar(Resources.metrics[13], bottom - top, Resources.metrics[14]);
        textBox = new TextBox(width, bottom - top, Resources.metrics[13] << 1, null, text, fontSmall, textBoxScrollBar);
        textBox.setDelay(820);
        if (pointer != null) {
            textBox.setPointer(pointer);
        }
    }

    private static void showTextBoxText(int textId) {
        showTextBox(Platform.getString(textId));
    }

    // splits text into lines no wider than maxWidth; '|' and control characters force a break
    private static void wrapText(String text, int maxWidth, LineList target, int font) {
        wrapTarget = target;
        wrapFont = font;
        wrapCount = 0;
        // start is the first character of the pending line, breakAt the end of its last word that
        // fit, and pos the scan position. The loop acts only at spaces, '|' and control
        // characters.
        int start = 0;
        int breakAt = 0;
        int pos = 0;
        int forceBreak = 0;
        while (pos < text.length()) {
            char c;
            if ((c = text.charAt(pos)) <= ' ' || c == '|') {
                if (c >= ' ' && c != '|') {
                    // A space at the very start of a line is skipped.
                    if (pos == start) {
                        pos++;
                        breakAt = pos;
                        start = pos;
                        continue;
                    }
                } else {
                    forceBreak = 1;
                }
                int wordEnd = pos;
                int width = measureWord(font, text, start, pos);
                // While the pending text is too wide, it is emitted up to the last fitting word.
                // With no earlier break, the whole overlong word becomes one line.
                while (width > maxWidth) {
                    if (start == breakAt) {
                        breakAt = pos;
                    }
                    appendLine(text, start, breakAt);
                    start = breakAt;
                    if (text.charAt(start) == ' ') {
                        start++;
                    }
                    breakAt = pos;
                    if (pos > start) {
                        width = measureWord(font, text, start, pos);
                    } else {
                        width = 0;
                    }
                    if (width == 0) {
                        forceBreak = 0;
                    }
                }
                breakAt = wordEnd;
                // A forced break emits the rest of the line and skips the break character.
                if (forceBreak != 0) {
                    appendLine(text, start, pos);
                    breakAt = pos + 1;
                    start = pos + 1;
                    forceBreak = 0;
                }
            }
            pos++;
        }
        // Emits the tail. Example: for "hello world foo", when only "hello world" fits, breakAt is
        // 11. The tail is too wide, so "hello world" is emitted, start moves to 12, and "foo"
        // follows as its own line.
        if (pos > start) {
            int width;
            if ((width = measureWord(font, text, start, pos)) > maxWidth && start < breakAt) {
                appendLine(text, start, breakAt);
                start = breakAt + 1;
            }
            if (start < pos) {
                appendLine(text, start, pos);
            }
        }
    }

    /**
     * Width in pixels of text from index from up to, but not including, index to, in the given
     * font.
     */
    private static int measureWord(int font, String text, int from, int to) {
        return Resources.fonts[font].stringWidth(BitmapFont.sliceString(text, from, to));
    }

    /**
     * Adds that slice of text, trimmed and encoded in wrapFont, to wrapTarget and counts it in
     * wrapCount.
     */
    private static void appendLine(String text, int from, int to) {
        String line = BitmapFont.sliceString(text, from, to);
        wrapTarget.add(Resources.fonts[wrapFont].encodeText(line.trim()));
        wrapCount++;
    }
}
