/*
 * Runs a game's frame loop as a state machine: update advances the current gameState by one step
 * per call, render repaints it, and changes requested through setGameState only take effect at the
 * start of the next update. Key and pointer callbacks fill a held-key mask and a tap position.
 * readKeys turns these into per-frame new-press bits, including soft-label taps and double
 * presses. Time comes from a frame clock that leaves out time spent suspended, while per-state
 * deadlines and step counters pace the splash, loading, menu, versus and fight phases. The class
 * also keeps a small options record and shares helpers: a seeded random source, fixed-point sine
 * and cosine over a 4096-unit turn, a cheap vector length and eased interpolation.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * Apart from seed, every field is static, so the callbacks, the frame loop and the static helpers
 * all work on one shared set of values.
 */
public final class GameScreen extends Platform {
    /**
     * Fight camera created when state 9 is entered and dropped by releaseStage; state 10 updates
     * it and draws it, and that drawing expects it to be non-null.
     */
    public static Camera stage;
    static int frameCount;
    /**
     * Values handled below: 0 start-up loading, 2 and 3 exit, 4 post-start loading, 5, 8 and 11
     * menu, 6 and 9 versus loading that hand over to the next number, 10 fight.
     */
    static int gameState;
    /**
     * Sub-step inside the current state; enterState resets it to 0.
     */
    static int stepIndex;
    /**
     * Start-up progress from 0 to 3, set by runInitStep; renderState waits on it before changing
     * the splash phase.
     */
    static int loadStep;
    /**
     * Splash screen shown by renderState in states 0 and 4; it only moves forward.
     */
    static int paintPhase;
    static int screenHeight;
    static int screenWidth;
    static int centerX;
    static int centerY;
    /**
     * Shared timestamp whose meaning depends on the state: the start of a splash phase or a load,
     * or the exit time in state 3.
     */
    static long deadline;
    /**
     * Held mask copied in readKeys, plus bit 24 while a double press is still held.
     */
    static int keysSnapshot;
    /**
     * Bits that went down since the previous readKeys, plus 512 or 1024 for soft-label taps and
     * bit 24 for a double press.
     */
    static int pressedKeys;
    static int lastKeys;     // key mask of the previous frame

    static int keys = 0;     // currently held key mask

    static boolean pendingLeftKey;
    static boolean pendingRightKey;

    /**
     * Time and mask of the latest new press; readKeys compares against them to detect a double
     * press.
     */
    static long lastKeyTime;
    static int lastKeyBits;
    static boolean doublePressHeld = false;

    /**
     * Encoded soft-label text with its string id; an id of 0 or below means no label, and the
     * starting -1 makes the first setLabels call always update.
     */
    static byte[] leftLabel = null;
    static byte[] rightLabel = null;
    static int leftLabelId = -1;
    static int rightLabelId = -1;
    /**
     * Top of the soft-label bar, recomputed whenever states 2 and 3 are painted.
     */
    static int labelY = 0;
    static int leftLabelWidth;
    static int rightLabelWidth;

    static int unusedCounter = 0;  // no references
    static boolean languageLoaded = false;

    /**
     * Milliseconds between this update and the previous one on the suspend-corrected clock.
     */
    static int frameDelta;
    /**
     * Frame clock, equal to now() minus pausedTotal.
     */
    static long lastFrameTime = 1L;
    static long suspendStart;
    /**
     * Total milliseconds spent suspended; subtracting it keeps frameDelta from jumping after a
     * resume.
     */
    static long pausedTotal;
    /**
     * -1 from start-up until setLanguage clears it, 0 while running, 1 while suspended;
     * onAppSuspend only acts at 0.
     */
    static int suspended = 0;

    static int difficulty;
    static int language = -1;  // the chosen language, -1 until one is
    static int musicSetting;
    static int groundY;  // the fighters' middle row; their feet stand 128 lower

    static int soundOn;
    static int vibrationOn;

    /**
     * Progress for the loading screens; most code treats 256 as full, while start-up step 6 scales
     * it to 255.
     */
    static int loadBar = 0;
    static int loadTotal;  // amount of group to be loaded
    static int savedLeftLabelId;
    static int savedRightLabelId;
    /**
     * State asked for by setGameState, or -1 when none; it is applied at the start of the next
     * update.
     */
    static int pendingState = -1;

    /**
     * Digit keys in the order pressed, at most 16; later digits are dropped until keyBufferCount
     * is lowered.
     */
    public static int[] keyBuffer = new int[16];
    public static int keyBufferCount;

    /**
     * Latest tap position, -1 when no tap is pending or the tap has been consumed.
     */
    static int pointerX;
    static int pointerY;
    /**
     * Touch position last seen while dragging, used to turn movement into dragDeltaX and
     * dragDeltaY.
     */
    static int pressX;
    static int pressY;
    static int dragDeltaX;
    static int dragDeltaY;
    /**
     * Number of readKeys calls left before a tap that nobody consumed is cleared.
     */
    static int dragFrames;
    static long pressTime;
    static boolean dragging = false;

