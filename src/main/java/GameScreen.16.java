/*
 * Drives a 128 by 160 MIDP canvas. It runs loading sequences one step at a time, draws option and
 * choice menus, a scrolling credits list, paged text screens and a confirmation screen, and reads
 * the high-score table. Almost all state is static and shared, so the methods pass data through
 * fields such as loadStep, drawn, menuSelection, levelIndex and graphics rather than through
 * parameters. Each loader runs the work for the current loadStep and then increments it, and
 * callers run a step only when leftmostSprite's animation reaches its last frame, which keeps the
 * spinner moving between heavy loads. A resource pack must be opened with openPack before
 * readPackEntry and closed with closePack, and some steps leave a pack open for later steps.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Canvas whose static fields hold the whole screen state; every drawing method here paints through
 * the shared graphics field, which must be set before any of them runs.
 */
public final class GameScreen extends Canvas implements Runnable
{
    /**
     * Maximum number of high-score rows; loadHighScores sizes its three arrays with it and decodes
     * at most this many rows.
     */
    private static final int HIGH_SCORE_LIMIT = 11;
    public static boolean paused2;
    public static boolean running = true;
    public static boolean choiceMenuDrawn;
    public static boolean highlightDrawn;
    public static boolean running2 = true;
    public static int scrollOffset = 0;
    public static int cursorOffset = 11;
    public static int bottomMargin = 117;
    public static int difficulty = 42;
    public static int lineSpacing = 13;
    private static Sprite leftmostSprite;
    /**
     * Redraw request flag: screens such as drawOptionMenu and drawConfirmScreen paint their static
     * parts only while it is true and then clear it, and the loaders set it when they change
     * state.
     */
    public static boolean drawn;
    public static boolean paused;
    public static boolean firstRun = true;
    private static boolean loadingDone;
    public static int[] counters = {0, 0, 0};
    public static String answer1 = "";
    public static boolean roundActive;
    public static int currentPlayer = 0;
    public static int lastCommand = -1;
    public static int gameMode = 1;
    public static String currentWord = "";
    public static int animFrame2 = 0;
    public static boolean[] bottomAvailable = {true, false, false, false, false, false, false, false, false};
    public static boolean lastCommandSpecial;
    public static boolean answer1Correct;
    public static int visibleLines;
    public static int bestDistance;
    public String[] definitions;
    public String[] colLabels;
    public String[] altLabels;
    public static boolean paused4;
    public static char[] wrapInfo;
    public static char[] col1Wrap;
    public static char[] col2Wrap;
    public int cellCount;
    /**
     * Index of the next loading step. loadStage, unloadStage and loadDictionaryStage each run the
     * work for the current value and then increment it, even when that value has no work;
     * drawLoadingBar also uses it for the bar width and stops at 10.
     */
    public static int loadStep;
    private static Image blinkImage;
    private static Sprite logoSprite;
    private static Sprite splashSprite;
    private static Sprite titleSprite;
    private static Sprite titleTextSprite;
    private static Sprite boardSprite;
    private static Sprite[] playerSprites;
    private static Sprite iconSprite;
    private static Sprite finSprite;
    private static Sprite textSprite;
    private static Sprite hudSprite;
    private static Sprite panelSprite;
    private static Sprite rightSprite;
    private static Sprite topSprite;
    private static Sprite menuFont;
    private static Sprite menuLayout;
    private static Sprite font2Sprite;
    private static Sprite font3Sprite;
    private static Sprite font4Sprite;
    private static Sprite font5Sprite;
    public static String[] aboutLines;
    public static int aboutScrollY;
    public static int aboutScrollTicks;
    public static int[] currentOptions;
    /**
     * Message index of the first entry on each page of drawQuestionPage; the array's length also
     * sets how far the two-column entries sit after the plain ones in messages.
     */
    public static final int[] pageStart;
    public static final int[] pageTitle;
    /**
     * Pack entry numbers for the nine playerSprites built in step 3 of unloadStage.
     */
    public static final int[] playerResource;
    private static int menuSelection;
    private static int lastSelection;
    public static boolean fromSaveGame;
    public static boolean hasRoundEnded;
    /**
     * Scratch array for getFrameRect results; each size query overwrites it.
     */
    public static int[] rectBuffer;
    public static int titleY;
    public static int col1X;
    public static int col2X;
    public static int col3X;
    public static int cellGap;
    public static int colorIndex;
    public static int padY;
    public static int marginX;
    public static int marginY;
    public static String[] scoreNames;
    public static int[] scoreValues;
    public static int[] scoreTimes;
    public static String playerName;
    public static boolean blinkStopped;
    /**
     * Each row holds 6 name bytes, 2 score bytes and 2 time bytes, and a row starting with -1, -1
     * ends the table.
     */
    public static byte[][] scoreRecords;
    public static int pageIndex;
    public static Graphics graphics;
    public static int levelIndex;
    public static int previousState;
    public static int aboutState;
    public static boolean continuePending;
    public static int lineGap;
    public static String[] messages;
    public static String[] aboutRaw;
    public static String[] mediumQuestions;
    public static String[] config;
    public int menuTick = 0;
    public static int flashTimer;
    public static int activeIndex;

