/*
 * Runs the game's menu and message screens in a loop of their own. The state given to chooseOption
 * picks the screen: the rotating main menu (0), paged or scrolled text (1, 2, 7, 8, 11, 12, 13),
 * the score table (4), two-choice prompts answered with string ids 14 or 15 (5, 6, 9),
 * three-letter name entry (14) or the language list (15). execute sets the screen up through
 * enterState, then repeats update and refreshScreen until something sets finished, and the result
 * comes back in selection. Key callbacks only set fields such as scrollDir, actionPending,
 * lineOffset and the cursor. update applies them on the loop, and handleSelection may then finish,
 * switch state or open a nested language screen. Sprite fields are static, so all instances share
 * them.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MenuScreen extends Scene {
    /**
     * Static, so every MenuScreen, including the nested language screen, sees the same sprites,
     * and releaseSprites on any instance clears them for all.
     */
    private static SpriteSheet backgroundSprite;
    private static SpriteSheet coverDownSprite;
    private static SpriteSheet flagsSprite;
    private static SpriteSheet flagsDarkSprite;
    /**
     * These sizes outlive releaseSprites. States that load no background (5, 7, 9, 11, 12, 13) lay
     * out with the sizes from the last screen that did, or with zero if no screen has.
     */
    private static int backgroundWidth;
    private static int backgroundHeight;
    private static int halfWidth;
    private int contentTop;
    private int contentWidth;
    private int areaHeight;
    private int scrollHeight;
    private int margin;
    private int titleHeight;
    private int screenHeight;
    private int bottomY;
    /**
     * Static so the static drawLoadingBar can place its text; it holds whatever the last
     * enterState read from TextRenderer.
     */
    private static int lineHeight;
    private int visibleRows;
    /**
     * Same array object as GameMain.menuItems, so the in-place rotations from rotateToIndex and
     * shiftOrder stay in it. Each entry is both the string id drawn for its row and the action
     * code that handleSelection switches on.
     */
    private int[] menuOrder;
    /**
     * menuOrder padded with a wrapped neighbour at each end; drawCover draws it one row per entry.
     */
    private int[] displayOrder;
    private int selectedRow;
    /**
     * What chooseOption returns: a menu code from state 0, 14 or 15 from the prompts, or the
     * language index from state 15.
     */
    private int selection;
    /**
     * Pixel shift of the menu rows during an animated step. It goes negative while moving down and
     * returns to 0 once a whole row has passed.
     */
    private int scrollOffset;
    private int scrollStep;
    private int rowHeight;
    private int halfLineHeight;
    private int visibleCount;
    private int listTop;
    private int listHeight;
    private int textWidth;
    private int textHeight;
    /**
     * Pixel scroll of the text in states 7, 11, 12 and 13, kept within 0..textHeight - viewHeight
     * by scrollText.
     */
    private int textScroll;
    private boolean finished;
    /**
     * Set by up/down presses and cleared only on the key -1 paths; onKeyReleased does nothing, so
     * text keeps scrolling until it reaches an end.
     */
    private boolean scrollKeyPressed;
    private String text;
    /**
     * Set by key handlers and acted on, then cleared, in handleSelection during the next update.
     */
    private boolean actionPending;
    private int inputX;
    private int inputY;
    private int inputWidth;
    private int inputHeight;
    private int inputHalfWidth;
    private int inputHalfHeight;
    private int cellWidth;
    private char[] charset;
    /**
     * Index into charset for each of the three name letters; charValue mirrors the entry under
     * cursorIndex.
     */
    private int[] charIndices;
    private int cursorIndex;
    private int charValue;
    private String charsetString;
    private StringBuffer nameBuffer;
    private int menuIndex;
    private int menuTop;
    private int menuSpacing;
    private boolean hasMoreLines;
    /**
     * Page index for states 1, 2 and 8: text is drawn shifted up by lineOffset whole areaHeight
     * pages, within 0..maxLineOffset.
     */
    private int lineOffset;
    private int maxLines;
    private int maxLineOffset;
    /**
     * Holds the nested language screen only while case 23 of handleSelection runs it.
     */
    public static MenuScreen current;
    private int state;
    private int frameCount;
    private int answer;
    private int labelId;
    private static int currentTextId;
    /**
     * 0 idle, 1 up (previous entry or scroll toward the top), 2 down (next entry or toward the
     * end).
     */
    private int scrollDir;
    public static int footerOffset;
    public static int footerMargin;

    /**
     * state must be stored before run() so that execute passes it to enterState; the value
     * returned is whatever the handlers left in selection.
     */
    public final int chooseOption(int state) throws Exception {
        this.state = state;
        run();
        return selection;
    }

    public final void execute() throws Exception {
        active = false;
        enterState(state);
        // Reset after setup so that a reused instance does not leave the loop at once.
        finished = false;
        active = true;

        do {
            // frameCount goes back to 0 after 50000, so the counter stays bounded however long the
            // screen stays open.
            frameCount++;
            if (frameCount > 50000) {
                frameCount = 0;
            }

            // Each pass applies pending input and animation in update, redraws, then lets Util pad
            // the frame to the 100 ms given.
            Util.startTimer();
            update();
            refreshScreen();
            Util.sleepRemaining(100);
        } while (!finished);

        active = false;
        // Sprites are dropped as soon as the loop ends, whichever handler ended it.
        releaseSprites();
    }

    public final void loadImages() throws Exception {
        TextRenderer.selectFont("fontSmall");
        // State 15 loads only the flag sheets, and states 5, 7, 9, 11, 12 and 13 load nothing.
        // States 0 and 6 load the two cover images, and every other state loads the background.
        // coverDownSprite loads only when null, but releaseSprites nulls it, so it comes back
        // after every exit or nested screen.
        if (state == 15) {
            flagsSprite = new SpriteSheet("flags.lmb");
            flagsDarkSprite = new SpriteSheet("flagsDark.lmb");
        } else if (state != 9 && state != 5 && state != 11 && state != 13 && state != 7 && state != 12) {
            if (state == 0 || state == 6) {
                backgroundSprite = new SpriteSheet("coverUp");
                if (coverDownSprite == null) {
                    coverDownSprite = new SpriteSheet("coverDown");
                }
            } else {
                backgroundSprite = new SpriteSheet("background");
            }
        }

    }

    // Copies the order with the last entry prepended and the first appended, so the list wraps visually.
    private void buildDisplayOrder(int[] order) {
        // For the order {4,7,9} the result is {9,4,7,9,4}, so rows slid in from above or below by
        // scrollOffset show the wrapped neighbour, not a gap.
        displayOrder = new int[order.length + 2];

        int i;
        for (i = 1; i < displayOrder.length - 1; ++i) {
            displayOrder[i] = order[i - 1];
        }

        displayOrder[0] = order[order.length - 1];
        displayOrder[displayOrder.length - 1] = order[0];
    }

    /**
     * Rotates target so that the entry equal to selIndex lands at targetIndex, reading from a copy
     * of menuOrder, the array passed in its only call. With {0,1,2,3}, targetIndex 1 and selIndex
     * 3, selPos is 3 and slots 1, 2, 3, 0 receive copy slots 3, 0, 1, 2, giving {2,3,0,1}. If
     * selIndex is missing, selPos stays 0; if it appears twice, the last match is used.
     */
    private void rotateToIndex(int[] target, int targetIndex, int selIndex) {
        int[] tmp = new int[target.length];
        int selPos = 0;

        int i;
        for (i = 0; i < target.length; ++i) {
            tmp[i] = menuOrder[i];
            if (target[i] == selIndex) {
                selPos = i;
            }
        }

        int idx = targetIndex;
        i = selPos;

        // Both write and read indexes wrap to 0 past the end, so each slot is written exactly once
        // over target.length steps.
        for (int j = 0; j < target.length; ++j) {
            if (idx > target.length - 1) {
                idx = 0;
            }

            if (i > target.length - 1) {
                i = 0;
            }

            target[idx] = tmp[i];
            ++idx;
            ++i;
        }

    }

    /**
     * Relies on rowHeight, halfLineHeight, contentTop and backgroundHeight, which enterState
     * computes before its switch calls initSafely.
     */
    private void initLayout() throws Exception {
        menuOrder = GameMain.menuItems;
        selectedRow = GameMain.selectedRow;
        selection = GameMain.defaultSelection;
        // Record 0 picks the starting entry: 0 selects menu code 0 and any other number code 1. A
        // non-numeric record throws here, and the rotation and list layout below are then left
        // unassigned.
        int code = Integer.parseInt(new String(RecordStorage.readRecord(0)));
        if (code == 0) {
            selection = 0;
        } else {
            selection = 1;
        }

        // Rotate first, then pad: buildDisplayOrder copies the rotated order, so the entry equal
        // to selection sits at selectedRow in both arrays.
        rotateToIndex(menuOrder, selectedRow, selection);
        buildDisplayOrder(menuOrder);
        visibleRows = 7;
        scrollOffset = 0;
        // Three frames per row when rowHeight divides by 3, e.g. 18 gives steps of 6. With 19,
        // steps of 6 reach a multiple of 19 only at 114, so the step takes 19 frames.
        scrollStep = rowHeight / 3;
        // Screens under 262 pixels tall show 3 menu rows, taller ones 5.
        visibleCount = GameCanvas.height < 262 ? 3 : 5;
        listHeight = rowHeight * visibleCount;
        // In state 0 contentTop equals backgroundHeight, so this centres the list in the space
        // below the cover and nudges it down a quarter line. With cover 160, screen 320, rowHeight
        // 18, 5 rows and halfLineHeight 6, the result is 160+80-45+3 = 198.
        listTop = contentTop + (GameCanvas.height - backgroundHeight) / 2 - listHeight / 2 + halfLineHeight / 2;
        scrollDir = 0;
        actionPending = false;
    }

    private void initSafely() {
        try {
            // Any exception from initLayout, the record read included, is printed, whatever the
            // message says, so state 0 still opens.
            initLayout();
        } catch (Exception e) {
            System.out.println("Error init sound " + e);
        }
    }

    /**
     * Also used in the middle of the loop by handleSelection to switch screens. It loads images
     * for the new state, then recomputes the shared layout (skipped for state 15, which sizes
     * itself from the flag sprite), then does the per-state text or input setup.
     */
    public final void enterState(int newState) throws Exception {
        state = newState;
        loadImages();
        if (state != 15) {
            if (backgroundSprite != null) {
                backgroundWidth = backgroundSprite.getFrameWidth(0);
                backgroundHeight = backgroundSprite.getFrameHeight(0);
            }

            halfWidth = backgroundWidth / 2;
            lineHeight = TextRenderer.getLineHeight();
            margin = 5;
            titleHeight = lineHeight;
            footerOffset = 3;
            footerMargin = 3;
            // Width that every text state wraps its string to: the background width minus 5 pixels
            // on each side.
            contentWidth = backgroundWidth - margin * 2;
            // The cover states put content below the whole top image; the others start a fifth of
            // the way down the background plus a third of a line.
            if (state != 0 && state != 6) {
                contentTop = backgroundHeight / 5 + titleHeight / 3;
            } else {
                contentTop = backgroundHeight;
            }

            halfLineHeight = lineHeight / 2;
            rowHeight = lineHeight + halfLineHeight;
            int linePitch = lineHeight + TextRenderer.getFontHeight();
            // A whole number of line pitches, one fewer than fit above the footer symbols. With
            // screen 320, contentTop 44, symbol height 16 and pitch 24: (320-44-16)/24 = 10, so
            // the area is 9*24 = 216.
            areaHeight = linePitch * ((GameCanvas.height - contentTop - GameMain.systemSymbols.getFrameHeight(0)) / linePitch - 1);
            scrollHeight = areaHeight;
            screenHeight = GameCanvas.height;
            bottomY = screenHeight;
        }

        // Text states wrap their string to contentWidth, measure it, and reset the scroll to the
        // top at 5 pixels per frame.
        switch (state) {
            case 0:
                initSafely();
                break;
            case 1:
                text = TextRenderer.wrapText(TextRenderer.getString(12), contentWidth);
                textWidth = TextRenderer.getMaxLineWidth(text);
                textHeight = TextRenderer.getTextHeight(text);
                textScroll = 0;
                scrollStep = 5;
                scrollDir = 0;
                break;
            case 2:
                text = TextRenderer.wrapText(TextRenderer.getString(11), contentWidth);
                textWidth = TextRenderer.getMaxLineWidth(text);
                textHeight = TextRenderer.getTextHeight(text);
                textScroll = 0;
                scrollStep = 5;
                scrollDir = 0;
                break;
            case 4:
                text = TextRenderer.wrapText(TextRenderer.getString(22), contentWidth);
                break;
            case 5:
            case 6:
            case 9:
                answer = 14;
                labelId = 16;
                break;
            case 7:
                text = TextRenderer.wrapText(TextRenderer.getString(currentTextId), contentWidth);
                textHeight = TextRenderer.getTextHeight(text);
                textWidth = TextRenderer.getMaxLineWidth(text);
                textScroll = 0;
                scrollStep = 5;
                scrollDir = 0;
                break;
            case 8:
                text = TextRenderer.wrapText(TextRenderer.getString(13), contentWidth);
                textWidth = TextRenderer.getMaxLineWidth(text);
                textHeight = TextRenderer.getTextHeight(text);
                textScroll = 0;
                scrollStep = 5;
                scrollDir = 0;
                break;
            case 11:
            case 13:
                if (state == 13) {
                    // State 13 shows the current text, then string 12 after two '~' separators.
                    text = TextRenderer.wrapText(TextRenderer.getString(currentTextId) + "~~" + TextRenderer.getString(12), contentWidth);
                } else {
                    text = TextRenderer.wrapText(TextRenderer.getString(currentTextId), contentWidth);
                }

                textHeight = TextRenderer.getTextHeight(text);
                textWidth = TextRenderer.getMaxLineWidth(text);
                textScroll = 0;
                scrollStep = 5;
                scrollDir = 0;
                break;
            case 12:
                text = TextRenderer.wrapText(TextRenderer.getString(currentTextId), contentWidth);
                textWidth = TextRenderer.getMaxLineWidth(text);
                textHeight = TextRenderer.getTextHeight(text);
                textScroll = 0;
                scrollStep = 5;
                scrollDir = 0;
                break;
            case 14:
                text = TextRenderer.wrapText(TextRenderer.getString(21), contentWidth);
                cursorIndex = 0;
                charValue = 0;
                // 38 characters in all. The name starts as three copies of the first one, with
                // every index and the cursor at 0.
                charsetString = "ABCDEFGHIJKLMN\u00d1OPQRSTUVWXYZ_1234567890";
                charset = new char[charsetString.length()];
                charsetString.getChars(0, charsetString.length(), charset, 0);
                charIndices = new int[3];
                nameBuffer = new StringBuffer();

                int i;
                for (i = 0; i < 3; ++i) {
                    charIndices[i] = 0;
                    nameBuffer.append(charset[0]);
                }

                // Published now so that cancelling name entry leaves this default; edits go only
                // to nameBuffer until confirmed.
                GameMain.playerName = nameBuffer.toString();
                charValue = 0;
                // The box is three name widths plus 8 pixels wide. A 30-pixel name gives 98 wide
                // and cellWidth 24, with letters centred at inputX+24, 48 and 72.
                inputWidth = TextRenderer.getMaxLineWidth(GameMain.playerName) * 3 + 8;
                inputHeight = TextRenderer.getTextHeight(GameMain.playerName) + 4;
                inputHalfWidth = inputWidth / 2;
                inputHalfHeight = inputHeight / 2;
                inputX = GameCanvas.halfWidth - inputHalfWidth;
                inputY = contentTop + lineHeight * 4 - inputHalfHeight;
                cellWidth = inputWidth / 4;
                break;
            case 15:
                menuIndex = 0;
                menuSpacing = 2;
                // Centres the flag column: with 4 languages, flags 20 high and spacing 2, the top
                // is halfHeight minus 44.
                menuTop = GameCanvas.halfHeight - GameMain.languageNames.length * (flagsSprite.getFrameHeight(0) + menuSpacing) / 2;
        }

        // Paging setup for states 1, 2 and 8: hasMoreLines decides between centring the text and
        // showing it page by page.
        if (state == 2 || state == 1 || state == 8) {
            int linePitch = lineHeight + TextRenderer.getFontHeight();
            textHeight = TextRenderer.getTextHeight(text);
            maxLines = areaHeight / linePitch;
            int lines = countLines(text);
            hasMoreLines = lines > maxLines;
            System.out.println("textLines " + lines + " maxlines " + maxLines + " totalCharHeight " + linePitch + " areaToWriteHeight " + areaHeight + " textHeight " + textHeight);
            lineOffset = 0;
            // Number of extra full pages: a text 500 high in a 216 area gives 2, so lineOffset
            // runs 0..2.
            maxLineOffset = textHeight / areaHeight;
        }

    }

    /**
     * Counts the '~' characters, the separator this class also puts between two strings in state
     * 13. A string with none gives 0.
     */
    private int countLines(String str) {
        char[] chars = str.toCharArray();
        int count = 0;

        for (int i = 0; i < chars.length; ++i) {
            if (chars[i] == '~') {
                ++count;
            }
        }

        return count;
    }

    /**
     * Clears the shared static references, so it also drops sprites another instance is showing. A
     * later enterState reloads them.
     */
    public final void releaseSprites() {
        if (backgroundSprite != null) {
            backgroundSprite = null;
        }

        if (coverDownSprite != null) {
            coverDownSprite = null;
        }

        if (flagsSprite != null) {
            flagsSprite = null;
        }

        if (flagsDarkSprite != null) {
            flagsDarkSprite = null;
        }

    }

    /**
     * Moves textScroll by scrollStep each frame in scrollDir while the key flag is set, stopping
     * and clearing scrollDir at either end. A text 300 high in a 216 view stops at 84 after 17
     * down steps of 5.
     */
    private void scrollText(int viewHeight) {
        if (textHeight > viewHeight && scrollKeyPressed) {
            if (scrollDir == 2) {
                textScroll += scrollStep;
                if (textScroll > textHeight - viewHeight) {
                    textScroll = textHeight - viewHeight;
                    scrollDir = 0;
                }
            } else if (scrollDir == 1) {
                textScroll -= scrollStep;
                if (textScroll < 0) {
                    textScroll = 0;
                    scrollDir = 0;
                }
            }
        }

    }

    /**
     * Direction 2 rotates right, so {a,b,c} becomes {c,a,b}; any other value rotates left, giving
     * {b,c,a}.
     */
    private void shiftOrder(int[] arr, int dir) {
        int tmp;
        int i;
        if (dir == 2) {
            tmp = arr[arr.length - 1];

            for (i = arr.length - 1; i > 0; --i) {
                arr[i] = arr[i - 1];
            }

            arr[0] = tmp;
        } else {
            tmp = arr[0];

            for (i = 0; i < arr.length - 1; ++i) {
                arr[i] = arr[i + 1];
            }

            arr[arr.length - 1] = tmp;
        }

    }

    /**
     * Slides the rows by scrollStep each frame. Once the offset is a whole number of rows, the
     * order rotates one place (left for down, right for up), so the next or previous entry comes
     * to selectedRow. The offset then resets, so the drawn position does not jump.
     */
    private void animateScroll() {
        if (scrollDir == 2) {
            scrollOffset -= scrollStep;
            if (scrollOffset % rowHeight == 0) {
                shiftOrder(menuOrder, 1);
                buildDisplayOrder(menuOrder);
                // Read after the rotation, so selection always names the entry now at selectedRow.
                selection = menuOrder[selectedRow];
                scrollDir = 0;
                scrollOffset = 0;
            }
        } else if (scrollDir == 1) {
            scrollOffset += scrollStep;
            if (scrollOffset % rowHeight == 0) {
                shiftOrder(menuOrder, 2);
                buildDisplayOrder(menuOrder);
                selection = menuOrder[selectedRow];
                scrollDir = 0;
                scrollOffset = 0;
            }
        }

    }

    public final void update() throws Exception {
        // Key callbacks only set fields. They take effect here on the loop: state 0 animates, the
        // text states scroll, and handleSelection then acts on any pending confirm.
        switch (state) {
            case 0:
                animateScroll();
                break;
            case 1:
            case 2:
            case 7:
            case 8:
            case 11:
            case 12:
            case 13:
                scrollText(scrollHeight);
                break;
            case 3:
            case 4:
            case 5:
            case 6:
            case 9:
            case 10:
            default:
                break;
        }

        handleSelection();
    }

    /**
     * Draws size horizontal lines, each one pixel wider on both sides than the last. pointsDown
     * stacks them upward from y, so the single-pixel tip is at the bottom; otherwise it stacks
     * them downward, with the tip at the top.
     */
    public final void drawArrow(Graphics g, int x, int y, int size, boolean pointsDown, int color) {
        g.setColor(color);

        for (int i = 0; i < size; ++i) {
            g.drawLine(x - i, pointsDown ? y - i : y + i, x + i, pointsDown ? y - i : y + i);
        }

    }

    /**
     * Static so it can be drawn before any screen runs. It reads the static lineHeight and
     * backgroundSprite that a previous screen may have left.
     */
    public static final void drawLoadingBar(Graphics g, int step, int steps, boolean unused) {
        TextRenderer.selectFont("fontSmall");
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
        // The bar takes about four fifths of the width, rounded down to a multiple of steps. At
        // width 240 with 7 steps, each step is 27 and the bar is 189.
        int stepWidth = (GameCanvas.width - GameCanvas.width / 5) / steps;
        int barWidth = steps * stepWidth;
        int filledWidth = stepWidth * step;
        int startX = GameCanvas.halfWidth - barWidth / 2;
        int startY = GameCanvas.halfHeight;
        int textY = startY - lineHeight;
        if (backgroundSprite != null) {
            backgroundSprite.drawFrame(g, 0, GameCanvas.halfWidth, 0, Graphics.TOP | Graphics.HCENTER, 0);
        }

        TextRenderer.drawText(g, GameCanvas.halfWidth, textY, Graphics.BOTTOM | Graphics.HCENTER, TextRenderer.wrapText(TextRenderer.getString(9), GameCanvas.width - 10));
        // Grey outline two pixels tall around a one-pixel red fill that grows by stepWidth per
        // step.
        g.setColor(4473924);
        g.drawRect(startX - 1, startY - 1, barWidth + 1, 2);
        g.setColor(16711680);
        g.fillRect(startX, startY, filledWidth, 1);
    }

    /**
     * Draws the main menu: the lower cover image centred in the space below the upper one, the
     * upper image at the top, then the clipped list with symbols above and below it.
     */
    private void drawCover(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
        if (coverDownSprite != null && (state == 0 || state == 6)) {
            // Reads backgroundSprite without a check, relying on loadImages loading both covers
            // for states 0 and 6.
            coverDownSprite.drawFrame(g, 0, GameCanvas.halfWidth, backgroundSprite.getFrameHeight(0) + (GameCanvas.height - backgroundSprite.getFrameHeight(0)) / 2, Graphics.HCENTER | Graphics.VCENTER, 0);
        }

        if (backgroundSprite != null) {
            backgroundSprite.drawFrame(g, 0, GameCanvas.halfWidth, 0, Graphics.TOP | Graphics.HCENTER, 0);
        }

        int titleWidth = TextRenderer.getMaxLineWidth(TextRenderer.getString(7));
        int titleLeft = GameCanvas.halfWidth - titleWidth / 2;
        int clipH = visibleCount * rowHeight - halfLineHeight;
        // The list is clipped to the width of string 7 and to the visible rows minus half a line.
        TextRenderer.setClip(titleLeft, listTop, titleWidth, clipH);
        // offY is 2 rows when 5 are visible and 3 rows when 3 are, so the middle visible row
        // always shows displayOrder[4], which is menuOrder[3].
        int offY = ((visibleRows - visibleCount) / 2 + 1) * rowHeight;
        int yPos = 0;

        for (int j = 0; j < displayOrder.length; ++j) {
            TextRenderer.drawText(g, GameCanvas.halfWidth, listTop - offY + yPos + scrollOffset, Graphics.TOP | Graphics.HCENTER, TextRenderer.getString(displayOrder[j]));
            yPos += rowHeight;
        }

        TextRenderer.resetClip();
        GameMain.systemSymbols.drawFrame(g, 1, GameCanvas.halfWidth, listTop - halfLineHeight / 2, Graphics.BOTTOM | Graphics.HCENTER, 1);
        GameMain.systemSymbols.drawFrame(g, 1, GameCanvas.halfWidth, listTop + visibleCount * rowHeight - halfLineHeight + halfLineHeight / 2, Graphics.TOP | Graphics.HCENTER, 0);
    }

    public final void render(Graphics g, boolean fullRedraw) {
        // Only these states clear the screen and draw the background. 0 and 15 clear it
        // themselves; 5, 9, 11, 12 and 13 draw over the pixels already there.
        if (state != 12 && state != 9 && state != 5 && state != 11 && state != 13 && state != 0 && state != 15) {
            g.setColor(0);
            g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
            if (backgroundSprite != null) {
                backgroundSprite.drawFrame(g, 0, GameCanvas.halfWidth, 0, Graphics.TOP | Graphics.HCENTER, 0);
            }
        }

        int y;
        int i;
        switch (state) {
            case 0:
                drawCover(g);
                break;
            case 1:
                TextRenderer.setClip(0, contentTop, GameCanvas.width, areaHeight);
                // A short text is centred in the area; a longer one is drawn from the top, shifted
                // up one page per lineOffset and clipped.
                if (!hasMoreLines) {
                    // Prefixed with "V " and the MIDlet-Version property from the application
                    // descriptor.
                    TextRenderer.drawText(g, GameCanvas.halfWidth, contentTop + areaHeight / 2, Graphics.HCENTER | Graphics.VCENTER, "V " + AppLink.instance.getAppProperty("MIDlet-Version") + text);
                } else {
                    TextRenderer.drawText(g, GameCanvas.halfWidth, contentTop - areaHeight * lineOffset, Graphics.TOP | Graphics.HCENTER, "V " + AppLink.instance.getAppProperty("MIDlet-Version") + text);
                }

                TextRenderer.resetClip();
                break;
            case 2:
                TextRenderer.setClip(0, contentTop, GameCanvas.width, areaHeight);
                if (!hasMoreLines) {
                    TextRenderer.drawText(g, GameCanvas.halfWidth, contentTop + areaHeight / 2, Graphics.HCENTER | Graphics.VCENTER, text);
                } else {
                    TextRenderer.drawText(g, GameCanvas.halfWidth, contentTop - areaHeight * lineOffset, Graphics.TOP | Graphics.HCENTER, text);
                }

                TextRenderer.resetClip();
                break;
            case 3:
            case 10:
            default:
                break;
            case 4:
                // Records 6-10 hold the names, 11-15 the scores and 16-20 the levels. They are
                // read every frame, and the first failed read or parse skips the remaining rows.
                try {
                    TextRenderer.drawText(g, GameCanvas.halfWidth, titleHeight / 4, Graphics.TOP | Graphics.HCENTER, text);

                    for (i = 0; i < 5; ++i) {
                        String name = new String(RecordStorage.readRecord(6 + i));
                        int score = Integer.parseInt(new String(RecordStorage.readRecord(11 + i)));
                        int lvl = Integer.parseInt(new String(RecordStorage.readRecord(16 + i)));
                        // The level is shown one higher than stored, e.g. "1.- ABC *3*  ... 120"
                        // for stored level 2.
                        String line = i + 1 + ".- " + name + " *" + (lvl + 1) + "*  ... " + score;
                        TextRenderer.drawText(g, GameCanvas.halfWidth / 20, contentTop + i * rowHeight, Graphics.TOP | Graphics.LEFT, line);
                    }
                } catch (Exception e) {
                    System.out.println("Error al mostrar puntos " + e);
                }
                break;
            case 5:
            case 6:
            case 9:
                // State 6 keeps the state 0 layout (set without enterState), so its label is
                // centred in the space below the cover. State 5 first blanks a strip above the
                // footer symbols.
                if (state == 6) {
                    labelId = 16;
                    TextRenderer.drawText(g, GameCanvas.halfWidth, contentTop + (GameCanvas.height - contentTop) / 2, Graphics.BOTTOM | Graphics.HCENTER, TextRenderer.getString(labelId));
                } else if (state == 5) {
                    labelId = 17;
                    g.setColor(0, 0, 0);
                    g.fillRect(0, screenHeight - GameMain.systemSymbols.getFrameHeight(0) - footerMargin - lineHeight - lineHeight / 2, GameCanvas.width, GameMain.systemSymbols.getFrameHeight(0) + footerMargin + lineHeight + lineHeight / 2);
                    TextRenderer.drawText(g, GameCanvas.halfWidth, screenHeight - GameMain.systemSymbols.getFrameHeight(0) - footerMargin, Graphics.BOTTOM | Graphics.HCENTER, TextRenderer.getString(labelId));
                }

                // The left and right labels are strings 15 and 14, the same codes the cancel and
                // confirm keys return.
                TextRenderer.drawText(g, 1, screenHeight, Graphics.BOTTOM | Graphics.LEFT, TextRenderer.getString(15));
                TextRenderer.drawText(g, GameCanvas.width - 1, bottomY, Graphics.BOTTOM | Graphics.RIGHT, TextRenderer.getString(14));
                break;
            case 7:
            case 11:
            case 12:
            case 13:
                TextRenderer.setClip(0, contentTop, GameCanvas.width, areaHeight);
                // These states scroll smoothly by textScroll, not by whole pages.
                TextRenderer.drawText(g, GameCanvas.halfWidth, contentTop - textScroll, Graphics.TOP | Graphics.HCENTER, text);
                TextRenderer.resetClip();
                break;
            case 8:
                TextRenderer.setClip(0, contentTop, GameCanvas.width, areaHeight);
                // Centres the block by its widest line, then draws left-aligned, so the lines keep
                // a shared left edge.
                i = (GameCanvas.width - textWidth) / 2;
                if (!hasMoreLines) {
                    TextRenderer.drawText(g, i, contentTop + areaHeight / 2, Graphics.VCENTER | Graphics.LEFT, text);
                } else {
                    TextRenderer.drawText(g, i, contentTop - areaHeight * lineOffset, Graphics.TOP | Graphics.LEFT, text);
                }

                TextRenderer.resetClip();
                break;
            case 14:
                g.setColor(255, 255, 255);
                // A one-pixel white border around the black input box.
                g.fillRect(inputX - 1, inputY - 1, inputWidth + 2, inputHeight + 2);
                g.setColor(0);
                g.fillRect(inputX, inputY, inputWidth, inputHeight);

                for (i = 0; i < 3; ++i) {
                    TextRenderer.drawText(g, inputX + cellWidth * (i + 1), inputY + inputHalfHeight, Graphics.HCENTER | Graphics.VCENTER, "" + charset[charIndices[i]]);
                    if (i == cursorIndex) {
                        // Both arrows leave a two-pixel gap: with an even cellWidth the upward one
                        // ends at inputY-3 and the downward one starts at inputY+inputHeight+2,
                        // outside the one-pixel border.
                        y = inputY - cellWidth / 2 - 2;
                        drawArrow(g, inputX + cellWidth * (i + 1), y, cellWidth / 2, false, 16776960);
                        y = inputY + inputHeight + cellWidth / 2 - 1 + 2;
                        drawArrow(g, inputX + cellWidth * (i + 1), y, cellWidth / 2, true, 16776960);
                    }
                }

                // Shows GameMain.playerName, which changes only on confirm, so this stays at the
                // starting name while the letters are being edited.
                TextRenderer.drawText(g, GameCanvas.halfWidth, inputY + inputHeight + cellWidth, Graphics.TOP | Graphics.HCENTER, GameMain.playerName);
                TextRenderer.drawText(g, GameCanvas.halfWidth, contentTop + lineHeight, Graphics.TOP | Graphics.HCENTER, text);
                break;
            case 15:
                g.setColor(0);
                g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
                // The selected language shows its bright flag and its name; the others show only
                // the dark flag.
                int spacing = flagsSprite.getFrameHeight(0) + menuSpacing;
                int itemX = GameCanvas.halfWidth / 3;
                int textOffX = flagsSprite.getFrameWidth(0) + flagsSprite.getFrameWidth(0) / 3;
                TextRenderer.drawText(g, GameCanvas.halfWidth, menuTop / 2, Graphics.TOP | Graphics.HCENTER, GameMain.languagePrompts[menuIndex]);
                y = 0;

                for (i = 0; i < GameMain.languageNames.length; ++i) {
                    if (i == menuIndex) {
                        flagsSprite.drawFrame(g, i, itemX, menuTop + y, Graphics.TOP | Graphics.LEFT, 0);
                        TextRenderer.drawText(g, itemX + textOffX, menuTop + y + flagsSprite.getFrameHeight(0) / 2, Graphics.VCENTER | Graphics.LEFT, GameMain.languageNames[i]);
                    } else {
                        flagsDarkSprite.drawFrame(g, i, itemX, menuTop + y, Graphics.TOP | Graphics.LEFT, 0);
                    }

                    y += spacing;
                }
        }

        if (state == 0 || state == 14 || state == 4) {
            GameMain.systemSymbols.drawFrame(g, 0, footerOffset, GameCanvas.height - footerMargin, Graphics.BOTTOM | Graphics.LEFT, 0);
        }

        // In state 0 the right symbol is hidden while a row step is animating.
        if ((state == 12 || state == 7 || state == 0 || state == 11 || state == 13 || state == 15) && (state != 0 || scrollDir == 0)) {
            GameMain.systemSymbols.drawFrame(g, 2, GameCanvas.width - footerOffset, GameCanvas.height - footerMargin, Graphics.BOTTOM | Graphics.RIGHT, 0);
        }

        if (state == 2 || state == 1 || state == 8 || state == 7) {
            if (hasMoreLines) {
                // Forward and back page hints appear only while there are pages in that direction;
                // the centre symbol always shows.
                if (lineOffset < maxLineOffset) {
                    GameMain.systemSymbols.drawFrame(g, 2, GameCanvas.width - footerOffset, GameCanvas.height - footerMargin, Graphics.BOTTOM | Graphics.RIGHT, 0);
                }

                if (lineOffset > 0) {
                    GameMain.systemSymbols.drawFrame(g, 2, footerOffset, GameCanvas.height - footerMargin, Graphics.BOTTOM | Graphics.LEFT, 2);
                }
            }

            GameMain.systemSymbols.drawFrame(g, 0, GameCanvas.halfWidth, GameCanvas.height - footerMargin, Graphics.BOTTOM | Graphics.HCENTER, 0);
        }

    }

    /**
     * Consumes actionPending. In state 0 a confirm that arrives while a row is animating is
     * cleared without effect.
     */
    private void handleSelection() throws Exception {
        if (actionPending) {
            actionPending = false;
            if (state == 0 && scrollDir == 0) {
                switch (selection) {
                    case 0:
                        selection = 0;
                        finished = true;
                        break;
                    case 1:
                        selection = 1;
                        finished = true;
                        break;
                    case 2:
                        enterState(2);
                        break;
                    case 3:
                        enterState(1);
                        break;
                    case 4:
                        // Switches to the sound prompt without enterState, keeping state 0's cover
                        // sprites and layout, which render reuses for state 6.
                        state = 6;
                        break;
                    case 5:
                        finished = true;
                        break;
                    case 6:
                        enterState(4);
                        break;
                    case 7:
                        enterState(8);
                        break;
                    case 23:
                        // Runs a nested language screen to completion inside this frame, with this
                        // screen marked inactive meanwhile. Its index loads the language and is
                        // stored in record 5.
                        active = false;
                        current = new MenuScreen();
                        int lang = current.chooseOption(15);
                        GameMain.loadLanguage(lang);
                        RecordStorage.addRecord("".getBytes());
                        RecordStorage.writeRecord(5, Integer.toString(lang).getBytes());
                        // The shared static sprites were cleared by the nested screen, so
                        // enterState(0) reloads this screen's cover and rebuilds the menu for the
                        // new language.
                        current.releaseSprites();
                        current = null;
                        enterState(0);
                        active = true;
                }

                return;
            }

            if (state == 2 || state == 1 || state == 8 || state == 4) {
                // Confirming on a text or score screen returns to the main menu.
                enterState(0);
                return;
            }

            if (state == 6) {
                // Answer 14 turns sound and vibration on and loops the music; anything else stops
                // the music and turns both off.
                if (answer == 14) {
                    Util.setSoundEnabled(true);
                    Util.setVibrationEnabled(true);
                    Util.playMidi("music", true);
                } else {
                    Util.stopMusic();
                    Util.setSoundEnabled(false);
                    Util.setVibrationEnabled(false);
                }

                selection = answer;
                enterState(0);
                return;
            }

            if (state == 14) {
                // Only confirmation copies the edited letters into GameMain.playerName.
                GameMain.playerName = nameBuffer.toString();
                finished = true;
                return;
            }
        }

    }

    /**
     * Only records intent in fields; update acts on it on the loop. Key -1 cancels or goes back,
     * key -4 and the other confirm codes confirm, and up/down/left/right depend on the state.
     */
    public final void onKeyPressed(int keyCode, int button) {
        if (keyCode == -1) {
            // Cancel from the main menu returns code 5, the same as choosing entry 5.
            if (state == 0) {
                scrollKeyPressed = false;
                selection = 5;
                finished = true;
            } else if (state != 1 && state != 2 && state != 8) {
                // Only state 4 can reach this branch, since 1, 2 and 8 are excluded above; it
                // returns to the main menu.
                if (state == 2 || state == 1 || state == 8 || state == 4) {
                    scrollKeyPressed = false;
                    actionPending = true;
                } else if (state == 5 || state == 9) {
                    scrollKeyPressed = false;
                    selection = 15;
                    finished = true;
                } else if (state == 6) {
                    scrollKeyPressed = false;
                    actionPending = true;
                    answer = 15;
                } else if (state == 14) {
                    scrollKeyPressed = false;
                    finished = true;
                } else if (state == 15) {
                    scrollKeyPressed = false;
                    selection = menuIndex;
                    finished = true;
                }
            } else {
                // In the paged states, key -1 goes back one page.
                scrollKeyPressed = false;
                lineOffset = lineOffset > 0 ? lineOffset - 1 : 0;
            }
        }

        // In paged states key -4 turns the page forward; everywhere else it joins KEY_NUM5 and -26
        // as a confirm.
        if (state != 1 && state != 2 && state != 8 || keyCode != -4) {
            if (keyCode == Canvas.KEY_NUM5 || keyCode == -4 || keyCode == -26) {
                // States 0, 1, 2, 4 and 8 defer the confirm to handleSelection; prompt 5 and
                // language 15 finish at once, and the scrolling text states just finish.
                if (state != 0 && state != 4 && state != 1 && state != 8 && state != 2) {
                    if (state == 5) {
                        selection = 14;
                        finished = true;
                    } else if (state == 6) {
                        actionPending = true;
                        answer = 14;
                    } else if (state != 7 && state != 12 && state != 11 && state != 13) {
                        if (state == 14) {
                            // Key -4 confirms the name, while the other confirm keys move to the
                            // next letter and confirm only on the third.
                            if (keyCode == -4) {
                                actionPending = true;
                            } else if (cursorIndex < 2) {
                                // Moves the cursor first, then loads that slot's index, so up/down
                                // continue from the letter already there.
                                charValue = charIndices[++cursorIndex];
                            } else {
                                actionPending = true;
                            }
                        } else if (state == 15) {
                            selection = menuIndex;
                            finished = true;
                        } else if (state == 5) {
                            selection = 14;
                            finished = true;
                        }
                    } else {
                        finished = true;
                    }
                } else {
                    actionPending = true;
                }
            }
        } else {
            lineOffset = lineOffset < maxLineOffset ? lineOffset + 1 : maxLineOffset;
        }

        switch (keyCode) {
            case Canvas.UP:
            case Canvas.KEY_NUM2:
                scrollKeyPressed = true;
                // The language list wraps from the first entry to the last.
                if (state == 15) {
                    --menuIndex;
                    if (menuIndex < 0) {
                        menuIndex = GameMain.languageNames.length - 1;
                    }

                    return;
                } else if (state == 14) {
                    // Steps back through charset with wraparound: index 0 goes to 37, the last
                    // character.
                    charValue = charValue > 0 ? (charValue - 1) % charset.length : charset.length - 1;
                    charIndices[cursorIndex] = charValue;
                    nameBuffer.setCharAt(cursorIndex, charset[charIndices[cursorIndex]]);
                    return;
                }

                // Ignored while a menu step is animating, so steps never overlap and scrollOffset
                // always returns to 0.
                if (state == 0 && scrollDir != 0) {
                    return;
                }

                scrollDir = 1;
                return;
            case Canvas.LEFT:
            case Canvas.KEY_NUM4:
                if (state == 14) {
                    // The cursor stops at the first and last of the three letters instead of
                    // wrapping.
                    cursorIndex = cursorIndex > 0 ? cursorIndex - 1 : 0;
                    charValue = charIndices[cursorIndex];
                    return;
                }

                if (state != 1 && state != 2 && state != 8) {
                    return;
                }

                lineOffset = lineOffset > 0 ? lineOffset - 1 : 0;
                return;
            case Canvas.RIGHT:
            case Canvas.KEY_NUM6:
                if (state == 14) {
                    cursorIndex = cursorIndex < 2 ? cursorIndex + 1 : 2;
                    charValue = charIndices[cursorIndex];
                } else {
                    if (state != 1 && state != 2 && state != 8) {
                        return;
                    }

                    lineOffset = lineOffset < maxLineOffset ? lineOffset + 1 : maxLineOffset;
                }
                break;
            case Canvas.DOWN:
            case Canvas.KEY_NUM8:
                scrollKeyPressed = true;
                if (state == 15) {
                    ++menuIndex;
                    if (menuIndex >= GameMain.languageNames.length) {
                        menuIndex = 0;
                    }

                    return;
                } else if (state == 14) {
                    // Steps forward with wraparound: index 37 goes back to 0.
                    charValue = (charValue + 1) % charset.length;
                    charIndices[cursorIndex] = charValue;
                    nameBuffer.setCharAt(cursorIndex, charset[charIndices[cursorIndex]]);
                    return;
                }

                if (state == 0 && scrollDir != 0) {
                    return;
                }

                scrollDir = 2;
                break;
            default:
                return;
        }

    }

    /**
     * Nothing happens on release, so scrollKeyPressed stays set after a press.
     */
    public final void onKeyReleased(int keyCode, int button) {
    }
}