    /**
     * Output of setOffsetVector.
     */
    public static int offsetX;
    public static int offsetY;

    /**
     * Quarter sine wave scaled to 1024, one sample every 32 of the 1024 quarter-turn steps; the
     * 33rd entry lets lookupSine interpolate right up to the peak.
     */
    static int[] sineTable = {
            0, 50, 100, 150, 200, 249, 297, 345, 392, 438, 483, 526, 569, 610, 650, 688, 724, 759, 792, 822,
            851, 878, 903, 926, 946, 964, 980, 993, 1004, 1013, 1019, 1023, 1024
    };

    /**
     * Created only in initSession, so the random helpers need the first start-up step to have run.
     */
    private static Random random;

    private long seed;
    /**
     * Stays set until the first render, which lays the screen out from the canvas size.
     */
    private static boolean layoutPending = true;
    /**
     * True while renderState runs; update returns at once during that time, so state does not
     * change in the middle of a paint.
     */
    private static boolean frameActive = false;
    /**
     * Set by each finished update and cleared after painting, so render draws once per update,
     * except while suspended.
     */
    private static boolean needsRepaint = true;

    public GameScreen() {
        gameState = 0;
        stepIndex = 0;
        stage = null;
    }

    /**
     * Clears input, zeroes the pause total and seeds a new Random from the current time; the first
     * start-up step calls it.
     */
    private void initSession() {
        pressedKeys = 0;
        pointerY = -1;
        pointerX = -1;
        touchY = -1;
        touchX = -1;
        pausedTotal = 0L;
        seed = now();
        random = new Random(seed);
    }

    /**
     * Derives the center and ground row from the canvas size and classifies the aspect ratio. For
     * 240x320, 1920 < 2880 means not wide and 2560 >= 2160 means tall; a square screen is neither.
     */
    private static void layoutScreen(int w, int h) {
        screenWidth = w;
        screenHeight = h;
        centerX = screenWidth / 2;
        centerY = screenHeight / 2;
        groundY = centerY - 40;
        Settings.wideScreen = screenWidth * 8 >= screenHeight * 9;
        Settings.tallScreen = screenHeight * 8 >= screenWidth * 9;
        Sprite.setSize(screenWidth, screenHeight);
        Sprite.rebuild();

        // The menu is told whether it is visible, which is only true in state 5.
        GameMenu.onVisibilityChanged(gameState == 5);
    }