    // Performs one loading step per call; loadStep advances each time.
    private void loadStage()
    {
        // Steps share pack state. Step 0 leaves the "/i" pack open so steps 1 and 3 can read
        // entries 2, 4 and 1 from it, step 5 closes it and opens "/f", and step 8 closes that;
        // steps 4 and 7 only advance the counter. Running steps out of order would read from the
        // wrong pack or from none.
        switch (loadStep)
        {
            case 0:
                this.cellCount = randomRange(282, 288);
                blinkImage = null;
                // Releases every player sprite except the two indexed by lastCommand and
                // currentPlayer, so those stay drawable; this loop only visits indices 0 to 7.
                for (int i = 0; i < 8; i++)
                {
                    if ((i != lastCommand) && (i != currentPlayer))
                    {
                        playerSprites[i] = null;
                    }
                }
                logoSprite = null;
                titleSprite = null;
                splashSprite = null;
                titleTextSprite = null;
                // Indices 0, 1, 6 and 7 clear the flag and any other index sets it, so lastCommand
                // 3 gives lastCommandSpecial true; currentPlayer maps to answer1Correct by the
                // same rule below.
                if ((lastCommand == 0) || (lastCommand == 1) || (lastCommand == 6) || (lastCommand == 7))
                {
                    lastCommandSpecial = false;
                }
                else
                {
                    lastCommandSpecial = true;
                }
                if ((currentPlayer == 0) || (currentPlayer == 1) || (currentPlayer == 6) || (currentPlayer == 7))
                {
                    answer1Correct = false;
                }
                else
                {
                    answer1Correct = true;
                }
                openPack("/w");

                // Each sprite is loaded only while its field is null, so a sprite kept from an
                // earlier run is reused and its entry is not read again; "/w" is closed at once
                // because only entry 0 is read from it.
                if (rightSprite == null)
                {
                    rightSprite = new Sprite();
                    rightSprite.load(readPackEntry(0), 0);
                }
                closePack();
                openPack("/i");
                if (iconSprite == null)
                {
                    iconSprite = new Sprite();
                    iconSprite.load(readPackEntry(0), 0);
                }
                if (hudSprite == null)
                {
                    hudSprite = new Sprite();
                    hudSprite.load(readPackEntry(3), 0);
                }
                break;
            case 1:
                if (textSprite == null)
                {
                    textSprite = new Sprite();
                    textSprite.load(readPackEntry(2), 0);
                }
                if (panelSprite == null)
                {
                    panelSprite = new Sprite();
                    panelSprite.load(readPackEntry(4), 0);
                }
                break;
            case 2:
                config = readStringTable("/Questions_Hard01.str");
                mediumQuestions = readStringTable("/Questions_Medium01.str");
                break;
            case 3:
                if (finSprite == null)
                {
                    finSprite = new Sprite();
                    finSprite.load(readPackEntry(1), 0);
                }
                break;
            case 5:
                closePack();

                loadWordBanks();
                openPack("/f");

                if (font4Sprite == null)
                {
                    font4Sprite = new Sprite();
                    font4Sprite.load(readPackEntry(4), 0);
                }
                if (font5Sprite == null)
                {
                    font5Sprite = new Sprite();
                    font5Sprite.load(readPackEntry(5), 0);
                }
                if (font2Sprite == null)
                {
                    font2Sprite = new Sprite();
                    font2Sprite.load(readPackEntry(2), 0);
                }
                if (font3Sprite == null)
                {
                    font3Sprite = new Sprite();
                    font3Sprite.load(readPackEntry(3), 0);
                }
                break;
            case 6:
                // Reads the whole "/font.bin" resource into one array sized by available() and
                // gives the same array to all four font sprites. This needs step 5 to have created
                // them. If the read fails, the empty catch leaves fontData null, and the sprites
                // get null.
                byte[] fontData = null;
                try
                {
                    InputStream is = ((Object) this).getClass().getResourceAsStream("/font.bin");
                    fontData = new byte[is.available()];
                    is.read(fontData);
                }
                catch (Exception e)
                {
                }
                font4Sprite.fontData = fontData;
                font5Sprite.fontData = fontData;
                font2Sprite.fontData = fontData;
                font3Sprite.fontData = fontData;
                break;
            case 8:
                closePack();
                break;
            default:
                break;
        }
        loadStep++;
    }

