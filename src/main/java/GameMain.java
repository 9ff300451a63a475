/*
 * Runs the game's top-level flow. It plays the intro logo, loads symbols, fonts, the persistent
 * records and the language, and then loops on menu choices. Choices 0 and 1 run a Scenery session
 * and record its score, and any other choice ends the loop. After the loop it stops the music,
 * shows one closing logo frame and releases the fonts. The private state field picks what render
 * draws: 1 draws a logo frame, 2 draws the loading bar, and other values draw nothing. Records use
 * fixed slots: 0 is the level, 1 to 3 the starting stocks, 4 a zero, 5 the language, 6 to 10 the
 * high-score names, 11 to 15 the scores and 16 to 20 the levels.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameMain extends Scene
{

    public static int menuItems[] = {
        0, 1, 2, 3, 4, 5, 6, 7, 23
    };
    public static int selectedRow = 3;
    public static int defaultSelection = 0;
    /**
     * Starting stocks, copied into ships, spreadCharges and heavyCharges at the start of every
     * session and written into records 1 to 3 when a fresh store is seeded.
     */
    public static int defaultShips = 5;
    public static int defaultSpreadCharges = 5;
    public static int defaultHeavyCharges = 3;
    public static MenuScreen menu;
    public static int loadingSteps;
    public static int loadingStep;
    public static int score;
    public static int level;
    public static int ships;
    public static int spreadCharges;
    public static int heavyCharges;
    /**
     * Set only while playLogo or showLogo runs, and set back to null afterwards, so render may
     * draw a logo only during those calls.
     */
    private static SpriteSheet logoImages;
    public static SpriteSheet systemSymbols;
    /**
     * Logo sheet frames that playLogo actually shows; every other frame is passed over without a
     * redraw or a pause.
     */
    private int logoFrames[] = {
        0, 1
    };
    private int state;
    private Scenery currentScreen;
    private int logoFrame;
    /**
     * Ends the menu loop in execute when true; it is cleared at the top of each pass and set by a
     * non-game menu choice or by the key handlers.
     */
    private boolean finished;
    /**
     * Parallel high-score tables of five entries each, with the best at index 0, kept in
     * descending score order by insertScore.
     */
    private String highScoreNames[];
    private int highScores[];
    private int highScoreLevels[];
    public static String playerName;
    private String defaultName = "MAY";
    /**
     * Option passed to chooseOption on the next pass: 6 at start, 0 after a session, and 4 when
     * that session entered a new high score.
     */
    private int menuState;
    public static String languageNames[] = {
        "Espa\361ol", "English"
    };
    public static String languagePrompts[] = {
        "Elija idioma:", "Select language:"
    };
    private int language;

    /**
     * initData must run before loadOptions: on a first run initRecords creates record 5, which
     * loadOptions then parses. initRecords may also prompt through menu, which is why menu is
     * created first.
     */
    public final void execute()
        throws Exception
    {
        active = true;
        menu = new MenuScreen();
        playLogo(1000);
        if(systemSymbols == null)
            systemSymbols = new SpriteSheet("systemSymbols.lmb");
        initData();
        loadOptions();
        state = 3;
        active = false;
        menuState = 6;
        do
        {
            finished = false;
            Util.startTimer();
            // The returned index picks the branch. 0 starts at level 0, 1 resumes from the level
            // stored in record 0, and anything else sets finished.
            int idx = menu.chooseOption(menuState);
            active = true;
            switch(idx)
            {
            case 0:
            case 1:
                active = false;
                if(idx == 0)
                {
                    level = 0;
                    ships = defaultShips;
                    spreadCharges = defaultSpreadCharges;
                    heavyCharges = defaultHeavyCharges;
                    score = 0;
                } else
                {
                    // Record 0 holds the level as decimal text; contents that are not a number
                    // make parseInt throw out of execute.
                    level = Integer.parseInt(new String(RecordStorage.readRecord(0)));
                    ships = defaultShips;
                    spreadCharges = defaultSpreadCharges;
                    heavyCharges = defaultHeavyCharges;
                    score = 0;
                }
                // Garbage is collected before the session screen is allocated, and again after it
                // is released.
                System.gc();
                currentScreen = new Scenery();
                currentScreen.run();
                active = false;
                currentScreen.releaseCache();
                currentScreen = null;
                // Reset before insertScore, which may change menuState to 4, so the next menu pass
                // reflects whether a high score was entered.
                menuState = 0;
                insertScore(score);
                // Writes all fifteen high-score slots after every session, whether or not
                // insertScore changed the tables.
                saveRecords();
                System.gc();
                break;

            default:
                finished = true;
                break;
            }
            active = true;
            Util.sleepRemaining(100);
            Util.playMidi("music", true);
        } while(!finished);
        Util.stopMusic();
        showLogo(1, 2000);
        releaseFonts();
    }

    /**
     * Index 0 loads the Spanish table and 1 the English one, in the same order as languageNames;
     * any other index leaves the current string table in place.
     */
    public static final void loadLanguage(int idx)
        throws Exception
    {
        switch(idx)
        {
        case 0:
            TextRenderer.loadStringTable("textosSp.str");
            break;

        case 1:
            TextRenderer.loadStringTable("textosEn.str");
            break;
        }
    }

    /**
     * Sets state to 2 so that refreshScreen draws the loading bar. The two advanceLoading calls
     * take loadingStep from 0 to 2, which matches the loadingSteps value set by initData.
     */
    public final void loadOptions()
        throws Exception
    {
        state = 2;
        language = Integer.parseInt(new String(RecordStorage.readRecord(5)));
        loadLanguage(language);
        advanceLoading();
        advanceLoading();
    }

    /**
     * Each call moves the loading bar one step, redraws it and then pauses for half a second.
     */
    public final void advanceLoading()
    {
        loadingStep++;
        refreshScreen();
        Util.sleep(500L);
    }

    /**
     * The score arrays must exist before loadRecords fills them; fontSmall is left as the current
     * font.
     */
    public final void initData()
        throws Exception
    {
        TextRenderer.loadFont("fontSmall");
        TextRenderer.loadFont("fontInterface");
        TextRenderer.selectFont("fontSmall");
        highScoreNames = new String[5];
        highScores = new int[5];
        highScoreLevels = new int[5];
        initRecords();
        loadRecords();
        loadingStep = 0;
        loadingSteps = 2;
    }

    public final void releaseFonts()
    {
        TextRenderer.releaseFont("fontSmall");
        TextRenderer.releaseFont("fontInterface");
        if(logoImages != null)
            logoImages = null;
    }

    /**
     * On an empty store it first asks for the language through menu option 15, and then appends 21
     * records in slot order. Each addRecord appends an empty record, and the writeRecord after it
     * fills that same record by its zero-based index.
     */
    private void initRecords()
        throws Exception
    {
        RecordStorage.openStore();
        if(RecordStorage.recordCount() == 0)
        {
            active = false;
            language = menu.chooseOption(15);
            active = true;
            level = 0;
            score = 0;
            ships = defaultShips;
            spreadCharges = defaultSpreadCharges;
            heavyCharges = defaultHeavyCharges;
            RecordStorage.addRecord("".getBytes());
            RecordStorage.writeRecord(0, Integer.toString(level).getBytes());
            RecordStorage.addRecord("".getBytes());
            RecordStorage.writeRecord(1, Integer.toString(defaultShips).getBytes());
            RecordStorage.addRecord("".getBytes());
            RecordStorage.writeRecord(2, Integer.toString(defaultSpreadCharges).getBytes());
            RecordStorage.addRecord("".getBytes());
            RecordStorage.writeRecord(3, Integer.toString(defaultHeavyCharges).getBytes());
            RecordStorage.addRecord("".getBytes());
            RecordStorage.writeRecord(4, Integer.toString(0).getBytes());
            RecordStorage.addRecord("".getBytes());
            RecordStorage.writeRecord(5, Integer.toString(language).getBytes());
            for(int idx = 0; idx < 5; idx++)
            {
                RecordStorage.addRecord("".getBytes());
                RecordStorage.writeRecord(6 + idx, defaultName.getBytes());
            }

            // 6 + idx runs over 11 to 15 here and over 16 to 20 in the next loop, which seeds the
            // score and level slots with 0.
            for(int idx = 5; idx < 10; idx++)
            {
                RecordStorage.addRecord("".getBytes());
                RecordStorage.writeRecord(6 + idx, Integer.toString(0).getBytes());
            }

            for(int idx = 10; idx < 15; idx++)
            {
                RecordStorage.addRecord("".getBytes());
                RecordStorage.writeRecord(6 + idx, Integer.toString(0).getBytes());
            }

        }
    }

    /**
     * Reads slots 6+i, 11+i and 16+i for each rank, matching the layout written by initRecords and
     * saveRecords.
     */
    private void loadRecords()
        throws Exception
    {
        for(int idx = 0; idx < 5; idx++)
        {
            highScoreNames[idx] = new String(RecordStorage.readRecord(6 + idx));
            highScores[idx] = Integer.parseInt(new String(RecordStorage.readRecord(11 + idx)));
            highScoreLevels[idx] = Integer.parseInt(new String(RecordStorage.readRecord(16 + idx)));
        }

    }

    /**
     * Only a score strictly above the lowest entry qualifies. It goes at the first rank whose
     * score it beats; lower entries shift down one place and the last is dropped. Example: scores
     * 50,40,30,20,10 and a new score of 35 gives idx 2, and the table becomes 50,40,35,30,20. An
     * equal score is placed below the existing entry.
     */
    private void insertScore(int newScore)
        throws Exception
    {
        if(newScore > highScores[highScores.length - 1])
        {
            for(int idx = 0; idx < 5; idx++)
            {
                if(newScore <= highScores[idx])
                    continue;
                for(int j = 4; j > idx; j--)
                {
                    highScores[j] = highScores[j - 1];
                    highScoreNames[j] = highScoreNames[j - 1];
                    highScoreLevels[j] = highScoreLevels[j - 1];
                }

                // Menu option 14 runs before playerName is read, and the name is stored right
                // after it returns.
                active = false;
                menu.chooseOption(14);
                active = true;
                highScoreNames[idx] = playerName;
                highScores[idx] = newScore;
                highScoreLevels[idx] = level;
                menuState = 4;
                break;
            }

        }
    }

    private void saveRecords()
        throws Exception
    {
        for(int idx = 0; idx < 5; idx++)
        {
            RecordStorage.writeRecord(6 + idx, highScoreNames[idx].getBytes());
            // 6 + idx + 5 and 6 + idx + 10 are the same slots that loadRecords reads as 11 + idx
            // and 16 + idx.
            RecordStorage.writeRecord(6 + idx + 5, Integer.toString(highScores[idx]).getBytes());
            RecordStorage.writeRecord(6 + idx + 10, Integer.toString(highScoreLevels[idx]).getBytes());
        }

    }

    /**
     * Walks every frame index in the logo sheet, but redraws and holds for frameMs only on the
     * indexes listed in logoFrames. execute passes 1000, so each listed frame stays up for one
     * second.
     */
    private void playLogo(int frameMs)
        throws Exception
    {
        logoImages = new SpriteSheet("logo.lmb");
        state = 1;
        logoFrame = 0;
        do
        {
            if(logoFrame >= logoImages.getFrameCount())
                break;
            for(int idx = 0; idx < logoFrames.length; idx++)
                if(logoFrame == logoFrames[idx])
                {
                    refreshScreen();
                    Util.sleep(frameMs);
                }

            logoFrame++;
        } while(true);
        logoImages = null;
    }

    /**
     * Reloads the logo sheet just to show a single frame for ms milliseconds, then drops it again.
     */
    private void showLogo(int frame, int ms)
        throws Exception
    {
        logoImages = new SpriteSheet("logo.lmb");
        state = 1;
        logoFrame = frame;
        refreshScreen();
        Util.sleep(ms);
        logoImages = null;
    }

    public final void render(Graphics g, boolean fullRedraw)
    {
        if(state == 2)
            MenuScreen.drawLoadingBar(g, loadingStep, loadingSteps, false);
        else
        if(state == 1)
        {
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
            // Draws the frame at the screen centre, over a white fill covering the whole canvas.
            logoImages.drawFrame(g, logoFrame, GameCanvas.halfWidth, GameCanvas.halfHeight, Graphics.HCENTER | Graphics.VCENTER, 0);
        }
    }

    /**
     * While state is nonzero, key codes -4 and -1 end the menu loop. Pressing the star key does
     * nothing; its action happens in onKeyReleased. state is 0 only before execute first sets it.
     */
    public final void onKeyPressed(int keyCode, int button)
    {
        if(state != 0)
        {
            switch(keyCode)
            {
            case -4: 
                finished = true;
                break;

            case -1: 
                finished = true;
                return;

            case Canvas.KEY_STAR:
                return;

            default:
                break;
            }
        }
    }

    public final void onKeyReleased(int keyCode, int button)
    {
        if(state != 0)
        {
            switch(keyCode)
            {
            case Canvas.KEY_STAR:
                finished = true;
                break;

            default:
                break;
            }
        }
    }
}