    /**
     * Runs one frame: applies any pending state change, reads input, handles suspension, advances
     * the frame clock and then steps the current state; at the end it marks the frame for repaint.
     */
    public final void update() {
        if (frameActive) return;

        frameCount++;

        // Applied before input, so the new state's first frame starts at stepIndex 0.
        applyPendingState();

        if (gameState != 0) {
            readKeys();

            // While suspended, only a tap anywhere or a key resumes; the frame does no other work
            // and needsRepaint is left unchanged.
            if (suspended > 0) {
                boolean wasResumed = false;
                if (Settings.touchEnabled && consumeTapInRect(0, 0, screenWidth, screenHeight)) {
                    wasResumed = true;
                }

                // Keys were cleared on suspend, so this needs a key pressed after suspension
                // began.
                if (Settings.keyboardEnabled && (pressedKeys != 0 || keys != 0)) {
                    wasResumed = true;
                    pressedKeys = 0;
                }

                if (wasResumed) {
                    // Adding the suspended span to pausedTotal makes the frame clock skip it.
                    pausedTotal += now() - suspendStart;
                    suspended = 0;
                    // suspended is cleared first because onAppResume only resumes sound when it is
                    // 0.
                    setLabels(savedLeftLabelId, savedRightLabelId);
                    onAppResume();
                }

                return;
            }

            Sound.stop();
        }

        long currentTime = now();
        long prevFrameTime = lastFrameTime;

        // Example: previous 1000 and now 5600 with pausedTotal 4000 give lastFrameTime 1600 and
        // frameDelta 600; CareerState then gets 200 because of the cap below.
        lastFrameTime = currentTime - pausedTotal;
        frameDelta = (int) (lastFrameTime - prevFrameTime);

        CareerState.deltaTime = frameDelta;
        if(CareerState.deltaTime > 200) {
            CareerState.deltaTime = 200;
        }

        switch(gameState) {
            case 0: // init loading
                runInitStep();
                break;
            case 2:
                Sound.play(Settings.clickSound);
                exitApp();
                break;
            case 3:
                // Exits once the deadline set in enterState passes; with the splash labels shown,
                // a tap on either label exits at once, and the left one also plays a click.
                if (Platform.now() >= GameScreen.deadline) {
                    GameScreen.exitApp();
                } else if (Settings.splashEnabled) {
                    if ((GameScreen.pressedKeys & 0x200) != 0) {
                        Sound.play(Settings.clickSound);
                        GameScreen.exitApp();
                    }

                    if ((GameScreen.pressedKeys & 0x400) != 0) {
                        GameScreen.exitApp();
                    }
                }
                break;
            case 4:
                // Step 0 starts loading, step 1 waits until resources are idle, and step 2 waits
                // for the menu conditions.
                switch (stepIndex) {
                    case 0:
                        initLoad();
                        stepIndex++;
                        break;

                    case 1:
                        if (!Resources.isBusy()) {
                            stepIndex++;
                        }
                        // The bar keeps moving while resources load.
                        GameScreen.loadBar++;
                        break;

                    case 2:
                        // Stays here until 6 seconds after the deadline last reset by
                        // renderState's splash phases, and until the bar has reached 256.
                        if (Platform.now() - GameScreen.deadline >= 6000 && loadBar >= 256) {
                            GameScreen.setGameState(5);
                        }
                        GameScreen.loadBar += 8;
                        break;
                }
                break;
            case 5:
            case 8:
            case 11:
                GameMenu.update();
                break;
            case 6:
            case 9:
                // Step 0 stamps the start time. Step 1 and every step from 5 on fall to the
                // default branch, which updates the bar and advances one step per frame. Steps 2
                // to 4 run the versus intro, and step 2 jumps straight to 5 when music is
                // disabled.
                switch (stepIndex) {
                    case 0:
                        deadline = now();
                        ++stepIndex;
                        break;
                    case 2:
                        if (!Settings.musicEnabled) {
                            if (GameMenu.updateVersus(true)) {
                                stepIndex += 3;
                            }
                            break;
                        }

                        if (GameMenu.updateVersus(true)) {
                            ++stepIndex;
                            break;
                        }
                        break;

                    case 3:
                        // Keeps the intro for at least 2 seconds after step 0.
                        if (now() - deadline > 2000L) {
                            ++stepIndex;
                        }
                        break;

                    case 4:
                        if (GameMenu.updateVersus(false)) {
                            GameMenu.unloadVersus();
                            Platform.resetCounters();
                            ++stepIndex;
                            break;
                        }
                        break;

                    default:

                        // The loop body runs exactly once and serves as a block.
                        for (boolean oneShot = true; oneShot; oneShot = false) {
                            boolean finishedLoading = !Resources.isBusy();
                            Platform.resetCounters();

                            if (loadTotal == 0) {
                                loadBar = 256;
                            } else {
                                // stepIndex minus 2 counts frames spent in the default branch;
                                // with loadTotal 10 and stepIndex 7, (5 << 8) / 10 = 128, which is
                                // half of 256.
                                loadBar = (stepIndex - 2 << 8) / loadTotal;
                            }

                            // Moves to the next state number (6 to 7, 9 to 10) only when loading
                            // is idle and 2 seconds have passed since step 0.
                            if (finishedLoading && now() - deadline > 2000L) {
                                Platform.gameActive = false;
                                Platform.pauseTimers();
                                setGameState(gameState + 1);

                                Resources.reset();

                            }

                            ++stepIndex;
                        }
                        break;
                }
                break;

            case 10: // gameplay
                // Read before stage.update, so a fight that finishes during this frame still
                // updates the versus overlay one more time.
                boolean fightRunning = false;
                if (GameScreen.stage != null) {
                    fightRunning = !GameScreen.stage.finished;
                    GameScreen.stage.update();
                }
                if (fightRunning && GameMenu.versusLoaded) {
                    if (GameMenu.updateVersus(false)) {
                        GameMenu.unloadVersus();
                    }
                }
                break;
        }

        Platform.endFrame();
        Platform.resetCounters();

        needsRepaint = true;
    }

    /**
     * Does one start-up step per frame, raising loadStep from 0 to 3 so renderState can change
     * splash phases, and ends by asking for state 4.
     */
    private void runInitStep() {
        switch (stepIndex) {
            case 0: // reset
                // -1 keeps onAppSuspend from acting until setLanguage sets it to 0.
                suspended = -1;
                loadStep = 0;
                initSession();

                Resources.prepare();
                deadline = now();
                stepIndex++;
                break;

            case 1:
                Settings.reset();

                Sprite.load("/res.dat");

                Resources.loadGroup(0);

                // Optional extra groups are queued together with group 0 when the midlet's preload
                // flags are set.
                if (BoxALMidlet.preloadExtras) {
                    Resources.loadGroup(new int[]{20, 21, 22, 27, 28, 3, 6, 4, 5});
                }

                if (BoxALMidlet.preloadAll) {
                    Resources.loadGroup(new int[]{
                            101, 102, 103, 104, 105, 106, 107, 108, 109, 110,
                            111, 112, 113, 114, 115, 116, 117, 118, 119, 120,
                            121, 122, 123, 124, 125, 126, 127, 128, 129, 130,
                            131, 132, 133, 134, 135, 136, 137, 138, 139, 140,
                            141, 142, 143, 144, 145, 146, 147, 148, 149, 150,
                            151, 152, 153, 154, 155, 156, 157, 158, 159, 160, 161
                    });
                }

                stepIndex++;
                break;

            case 2:
                Resources.setBank(0);
                loadStep = 1;
                stepIndex++;
                break;

            case 3:
                Resources.setBank(1);
                loadStep = 2;
                stepIndex++;
                break;

            case 4:
                loadStep = 3;
                stepIndex++;
                break;

            case 5:

                // Waits here while music is enabled and bank 1 is still loaded; otherwise bank 0
                // is released and the bar starts again.
                if (Settings.musicEnabled && Resources.isBankLoaded(1)) {
                    break;
                }

                Resources.unloadBank(0);
                loadBar = 0;
                ++stepIndex;
                break;

            case 6:
                if (Resources.isReady()) {
                    ++stepIndex;
                }
                // Maps loaded items onto 0 to 255; for example, 30 of 60 gives 127.
                loadBar = Resources.loadedCount * 255 / Resources.totalCount;
                break;

            case 7:
                // Defaults come first, so readOptions only overrides the values the record holds.
                resetOptions();
                loadOptions();
                stepIndex++;
                break;

            case 8:
                Sound.start();
                stepIndex++;
                break;

            case 9:
                // Takes effect at the start of the next update.
                setGameState(4);
                break;
        }

    }

