/*
 * Keeps a fixed table of up to 32 on-screen menu buttons and turns pointer or key input into the
 * action id of the button that fired. Each constructor reads the static defaults from setStyle,
 * derives its behaviour flags, sizes itself from its sprite and text, and takes the first free
 * slot. Static helpers then lay out and resize the whole table. Each frame pollAction reads the
 * GameScreen input state, updates the pressed and focused slot indices kept in static fields, and
 * may cycle an option value in GameMenu. paintAll then draws the normal items and paintPopup draws
 * the popup items (flag 0x20), and only clearAll or clearPopup empty slots again.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuItem extends CareerState
{
    /**
     * Slot order matters: findAt, findFirst and findWithFlags each return the lowest matching
     * index, so earlier-built items win ties and overlapping hits.
     */
    private static MenuItem[] slots = new MenuItem[32];
    /**
     * Slot index of the item under the pointer press or chosen by key, or -1; playFeedback and the
     * release branch of pollAction index slots with it.
     */
    public static int pressedIndex;
    /**
     * Pointer state seen on the previous poll, used to turn GameScreen.dragging into one-shot
     * press and release events.
     */
    public static boolean wasPressed;
    /**
     * Slot index of the keyboard-focused item, or -1; setFocus sets it only for items carrying
     * flag 0x4.
     */
    private static int focusIndex;
    private static int defaultStyle;
    private static int defaultFlags;
    private static int defaultFontIndex;
    private static int iconIndex;
    /**
     * Set by computeFlags once any popup item (flag 0x20) is built; while true, pointer hits and
     * key lookups consider popup items only and arrow navigation is off.
     */
    private static boolean hasOverlay;
    private int x;
    private int y;
    private int width;
    private int height;
    private int anchor;
    private int imageIndex;
    private boolean focused;
    private byte[] text;
    private int fontIndex;
    /**
     * Field initializers run before the constructor body, so setStyle must be called before
     * building items for its style and flags to apply.
     */
    private int style = defaultStyle;
    private int flags = defaultFlags;
    private int actionId;
    private int itemId;
    private int textY;
    private int textWidth;
    private int textHeight;

    /**
     * Resets every slot and all selection state, ready for a new screen; item objects are only
     * dropped from the table.
     */
    public static void clearAll()
    {
        for (int i = 0; i < slots.length; i++) {
            slots[i] = null;
        }

        pressedIndex = -1;
        wasPressed = false;
        focusIndex = -1;
        iconIndex = 0;
    }

    /**
     * Removes only popup items and clears pressedIndex if it pointed at one, leaving the
     * underlying screen's items in place.
     */
    public static void clearPopup()
    {
        for (int i = 0; i < slots.length; i++)
        {
            if (slots[i] != null && (slots[i].flags & 0x20) != 0)
            {
                slots[i] = null;

                if (i == pressedIndex) {
                    pressedIndex = -1;
                }
            }
        }

        hasOverlay = false;
    }

    /**
     * Stores the item in the first empty slot; when all 32 are taken the item is not stored and so
     * is never painted or hit.
     */
    private static void add(MenuItem item)
    {
        for (int i = 0; i < slots.length; i++)
        {
            if (slots[i] == null)
            {
                slots[i] = item;
                break;
            }
        }
    }

    public static int getSelectedIndex()
    {
        return focusIndex;
    }

    /**
     * A negative index does nothing, so passing findWithFlags's -1 is harmless; a non-focusable
     * target is ignored and the old focus stays.
     */
    public static void setFocus(int index)
    {
        if (index >= 0)
        {
        	if ((slots[index].flags & 4) == 0)
                return;

        	focusIndex = index;

            // Exactly one item ends up with focused set, which drives the focus sprite, font and
            // icon in paint.
            for (int i = 0; i < slots.length; i++) {
                if (slots[i] != null) {
                    slots[i].focused = (i == index);
                }
            }
        }
    }

    /**
     * Returns the action id of the item that fired this poll, or 0 when nothing fired or the item
     * has flag 0x400; flag 0x200 items fire on press and flag 0x100 items on release.
     */
    public static int pollAction()
    {
        // Pointer-driven input
        if (Settings.touchEnabled)
        {
            int pressedEvent = 0;
            int releasedEvent = 0;

            // Edge detection: a change from released to dragging yields pressedEvent, and the
            // reverse yields releasedEvent, each for a single poll.
            if (GameScreen.dragging != wasPressed)
            {
                if (GameScreen.dragging) {
                    pressedEvent = 1;
                } else {
                    releasedEvent = 1;
                }

                wasPressed = GameScreen.dragging;
            }

            int hitIndex = -1;

            // Hits are only looked for while the pointer is down, so on a release poll hitIndex
            // stays -1 and the earlier pressedIndex decides the result.
            if (GameScreen.dragging) {
                GameMenu.pointer.update(GameScreen.pointerX, GameScreen.pointerY, GameScreen.pointerX - GameScreen.pressX, GameScreen.pointerY - GameScreen.pressY);
            	hitIndex = findAt(GameScreen.pointerX, GameScreen.pointerY);
            }

            if (pressedEvent != 0 && hitIndex >= 0)
            {
                pressedIndex = hitIndex;

                if ((slots[pressedIndex].flags & 4) != 0) {
                    setFocus(pressedIndex);
                }

                // Release-triggered items show as focused while held so the focus sprite, font or
                // icon appears under the finger.
                if ((slots[pressedIndex].flags & 0x100) != 0) {
                    slots[pressedIndex].focused = true;
                }

                if ((slots[pressedIndex].flags & 0x200) != 0)
                {
                    playFeedback();

                    if ((slots[pressedIndex].flags & 0x400) == 0) {
                        return slots[pressedIndex].actionId;
                    }
                    return 0;
                }
            }
            else if (releasedEvent != 0 && pressedIndex >= 0)
            {
                if ((slots[pressedIndex].flags & 0x100) != 0)
                {
                    // Option items (flag 0x10) do not return an action on release; they step to
                    // their next value and drop the held highlight.
                    if ((slots[pressedIndex].flags & 0x10) == 0)
                    {
                        playFeedback();

                        if ((slots[pressedIndex].flags & 0x400) == 0) {
                            return slots[pressedIndex].actionId;
                        }
                        return 0;
                    }
                    slots[pressedIndex].cycleOption();

                    slots[pressedIndex].focused = false;
                }
            }
            else if (hitIndex < 0 && pressedIndex >= 0)
            {
                if ((slots[pressedIndex].flags & 8) == 0)
                    slots[pressedIndex].focused = false;

                pressedIndex = -1;
            }
        }
        // Key-driven input
        else
        {
            int target = -1;

            int flagMask = 0;

            // With a popup open, key lookups add 0x20 to the required flags so only popup items
            // can match, for example findFirst(1 | 32).
            if (hasOverlay) {
                flagMask = 32;
            }

            // These keys pick the first item with flag 0x1, but when the focused item is an option
            // item they cycle it instead and cancel the pick.
            if ((GameScreen.pressedKeys & 0x20210) != 0)
            {
                target = findFirst(1 | flagMask);

                if (focusIndex >= 0)
                {
                    if ((slots[focusIndex].flags & 0x10) != 0)
                    {
                        slots[focusIndex].cycleOption();
                        target = -1;
                    }
                }
            }

            // These keys pick the first item with flag 0x2, replacing any pick made just above.
            if ((GameScreen.pressedKeys & 0x2000400) != 0) {
                target = findFirst(2 | flagMask);
            }

            if (target >= 0)
            {
                // A flag 0x40 item is ignored unless one of the 0x600 keys is among the pressed
                // keys, so it reacts only to those keys.
                if (((slots[target].flags & 0x40) != 0) && ((GameScreen.pressedKeys & 0x600) == 0)) {
                    return 0;
                }
                pressedIndex = target;

                slots[pressedIndex].focused = true;

                if ((slots[target].flags & 0x10) != 0) {
                    slots[target].cycleOption();
                } else {
                    playFeedback();
                }

                target = slots[pressedIndex].actionId;

                // An item with action id 0 passes on the focused item's action instead, unless
                // that item has flag 0x400, in which case nothing is returned.
                if ((target == 0) && (focusIndex >= 0))
                {
                    target = slots[focusIndex].actionId;
                    if ((slots[focusIndex].flags & 0x400) != 0) {
                        target = 0;
                    }
                }

                return target;
            }

            // Direction keys with no focus yet select the first focusable item that lacks flag
            // 0x400; otherwise focus moves to the nearest focusable item in that direction.
            if (!hasOverlay && (GameScreen.pressedKeys & 0x15400f) != 0)
            {
                if (focusIndex < 0)
                {
                    setFocus(findWithFlags(4, 1024));
                }
                else
                {
                    // Move focus to the nearest focusable item in the pressed direction
                    int nearestIndex = -1;

                    int minDistance = 9999999;

                    for (int i = 0; i < slots.length; i++)
                    {
                        if (slots[i] != null)
                        {
                            if (i != focusIndex)
                            {
                                if ((slots[i].flags & 0x4) != 0)
                                {
                                    int deltaX = slots[i].x - slots[focusIndex].x;

                                    int deltaY = slots[i].y - slots[focusIndex].y;

                                    int distX = Math.abs(deltaX);
                                    int distY = Math.abs(deltaY);

                                    int totalDist = distX + distY;

                                    // A candidate counts as above when its vertical gap is at
                                    // least its horizontal one, and distance is Manhattan.
                                    // Example: focus at (50,50) and candidate at (60,20) give
                                    // deltaY -30 and distX 10; 30 >= 10, so it qualifies with
                                    // distance 40.
                                    if (((GameScreen.pressedKeys & 0x4004) != 0) && (-deltaY >= distX) && (totalDist < minDistance))
                                    {
                                        minDistance = totalDist;

                                        nearestIndex = i;
                                    }

                                    // Below: deltaY must be at least the horizontal gap; the
                                    // strict less-than keeps the earlier slot on equal distance.
                                    if (((GameScreen.pressedKeys & 0x100008) != 0) && (deltaY >= distX) && (totalDist < minDistance))
                                    {
                                        minDistance = totalDist;

                                        nearestIndex = i;
                                    }

                                    // Left: the candidate's horizontal gap leftwards must be at
                                    // least its vertical gap.
                                    if (((GameScreen.pressedKeys & 0x10001) != 0) && (-deltaX >= distY) && (totalDist < minDistance))
                                    {
                                        minDistance = totalDist;

                                        nearestIndex = i;
                                    }

                                    // Right: deltaX must be at least the vertical gap; items on an
                                    // exact diagonal qualify for both the vertical and horizontal
                                    // keys.
                                    if (((GameScreen.pressedKeys & 0x40002) != 0) && (deltaX >= distY) && (totalDist < minDistance))
                                    {
                                        minDistance = totalDist;

                                        nearestIndex = i;
                                    }
                                }
                            }
                        }
                    }

                    if (nearestIndex >= 0) {
                        setFocus(nearestIndex);
                    }
                }
            }
        }

        return 0;
    }

    /**
     * Needs pressedIndex set, since it reads that item's flags. It plays sound 14 plus the
     * randomUpTo(2) value, or sound 16 when the item has flag 0x2.
     */
    private static void playFeedback()
    {
        int soundId = GameScreen.randomUpTo(2);

        if ((slots[pressedIndex].flags & 0x2) != 0) {
    		soundId = 2;
        }

        Sound.play(14 + soundId);
    }

    /**
     * Popup items are skipped here so they can be drawn by paintPopup after, and so above, the
     * rest of the screen.
     */
    public static void paintAll(Graphics graphics)
    {
        for (int i = 0; i < slots.length; i++)
        {
            if (slots[i] != null)
            {
                if ((slots[i].flags & 0x20) == 0) {
                    slots[i].paint(graphics);
                }
            }
        }
    }

    public static void paintPopup(Graphics graphics)
    {
        for (int i = 0; i < slots.length; i++)
        {
            if (slots[i] != null)
            {
                if ((slots[i].flags & 0x20) != 0) {
                    slots[i].paint(graphics);
                }
            }
        }
    }

    /**
     * The style and flags are picked up by field initializers and the font by the constructor
     * body, so changes affect only items built afterwards.
     */
    public static void setStyle(int style, int flags, int fontIndex)
    {
        defaultStyle = style;

        defaultFlags = flags;

        defaultFontIndex = fontIndex;
    }

    public static void setFocusIcon(int spriteId)
    {
    	iconIndex = spriteId;
    }

    /**
     * extraFlags are ORed in before computeFlags, so they can switch an item into press or release
     * mode. The item joins the table only at the end, once it is fully set up.
     */
    public MenuItem(int itemId, int imageIndex, int actionId, int x, int y, int anchor, int extraFlags)
    {
    	fontIndex = defaultFontIndex;
        this.actionId = actionId;
        flags |= extraFlags;

        computeFlags();

        setPosition(x, y, anchor);

        this.itemId = itemId;

        // Option items take their label from string itemId plus the current option value. For
        // example, itemId 40 with value 2 reads string 42.
        if ((flags & 0x10) != 0) {
            updateOptionText();
        }
        else if (itemId >= 0) {
            setText(Platform.getString(itemId));
        }

        // Without a sprite, width and height stay 0 until setAllSize or setSizeByFlag is called,
        // and contains then matches no point.
        if (imageIndex > 0) {
            setImage(imageIndex);
        }

        this.imageIndex = imageIndex;

        add(this);
    }

    public MenuItem(int itemId, int imageIndex, int actionId, int x, int y, int anchor)
    {
    	fontIndex = defaultFontIndex;
    	this.actionId = actionId;
        computeFlags();

        setPosition(x, y, anchor);

        this.itemId = itemId;

        if ((flags & 0x10) != 0) {
            updateOptionText();
        }
        else if (itemId >= 0) {
            setText(Platform.getString(itemId));
        }

        if (imageIndex > 0) {
            setImage(imageIndex);
        }

        this.imageIndex = imageIndex;

        add(this);
    }

    /**
     * Builds a label-only or label-and-image item from a ready string, so no string lookup or
     * option label is involved.
     */
    public MenuItem(String label, int imageIndex, int actionId, int x, int y, int anchor)
    {
    	fontIndex = defaultFontIndex;
        this.actionId = actionId;
        computeFlags();

        setPosition(x, y, anchor);
        setText(label);

        if (imageIndex > 0) {
        	setImage(imageIndex);
        }
        this.imageIndex = imageIndex;

        add(this);
    }

    private void setPosition(int x, int y, int anchor)
    {
        this.x = x;

        this.y = y;

        this.anchor = anchor;
    }

    // Cycles the option value for this item's group and refreshes its label
    private void cycleOption()
    {
        // Wraps around the option count: with 3 choices, value 2 becomes 0. GameMenu.applyOption
        // is then told about the change.
        int next;
        if ((next = GameMenu.optionValues[actionId] + 1) >= GameMenu.choiceCounts[actionId]) {
            next = 0;
        }
        GameMenu.optionValues[actionId] = next;
        updateOptionText();
        GameMenu.applyOption(actionId, true);
    }

    private void updateOptionText()
    {
        setText(Platform.getString(itemId + GameMenu.optionValues[actionId]));
    }

    /**
     * Encodes the label once with the item's base font and caches its width and line height for
     * paint; the focus font variant reuses this encoding.
     */
    private void setText(String label)
    {
        text = Resources.fonts[fontIndex].encodeText(label);

        textWidth = Resources.fonts[fontIndex].measureWidth(text);

        textHeight = Resources.fonts[fontIndex].getLineHeight();
    }

    private void setImage(int imageIndex)
    {
        this.imageIndex = imageIndex;

        // Size comes from frame 0 of the sprite; paintHorizontal and paintTiled stretch the frame
        // to this width and height unless it is resized later.
        if (Resources.hasSprite(this.imageIndex))
        {
            width = Resources.sprites[this.imageIndex].getFrameWidth(0);

            height = Resources.sprites[this.imageIndex].getFrameHeight(0);
        }
    }

    /**
     * Flags 0x1 or 0x2 give release mode (0x100). Otherwise focusable or option items get press
     * mode (0x200) with flag 0x8, or release mode (0x100) without it.
     */
    private void computeFlags()
    {
        if ((flags & 0x3) != 0) {
            flags |= 256;
        }
        else if ((flags & 0x14) != 0)
        {
            if ((flags & 0x8) != 0) {
                flags |= 512;
            } else {
                flags |= 256;
            }
        }
        if ((flags & 0x20) != 0) {
            hasOverlay = true;
        }
    }

    /**
     * Returns the first slot whose anchored box holds the point, with no margin. While a popup is
     * open only popup items are tested.
     */
    private static int findAt(int pointX, int pointY)
    {
        for (int i = 0; i < slots.length; i++)
        {
            if ((slots[i] != null) && ((!hasOverlay) || ((slots[i].flags & 0x20) != 0)))
            {
                if (slots[i].contains(pointX, pointY, 0))
                {
                    return i;
                }
            }
        }

        return -1;
    }

    private static int findFirst(int requiredFlags)
    {
        return findWithFlags(requiredFlags, 0);
    }

    /**
     * An item matches when it has every required bit and none of the excluded bits; returns -1 if
     * none does.
     */
    private static int findWithFlags(int requiredFlags, int excludedFlags)
    {
        for (int i = 0; i < slots.length; i++)
        {
            if ((slots[i] != null) && ((slots[i].flags & requiredFlags) == requiredFlags) && ((slots[i].flags & excludedFlags) == 0))
            {
                return i;
            }
        }

        return -1;
    }

    /**
     * Restacks only focusable or option items (0x14), in slot order, using Graphics anchor bits.
     * Example: 3 items, spacing 20, startY 100 and VCENTER give span 40 and y values 80, 100, 120.
     */
    public static void layoutColumn(int startY, int spacing, int anchorFlags)
    {
        int count = 0;

        for (int j = 0; j < slots.length; j++)
        {
            if ((slots[j] != null) && ((slots[j].flags & 0x14) != 0))
            {
                count++;
            }
        }

        // With no matching items, count - 1 is -1 and the span is negative, but the second loop
        // then assigns nothing.
        int span = spacing * (count - 1);

        int nextY;
        if ((anchorFlags & 0x20) != 0) {
            nextY = startY - span;
        } else if ((anchorFlags & 0x2) != 0) {
            nextY = startY - (span >> 1);
        } else {
            nextY = startY;
        }
        for (int j = 0; j < slots.length; j++)
        {
            if ((slots[j] != null) && ((slots[j].flags & 0x14) != 0))
            {
                slots[j].y = nextY;

                nextY += spacing;
            }
        }
    }

    /**
     * Only items with flag 0x4 or 0x10 are resized; setSizeByFlag takes any mask and matches items
     * that have any one of its bits.
     */
    public static void setAllSize(int width, int height)
    {
        for (int i = 0; i < slots.length; i++)
        {
            if ((slots[i] != null) && ((slots[i].flags & 0x14) != 0))
            {
                slots[i].width = width;
                slots[i].height = height;
            }
        }
    }

    public static void setSizeByFlag(int requiredFlags, int width, int height)
    {
        for (int i = 0; i < slots.length; i++)
        {
            if ((slots[i] != null) && ((slots[i].flags & requiredFlags) != 0))
            {
                slots[i].width = width;
                slots[i].height = height;
            }
        }
    }

    /**
     * Uses the MIDP Graphics anchor bits RIGHT (0x8), HCENTER (0x1), BOTTOM (0x20) and VCENTER
     * (0x2) to turn x and y into a top-left corner, the same way contains does.
     */
    private void paint(Graphics graphics)
    {
        int drawX = x;

        int drawY = y;

        if ((anchor & 0x8) != 0) {
            drawX -= width;
        } else if ((anchor & 0x1) != 0) {
            drawX -= width >> 1;
        }
        if ((anchor & 0x20) != 0) {
            drawY -= height;
        } else if ((anchor & 0x2) != 0) {
            drawY -= height >> 1;
        }
        if (imageIndex > 0)
        {
            int spriteIndex = imageIndex;

            // Style 0x4 draws a focused item with the sprite that follows its normal one,
            // imageIndex + 1.
            if ((focused) && ((style & 0x4) != 0)) {
                spriteIndex++;
            }
            if (Resources.hasSprite(spriteIndex))
            {
                Sprite sprite = Resources.sprites[spriteIndex];

                if ((style & 0x2) != 0) {
                    paintHorizontal(graphics, sprite, drawX, drawY);
                } else if ((style & 0x1) != 0) {
                    paintTiled(graphics, sprite, drawX, drawY);
                } else {
                    sprite.draw(graphics, drawX, drawY, 0);
                }
            }
        }

        if (text != null)
        {
            int font = fontIndex;

            if ((focused) && ((style & 0x8) != 0)) {
                font++;
            }

            // Style 0x20 places text lower. With height 40 and line height 10, the top is 25
            // instead of the centred 15. Text is centred at mid-width and fitted to 90% of the
            // width, so 100 gives 90.
            if ((style & 0x20) != 0)
            {
                textY = (height - textHeight - (textHeight >> 1));

                Resources.drawFittedText(graphics, font, text, drawX + (width >> 1), drawY + textY, width * 9 / 10, 1);
            }
            else
            {
                textY = ((height - textHeight) >> 1);

                Resources.drawFittedText(graphics, font, text, drawX + (width >> 1), drawY + textY, width * 9 / 10, 1);
            }
        }

        // Style 0x10 overlays the iconIndex sprite centred on a focused item.
        if ((focused) && ((style & 0x10) != 0))
        {
            int offsetX = (width - Resources.sprites[iconIndex].getWidth()) >> 1;

            int offsetY = (height - Resources.sprites[iconIndex].getHeight()) >> 1;

            Resources.sprites[iconIndex].draw(graphics, drawX + offsetX, drawY + offsetY, 0);
        }
    }

    // Draws a horizontally stretched frame: left cap, repeated middle, right cap
    private void paintHorizontal(Graphics graphics, Sprite sprite, int drawX, int drawY)
    {
        int frameWidth = sprite.getFrameWidth(0);

        // When the item is narrower than two caps, each cap is clipped to its own half. Example:
        // width 30 and frame width 20 clip the left cap to 15 px and the right cap to the other
        // 15.
        if (width < frameWidth << 1)
        {
            int halfWidth = width >> 1;

            graphics.setClip(drawX, 0, halfWidth, GameScreen.screenHeight);

            sprite.drawFrame(graphics, drawX, drawY, 0, 0);

            graphics.setClip(drawX + halfWidth, 0, width, GameScreen.screenHeight);

            sprite.drawFrame(graphics, drawX + width - frameWidth, drawY, 2, 0);

            graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        }
        else
        {
            sprite.drawFrame(graphics, drawX, drawY, 0, 0);

            // The clip stops the last middle tile at the right cap's left edge, so tiles can step
            // by a whole frame without spilling over it.
            graphics.setClip(0, 0, drawX + width - frameWidth, GameScreen.screenHeight);

            for (int k = 0; k < width - (frameWidth << 1); k += frameWidth) {
                sprite.drawFrame(graphics, drawX + frameWidth + k, drawY, 1, 0);
            }
            // Each clip is reset to the full screen rather than restored, so a caller's earlier
            // clip is not kept after painting.
            graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);

            sprite.drawFrame(graphics, drawX + width - frameWidth, drawY, 2, 0);
        }
    }

    // Draws a nine-slice frame: top row, repeated middle rows, bottom row
    private void paintTiled(Graphics graphics, Sprite sprite, int drawX, int drawY)
    {
        int frameWidth = sprite.getFrameWidth(0);

        int frameHeight = sprite.getFrameHeight(0);

        sprite.drawFrame(graphics, drawX, drawY, 0, 0);

        graphics.setClip(0, 0, drawX + width - frameWidth, GameScreen.screenHeight);

        for (int k = 0; k < width - (frameWidth << 1); k += frameWidth) {
            sprite.drawFrame(graphics, drawX + frameWidth + k, drawY, 1, 0);
        }
        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);

        sprite.drawFrame(graphics, drawX + width - frameWidth, drawY, 2, 0);

        for (int rowY = drawY + frameHeight; rowY < drawY + height - frameHeight; rowY += frameHeight)
        {
            // The clip also ends the middle rows where the bottom row starts, so the last partial
            // row cannot overdraw it.
            graphics.setClip(0, 0, drawX + width - frameWidth, drawY + height - frameHeight);

            sprite.drawFrame(graphics, drawX, rowY, 7, 0);

            for (int m = 0; m < width - (frameWidth << 1); m += frameWidth) {
                sprite.drawFrame(graphics, drawX + frameWidth + m, rowY, 8, 0);
            }
            graphics.setClip(0, 0, GameScreen.screenWidth, drawY + height - frameHeight);

            sprite.drawFrame(graphics, drawX + width - frameWidth, rowY, 3, 0);
        }

        int bottomY = drawY + height - frameHeight;

        graphics.setClip(0, 0, drawX + width - frameWidth, GameScreen.screenHeight);

        sprite.drawFrame(graphics, drawX, bottomY, 6, 0);

        for (int n = 0; n < width - (frameWidth << 1); n += frameWidth) {
            sprite.drawFrame(graphics, drawX + frameWidth + n, bottomY, 5, 0);
        }
        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);

        sprite.drawFrame(graphics, drawX + width - frameWidth, bottomY, 4, 0);
    }

    /**
     * The box is half-open: left and top edges are inside, right and bottom edges are not. margin
     * widens it on every side, and findAt passes 0.
     */
    private boolean contains(int pointX, int pointY, int margin)
    {
        int left = x;

        int top = y;

        if ((anchor & 0x8) != 0) {
            left -= width;
        } else if ((anchor & 0x1) != 0) {
            left -= width >> 1;
        }
        if ((anchor & 0x20) != 0) {
            top -= height;
        } else if ((anchor & 0x2) != 0) {
            top -= height >> 1;
        }
        if (pointX < left - margin) {
            return false;
        }
        if (pointX >= left + width + margin) {
            return false;
        }
        if (pointY < top - margin) {
            return false;
        }
        if (pointY >= top + height + margin) {
            return false;
        }
        return true;
    }
}