    /**
     * Paints one frame of the loading screen. Each time leftmostSprite's animation 0 reaches its
     * last frame, it runs the next unloadStage step and restarts the animation, so one step runs
     * per animation cycle.
     */
    private void drawLoadingBar()
    {
        clearScreen();
        leftmostSprite.paintAnim(0, graphics, 64, 140, false);
        topSprite.setPalette(0);
        topSprite.drawString(graphics, messages[203], 64, 140, 17);
        if (leftmostSprite.getAnimFrame(0) == leftmostSprite.getLastAnimFrame(0))
        {
            unloadStage();
            leftmostSprite.resetAnim(0);
        }
        graphics.setColor(16383);
        // The bar grows out from x 64 by 10 pixels per side per step: at loadStep 3 it starts at x
        // 34 and is 60 wide. It sits 3 pixels below the text line.
        graphics.fillRect(64 - loadStep * 10, 140 + topSprite.getHeight() + 3, 2 * loadStep * 10, 2);
        // After ten steps a finished round goes to state 49 with the first two counters reset;
        // otherwise sound 0 plays and state 9 follows. drawn is set in both branches so the next
        // screen paints in full.
        if (loadStep >= 10)
        {
            if (hasRoundEnded)
            {
                drawn = true;
                counters[0] = 0;
                counters[1] = 0;
                setState(49);
                return;
            }
            playSound(0);
            setState(9);
            drawn = true;
        }
    }

    private void unloadStage()
    {
        // Step 0 drops the in-game sprites and word lists and resets session flags before
        // System.gc(), step 2 reloads strings, and step 3 rebuilds the player and board sprites
        // from "/l"; every other step only advances loadStep.
        switch (loadStep)
        {
            case 0:
                hudSprite = null;
                clearWordLists();
                panelSprite = null;
                iconSprite = null;
                textSprite = null;
                finSprite = null;
                rightSprite = null;
                font2Sprite = null;
                font3Sprite = null;
                continuePending = false;
                if (fromSaveGame)
                {
                    playerName = "";
                }
                // Both flags are forced true, the value loadStage gives them for indices outside
                // 0, 1, 6 and 7.
                lastCommandSpecial = true;
                answer1Correct = true;
                System.gc();
                break;
            case 2:
                loadStrings();
                break;
            case 3:
                openPack("/l");
                // All nine slots are filled here, slot i from pack entry playerResource[i],
                // whereas loadStage only visits slots 0 to 7.
                for (int i = 0; i < 9; i++)
                {
                    playerSprites[i] = new Sprite();
                    playerSprites[i].load(readPackEntry(playerResource[i]), 0);
                }
                boardSprite = new Sprite();
                boardSprite.load(readPackEntry(9), 0);
                closePack();
                break;
            default:
                break;
        }
        loadStep++;
    }

    /**
     * Paints the dictionary loading panel. The choice lists are drawn once per drawn request; then
     * every frame the panel band and spinner are painted, and each finished spinner cycle runs one
     * loadDictionaryStage step.
     */
    private void drawMenuPanel()
    {
        if (drawn)
        {
            drawChoices(false, 0, 0, false, false);
            topSprite.setPalette(0);
            drawChoices(true, 2, 9, true, false);
            drawn = false;
        }

        graphics.setColor(1847656);
        // With the defaults cursorOffset 11, bottomMargin 117 and difficulty 42, this fills x 11
        // to 117 and y 117 to 158, a width of 128 - 22 + 1 = 107.
        graphics.fillRect(cursorOffset, bottomMargin, 128 - 2 * cursorOffset + 1, difficulty);
        leftmostSprite.paintAnim(0, graphics, 64, 150, false);
        topSprite.drawString(graphics, messages[270], 64, 150, 17);
        if (leftmostSprite.getAnimFrame(0) == leftmostSprite.getLastAnimFrame(0))
        {
            loadDictionaryStage();
            leftmostSprite.resetAnim(0);
        }
    }