    /**
     * Lays the screen out once, then paints only when update has produced a new frame or while
     * suspended; any exception from painting is swallowed, so the flags are still reset.
     */
    final void render(Graphics g) {
        if (layoutPending) {
            layoutScreen(Platform.canvasWidth, Platform.canvasHeight);
            layoutPending = false;
        }

        if (needsRepaint || suspended > 0) {
            frameActive = true;

            try {
                renderState(g);
            } catch (Throwable ex) {
            }

            frameActive = false;
            needsRepaint = false;
        }
    }

    private void renderState(Graphics g) {
        if (GameMenu.dialog != null) {
            GameMenu.dialog.release();
        }

        g.setClip(0, 0, screenWidth, screenHeight);

        // Only value 1 draws the resume prompt; needsRepaint stays set so the prompt keeps being
        // repainted while suspended.
        if (suspended > 0) {
            if (suspended == 1) {
                drawLoadingText(g);
            }
            frameActive = false;
            needsRepaint = true;
            return;
        }

        switch (gameState) {

            case 0:
            case 4:
                // Each splash phase lasts at least 3 seconds from its deadline and also waits for
                // runInitStep to reach the matching loadStep; the deadline is reset on each
                // change, so the next phase gets its own 3 seconds.
                long gameTime = Platform.now() - GameScreen.deadline;
                switch (paintPhase) {
                    case 0:
                        if (gameTime >= 3000L && loadStep >= 1) {
                            paintPhase = 1;
                            Resources.releaseSplash();
                            deadline = Platform.now();
                        }
                        break;

                    case 1:
                        if (gameTime >= 3000L && loadStep >= 2) {
                            paintPhase = 2;
                            Resources.setFontSet(0);
                            deadline = Platform.now();
                        }
                        break;

                    case 2:
                        if (gameTime >= 3000L && loadStep >= 3) {
                            paintPhase = 3;
                            Resources.setFontSet(1);
                            deadline = Platform.now();
                        }
                        break;
                }

                // Phase 0 draws the backdrop, phases 1 and 2 draw a centered sprite on white or
                // black once its bank is loaded, and phase 3 draws the progress bar.
                switch (paintPhase) {
                    case 0:
                        Resources.drawBackdrop(g, false);
                        break;

                    case 1:
                        Resources.fillBackground(g, 0xFFFFFF);
                        if (Resources.isBankLoaded(0)) {
                            Resources.sprites[0].draw(g, centerX, centerY, 3);  // draw at center
                        }
                        break;

                    case 2:
                        Resources.fillBackground(g, 0);
                        if (Resources.isBankLoaded(1)) {
                            Resources.sprites[1].draw(g, centerX, centerY, 3);
                        }
                        break;

                    case 3:
                        Resources.drawProgress(g, loadBar);
                        break;
                }
                break;

            case 2:
            case 3:
                Resources.fillBackground(g, 0);  // fill paint field with black color

                // Prepares the data again if it is missing, before the backdrop uses it.
                if(Resources.loadedData == null) {
                    Resources.prepare();
                }

                Resources.drawBackdrop(g, true);
                int index = primaryFontIndex();
                int lineHeight = Resources.fonts[index].getLineHeight();
                // The label bar is one line tall at the bottom of the screen, and its text is
                // drawn scaleTable[5] below the bar's top.
                GameScreen.labelY = GameScreen.screenHeight - lineHeight;

                int hudY = GameScreen.labelY + Resources.scaleTable[5];

                if (GameScreen.leftLabelId != 0 || GameScreen.rightLabelId != 0) {
                    g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                    g.setColor(0);
                    g.fillRect(0, GameScreen.screenHeight - lineHeight, GameScreen.screenWidth, lineHeight);
                }

                // The right label is right-aligned with a 6-pixel margin, mirroring the left
                // label's 6-pixel inset.
                int rightX = GameScreen.screenWidth - 6 - GameScreen.rightLabelWidth;
                if (GameScreen.leftLabelId != 0) {
                    drawLabel(g, GameScreen.leftLabel, 6, hudY, index, 0);
                    // A tap on a label becomes the same 512 or 1024 bit a key would give, through
                    // queueInput and the next readKeys.
                    if (Settings.touchEnabled && consumeTapInRect(6, GameScreen.labelY, 6 + GameScreen.leftLabelWidth, GameScreen.screenHeight)) {
                        GameScreen.dragging = false;
                        queueInput(false);
                    }
                }

                if (GameScreen.rightLabelId != 0) {
                    drawLabel(g, GameScreen.rightLabel, rightX, hudY, index, 0);
                    if (Settings.touchEnabled && consumeTapInRect(rightX, GameScreen.labelY, rightX + GameScreen.rightLabelWidth, GameScreen.screenHeight)) {
                        GameScreen.dragging = false;
                        queueInput(true);
                    }
                }

            break;

            case 5:
                GameMenu.paint(g);
                break;

            case 9:
            case 6:
                if (Settings.musicEnabled && GameMenu.versusEntering) {
                    Resources.draw(g);
                } else {
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                }

                GameMenu.paintVersus(g);
                break;

            case 10:  // game
                stage.draw(g);
                GameMenu.paintVersus(g);
                break;

            case 11:
                GameMenu.paint(g);
                break;
        }

        if (gameState == 0) {
            frameActive = false;
            return;
        }

        frameActive = false; // ending painting
    }

    /**
     * Font slot used for the labels; drawLoadingText uses slot 2 directly.
     */
    private static int primaryFontIndex() {
        return 2;
    }

    /**
     * Resume prompt: string 14, a line break, then 16 for touch or 15 for keys, wrapped around the
     * center to five eighths of the width (150 pixels on a 240-wide screen).
     */
    private static void drawLoadingText(Graphics g) {
        Resources.fillBackground(g, 0);

        String message = new StringBuffer().append(Platform.getString(14)).append("\n").toString();
        if (Settings.touchEnabled) {
            message = new StringBuffer().append(message).append(Platform.getString(16)).toString();
        } else {
            message = new StringBuffer().append(message).append(Platform.getString(15)).toString();
        }
        BitmapFont font = Resources.fonts[2];
        font.drawTextWrapped(g, message, centerX, centerY, screenWidth * 5 / 8, 1);
    }

    /**
     * Only records the request; if it is called several times in one frame, the last call wins.
     */
    static void setGameState(int nextState) {
        pendingState = nextState;
    }

    /**
     * Runs the old state's exit work before the new state's entry work.
     */
    private static void applyPendingState() {
        if (pendingState >= 0) {
            leaveState(gameState);
            enterState(pendingState);
            pendingState = -1;
        }
    }

    /**
     * Only the menu state 5 has exit work here.
     */
    private static void leaveState(int state) {
        switch (state) {
            case 0:
                break;
            case 5:
                GameMenu.dispose();
                break;

        }
    }

    /**
     * Every entry resets stepIndex and clears the soft labels; state 3 may then set its own.
     */
    private static void enterState(int state) {
        gameState = state;
        stepIndex = 0;
        setLabels(0, 0);
        switch (state) {
            case 2:
                setLabels(0, 0);
                break;

            case 3:
                Resources.clearAll();
                Platform.resetCounters();
                Sound.stopAll();
                Platform.pauseTimers();

                Resources.prepare();

                if(Settings.splashEnabled) {
                    if (Settings.advancedMode) {
                        setLabels(7, 146);
                    } else {
                        setLabels(41, 146);
                    }

                    // update exits when this deadline passes: after 3 seconds with the splash
                    // labels, or after 1.5 seconds without them.
                    deadline = Platform.now() + 3000L;
                } else {
                    setLabels(0, 0);
                    deadline = Platform.now() + 1500L;
                }
                break;

            case 4:
                releaseStage();
                break;

            case 5:
                releaseStage();
                GameMenu.setPage(1);
                break;

            case 6:
                releaseStage();
                break;

            case 9:
                Sound.release();

                stage = new Camera();
                stage.start();
                loadBar = 0;

                Resources.clearAll();
                Platform.gameActive = true;
                // stepIndex was just set to 0, so this equals the item count.
                loadTotal = stepIndex + Resources.countItems();
                GameMenu.loadVersus();

                break;

            case 11:
                GameMenu.setPage(3);
                break;
        }
    }

    /**
     * Does nothing when no stage exists, so several state entries can call it.
     */
    private static void releaseStage() {
        if (stage != null) {
            Camera.reset();
            Resources.clearAll();
            stage = null;
        }
    }

    /**
     * Sets state 3 directly, without leaveState or enterState, before asking the midlet to destroy
     * itself.
     */
    static void exitApp() {
        gameState = 3;

        BoxALMidlet.instance.destroyApp(false);
        Platform.shutdown();
    }