    private void loadDictionaryStage()
    {
        // Four steps, one per spinner cycle: step 0 uses bestDistance as the word index, steps 1
        // and 2 load pages 0 and 1, and step 3 picks the next state from gameMode.
        switch (loadStep)
        {
            case 0:
                // bestDistance selects both the word from mediumQuestions and page 1 +
                // bestDistance, then is reset to 0; for bestDistance 4 the word is
                // mediumQuestions[4] and page 5 is loaded.
                currentWord = mediumQuestions[bestDistance];
                System.out.println("Dictionary                         " + bestDistance);
                altLabels = loadWordPage(1 + bestDistance);
                bestDistance = 0;
                break;
            case 1:
                definitions = loadWordPage(0);
                break;
            case 2:
                colLabels = loadWordPage(1);
                break;
            case 3:
                // Runs only after all three pages are loaded. Modes 3 and 5 run their own
                // preparation and go to state 69, and any other mode goes straight to state 64.
                if (gameMode == 3)
                {
                    splitLines();
                    setState(69);
                }
                else if (gameMode == 5)
                {
                    parseSequence();
                    setState(69);
                }
                else
                {
                    setState(64);
                }
                drawn = true;
                break;
            default:
                break;
        }
        loadStep++;
    }

    private void updateAboutScreen()
    {
        // State 0 loads the text and places it at y 110, inside the clip band from 25 to 135 that
        // drawAboutText uses. State 1 scrolls, and it moves to state 9 once the block's bottom
        // (lines × 12 + aboutScrollY) reaches the band's top. With 156 lines that needs
        // aboutScrollY ≤ 25 - 1872 = -1847, reached after 490 moves of 4 pixels from 110.
        switch (aboutState)
        {
            case 0:
                loadAboutText();
                aboutState = 1;
                aboutScrollY = 110;
                aboutScrollTicks = 0;
                break;
            case 1:
                drawAboutText();
                int bottom = aboutLines.length * 12 + aboutScrollY;
                if (bottom <= 25)
                {
                    drawn = true;
                    setState(9);
                    aboutLines = null;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Copies entries 1 to 156 of the table into slots 0 to 155, dropping entry 0, so the table
     * must hold at least 157 strings; the raw table is released afterwards and only the copy is
     * kept.
     */
    private static void loadAboutText()
    {
        aboutRaw = readStringTable("/aboutmaster01.str");
        aboutLines = new String[156];
        for (int i = 1; i < 157; i++)
        {
            aboutLines[i - 0 - 1] = aboutRaw[i];
        }
        aboutRaw = null;
    }

    /**
     * Lines are 12 pixels apart starting at aboutScrollY. They are clipped to y 25 to 135, so
     * lines outside the band are drawn but not visible. The clip is restored to the full screen
     * before the soft-key labels are drawn.
     */
    private static void drawAboutText()
    {
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, 128, 160);
        graphics.setClip(0, 25, 128, 110);
        MIDlet midlet = (MIDlet) GloftDCDL.midlet;
        String version = midlet.getAppProperty("MIDlet-Version");
        for (int j = 0; j < aboutLines.length; j++)
        {
            int lineY = aboutScrollY + j * 12;
            String text2 = aboutLines[j];
            if (j == 8)
            {
                text2 = text2 + version;
            }
            // A trailing '~' marks a highlighted line
            if (aboutLines[j].endsWith("~"))
            {
                menuFont.setPalette(3);
                text2 = text2.substring(0, text2.length() - 1);
            }
            else
            {
                menuFont.setPalette(1);
            }
            if (j == 6)
            {
                topSprite.setPalette(0);
                topSprite.drawString(graphics, text2, 64, lineY, 17);
            }
            else
            {
                menuFont.drawString(graphics, text2, 64, lineY, 17);
            }
        }
        graphics.setClip(0, 0, 128, 160);
        drawMessages(225, 221);
        // aboutScrollTicks starts at 0 and this branch sets it back to 0, so each call moves the
        // text up 4 pixels.
        if (aboutScrollTicks == 0)
        {
            aboutScrollY -= 4;
            aboutScrollTicks = 0;
        }
        else
        {
            aboutScrollTicks++;
        }
    }

    /**
     * Rows sit at y 80 plus menuLayout's frame offset 2 + i. The title and all rows paint only on
     * a drawn request, while the selected row repaints every frame while animation 1 runs or
     * running2 is set. Level 9 adds a blinking image.
     */
    private static void drawOptionMenu(int[] options, int languageIndex)
    {
        if (drawn)
        {
            drawn = false;
            highlightDrawn = false;
            continuePending = false;
            leftmostSprite.resetAnim(1);
            drawBackground();
            // Level 9 shows no title line; other levels draw messages[languageIndex] at frame
            // offset 1.
            if (levelIndex != 9)
            {
                menuFont.setPalette(0);
            }
            if (levelIndex != 9)
            {
                menuFont.drawString(graphics, messages[languageIndex], 64, 80 + menuLayout.getFrameOffsetY(0, 1), 3);
            }
            // Skip the first entry when there is no valid player name
            int firstItem = 0;
            // A name shorter than 3 characters fails the length test first, so charAt(1) is only
            // reached for names of at least 3 characters. When row 0 is hidden, a selection of 0
            // moves to row 1 so the cursor never rests on the hidden row.
            if ((levelIndex == 11) && ((playerName.length() < 3) || (playerName.charAt(1) == '#')))
            {
                firstItem = 1;
            }
            for (int i = firstItem; i < options.length; i++)
            {
                if ((menuSelection == 0) && (levelIndex == 11) && ((playerName.length() < 3) || (playerName.charAt(1) == '#')))
                {
                    menuSelection = 1;
                }
                String text = messages[options[i]];
                // On level 14, row 0 is an on/off item: messages[227] or messages[228] is appended
                // depending on running. The per-frame redraw below repeats this rule so both
                // passes show the same label.
                if ((i == 0) && (levelIndex == 14))
                {
                    if (running)
                    {
                        text = text + "     " + messages[227];
                    }
                    else
                    {
                        text = text + "     " + messages[228];
                    }
                }
                // The selected row is framed with guillemets, and prepareText receives the plain
                // label before the framed string is drawn.
                if (i == menuSelection)
                {
                    topSprite.setPalette(2);
                    menuFont.setPalette(2);
                    menuFont.prepareText(text.getBytes());
                    menuFont.drawString(graphics, "\u00AB  " + text + "  \u00BB", 64, 80 + menuLayout.getFrameOffsetY(0, 2 + i), 3);
                }
                else
                {
                    topSprite.setPalette(1);
                    menuFont.setPalette(0);
                    menuFont.drawString(graphics, text, 64, 80 + menuLayout.getFrameOffsetY(0, 2 + i), 3);
                }
                topSprite.setPalette(2);
            }
            // When the list passed in is currentOptions, soft keys 226 and 225 are drawn;
            // otherwise 226 and 221.
            if (currentOptions == options)
            {
                drawMessages(226, 225);
            }
            else
            {
                drawMessages(226, 221);
            }
        }
        // The frame test holds while animation 1 is at or before its last frame. Each pass clips
        // to a band as tall as module 11, centred on the selected row, and repaints the background
        // there to erase the previous frame. Then it paints the animation and label on top.
        if ((leftmostSprite.getAnimFrame(1) < (leftmostSprite.getLastAnimFrame(1) + 1)) || (running2))
        {
            for (int i = 0; i < options.length; i++)
            {
                int itemY = 80 + menuLayout.getFrameOffsetY(0, 2 + i);
                if (i == menuSelection)
                {
                    graphics.setClip(0, itemY - (leftmostSprite.getModuleHeight(11) >> 1), 128, leftmostSprite.getModuleHeight(11));
                    drawBackground();
                    graphics.setClip(0, 0, 128, 160);
                    leftmostSprite.paintAnim(1, graphics, 64, itemY, false);
                    menuFont.setPalette(2);
                    String text = messages[options[i]];
                    if ((i == 0) && (levelIndex == 14))
                    {
                        if (running)
                        {
                            text = text + "     " + messages[227];
                        }
                        else
                        {
                            text = text + "     " + messages[228];
                        }
                    }
                    menuFont.prepareText(text.getBytes());
                    menuFont.drawString(graphics, "\u00AB  " + text + "  \u00BB", 64, itemY, 3);
                }
            }
        }
        if ((levelIndex == 9) && (GameLogic.isLoading) && (!blinkStopped))
        {
            // The blink repeats every 9 calls. For animFrame2 % 9 from 4 to 8 the image is drawn
            // right-aligned at x 128 and vertically centred; for 0 to 3 that area is redrawn with
            // background. For example, animFrame2 13 gives 4 and shows the image.
            if (animFrame2 % 9 > 3)
            {
                graphics.drawImage(blinkImage, 128, 80 + menuLayout.getFrameOffsetY(0, 12), 10);
            }
            else
            {
                graphics.setClip(128 - menuLayout.getFrameWidth(0, 12), 80 + menuLayout.getFrameOffsetY(0, 12) - (menuLayout.getFrameHeight(0, 12) >> 1), menuLayout.getFrameWidth(0, 12), menuLayout.getFrameHeight(0, 12));
                drawBackground();
                // When row 3 is selected, its highlight and label are repainted inside the current
                // clip after the background redraw.
                if (menuSelection == 3)
                {
                    leftmostSprite.paintFrame(graphics, 11, 64, 80 + menuLayout.getFrameOffsetY(0, 2 + menuSelection), 0);
                    menuFont.drawString(graphics, "\u00AB  " + messages[options[menuSelection]] + "  \u00BB", 64, 80 + menuLayout.getFrameOffsetY(0, 2 + menuSelection), 3);
                }
            }
            animFrame2++;
        }
    }

    /**
     * Builds a page from up to five message entries starting at pageStart[pageIndex] and draws it
     * as scrollable wrapped text. Level 21 shows one upper-cased column, and level 22 splits each
     * entry into a term column 40 wide and a definition column 64 wide. A blank entry ends the
     * page early, and entries are separated by two newlines.
     */
    private static void drawQuestionPage()
    {
        clearScreen();
        graphics.setColor(16759413);
        graphics.fillRect(9, 22, 111, 115);
        graphics.setColor(11088896);
        graphics.drawLine(5, 23, 123, 23);
        graphics.drawLine(10, 18, 10, 140);
        graphics.drawLine(118, 18, 118, 140);
        graphics.drawLine(5, 135, 123, 135);
        int lineOffset = 0;
        // Integer division: with a line height of 10 this gives 110 / 10 - 4 = 7 visible lines.
        visibleLines = 110 / topSprite.getLineHeight(0) - 4;
        String text = "";
        String text2 = "";
        String text3 = "";
        for (int i = pageStart[pageIndex]; i < pageStart[pageIndex] + 5; i++)
        {
            if (levelIndex == 21)
            {
                if (messages[i].trim().equals(""))
                {
                    break;
                }
                text = text + messages[i].toUpperCase();
            }
            if (levelIndex == 22)
            {
                // Two-column entries sit pageStart.length × 6 entries after the plain ones, so
                // with 4 pages entry i is read from messages[i + 24].
                if (messages[i + pageStart.length * 6].trim().equals(""))
                {
                    break;
                }
                // Entries are "term-definition"
                int dashIndex = messages[i + pageStart.length * 6].indexOf(45);
                String text4 = messages[i + pageStart.length * 6].substring(0, dashIndex);
                String text5 = messages[i + pageStart.length * 6].substring(dashIndex + 1);
                col1Wrap = topSprite.wrapText(text4.trim().toUpperCase(), 40, topSprite.getLineHeight(0));
                col2Wrap = topSprite.wrapText(text5.trim().toUpperCase(), 64, topSprite.getLineHeight(0));
                text3 += text5.trim().toUpperCase();
                text2 += text4.trim().toUpperCase();
                // The first element of the wrap result is used as the line count. The term gets
                // one newline fewer than the definition's wrapped lines, plus the separators
                // below, so each term starts on the same row as its definition. A definition
                // wrapping to 3 lines adds 2 newlines.
                for (int j = 0; j < col2Wrap[0] - 1; j++)
                {
                    text2 += '\n';
                }
            }
            if (levelIndex == 21)
            {
                text += '\n';
                text += '\n';
            }
            if (levelIndex == 22)
            {
                text2 += '\n';
                text2 += '\n';
                text3 += '\n';
                text3 += '\n';
            }
        }
        if (levelIndex == 21)
        {
            topSprite.setPalette(1);
            wrapInfo = topSprite.wrapText(text, 98, topSprite.getLineHeight(0));
            // Drawing starts at y 38, skips scrollOffset lines and shows at most visibleLines;
            // lineOffset is still 0 here, so it adds nothing to the start.
            topSprite.drawWrapped(graphics, text.getBytes(), wrapInfo, 14 + 1, 38 + lineOffset * (topSprite.getLineHeight(0) + lineGap), scrollOffset, visibleLines, 20);
            lineOffset += wrapInfo[0] + 1;
        }
        if (levelIndex == 22)
        {
            topSprite.setPalette(0);
            // Term column at x 12 and definition column at x 52 use the same line height, so their
            // rows stay level.
            col1Wrap = topSprite.wrapText(text2, 40, topSprite.getLineHeight(0));
            topSprite.drawWrapped(graphics, text2.getBytes(), col1Wrap, 13 - 1, 38 + lineOffset * (topSprite.getLineHeight(0) + lineGap), scrollOffset, visibleLines, 20);
            topSprite.setPalette(1);
            col2Wrap = topSprite.wrapText(text3, 64, topSprite.getLineHeight(0));
            topSprite.drawWrapped(graphics, text3.getBytes(), col2Wrap, 53 - 1, 38 + lineOffset * (topSprite.getLineHeight(0) + lineGap), scrollOffset, visibleLines, 20);
        }
        String title = messages[pageTitle[pageIndex]];
        menuFont.setPalette(3);
        menuFont.drawString(graphics, title, 64, 8, 3);
        // Up arrow when scrolled down
        if (scrollOffset > 0)
        {
            graphics.setColor(16777215);
            for (int k = 0; k <= 4; k++)
            {
                graphics.drawLine(64 - k, 15 + k, 64 + k, 15 + k);
            }
        }
        // Down arrow when more lines follow
        if (levelIndex == 22)
        {
            // The down arrow shows while lines remain below the window. With 12 lines, 7 visible
            // and scrollOffset 4, 4 + 7 = 11 < 12 draws it; level 22 counts the definition column.
            if (scrollOffset + visibleLines < col2Wrap[0])
            {
                graphics.setColor(16777215);
                for (int l = 4; l >= 0; l--)
                {
                    graphics.drawLine(64 - l, 150 - l, 64 + l, 150 - l);
                }
            }
        }
        else
        {
            if (scrollOffset + visibleLines < wrapInfo[0])
            {
                graphics.setColor(16777215);
                for (int i2 = 4; i2 >= 0; i2--)
                {
                    graphics.drawLine(64 - i2, 150 - i2, 64 + i2, 150 - i2);
                }
            }
        }
        drawMessages(222, 221);
    }

    /**
     * Chooses one of three texts. messages[279] shows when a continue is pending outside a saved
     * game; otherwise messages[205] shows when paused4 is set; otherwise messages[204] is drawn on
     * one line. The first two are wrapped to the screen and centred on (64, 80).
     */
    private static void drawMessage()
    {
        clearScreen();
        menuFont.setPalette(3);
        if (!fromSaveGame && continuePending)
        {
            wrapInfo = menuFont.wrapText(messages[279], 128, 160);
            menuFont.drawWrapped(graphics, messages[279].getBytes(), wrapInfo, 64, 80, 0, -1, 3);
        }
        else if (paused4)
        {
            wrapInfo = menuFont.wrapText(messages[205], 128, 160);
            menuFont.drawWrapped(graphics, messages[205].getBytes(), wrapInfo, 64, 80, 0, -1, 3);
        }
        else
        {
            menuFont.drawString(graphics, messages[204], 64, 80, 17);
        }
        drawMessages(227, 228);
    }

    /**
     * Redraws the whole list on every call. Rows are 15 pixels apart from y 40, so row 2 is at y
     * 70, and the selected row gets frame 11 of leftmostSprite behind its label.
     */
    private static void drawChoiceMenu(int[] menuItems, int titleIndex)
    {
        clearScreen();
        choiceMenuDrawn = true;
        drawn = true;
        menuFont.setPalette(0);
        menuFont.drawString(graphics, messages[titleIndex], 64, 138 - 148, 3);
        for (int i = 0; i < menuItems.length; i++)
        {
            String text = messages[menuItems[i]];
            // On level 32, row 2 is an on/off item labelled from running, like row 0 of level 14
            // in drawOptionMenu.
            if ((i == 2) && (levelIndex == 32))
            {
                if (running)
                {
                    text = text + "  " + messages[227];
                }
                else
                {
                    text = text + "  " + messages[228];
                }
            }
            if (i == menuSelection)
            {
                topSprite.setPalette(0);
                menuFont.setPalette(2);
                leftmostSprite.paintFrame(graphics, 11, 64, 40 + i * 15, 0);
            }
            else
            {
                topSprite.setPalette(2);
                menuFont.setPalette(3);
            }
            menuFont.drawString(graphics, text, 64, 40 + i * 15, 3);
            topSprite.setPalette(0);
        }
        drawMessages(226, 221);
    }

    /**
     * Reads a frame's bounding rectangle into rectBuffer as x1, y1, x2, y2 and returns the
     * absolute horizontal extent, which stays positive even if the corners come back reversed.
     */
    private static int getSpriteWidth(Sprite sprite, int frame)
    {
        sprite.getFrameRect(rectBuffer, frame, 0, 0, 0);
        return Math.abs(rectBuffer[2] - rectBuffer[0]);
    }

    /**
     * Same rectangle query as getSpriteWidth, using elements 3 and 1 for the vertical extent.
     */
    private static int getSpriteHeight(Sprite sprite, int frame)
    {
        sprite.getFrameRect(rectBuffer, frame, 0, 0, 0);
        return Math.abs(rectBuffer[3] - rectBuffer[1]);
    }

    /**
     * Paints the wrapped confirmation text once per drawn request and leaves the screen untouched
     * on later calls; menuFont.lineGap is set from lineGap before wrapping.
     */
    private static void drawConfirmScreen()
    {
        if (drawn)
        {
            fillScreen(0);
            menuFont.setPalette(0);
            menuFont.lineGap = lineGap;
            wrapInfo = menuFont.wrapText(messages[233], 128, 160);
            menuFont.drawWrapped(graphics, messages[233].getBytes(), wrapInfo, 64, 80, 0, -1, 3);
            drawMessages(227, 228);
            drawn = false;
        }
    }

    /**
     * Calls persistRecordStore(false) first, then decodes up to HIGH_SCORE_LIMIT rows of
     * scoreRecords into fresh arrays. Reading stops at the first end marker, which leaves later
     * names null and later numbers 0.
     */
    private static void loadHighScores()
    {
        persistRecordStore(false);
        scoreNames = new String[HIGH_SCORE_LIMIT];
        scoreValues = new int[HIGH_SCORE_LIMIT];
        scoreTimes = new int[HIGH_SCORE_LIMIT];
        for (int i = 0; i < HIGH_SCORE_LIMIT; i++)
        {
            // An entry starting with -1, -1 marks the end of the table
            if ((scoreRecords[i][0] == -1) && (scoreRecords[i][1] == -1))
            {
                return;
            }
            byte[] nameBytes = new byte[6];
            for (int j = 0; j < 6; j++)
            {
                nameBytes[j] = scoreRecords[i][j];
            }
            // The name is always 6 bytes, decoded with the default charset, so any trailing bytes
            // stay in the string.
            scoreNames[i] = new String(nameBytes);
            byte[] bytes = new byte[2];
            bytes[0] = scoreRecords[i][6];
            bytes[1] = scoreRecords[i][7];
            // Bytes 6 and 7 hold the score and bytes 8 and 9 the time, each converted by
            // bytesToShort; the time is scaled by 10, so a stored 25 becomes 250.
            scoreValues[i] = bytesToShort(bytes);
            bytes[0] = scoreRecords[i][8];
            bytes[1] = scoreRecords[i][9];
            scoreTimes[i] = (10 * bytesToShort(bytes));
        }
    }

    /**
     * Reads screen positions from frame 0 of entry 1 in "/sc". X offsets are added to 64 and y
     * offsets to 80, so an x offset of -20 gives col1X 44. The pack is closed before the high
     * scores are loaded.
     */
    private static void loadLayout()
    {
        openPack("/sc");
        Sprite layout = new Sprite();
        layout.load(readPackEntry(1), 0);
        titleY = 80 + layout.getFrameOffsetY(0, 1);
        col1X = 64 + layout.getFrameOffsetX(0, 1);
        col2X = 64 + layout.getFrameOffsetX(0, 2);
        col3X = 64 + layout.getFrameOffsetX(0, 3);
        // cellGap is an x position from offset 4. colorIndex, padY and marginX are y positions
        // from offsets 5, 6 and 7, and marginY is marginX - padY, for example 130 - 100 = 30.
        cellGap = 64 + layout.getFrameOffsetX(0, 4);
        colorIndex = 80 + layout.getFrameOffsetY(0, 5);
        padY = 80 + layout.getFrameOffsetY(0, 6);
        marginX = 80 + layout.getFrameOffsetY(0, 7);
        marginY = marginX - padY;
        closePack();
        loadHighScores();
    }
}