    private static void readKeys() {
        keysSnapshot = keys;
        int newKeys;
        // Example: lastKeys 0b0001 and keys 0b0011 give pressedKeys 0b0010, which is only the
        // newly held right key.
        pressedKeys = newKeys = keys & ~lastKeys; // read new pressed keys
        lastKeys = keys;

        // Soft-label taps queued since the last frame become bit 512 (left) or 1024 (right) for
        // one frame.
        if (pendingLeftKey) {
            pressedKeys |= 512;
        }

        if (pendingRightKey) {
            pressedKeys |= 1024;
        }

        pendingLeftKey = false;
        pendingRightKey = false;

        // the same keys pressed again within the window make a double press
        if (newKeys != 0) {
            // -999 means the override is unset, which gives a 400 ms window.
            int window = BoxALMidlet.doublePressDelay != -999 ? BoxALMidlet.doublePressDelay : 400;

            // Only the exact same mask counts; a different key starts a new pair, and lastKeyTime
            // is refreshed on every new press.
            if (newKeys == lastKeyBits && Platform.now() - lastKeyTime < window) {
                pressedKeys |= 16777216;
                doublePressHeld = true;
            } else {
                lastKeyBits = newKeys;
            }

            lastKeyTime = Platform.now();
        }

        // The double-press bit stays in keysSnapshot only while the held mask still equals the
        // doubled keys.
        if (doublePressHeld && keysSnapshot == lastKeyBits) {
            keysSnapshot |= 16777216;
        } else {
            doublePressHeld = false;
        }

        if (Settings.touchEnabled) {
            updatePointerDrag();
        }
    }

    protected final void onKeyPressed(int keyCode) {
        if (Settings.keyboardEnabled) {
            // digit keys
            if (keyCode >= 48 && keyCode <= 57) {
                // Codes 48 to 57 map to bits 12 to 21, so '3' sets 4096 << 3 = 32768; the digit is
                // also queued in keyBuffer.
                keys |= 4096 << keyCode - 48;
                pushKeyDigit(keyCode - 48);
                return;
            }

            // star and hash keys
            if (keyCode == 42) {
                keys |= 32;
                return;
            } else if (keyCode == 35) {
                keys |= 64;
                return;
            }

            switch (Platform.keyAction(keyCode)) {
                case Canvas.FIRE:
                    keys |= 16;
                    break;
                // Pressing a direction clears its opposite, so a press never leaves both opposite
                // bits set.
                case Canvas.DOWN:
                    keys &= ~4;
                    keys |= 8;
                    break;
                case Canvas.RIGHT:
                    keys &= ~1;
                    keys |= 2;
                    break;
                case Canvas.LEFT:
                    keys &= ~2;
                    keys |= 1;
                    break;
                case Canvas.UP:
                    keys &= ~8;
                    keys |= 4;
                    break;
                case Canvas.GAME_C:
                    keys |= 8388608;
                    break;
                case Canvas.GAME_D:
                    keys |= 4194304;
                    break;
            }
        }
    }

    /**
     * Clears only the bit that the matching press set; digits already queued stay in keyBuffer.
     */
    protected final void onKeyReleased(int keyCode) {
        if (Settings.keyboardEnabled) {
            if (keyCode >= 48 && keyCode <= 57) {
                keys &= ~(4096 << keyCode - 48);
                return;
            } else if (keyCode == 42) {
                keys &= ~32;
                return;
            } else if (keyCode == 35) {
                keys &= ~64;
                return;
            }

            switch (Platform.keyAction(keyCode)) {
                case Canvas.FIRE:
                    keys &= ~16;
                    break;
                case Canvas.DOWN:
                    keys &= ~8;
                    break;
                case Canvas.RIGHT:
                    keys &= ~2;
                    break;
                case Canvas.LEFT:
                    keys &= ~1;
                    break;
                case Canvas.UP:
                    keys &= ~4;
                    break;
                case Canvas.GAME_C:
                    keys &= ~8388608;
                    break;
                case Canvas.GAME_D:
                    keys &= ~4194304;
                    break;
            }
        }
    }

    /**
     * These flags are turned into pressedKeys bits by the next readKeys call, then cleared.
     */
    final void queueInput(boolean actionRight) {
        if (actionRight) {
            GameScreen.pendingRightKey = true;
        } else {
            GameScreen.pendingLeftKey = true;
        }
    }

    /**
     * Re-encodes a label only when its id changes, lowercasing the string first; an id of 0 or
     * below clears the text.
     */
    static void setLabels(int leftId, int rightId) {
        BitmapFont font = Resources.fonts[primaryFontIndex()];

        if (leftId != leftLabelId) {
            leftLabelId = leftId;
            if (leftId > 0) {
                leftLabel = font.encodeText(Platform.getString(leftId).toLowerCase());
                leftLabelWidth = font.measureWidth(leftLabel);
            } else {
                leftLabel = null;
            }
        }

        if (rightId != rightLabelId) {
            rightLabelId = rightId;
            if (rightId > 0) {
                rightLabel = font.encodeText(Platform.getString(rightId).toLowerCase());
                rightLabelWidth = font.measureWidth(rightLabel);
            } else {
                rightLabel = null;
            }
        }
    }

    private static void pushKeyDigit(int digit) {
        // When the buffer is full, the digit is dropped without notice.
        if (keyBufferCount < 16) {
            keyBuffer[keyBufferCount++] = digit;
        }

    }

    /**
     * Starts a drag from the current touch position, and keeps the tap available until the second
     * readKeys call after the press.
     */
    final void onPointerPressed(int x) {
        dragging = true;
        pointerY = touchY;
        pressY = pointerY;
        pointerX = touchX;
        pressX = pointerX;
        dragDeltaY = 0;
        dragDeltaX = 0;
        pressTime = now();
        dragFrames = 2;
    }

    final void onPointerReleased() {
        dragging = false;
        dragDeltaX = 0;
        dragDeltaY = 0;
    }

    private static void updatePointerDrag() {
        // drop the tap position a couple of frames after the press
        if (dragFrames > 0 && --dragFrames == 0) {
            pointerX = -1;
            pointerY = -1;
        }

        // Each call adds the movement since the last call; for example, touch moving from 100 to
        // 112 adds 12 to dragDeltaX.
        if (dragging) {
            dragDeltaX += touchX - pressX;
            pressX = touchX;

            dragDeltaY += touchY - pressY;
            pressY = touchY;
        }
    }

    /**
     * Tests a half-open rectangle, x <= pointerX < right and y <= pointerY < bottom; a hit clears
     * the tap, so one tap triggers at most one control.
     */
    static boolean consumeTapInRect(int x, int y, int right, int bottom) {
        if (pointerX < 0 || pointerY < 0) {
            return false;
        }
        if (pointerX < x) {
            return false;
        }
        if (pointerX >= right) {
            return false;
        }
        if (pointerY < y) {
            return false;
        }
        if (pointerY >= bottom) {
            return false;
        }

        pointerY = -1;
        pointerX = -1;

        return true;
    }

    protected final void onAppSuspend() {
        if (suspended != 0) {
            return;
        }
        // States below 5 are the start-up, exit and loading states, where suspension is not
        // entered.
        if (gameState < 5) {
            return;
        }  // do not suspend on splash and loading

        Platform.pauseTimers();

        Sound.pause();

        suspended = 1;

        // suspension started moment mark
        suspendStart = Platform.now() - Platform.pausedAt;

        // The labels are saved and hidden, and update restores them on resume.
        savedLeftLabelId = leftLabelId;
        savedRightLabelId = rightLabelId;

        setLabels(0, 0);

        // Held keys are dropped, so resuming needs a fresh press.
        keys = 0;
        pressedKeys = 0;
        keysSnapshot = 0;
    }

    /**
     * Resumes sound only when not suspended; update clears suspended before calling this.
     */
    protected final void onAppResume() {
        if (suspended != 0) {
            return;
        }
        Sound.resume();
    }

    /**
     * Queues the two menu groups and sizes loadTotal from the items now queued.
     */
    private static void initLoad() {
        Resources.loadGroupAt(GameMenu.primaryGroup, 4);
        Resources.loadGroupAt(GameMenu.secondaryGroup, 0);

        loadBar = 0;
        loadTotal = Resources.countItems();
    }

    private static void drawLabel(Graphics g, byte[] text, int x, int y, int fontIndex, int anchor) {
        Resources.fonts[fontIndex].drawBytes(g, text, x, y, anchor, false);
    }

    /**
     * Defaults: difficulty 0, sound off, vibration on, and no career loaded.
     */
    private static void resetOptions() {
        Platform.setMode(3);
        GameScreen.difficulty = 0;
        Sound.setEnabled(false);
        GameScreen.soundOn = 0;
        GameScreen.vibrationOn = 1;
        CareerState.careerLoaded = false;
    }

    private static void loadOptions() {
        // A stored record is used unless advanced mode is on; otherwise the current values and
        // career are written back.
        if (readOptions() && !Settings.advancedMode) {
            CareerState.loadCareer();
        } else {
            writeOptions();
            CareerState.saveCareer();
        }
    }

    /**
     * Record 0 layout: byte 0 is the marker 12, then difficulty, sound and vibration; a missing
     * record or any other marker returns false.
     */
    private static boolean readOptions() {
        byte[] buffer;
        if((buffer = Platform.readRecord(0)) == null ) {
            return false;  // no options record
        }
        if(buffer[0] != 12) {
            return false;  // magic option not recognized  (12)
        }

        GameScreen.difficulty = buffer[1];
        GameScreen.soundOn = buffer[2];
        GameScreen.vibrationOn = buffer[3];

        return true;
    }

    static void writeOptions() {
        // The record is 37 bytes long, and bytes past index 3 stay zero.
        byte[] buffer = new byte[37];

        buffer[0] = 12;
        buffer[1] = (byte)GameScreen.difficulty;
        buffer[2] = (byte)GameScreen.soundOn;
        buffer[3] = (byte)GameScreen.vibrationOn;

        Platform.writeRecord(0, buffer);
    }

    static void playSoundIfEnabled(int index) {
        // Plays only when soundOn is exactly 1.
        if(GameScreen.soundOn == 1) {
            Sound.play(index);
        }
    }

    // random value in [0, range)
    public static int randomUpTo(int range) {
        // Scales the low 16 random bits; range 10 with bits 32768 gives 10*32768 >> 16 = 5, and
        // the product fits in an int for ranges up to 32768.
        return range * (GameScreen.random.nextInt() & 0xFFFF) >> 16;
    }

    public static void setRandomSeed(int seed) {
        GameScreen.random.setSeed(seed);
    }

    public static int nextRandomInt() {
        return GameScreen.random.nextInt();
    }

    public static void setOffsetVector(int radius, int angle) {
        // scaleTable[0] is a factor where 256 means 1. With radius 100 at 256 and angle 0, offsetX
        // is 0 and offsetY is -(100*1023) >> 10 = -100, so angle 0 points up the screen.
        int scaledRadius = (radius * Resources.scaleTable[0]) >> 8;

        int sine = sinFixed(angle);
        GameScreen.offsetX = (scaledRadius * sine) >> 10;

        int cosine = cosFixed(angle);
        GameScreen.offsetY = -(scaledRadius * cosine) >> 10;
    }

    public static int approxLength(int dx, int dy) {
        int absX = dx < 0 ? -dx : dx;
        int absY = dy < 0 ? -dy : dy;

        // Adds the larger side and half the smaller; for (3, 4) this gives 4 + 1 = 5.
        return absY > absX ? absY + (absX >> 1) : absX + (absY >> 1);
    }

    /**
     * A turn is 4096 units: bits 10 and 11 pick the quadrant and the low 10 bits the position in
     * it, and negative angles wrap through the masks. Example: 1024 is quadrant 1, index 0, so the
     * result is lookupSine(1023) = 1023, just below the peak of 1024.
     */
    public static int sinFixed(int angle) {
        int quadrant = (angle >> 10) & 0x3;
        int index = angle & 0x3FF;

        switch (quadrant) {
            case 0:
                return GameScreen.lookupSine(index);
            case 1:
                return GameScreen.lookupSine(1023 - index);
            case 2:
                return -(GameScreen.lookupSine(index));
            case 3:
                return -(GameScreen.lookupSine(1023 - index));
            default:
                return 0;
        }
    }

    /**
     * Cosine is the sine shifted by a quarter turn; angle 2048 gives -lookupSine(1023) = -1023.
     */
    public static int cosFixed(int angle) {
        int quadrant = (angle >> 10) & 0x3;
        int index = angle & 0x3FF;

        switch (quadrant) {
            case 0:
                return GameScreen.lookupSine(1023 - index);
            case 1:
                return -(GameScreen.lookupSine(index));
            case 2:
                return -(GameScreen.lookupSine(1023 - index));
            case 3:
                return GameScreen.lookupSine(index);
            default:
                return 0;
        }
    }

    /**
     * Takes an index from 0 to 1024 over a quarter turn, with 32 steps per table entry and linear
     * interpolation between entries. Example: index 40 has base 1 (50), frac 8 and delta 50,
     * giving 50 + (400 >> 5) = 62; index 1024 lands on the last entry with frac 0.
     */
    public static int lookupSine(int index) {
        int baseIndex = index >> 5;
        int frac = index & 0x1F;

        int baseValue = sineTable[baseIndex];
        if (frac <= 0) {
            return baseValue;
        }

        int delta = sineTable[baseIndex + 1] - baseValue;
        return baseValue + ((delta * frac) >> 5);
    }

    /**
     * Clamps elapsed into 0 to duration and turns it into progress t from 0 to 1024; flag 0x10
     * reverses t. The low nibble picks the curve: 2 eases in, 3 eases out, 4 eases both ends, and
     * any other value is linear. Example: 0 to 100 with elapsed 1 of 2 and flags 3 gives t 512,
     * lookupSine(512) = 724, so the result is 100*724 >> 10 = 70.
     */
    public static int easedLerp(int base, int target, int elapsed, int duration, int flags) {
        int delta = target - base;
        if(elapsed < 0) {
            elapsed = 0;
        }

        if(elapsed > duration) {
            elapsed = duration;
        }

        int t = (elapsed << 10) / duration;
        if ((flags & 0x10) > 0) {
            t = (1024 - t);
        }

        switch(flags & 0xF) {
            case 2: {
                t = 1024 - GameScreen.lookupSine(1024 - t);
                break;
            }

            case 3: {
                t = GameScreen.lookupSine(t);
                break;
            }

            case 4: {
                if (t >= 512) {
                    t = 512 + (GameScreen.lookupSine(t - 512 << 1) >> 1);
                } else {
                    t = 512 - (GameScreen.lookupSine(512 - t << 1) >> 1);
                }

                break;
            }
        }

        return base + (delta * t >> 10);
    }

    static void vibrate(int ms) {
        // Uses the MIDP display vibration for the given number of milliseconds.
        Display.getDisplay(BoxALMidlet.instance).vibrate(ms);
    }

    /**
     * Loads and applies the language, then sets suspended to 0, which lets onAppSuspend act from
     * here on.
     */
    static void setLanguage(int i) {
        Platform.loadResource("/language", null, i);
        Settings.applyLanguage(i);

        GameScreen.suspended = 0;
        GameScreen.languageLoaded = true;
    }
}
