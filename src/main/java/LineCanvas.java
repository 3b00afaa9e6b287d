/*
 * Runs the whole game on a fixed 128 by 128 screen: the player cuts lines across a cell grid while
 * balls bounce around, and closing a line against the wall fills the side without the main ball,
 * revealing a picture underneath. Almost all state is static and shared by every method. run
 * drives a timed loop in which tick calls update to advance the screen named by screenState, then
 * paint draws that screen. Key presses go from keyPressed to handleKey, which changes fields or
 * calls setState to enter another screen. During play, moveBalls and movePlayer work on mapGrid,
 * where 14 marks wall, and closing a line runs through startPath and walkStep to fillEnclosedArea;
 * settings and scores persist in a record store.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Screen, main loop and game rules in one class; the static fields are shared by all methods,
 * while fpsMs, frameMs and finished belong to the instance that run uses.
 */
public final class LineCanvas extends FullCanvas
{
    /**
     * Size of frontImage, set when the splash screen loads it; two copies drawn side by side at x
     * 0 and x frontWidth cover the bottom of the menu screens.
     */
    private static int frontWidth = 0;
    private static int frontHeight = 0;
    /**
     * Pixel sizes of the four border images and the status panel, measured in computeLayout and
     * used to place the play area between them.
     */
    public static int leftWidth = 0;
    public static int rightWidth = 0;
    public static int topHeight = 0;
    public static int bottomHeight = 0;
    public static int panelHeight = 0;
    // 0 left, 1 up, 2 right, 3 down, 4 fire, 2048 left soft key, 4096 right soft key
    public static int keyState = 0;
    /**
     * Language number, set from the language screen as menuSelection + 1, so 1 to 5 there; it
     * selects the text set, the property names read by loadAppProperties and a few HUD offsets.
     */
    public static int language = 1;
    /**
     * Seeded from the clock so ball start cells and bounce angles differ between runs; read only
     * through randomRange.
     */
    public static final Random random = new Random( System.currentTimeMillis() );
    /**
     * Gates both the step count in update and whether loseLife keeps the last life it took.
     */
    public static boolean livesAndTimeCount = true;
    // 100 * tan of 0, 15, 30, 45, 60 and 75 degrees
    public static int[] tangentTable = {
        0, 26, 57, 100, 173, 372
    };
    // 100 * sin of 0 to 90 degrees in steps of 15
    public static int[] sineTable = {
        0, 25, 50, 71, 87, 97, 100
    };
    /**
     * Counts update calls since the last reset; most screens time their steps against it, setState
     * and update reset it on screen changes, and paint itself can push it ahead through skipReveal
     * and skipTransition.
     */
    public static int frameCounter = 0;
    /**
     * Current screen; its value is the case used by setState, paint, update and handleKey, for
     * example 2 play, 3 main menu, 6 level list, 9 rewards, 17 pause and 18 to 20 the confirm
     * dialogs.
     */
    public static int screenState;
    /**
     * Row picked on the level list, from 0 up to maxLevel, or up to 6 once maxLevel is 7 because
     * the list has seven rows.
     */
    public static int menuCursor = 0;
    /**
     * True while the player stands on open ground drawing a line; movePlayer recomputes it every
     * play frame from the cell under the player.
     */
    public static boolean drawingPath = false;
    // cell where the player crossed a wall border, packed as x << 16 | y
    public static int crossPoint = 0;
    /**
     * pathPrevA, pathPrevB and pathPrevC are packed cells used by startPath and walkStep while
     * following the wall border: A the cell just left, C the current cell, B the candidate next
     * cell.
     */
    public static int pathPrevA = 0;
    public static int pathPrevB = 0;
    public static int pathPrevC = 0;
    /**
     * Corners of the polygon that startPath builds and fillEnclosedArea fills: the turns found
     * along the wall border followed by the drawn line's corners; it holds 500 entries at most.
     */
    public static int[] pathPoints = new int[500];
    /**
     * Index of the last used entry of pathPoints rather than a count: -1 when empty, so loops run
     * while i <= pathCount.
     */
    public static int pathCount = 0;
    /**
     * Set by startPath when ball 0 lies outside the traced polygon, the only case in which that
     * polygon is filled.
     */
    public static boolean mainBallOutside = false;
    /**
     * Cells turned to wall by fills in this level; fillCount * 100 / gridArea is the percent
     * shown, and 75 ends the level.
     */
    public static int fillCount = 0;
    /**
     * Play frames used in this level out of a budget of 800; movePlayer ends the round when it is
     * spent, and the time bar and time bonus use what is left.
     */
    public static int stepsTaken = 0;
    /**
     * True while the main ball pulses: it then holds still, flashes diamond outlines and, through
     * hitsPath, costs a life when a line comes within its reach.
     */
    public static boolean blinking = false;
    /**
     * When true, moveBalls adds no velocity, so every ball keeps its cell apart from bounces.
     */
    public static boolean frozen = false;
    /**
     * introPhase shows the level card before play and resultPhase the level-end or lost-round
     * screen; while either is set, no ball or player moves.
     */
    public static boolean introPhase = false;
    public static boolean resultPhase = false;
    /**
     * Step of the rewards screen: 0 for the first five frames, then 1 while the reward values
     * appear.
     */
    public static int stage = 0;
    // the confirm dialogs' choice: 0 yes, 1 no
    public static int confirmChoice = 0;
    /**
     * Set when a level is entered from the main menu or the level list; the intro then lasts 30
     * frames and skips the long reveal.
     */
    public static boolean shortIntro = false;
    /**
     * False once the last life is gone; picks the lost message over the full level picture in the
     * result phase and sends the round to finishRound instead of the rewards.
     */
    public static boolean stillAlive = true;
    public static boolean soundOn = true;
    /**
     * Taken from the level's last levelData value; when false, moveBalls leaves blinking as
     * loadLevel set it, false.
     */
    public static boolean bigBallBlinks = true;
    /**
     * Hides the player sprite while the lost-life effect plays; drawEffects, or any frame
     * divisible by 8 in movePlayer, shows it again.
     */
    public static boolean playerHidden = false;
    /**
     * Frame of the last left or right turn that added a corner; during play a key acts only once
     * frameCounter has moved past it, and -1 lets any key act.
     */
    public static int lastMoveTick = -1;
    /**
     * scrollOffset is the first shown line of the help or about text and maxScroll the largest
     * value it may take, totalLines - visibleLines; for short text maxScroll goes below 0 and no
     * down arrow shows.
     */
    public static int scrollOffset = 0;
    public static int totalLines = 1;
    public static int visibleLines = 0;
    public static int maxScroll = 1;
    /**
     * Set when the step budget runs out, so the result message uses the time-up text instead of
     * the lost text.
     */
    public static boolean timeUp = false;
    /**
     * Shared score table; the high score screen, the reset dialog and finishRound load, change and
     * save it through recordStore.
     */
    public static ScoreTable scoreTable = new ScoreTable( 2,
            new String[]{
                "a ", "a", "a", "a", "a", "q ", "2"
            }, "UTF-8" );
    /**
     * Opened on first use by storeSettings; record 1 holds the settings bytes and the score table
     * is saved in the same store.
     */
    public static RecordStore recordStore = null;
    // effects, two ints each: life << 24 | type << 8 | bonus, then x << 16 | y
    public static int[] effectData = null;
    /**
     * Live effects; each takes two ints of effectData, so the 40-int array made by loadLevel holds
     * 20.
     */
    public static int effectCount = 0;
    // two ints per ball: position x << 16 | y, then velocity x << 16 | y
    public static int[] ballPositions;
    /**
     * Regular balls in ballPositions, the main ball included, so the enemies are indices 1 to
     * ballCount - 1.
     */
    public static int ballCount = 0;
    /**
     * Enemies of the first kind are indices 1 to firstKindBalls and the second kind follows;
     * drawing rows, speeds and vanish effects use this split.
     */
    public static int firstKindBalls = 0;
    /**
     * Extra balls stored after the regular ones in ballPositions; loadLevel sets this to 0 before
     * setupBalls sizes the array.
     */
    public static int spawnedBalls = 0;
    /**
     * True while moveBalls handles ball 0, so isBlocked tests the larger square and
     * adjustDirection picks a new random angle.
     */
    public static boolean movingMainBall = false;
    // [0] player position, [1] player velocity, [2..pathSize] corners of the drawn path
    public static int[] pathBuffer = new int[500];
    /**
     * Index of the last corner in pathBuffer; 2 means the line has only its first corner, the wall
     * cell it left from.
     */
    public static int pathSize = 2;
    /**
     * Highlighted row of the main menu (0 to menuCount - 1) and of the language list (0 to 4);
     * setState resets it when either opens.
     */
    public static int menuSelection = 0;
    /**
     * Highest level reached as stored in record 1; raised at each level end and capped at 7 there.
     * Levels below it are unlocked in the level list and gallery.
     */
    public static int maxLevel;
    /**
     * Cells newly turned to wall during one fill, later replaced by the score that fill earns.
     */
    public static int gainedScore = 0;
    public static Image playerImage;
    /**
     * Off-screen picture of the play area: the front picture with the revealed parts of levelImage
     * drawn over it; made once by loadLevel and reused for every level.
     */
    public static Image mapImage;
    public static Graphics mapGraphics;
    /**
     * Picture of the current level or gallery page, drawn through clips into mapImage as areas
     * fill; set to null between screens to free memory, and drawn only when not null.
     */
    public static Image levelImage;
    public static Image leftPanel;
    public static Image rightPanel;
    public static Image topPanel;
    public static Image bottomPanel;
    public static Image panelImage;
    public static Image blobImage;
    public static Image ballSprite;
    public static Image dialogLeft;
    public static Image dialogRight;
    public static Image frontImage;
    public static Image splashImage;
    public static Image titleImage;
    public static Image captionImage;
    public static Image menuBar;
    public static Image explosionImage;
    public static Image logoImage;
    /**
     * Gallery page, 0 to 6; only pages below maxLevel show their level picture.
     */
    public static int galleryPage = 0;
    /**
     * Rewards of the last level: [0] time bonus, [1] area bonus, [2] bonus for enemies removed,
     * [3] their sum; filled when the rewards screen opens.
     */
    public static int[] rewards = new int[4];
    public static int currentLevel = 0;
    /**
     * Spare lives: the HUD shows livesLeft + 1 blocks and the round ends when loseLife takes it
     * below 0.
     */
    public static int livesLeft = 4;
    public static int totalScore = 0;
    /**
     * Scratch values shared by moveBalls, movePlayer and adjustDirection: probe is the current
     * cell, next the intended cell and vel the velocity, all in grid cells.
     */
    public static int probeX = 0;
    public static int probeY = 0;
    public static int nextX = 0;
    public static int nextY = 0;
    public static int velX = 0;
    public static int velY = 0;
    /**
     * Bounding box of pathPoints, set by fillEnclosedArea to limit its scan.
     */
    public static int minX = 0;
    public static int minY = 0;
    public static int maxX = 0;
    public static int maxY = 0;
    /**
     * Sign pairs for x and y, one pair per quadrant: (1, 1), (-1, 1), (-1, -1), (1, -1);
     * setupBalls hands them out in turn.
     */
    public static final int[] directions = {
        1, 1, -1, 1, -1, -1, 1, -1
    };
    /**
     * Sizes of the confirm dialog centred on (64, 64) and of its choice highlight.
     */
    public static int dialogW = 0;
    public static int dialogH = 0;
    public static int choiceW = 0;
    public static int choiceH = 0;
    public static int dialogTextY = 0;
    public static int dialogTextX = 0;
    /**
     * Main menu rows: 8 at start, lowered by one in loadAppProperties when there is no buy entry.
     */
    public static int menuCount = 8;
    /**
     * Rows drawn by the scrolling main and language menus; row (visibleItems - 1) / 2, the middle
     * one, is highlighted.
     */
    public static int visibleItems = 3;
    /**
     * Main menu labels built in initObjects; index 2 is the sound toggle, rebuilt each time sound
     * is switched.
     */
    public static String[] menuItems = null;
    /**
     * Top of the first menu row: below the title and caption images plus 16 pixels once
     * computeMenuLayout has run.
     */
    public static int menuTop = 55;
    /**
     * Height of one menu bar, half of the menuBar image, whose lower half is the highlighted bar.
     */
    public static int itemH = 15;
    public static int itemSpacing = 18;
    public static int itemPad = 4;
    /**
     * Height of the title and caption images; the text screens start below it.
     */
    public static int headerHeight = 0;
    public static int textBottom = 0;
    public static int titleY = 0;
    public static int valueX = 64;
    public static int rowTop = 0;
    public static int rowGap = 0;
    public static int textLeft = 0;
    public static int textWidth = 0;
    public static int textTop = 0;
    public static int lineHeight = 0;
    public static int textHeight = 0;
    public static int levelListTitleY = 0;
    public static int levelListTop = 0;
    public static int labelX = 0;
    public static int valueTextX = 0;
    public static int rowH = 0;
    public static int introTitleY = 0;
    public static int introTextY = 0;
    public static int ballX = 0;
    public static int ballY = 0;
    public static int ballStep = 0;
    public static int introTextWidth = 0;
    public static int messageY = 0;
    public static int resultX = 0;
    public static int resultStartY = 0;
    public static int resultStep = 0;
    public static int resultValueX = 0;
    public static int footerY = 0;
    public static int scrollBand = 0;
    public static int sidePanelBottom = 0;
    /**
     * Top-left pixel of the play area, just inside the left and top borders.
     */
    public static int offsetX = 0;
    public static int offsetY = 0;
    /**
     * Play area size in pixels; one grid cell covers 2 by 2 pixels.
     */
    public static int mapWidth = 0;
    public static int mapHeight = 0;
    /**
     * Grid size in cells, including three wall cells on each side.
     */
    public static int gridW = 0;
    public static int gridH = 0;
    /**
     * Open cells counted for percentages: gridW * gridH taken before the wall cells are added in
     * computeLayout.
     */
    public static int gridArea = 0;
    /**
     * Pixel offset of grid cell (0, 0), applied through translate: 6 pixels, the width of three
     * wall cells, so the left and top wall cells fall outside the map image.
     */
    public static int shiftX = 0;
    public static int shiftY = 0;
    // grid cells; a cell holding 14 is wall or filled area
    public static int[] mapGrid;
    public static int shownSpare = 0;
    // six values per level: count of first kind of balls, their speed,
    // count of second kind of balls, their speed, main ball speed, blinking flag
    public static int[] levelData = {
        0, 0, 0, 0, 2, 0,
        0, 0, 0, 0, 4, 0,
        1, 3, 0, 0, 2, 0,
        2, 2, 0, 0, 3, 0,
        2, 3, 0, 0, 3, 0,
        1, 3, 1, 3, 2, 1,
        1, 4, 1, 4, 2, 1,
        1, 4, 1, 4, 3, 1,
        1, 4, 2, 3, 2, 1,
        1, 4, 2, 4, 3, 1
    };
    /**
     * Set when leaving is confirmed; the logo screen then ends in exitGame.
     */
    public static boolean exiting = false;
    /**
     * Buy link and label read for the current language by loadAppProperties; buyLabel replaces
     * menu item 6 when present.
     */
    public static String buyUrl = "";
    public static String buyLabel = null;
    /**
     * hasExitItem offers the link on the closing logo screen; hasMenuItem adds a buy entry to the
     * main menu.
     */
    public static boolean hasExitItem = false;
    public static boolean hasMenuItem = false;
    /**
     * Turned on by left, fire, right on the help or about screen; afterwards the left soft key in
     * play runs a fill, and every fill counts 5000 extra cells.
     */
    public static boolean cheatUnlocked = false;
    public static int cheatStep = 0;
    /**
     * Pause menu row, 1 to 4: resume, sound, help and quit.
     */
    public static int menuSel = 1;
    /**
     * Set when help opens from pause, so its right soft key returns to pause instead of the main
     * menu.
     */
    public static boolean helpFromPause = false;
    public static int maxScrollLines = 0;
    /**
     * fpsMs keeps the rate passed to setFps; frameMs is the frame time in milliseconds that run
     * aims for.
     */
    public int fpsMs;
    public int frameMs;
    /**
     * Ends the run loop once set.
     */
    public boolean finished;
    /**
     * Width of one of the three frames placed side by side in playerImage.
     */
    public static int spriteW = 0;
    public static int spriteH = 14;
    /**
     * Main ball size in pixels, the full height of ballSprite; smallBallSize is half of it and is
     * used for the enemies.
     */
    public static int ballSize = 0;
    public static int smallBallSize = 0;
    /**
     * Ball sizes in grid cells, half their pixel sizes; used for wall and line contact.
     */
    public static int smallBallCells = 0;
    public static int ballCells = 0;
    /**
     * Reach of the main ball's pulse in cells, set equal to ballCells.
     */
    public static int pulseRadius = 0;
    /**
     * Offsets that line the front image and level picture up with the shifted grid.
     */
    public static int panelX = 0;
    public static int panelY = 0;
    public static int levelDx = 0;
    public static int levelDy = 0;
    /**
     * HUD positions, derived from the blob image in computeLayout.
     */
    public static int livesX = 0;
    public static int livesY = 0;
    public static int lifeX = 0;
    public static int lifeY = 0;
    public static int lifeW = 0;
    public static int lifeH = 0;
    public static int lifeStep = 0;
    public static int timeLabelX = 0;
    public static int timeLabelY = 0;
    public static int timeX = 0;
    public static int timeY = 0;
    public static int timeW = 0;
    public static int timeH = 0;
    public static int areaX = 0;
    public static int areaY = 0;
    public static int percentX = 0;
    public static int percentY = 0;
    public static int scoreX = 0;
    public static int scoreY = 0;
    public static int scoreTextX = 0;
    public static int scoreTextY = 0;
    /**
     * Text renderers built in initObjects with different styles; smallFont is also rebuilt when
     * the language screen opens.
     */
    public static TextRenderer smallFont;
    public static TextRenderer mediumFont;
    public static TextRenderer largeFont;
    public static TextRenderer normalFont;
    public static TextRenderer dimFont;
    public static TextRenderer titleFont;
    public static TextRenderer bodyFont;
    public static TextRenderer labelFont;

    static
    {
        Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );
    }

    /**
     * -100 matches no key, so held-key highlights on the menu arrows switch off; it is also what a
     * later unmapped key passes on to handleKey.
     */
    public final void keyReleased( int keyCode )
    {
        keyState = -100;
    }

    /**
     * Maps a key to keyState and hands it to handleKey. Soft keys act at once; digits 2, 4, 5, 6
     * and 8 are mapped first, then any game action the platform reports for the key replaces that
     * value. A key matching neither keeps keyState as it was, -100 after a release.
     */
    public final void keyPressed( int keyCode )
    {
        switch ( keyCode )
        {
            case -7:
                keyState = 4096;
                handleKey( keyState );
                return;
            case -6:
                keyState = 2048;
                handleKey( keyState );
                return;
            case Canvas.KEY_NUM2:
                keyState = 1;
                break;
            case Canvas.KEY_NUM4:
                keyState = 0;
                break;
            case Canvas.KEY_NUM5:
                keyState = 4;
                break;
            case Canvas.KEY_NUM6:
                keyState = 2;
                break;
            case Canvas.KEY_NUM8:
                keyState = 3;
                break;
            default:
                break;
        }
        switch ( getGameAction( keyCode ) )
        {
            case Canvas.UP:
                keyState = 1;
                break;
            case Canvas.LEFT:
                keyState = 0;
                break;
            case Canvas.RIGHT:
                keyState = 2;
                break;
            case Canvas.DOWN:
                keyState = 3;
                break;
            case Canvas.FIRE:
                keyState = 4;
                break;
            default:
                break;
        }
        handleKey( keyState );
    }

    /**
     * Sets the frame rate, loads every sound, then opens the logo screen; the later screens follow
     * from update.
     */
    public final void initGame()
    {
        setFullScreenMode( true );
        // In setFps, 5500 gives a frame time of 1000000 / 5500 = 181 ms, about 5.5 frames a
        // second.
        setFps( 5500 );
        frameCounter = 0;
        for ( int i = 0; i < SoundPlayer.sounds.length; i++ )
        {
            SoundPlayer.load( i );
        }
        // Two spare lives, shown as three blocks.
        livesLeft = 2;
        setState( 21 );
    }

    // the "Are you sure?" dialog with yes and no
    public static final void drawConfirm( Graphics g )
    {
        // Outer frame, then an inner fill 2 pixels smaller on each side.
        g.setColor( 9636823 );
        g.fillRect( 64 - dialogW / 2, 64 - dialogH / 2, dialogW, dialogH );
        g.setColor( 1055297 );
        g.fillRect( 64 - dialogW / 2 + 2, 64 - dialogH / 2 + 2, dialogW - 4, dialogH - 4 );
        smallFont.drawString( g, Strings.texts[44], dialogTextX, dialogTextY, Graphics.TOP | Graphics.HCENTER );
        g.setColor( 9636823 );
        // Highlight under the chosen row, starting 4 pixels above it: choice 0 is the row 14
        // pixels below the question, choice 1 the row 28 pixels below.
        g.fillRect( dialogTextX - choiceW / 2, dialogTextY + 14 * ( 1 + confirmChoice ) - 4, choiceW, choiceH );
        smallFont.drawString( g, Strings.texts[45], dialogTextX, dialogTextY + 14, Graphics.TOP | Graphics.HCENTER );
        smallFont.drawString( g, Strings.texts[46], dialogTextX, dialogTextY + 28, Graphics.TOP | Graphics.HCENTER );
        // The 9-pixel strip behind the soft key labels: black on the reset-scores dialog, the
        // front picture otherwise.
        g.setClip( 0, 119, 128, 9 );
        if ( screenState == 20 )
        {
            g.setColor( 0 );
            g.fillRect( 0, 0, 128, 128 );
        }
        else
        {
            g.drawImage( frontImage, 0, 128, Graphics.BOTTOM | Graphics.LEFT );
            g.drawImage( frontImage, frontWidth, 128, Graphics.BOTTOM | Graphics.LEFT );
        }
        drawSoftKey( g, 0, Strings.texts[4] );
        drawSoftKey( g, 1, Strings.texts[5] );
    }

    /**
     * Draws the lives, time, area and score panels with their labels and values.
     */
    public static final void drawHud( Graphics g )
    {
        g.setClip( 0, 0, 128, 128 );
        g.drawImage( blobImage, livesX, livesY + 5, Graphics.TOP | Graphics.HCENTER );
        g.drawImage( blobImage, timeLabelX, timeLabelY + 5, Graphics.TOP | Graphics.HCENTER );
        g.drawImage( blobImage, areaX, areaY + 5, Graphics.TOP | Graphics.HCENTER );
        g.drawImage( blobImage, scoreX, scoreY + 5, Graphics.TOP | Graphics.HCENTER );
        labelFont.drawString( g, Strings.texts[3], livesX, livesY, Graphics.TOP | Graphics.HCENTER );
        labelFont.drawString( g, Strings.texts[7], timeLabelX, timeLabelY, Graphics.TOP | Graphics.HCENTER );
        labelFont.drawString( g, Strings.texts[8], areaX, areaY, Graphics.TOP | Graphics.HCENTER );
        labelFont.drawString( g, Strings.texts[9], scoreX, scoreY, Graphics.TOP | Graphics.HCENTER );
        g.setColor( 16754432 );
        // i runs to livesLeft inclusive, so 2 spare lives show 3 blocks.
        for ( int i = 0; i <= livesLeft; i++ )
        {
            g.fillRect( lifeX + i * lifeStep, lifeY, lifeW, lifeH );
        }
        // The bar shrinks with steps taken. Example: stepsTaken 400 of 800 gives half of timeW.
        g.fillRect( timeX, timeY, ( 800 - stepsTaken ) * timeW / 800, timeH );
        // Percent filled uses integer division: 1100 of 2200 cells shows 50%.
        mediumFont.drawString( g, totalScore + "", scoreTextX, scoreTextY, Graphics.TOP | Graphics.HCENTER );
        mediumFont.drawString( g, fillCount * 100 / gridArea + "%", percentX, percentY,
                Graphics.TOP | Graphics.HCENTER );
    }

    public static final void drawSoftKey( Graphics g, int x, String label )
    {
        // Column 0 is the left soft key label, any other value the right one; both sit on the
        // bottom line.
        if ( x == 0 )
        {
            smallFont.drawString( g, label, 2, 130, Graphics.BOTTOM | Graphics.LEFT );
            return;
        }
        smallFont.drawString( g, label, 126, 130, Graphics.BOTTOM | Graphics.RIGHT );
    }

    /**
     * Draws the four frame images round the play area and the status panel above the soft key
     * strip.
     */
    public static final void drawBorders( Graphics g )
    {
        g.setClip( 0, 0, 128, 128 );
        g.drawImage( leftPanel, 0, sidePanelBottom, Graphics.BOTTOM | Graphics.LEFT );
        g.drawImage( rightPanel, 128 - rightWidth, sidePanelBottom, Graphics.BOTTOM | Graphics.LEFT );
        g.drawImage( bottomPanel, 0, offsetY + mapHeight, Graphics.TOP | Graphics.LEFT );
        g.drawImage( topPanel, 0, 0, Graphics.TOP | Graphics.LEFT );
        g.drawImage( panelImage, 0, 128 - panelHeight - 9, Graphics.TOP | Graphics.LEFT );
    }

    /**
     * Menu backdrop: a filled band above the two front pictures, then the title at the top centre.
     */
    public static final void drawBackground( Graphics g )
    {
        g.setClip( 0, 0, 128, 128 );
        g.setColor( 2555904 );
        g.fillRect( 0, 0, 128, 128 - frontHeight + 1 );
        g.drawImage( frontImage, 0, 128, Graphics.BOTTOM | Graphics.LEFT );
        g.drawImage( frontImage, frontWidth, 128, Graphics.BOTTOM | Graphics.LEFT );
        g.drawImage( titleImage, 64, 0, Graphics.TOP | Graphics.HCENTER );
    }

    /**
     * Backdrop for the text screens: black with the title on top.
     */
    public static final void drawPlainBackground( Graphics g )
    {
        g.setClip( 0, 0, 128, 128 );
        g.setColor( 2555904 );
        g.fillRect( 0, 0, 128, 128 - frontHeight + 1 );
        g.setColor( 0 );
        g.fillRect( 0, 0, 128, 128 );
        g.drawImage( titleImage, 64, 0, Graphics.TOP | Graphics.HCENTER );
    }

    /**
     * Shows the selected item in the middle row with its neighbours above and below, wrapping at
     * both ends, plus up and down arrows that turn white while their key is held.
     */
    public static final void drawMainMenu( Graphics g )
    {
        drawBackground( g );
        for ( int i = 0; i < visibleItems; i++ )
        {
            // The clip keeps only the upper half of menuBar, the plain bar.
            g.setClip( 0, menuTop + i * itemSpacing, 128, itemH );
            g.drawImage( menuBar, 64, menuTop + i * itemSpacing, Graphics.TOP | Graphics.HCENTER );
            // the middle bar uses the highlighted half of the image
            if ( i == ( visibleItems - 1 ) / 2 )
            {
                g.setClip( 0, menuTop + i * itemSpacing, 128, itemH );
                // Drawing itemH pixels higher under the same clip shows the image's lower half,
                // the highlighted bar.
                g.drawImage( menuBar, 64, menuTop + i * itemSpacing - itemH, Graphics.TOP | Graphics.HCENTER );
            }
        }
        g.setClip( 0, 0, 128, 128 );
        // Top row shows the item before the selection; at selection 0 it wraps to the last item,
        // menuCount - 1.
        if ( menuSelection == 1 )
            smallFont.drawString( g, menuItems[0], 64, menuTop + 0 * itemSpacing + itemPad,
                    Graphics.TOP | Graphics.HCENTER );
        else if ( menuSelection == 0 )
            smallFont.drawString( g, menuItems[menuSelection + menuCount - 1], 64, menuTop + 0 * itemSpacing + itemPad,
                    Graphics.TOP | Graphics.HCENTER );
        else
            smallFont.drawString( g, menuItems[menuSelection - 1], 64, menuTop + 0 * itemSpacing + itemPad,
                    Graphics.TOP | Graphics.HCENTER );
        smallFont.drawString( g, menuItems[menuSelection], 64, menuTop + 1 * itemSpacing + itemPad,
                Graphics.TOP | Graphics.HCENTER );
        // Bottom row shows the item after the selection; at the last item it wraps to item 0.
        if ( menuSelection + 2 == menuCount )
            smallFont.drawString( g, menuItems[menuSelection + 1], 64, menuTop + 2 * itemSpacing + itemPad,
                    Graphics.TOP | Graphics.HCENTER );
        else if ( menuSelection + 1 == menuCount )
            smallFont.drawString( g, menuItems[0], 64, menuTop + 2 * itemSpacing + itemPad,
                    Graphics.TOP | Graphics.HCENTER );
        else
            smallFont.drawString( g, menuItems[menuSelection + 1], 64, menuTop + 2 * itemSpacing + itemPad,
                    Graphics.TOP | Graphics.HCENTER );
        g.setColor( 12594477 );
        // Down arrow: a dark triangle 2 pixels lower forms a shadow under the coloured one; line i
        // is 2i + 1 pixels wide.
        for ( int i = 0; i < 6; i++ )
        {
            g.drawLine( 64 - i, menuTop + visibleItems * itemSpacing + 7 - i,
                    64 + i, menuTop + visibleItems * itemSpacing + 7 - i );
        }
        // keyState stays 3 while down is held and becomes -100 on release.
        if ( keyState == 3 )
            g.setColor( 16777215 );
        else
            g.setColor( 16770048 );
        for ( int i = 0; i < 6; i++ )
        {
            g.drawLine( 64 - i, menuTop + visibleItems * itemSpacing + 5 - i,
                    64 + i, menuTop + visibleItems * itemSpacing + 5 - i );
        }
        g.setColor( 12594477 );
        // Up arrow shadow: only its two widest lines stick out below the coloured triangle drawn
        // next.
        for ( int i = 4; i < 6; i++ )
        {
            g.drawLine( 64 - i, menuTop - 11 + 2 + i, 64 + i, menuTop - 11 + 2 + i );
        }
        if ( keyState == 1 )
            g.setColor( 16777215 );
        else
            g.setColor( 16770048 );
        for ( int i = 0; i < 6; i++ )
        {
            g.drawLine( 64 - i, menuTop - 11 + i, 64 + i, menuTop - 11 + i );
        }
        drawSoftKey( g, 0, Strings.texts[4] );
        drawSoftKey( g, 1, Strings.texts[53] );
    }

    /**
     * The menu's down arrow, placed near the bottom of the screen for the scrolling text.
     */
    private static void drawDownArrow( Graphics g )
    {
        g.setColor( 12594477 );
        for ( int i = 0; i < 6; i++ )
        {
            g.drawLine( 64 - i, 125 - i, 64 + i, 125 - i );
        }
        if ( keyState == 3 )
            g.setColor( 16777215 );
        else
            g.setColor( 16770048 );
        for ( int i = 0; i < 6; i++ )
        {
            g.drawLine( 64 - i, 123 - i, 64 + i, 123 - i );
        }
    }

    /**
     * Up arrow placed just under the header of the text screens.
     */
    private static void drawUpArrow( Graphics g )
    {
        g.setColor( 12594477 );
        for ( int i = 4; i < 6; i++ )
        {
            g.drawLine( 64 - i, headerHeight - 8 + 2 + i, 64 + i, headerHeight - 8 + 2 + i );
        }
        if ( keyState == 1 )
            g.setColor( 16777215 );
        else
            g.setColor( 16770048 );
        for ( int i = 0; i < 6; i++ )
        {
            g.drawLine( 64 - i, headerHeight - 8 + i, 64 + i, headerHeight - 8 + i );
        }
    }

    /**
     * Draws the screen named by screenState. Play draws the map picture, enemies, borders, line,
     * player, effects and HUD, then any intro or result layer over them; the other cases draw
     * menus, dialogs and text screens. Some cases move frameCounter through skipReveal and
     * skipTransition.
     */
    public final void paint( Graphics g )
    {
        switch ( screenState )
        {
            case 1:
                return;
            case 2:
                // Clears the soft key strip, then draws the map picture holding all revealed
                // parts.
                g.setClip( 0, 0, 128, 128 );
                g.setColor( 0 );
                g.fillRect( 0, 119, 128, 9 );
                g.drawImage( mapImage, offsetX, offsetY, Graphics.TOP | Graphics.LEFT );
                if ( !introPhase && !resultPhase )
                {
                    drawSoftKey( g, 1, Strings.texts[48] );
                    // Ball and player positions are grid cells; with this translate, cell (x, y)
                    // lands on pixel (2x + offsetX - shiftX, 2y + offsetY - shiftY).
                    g.translate( -shiftX, -shiftY );
                    // Clipping to the ball's box lets only one frame of the sprite strip show; the
                    // strip is shifted left to choose the frame.
                    g.setClip( ( ballPositions[0] >> 16 & 0xffff ) * 2 + offsetX,
                            ( ballPositions[0] & 0xffff ) * 2 + offsetY, ballSize, ballSize );
                    // Main ball frames start 6 small-ball widths into the strip and cycle through
                    // 4 frames of ballSize; while blinking the first frame is held.
                    g.drawImage( ballSprite, ( ballPositions[0] >> 16 & 0xffff ) * 2 + offsetX - 6 * smallBallSize
                            - ( blinking ? 0 : frameCounter % 4 ) * ballSize,
                            ( ballPositions[0] & 0xffff ) * 2 + offsetY, Graphics.TOP | Graphics.LEFT );
                    g.setClip( 0, 0, 128, 128 );
                    // Diamond pulse on every other frame while blinking.
                    if ( blinking && ( frameCounter & 1 ) == 0 )
                    {
                        drawSparkle( g, ( ballPositions[0] >> 16 & 0xffff ) * 2 + ballSize / 2 + offsetX,
                                ( ballPositions[0] & 0xffff ) * 2 + ballSize / 2 + offsetY );
                    }
                    try
                    {
                        // Enemies 1 to ballCount - 1 cycle three frames; first-kind enemies use
                        // the top row of the strip, the rest the row below.
                        for ( int i = 2; i < 2 * ballCount; i += 2 )
                        {
                            g.setClip( ( ballPositions[i] >> 16 & 0xffff ) * 2 + offsetX,
                                    ( ballPositions[i] & 0xffff ) * 2 + offsetY, smallBallSize, smallBallSize );
                            g.drawImage( ballSprite,
                                    ( ballPositions[i] >> 16 & 0xffff ) * 2 + offsetX - smallBallSize * ( frameCounter % 3 ),
                                    ( ballPositions[i] & 0xffff ) * 2 - smallBallSize * ( i / 2 <= firstKindBalls ? 0 : 1 )
                                            + offsetY, Graphics.TOP | Graphics.LEFT );
                        }
                    }
                    catch ( Exception ex )
                    {
                    }
                    g.setClip( 0, 0, 128, 128 );
                    g.translate( shiftX, shiftY );
                }
                // Borders go on top of the map, covering anything at its edges.
                drawBorders( g );
                if ( !introPhase && !resultPhase )
                {
                    g.translate( -shiftX, -shiftY );
                    // The line and player are drawn after the borders, in the shifted grid space.
                    drawPath( g );
                    if ( !drawingPath )
                    {
                        if ( !playerHidden )
                        {
                            // On the wall the player shows its three-frame animation, 2 pixels
                            // lower than while drawing.
                            g.setClip( ( pathBuffer[0] >> 16 & 0xffff ) * 2 + 1 + offsetX - spriteW / 2,
                                    ( pathBuffer[0] & 0xffff ) * 2 - playerImage.getHeight() / 2 + 1 + offsetY + 2,
                                    spriteW, spriteH );
                            g.drawImage( playerImage, ( pathBuffer[0] >> 16 & 0xffff ) * 2 + 1 + offsetX - spriteW / 2
                                    - frameCounter % 3 * spriteW,
                                    ( pathBuffer[0] & 0xffff ) * 2 - playerImage.getHeight() / 2 + 1 + offsetY + 2,
                                    Graphics.TOP | Graphics.LEFT );
                        }
                    }
                    else
                    {
                        // While drawing, only the first frame shows.
                        g.setClip( ( pathBuffer[0] >> 16 & 0xffff ) * 2 + 1 + offsetX - spriteW / 2,
                                ( pathBuffer[0] & 0xffff ) * 2 - playerImage.getHeight() / 2 + 1 + offsetY,
                                spriteW, spriteH );
                        g.drawImage( playerImage, ( pathBuffer[0] >> 16 & 0xffff ) * 2 + 1 + offsetX - spriteW / 2,
                                ( pathBuffer[0] & 0xffff ) * 2 - playerImage.getHeight() / 2 + 1 + offsetY,
                                Graphics.TOP | Graphics.LEFT );
                    }
                    g.setClip( 0, 0, 128, 128 );
                    drawEffects( g );
                    g.translate( shiftX, shiftY );
                }
                drawHud( g );
                // Long intro: the first phases run through skipReveal and skipTransition, which
                // push frameCounter to 45, then the level card shows.
                if ( introPhase && !shortIntro )
                {
                    if ( frameCounter < 16 )
                    {
                        drawResults( g, false );
                        skipReveal( g, 0, 15 );
                    }
                    else if ( frameCounter >= 16 && frameCounter < 46 )
                    {
                        skipTransition( g, 16, 30 );
                    }
                    else if ( frameCounter >= 46 )
                    {
                        g.setClip( 0, 0, 128, 128 );
                        g.drawImage( frontImage, offsetX + panelX, offsetY + panelY, Graphics.TOP | Graphics.LEFT );
                        drawBorders( g );
                        drawHud( g );
                        // Level card: title with level number, one sample of each ball kind
                        // present with its count, and the level's text.
                        bodyFont.drawString( g, Strings.texts[33] + "  " + ( currentLevel + 1 ), 64, introTitleY,
                                Graphics.TOP | Graphics.HCENTER );
                        for ( int i = 0; i < 3; i++ )
                        {
                            // The main ball is always listed; the second and third samples only
                            // when the level has enemies of that kind.
                            if ( i == 0 || i == 1 && levelData[6 * currentLevel] > 0
                                    || i == 2 && levelData[6 * currentLevel + 2] > 0 )
                            {
                                g.setClip( ballX + i * ballStep, ballY + ( i > 0 ? 7 : 0 ),
                                        i == 0 ? ballSize : smallBallSize, i == 0 ? ballSize : smallBallSize );
                                // The main ball sample starts 10 small-ball widths into the strip;
                                // the second-kind sample sits one row down.
                                g.drawImage( ballSprite, ballX + i * ballStep - ( i == 0 ? 10 * smallBallSize : 0 ),
                                        ballY + ( i > 0 ? 7 : 0 ) - ( i == 2 ? smallBallSize : 0 ),
                                        Graphics.TOP | Graphics.LEFT );
                                g.setClip( 0, 0, 128, 128 );
                                if ( i > 0 )
                                {
                                    smallFont.drawString( g, "X " + levelData[6 * currentLevel + ( i == 1 ? 0 : 2 )],
                                            ballX + i * ballStep - ( i == 0 ? 10 * smallBallSize : 0 ) + smallBallSize + 6,
                                            ballY + ( i > 0 ? 7 : 0 ) + 2, Graphics.TOP | Graphics.LEFT );
                                }
                                else if ( i == 0 )
                                {
                                    smallFont.drawString( g, "X 1", ballX + ballSize + 4, ballY + 10 - 1,
                                            Graphics.TOP | Graphics.LEFT );
                                }
                            }
                        }
                        g.setClip( 0, 0, 128, 128 );
                        smallFont.drawWrapped( g, Strings.texts[17 + currentLevel], 64, introTextY, introTextWidth,
                                Graphics.TOP | Graphics.HCENTER );
                        g.setClip( 0, 119, 128, 9 );
                        largeFont.drawString( g, Strings.texts[50], 64, footerY, Graphics.BOTTOM | Graphics.HCENTER );
                    }
                }
                else if ( introPhase && shortIntro )
                {
                    // Short intro: the same card for the first 30 frames, after which update
                    // starts play.
                    g.setClip( 0, 0, 128, 128 );
                    g.drawImage( frontImage, offsetX + panelX, offsetY + panelY, Graphics.TOP | Graphics.LEFT );
                    drawBorders( g );
                    drawHud( g );
                    if ( frameCounter <= 30 )
                    {
                        bodyFont.drawString( g, Strings.texts[33] + "  " + ( currentLevel + 1 ), 64, introTitleY,
                                Graphics.TOP | Graphics.HCENTER );
                        for ( int i = 0; i < 3; i++ )
                        {
                            if ( i == 0 || i == 1 && levelData[6 * currentLevel] > 0
                                    || i == 2 && levelData[6 * currentLevel + 2] > 0 )
                            {
                                g.setClip( ballX + i * ballStep, ballY + ( i > 0 ? 7 : 0 ),
                                        i == 0 ? ballSize : smallBallSize, i == 0 ? ballSize : smallBallSize );
                                g.drawImage( ballSprite, ballX + i * ballStep - ( i == 0 ? 10 * smallBallSize : 0 ),
                                        ballY + ( i > 0 ? 7 : 0 ) - ( i == 2 ? smallBallSize : 0 ),
                                        Graphics.TOP | Graphics.LEFT );
                                g.setClip( 0, 0, 128, 128 );
                                if ( i > 0 )
                                {
                                    smallFont.drawString( g, "X " + levelData[6 * currentLevel + ( i == 1 ? 0 : 2 )],
                                            ballX + i * ballStep - ( i == 0 ? 10 * smallBallSize : 0 ) + smallBallSize + 6,
                                            ballY + ( i > 0 ? 7 : 0 ) + 2, Graphics.TOP | Graphics.LEFT );
                                }
                                else
                                {
                                    smallFont.drawString( g, "X 1", ballX + ballSize + 4, ballY + 10 - 1,
                                            Graphics.TOP | Graphics.LEFT );
                                }
                            }
                        }
                        g.setClip( 0, 0, 128, 128 );
                        smallFont.drawWrapped( g, Strings.texts[17 + currentLevel], 64, introTextY, introTextWidth,
                                Graphics.TOP | Graphics.HCENTER );
                        g.setClip( 0, 119, 128, 9 );
                        largeFont.drawString( g, Strings.texts[50], 64, footerY, Graphics.BOTTOM | Graphics.HCENTER );
                    }
                }
                // Result timeline: up to frame 15 the message; when alive, frames 16 to 40 show
                // the whole level picture; when lost, frames 16 to 30 repeat the message and later
                // frames show the two dialog images.
                if ( resultPhase )
                {
                    if ( frameCounter <= 15 )
                    {
                        if ( stillAlive )
                            bodyFont.drawString( g, Strings.texts[55], 64, messageY, Graphics.TOP | Graphics.HCENTER );
                        else
                            bodyFont.drawString( g, timeUp ? Strings.texts[56] : Strings.texts[1], 64, messageY,
                                    Graphics.TOP | Graphics.HCENTER );
                    }
                    if ( frameCounter > 15 && frameCounter <= 40 && stillAlive )
                    {
                        g.translate( -shiftX, -shiftY );
                        if ( levelImage != null )
                            g.drawImage( levelImage, offsetX + levelDx, offsetY + levelDy, Graphics.TOP | Graphics.LEFT );
                        g.translate( shiftX, shiftY );
                        drawBorders( g );
                        drawHud( g );
                    }
                    if ( frameCounter > 15 && frameCounter <= 30 && !stillAlive )
                    {
                        bodyFont.drawString( g, timeUp ? Strings.texts[56] : Strings.texts[1], 64, messageY,
                                Graphics.TOP | Graphics.HCENTER );
                        g.setClip( 0, 0, 128, 128 );
                        skipReveal( g, 15, 15 );
                    }
                    if ( frameCounter > 30 && !stillAlive )
                    {
                        g.drawImage( dialogLeft, 0, 0, Graphics.TOP | Graphics.LEFT );
                        g.drawImage( dialogRight, 128, 0, Graphics.TOP | Graphics.RIGHT );
                        return;
                    }
                }
                break;
            case 3:
                drawMainMenu( g );
                return;
            // Transition into the menu: the menu is drawn and skipTransition moves frameCounter 29
            // ahead.
            case 4:
                if ( frameCounter <= 30 )
                {
                    drawMainMenu( g );
                    skipTransition( g, 1, 30 );
                    return;
                }
                break;
            // Plain message screen; update returns to the menu after 20 frames and any key does so
            // sooner.
            case 5:
                g.setColor( 0 );
                g.fillRect( 0, 0, 128, 128 );
                g.setColor( 16777215 );
                g.drawString( Strings.texts[2], 64, 64, Graphics.TOP | Graphics.HCENTER );
                return;
            // Level list on a black panel: unlocked levels show their names, the next one a
            // selectable question mark, later ones a dim question mark; the cursor row uses the
            // large font.
            case 6:
                g.setClip( 0, 0, 128, 128 );
                g.setColor( 0 );
                g.fillRect( 0, 0, 128, 128 );
                g.setColor( 16777215 );
                g.drawImage( frontImage, offsetX + panelX, offsetY + panelY, Graphics.TOP | Graphics.LEFT );
                g.setColor( 0 );
                g.fillRect( offsetX + panelX, offsetY + panelY, frontWidth, frontHeight );
                drawBorders( g );
                drawHud( g );
                drawSoftKey( g, 0, Strings.texts[4] );
                drawSoftKey( g, 1, Strings.texts[5] );
                bodyFont.drawString( g, Strings.texts[54], 64, levelListTitleY, Graphics.TOP | Graphics.HCENTER );
                g.setClip( 0, 0, 128, 128 );
                for ( int i = 0; i < 7; i++ )
                {
                    if ( i < maxLevel )
                    {
                        if ( i == menuCursor )
                            drawNumberedItem( g, largeFont, i, Strings.texts[24 + i] );
                        else
                            drawNumberedItem( g, normalFont, i, Strings.texts[24 + i] );
                    }
                    else if ( i == maxLevel )
                    {
                        if ( i == menuCursor )
                            drawNumberedItem( g, largeFont, i, "?" );
                        else
                            drawNumberedItem( g, normalFont, i, "?" );
                    }
                    else
                    {
                        drawNumberedItem( g, dimFont, i, "?" );
                    }
                }
                break;
            // Rewards screen: stage 0 only shows the board, stage 1 adds the reward lines.
            case 9:
                g.setClip( 0, 0, 128, 128 );
                g.drawImage( frontImage, offsetX + panelX, offsetY + panelY, Graphics.TOP | Graphics.LEFT );
                if ( stage == 0 )
                {
                    drawBorders( g );
                    drawHud( g );
                    return;
                }
                if ( stage == 1 )
                {
                    drawResults( g, true );
                    return;
                }
                break;
            // Splash picture on a filled background.
            case 10:
                g.setClip( 0, 0, 128, 128 );
                g.setColor( 0 );
                g.fillRect( 0, 0, 128, 128 );
                g.setColor( 9700628 );
                g.fillRect( 0, 0, 128, 128 );
                g.drawImage( splashImage, 64, 0, Graphics.TOP | Graphics.HCENTER );
                return;
            // Help (11) or about (12): wrapped text clipped below the header and moved up by
            // scrollOffset whole lines, with arrows when more text lies above or below.
            case 11:
            case 12:
                drawPlainBackground( g );
                g.setClip( 0, headerHeight + 2, 128, textBottom - headerHeight - 2 );
                if ( screenState == 12 )
                {
                    smallFont.drawScrolled( g,
                            smallFont.prepareText( Strings.texts[13] + " " + lineMidlet.aboutInfo ),
                            textLeft, textTop, textWidth, textHeight, scrollOffset * smallFont.lineHeight(),
                            Graphics.TOP | Graphics.LEFT );
                }
                else
                {
                    smallFont.drawScrolled( g, smallFont.prepareText( Strings.texts[14] ), textLeft, textTop, textWidth,
                            textHeight, scrollOffset * smallFont.lineHeight(), Graphics.TOP | Graphics.LEFT );
                }
                g.setClip( 0, 0, 128, 128 );
                g.setColor( 9636823 );
                drawSoftKey( g, 1, Strings.texts[5] );
                if ( scrollOffset > 0 )
                {
                    drawUpArrow( g );
                }
                if ( scrollOffset < maxScroll )
                {
                    drawDownArrow( g );
                    return;
                }
                break;
            // End-of-game text over the front picture.
            case 13:
                g.drawImage( frontImage, offsetX + panelX, offsetY + panelY, Graphics.TOP | Graphics.LEFT );
                drawBorders( g );
                drawHud( g );
                smallFont.drawString( g, Strings.texts[10], 64, offsetY + 5, Graphics.TOP | Graphics.HCENTER );
                smallFont.drawWrapped( g, Strings.texts[11], 64, offsetY + 16, 104, Graphics.TOP | Graphics.HCENTER );
                return;
            // High score screen: five ranks with their scores; the left soft key asks to reset
            // them.
            case 14:
                drawPlainBackground( g );
                smallFont.drawString( g, Strings.texts[0], 64, titleY, Graphics.TOP | Graphics.HCENTER );
                for ( int i = 0; i < 5; i++ )
                {
                    smallFont.drawString( g, ( i + 1 ) + "", valueX - 24, rowTop + rowGap * i,
                            Graphics.TOP | Graphics.LEFT );
                    smallFont.drawString( g, "" + ScoreTable.scores[i], valueX, rowTop + rowGap * i,
                            Graphics.TOP | Graphics.LEFT );
                }
                drawSoftKey( g, 0, Strings.texts[43] );
                drawSoftKey( g, 1, Strings.texts[5] );
                return;
            // Loading bar grows (frameCounter - 1) * 128 / 20 pixels and is full once past frame
            // 17, with the player sprite at its end; frame 11 gives 10 * 128 / 20 = 64 pixels.
            case 16:
                g.setClip( 0, 0, 128, 128 );
                g.setColor( 0 );
                g.fillRect( 0, 0, 128, 128 );
                g.setColor( 15693823 );
                g.fillRect( 0, 64, frameCounter > 17 ? 128 : ( frameCounter - 1 ) * 128 / 20, 2 );
                g.setClip( ( frameCounter > 17 ? 128 : ( frameCounter - 1 ) * 128 / 20 ) - spriteW / 2, 64 - spriteW / 2,
                        spriteW, spriteW );
                g.drawImage( playerImage, ( frameCounter > 17 ? 128 : ( frameCounter - 1 ) * 128 / 20 ) - spriteW / 2,
                        64 - spriteW / 2, Graphics.TOP | Graphics.LEFT );
                return;
            // Pause menu with four rows; menuTop is moved up 10 pixels for drawing and put back
            // afterwards, because the main menu reads the same field.
            case 17:
                drawBackground( g );
                menuTop -= 10;
                for ( int i = 0; i < 4; i++ )
                {
                    g.setClip( 0, menuTop + i * itemSpacing, 128, itemH );
                    g.drawImage( menuBar, 64, menuTop + i * itemSpacing, Graphics.TOP | Graphics.HCENTER );
                }
                // Highlighted half of the bar on row menuSel, which counts from 1.
                g.setClip( 0, menuTop + ( menuSel - 1 ) * itemSpacing, 128, itemH );
                g.drawImage( menuBar, 64, menuTop + ( menuSel - 1 ) * itemSpacing - itemH, Graphics.TOP | Graphics.HCENTER );
                g.setClip( 0, 0, 128, 128 );
                smallFont.drawString( g, Strings.texts[49], 64, menuTop + itemPad, Graphics.TOP | Graphics.HCENTER );
                smallFont.drawString( g, Strings.texts[37] + " " + Strings.texts[15 + ( soundOn ? 0 : 1 )],
                        64, menuTop + itemSpacing + itemPad, Graphics.TOP | Graphics.HCENTER );
                smallFont.drawString( g, Strings.texts[39], 64, menuTop + itemSpacing * 2 + itemPad,
                        Graphics.TOP | Graphics.HCENTER );
                smallFont.drawString( g, Strings.texts[57], 64, menuTop + itemSpacing * 3 + itemPad,
                        Graphics.TOP | Graphics.HCENTER );
                menuTop += 10;
                drawSoftKey( g, 0, Strings.texts[4] );
                drawSoftKey( g, 1, Strings.texts[5] );
                return;
            // The three confirm dialogs share one drawing; only the strip behind the soft keys
            // differs.
            case 18:
            case 19:
            case 20:
                drawConfirm( g );
                return;
            // Logo on white; while leaving, two notice lines are added and, with the exit offer
            // on, both soft key labels.
            case 21:
                g.setColor( 16777215 );
                g.setClip( 0, 0, 128, 128 );
                g.fillRect( 0, 0, 128, 128 );
                g.drawImage( logoImage, 64, 64, Graphics.VCENTER | Graphics.HCENTER );
                if ( exiting )
                {
                    g.setColor( 0 );
                    titleFont.drawString( g, "(c)2009 Sample Games", 64, 7, Graphics.TOP | Graphics.HCENTER );
                    titleFont.drawString( g, "www.samplegames.example", 64, 112, Graphics.TOP | Graphics.HCENTER );
                    if ( hasExitItem )
                    {
                        titleFont.drawString( g, Strings.texts[41], 2, 130, Graphics.BOTTOM | Graphics.LEFT );
                        titleFont.drawString( g, Strings.texts[53].toLowerCase(), 126, 130,
                                Graphics.BOTTOM | Graphics.RIGHT );
                        return;
                    }
                }
                break;
            // Language list: the same three-row scroller as the main menu over five names, with
            // the hint for the selection on the left soft key.
            case 22:
                drawBackground( g );
                for ( int i = 0; i < visibleItems; i++ )
                {
                    g.setClip( 0, menuTop + i * itemSpacing, 128, itemH );
                    g.drawImage( menuBar, 64, menuTop + i * itemSpacing, Graphics.TOP | Graphics.HCENTER );
                    if ( i == ( visibleItems - 1 ) / 2 )
                    {
                        g.setClip( 0, menuTop + i * itemSpacing, 128, itemH );
                        g.drawImage( menuBar, 64, menuTop + i * itemSpacing - itemH, Graphics.TOP | Graphics.HCENTER );
                    }
                }
                g.setClip( 0, 0, 128, 128 );
                if ( menuSelection == 1 )
                    smallFont.drawString( g, Strings.languageNames[0], 64, menuTop + 0 * itemSpacing + itemPad,
                            Graphics.TOP | Graphics.HCENTER );
                else if ( menuSelection == 0 )
                    smallFont.drawString( g, Strings.languageNames[4], 64, menuTop + 0 * itemSpacing + itemPad,
                            Graphics.TOP | Graphics.HCENTER );
                else
                    smallFont.drawString( g, Strings.languageNames[menuSelection - 1], 64,
                            menuTop + 0 * itemSpacing + itemPad, Graphics.TOP | Graphics.HCENTER );
                smallFont.drawString( g, Strings.languageNames[menuSelection], 64, menuTop + 1 * itemSpacing + itemPad,
                        Graphics.TOP | Graphics.HCENTER );
                // With five names, selection 3 shows name 4 below it and selection 4 wraps to name
                // 0.
                if ( menuSelection + 1 == 4 )
                    smallFont.drawString( g, Strings.languageNames[4], 64, menuTop + 2 * itemSpacing + itemPad,
                            Graphics.TOP | Graphics.HCENTER );
                else if ( menuSelection == 4 )
                    smallFont.drawString( g, Strings.languageNames[0], 64, menuTop + 2 * itemSpacing + itemPad,
                            Graphics.TOP | Graphics.HCENTER );
                else
                    smallFont.drawString( g, Strings.languageNames[menuSelection + 1], 64,
                            menuTop + 2 * itemSpacing + itemPad, Graphics.TOP | Graphics.HCENTER );
                g.setColor( 12594477 );
                for ( int i = 0; i < 6; i++ )
                {
                    g.drawLine( 64 - i, menuTop + visibleItems * itemSpacing + 7 - i,
                            64 + i, menuTop + visibleItems * itemSpacing + 7 - i );
                }
                if ( keyState == 3 )
                    g.setColor( 16777215 );
                else
                    g.setColor( 16770048 );
                for ( int i = 0; i < 6; i++ )
                {
                    g.drawLine( 64 - i, menuTop + visibleItems * itemSpacing + 5 - i,
                            64 + i, menuTop + visibleItems * itemSpacing + 5 - i );
                }
                g.setColor( 12594477 );
                for ( int i = 4; i < 6; i++ )
                {
                    g.drawLine( 64 - i, menuTop - 11 + 2 + i, 64 + i, menuTop - 11 + 2 + i );
                }
                if ( keyState == 1 )
                    g.setColor( 16777215 );
                else
                    g.setColor( 16770048 );
                for ( int i = 0; i < 6; i++ )
                {
                    g.drawLine( 64 - i, menuTop - 11 + i, 64 + i, menuTop - 11 + i );
                }
                drawSoftKey( g, 0, Strings.languageHints[menuSelection] );
                break;
            // Buy screen: message and question, with yes and no on the soft keys.
            case 23:
                drawPlainBackground( g );
                smallFont.drawString( g, Strings.texts[52], 64, 63, Graphics.TOP | Graphics.HCENTER );
                smallFont.drawString( g, Strings.texts[44], 64, 87, Graphics.TOP | Graphics.HCENTER );
                drawSoftKey( g, 0, Strings.texts[45] );
                drawSoftKey( g, 1, Strings.texts[46] );
                return;
            // Gallery: the page's level picture, or the front picture for a locked page, inside
            // the borders and moved down by scrollBand, between two bands of squares, with page
            // arrows.
            case 24:
                g.setClip( 0, 0, 128, 128 );
                g.setColor( 0 );
                g.fillRect( 0, 0, 128, 128 );
                g.setColor( 16777215 );
                g.fillRect( 0, 0, 128, scrollBand );
                g.setClip( 0, scrollBand + offsetY + mapHeight + bottomHeight - 1, 128, scrollBand );
                g.drawImage( panelImage, 0, scrollBand + offsetY + mapHeight + bottomHeight - 1,
                        Graphics.TOP | Graphics.LEFT );
                g.setClip( 0, 0, 128, 128 );
                g.setColor( 0 );
                // Nine squares 13 pixels apart on each band.
                for ( int i = 0; i < 9; i++ )
                {
                    g.fillRect( 6 + i * 13, scrollBand / 2, 6, 6 );
                    g.fillRect( 6 + i * 13, 111 - scrollBand, 6, 6 );
                }
                g.setClip( offsetX, offsetY + scrollBand, mapWidth, mapHeight );
                if ( galleryPage < maxLevel )
                {
                    if ( levelImage != null )
                        g.drawImage( levelImage, offsetX, offsetY + scrollBand, Graphics.TOP | Graphics.LEFT );
                    g.setClip( 0, 0, 128, 128 );
                    smallFont.drawString( g, ( galleryPage + 1 ) + ". " + Strings.texts[24 + galleryPage], 64, 111,
                            Graphics.TOP | Graphics.HCENTER );
                }
                else
                {
                    g.drawImage( frontImage, offsetX, offsetY + scrollBand, Graphics.TOP | Graphics.LEFT );
                    g.setClip( 0, 0, 128, 128 );
                    smallFont.drawString( g, ( galleryPage + 1 ) + ". ???", 64, 111, Graphics.TOP | Graphics.HCENTER );
                }
                g.setClip( 0, scrollBand, 128, mapHeight + offsetY + bottomHeight );
                g.drawImage( leftPanel, 0, sidePanelBottom + scrollBand, Graphics.BOTTOM | Graphics.LEFT );
                g.drawImage( rightPanel, 128, sidePanelBottom + scrollBand, Graphics.BOTTOM | Graphics.RIGHT );
                g.drawImage( topPanel, 0, scrollBand, Graphics.TOP | Graphics.LEFT );
                g.drawImage( bottomPanel, 0, offsetY + mapHeight + scrollBand - 1, Graphics.TOP | Graphics.LEFT );
                g.setClip( 0, 0, 128, 128 );
                // An arrow shows when a page exists in that direction, within pages 0 to 6.
                if ( galleryPage < 6 )
                    smallFont.drawString( g, ">", 123, 112, Graphics.TOP | Graphics.RIGHT );
                if ( galleryPage > 0 )
                    smallFont.drawString( g, "<", 5, 112, Graphics.TOP | Graphics.LEFT );
                drawSoftKey( g, 1, Strings.texts[5] );
                return;
            default:
                break;
        }
    }

    /**
     * One frame: update advances the state, then repaint and serviceRepaints draw it before
     * returning, so each paint sees the state of the update just run.
     */
    public final void tick( long currentTime )
    {
        update( getWidth(), getHeight() );
        repaint();
        serviceRepaints();
    }

    /**
     * Called when the canvas is hidden: active play switches to pause with the first row chosen,
     * and music stops.
     */
    public final void hideNotify()
    {
        if ( screenState == 2 && !introPhase && !resultPhase )
        {
            // pause on interrupt
            setState( 17 );
            menuSel = 1;
        }
        SoundPlayer.playTrack( -1 );
    }

    /**
     * Redraws at once when the canvas is shown again.
     */
    public final void showNotify()
    {
        repaint();
        serviceRepaints();
    }

    /**
     * Row i of the level list: the number right-aligned at labelX, the text left-aligned 8 pixels
     * further on, rows rowH apart.
     */
    public static final void drawNumberedItem( Graphics g, TextRenderer font, int i, String value )
    {
        font.drawString( g, ( i + 1 ) + ".", labelX, levelListTop + i * rowH, Graphics.TOP | Graphics.RIGHT );
        font.drawString( g, value, valueTextX, levelListTop + i * rowH, Graphics.TOP | Graphics.LEFT );
    }

    /**
     * fps counts thousandths of a frame per second: frameMs = 1000000 / fps, so 5500 gives 181 ms;
     * 0 gives 0, and a negative value gives 10 while run skips ticking.
     */
    public final void setFps( int fps )
    {
        fpsMs = fps;
        frameMs = fps >= 0 ? ( fps != 0 ? 1000000 / fps : 0 ) : 10;
    }

    /**
     * Names without a leading slash are looked up under /res/; a failed load prints the name and
     * returns null, so callers have to cope with null.
     */
    public static final Image loadImage( String url )
    {
        if ( url.charAt( 0 ) != '/' )
            url = "/res/" + url;
        try
        {
            return Image.createImage( url );
        }
        catch ( Exception ex )
        {
            System.out.println( "error loading image: " + url );
            return null;
        }
    }

    /**
     * Main loop: starts the game, shows the canvas, then ticks until finished is set, sleeping so
     * that each cycle lasts about frameMs.
     */
    public final void run( Display display, int width, int height )
    {
        initGame();
        display.setCurrent( this );
        long cycleStartTime = System.currentTimeMillis();
        while ( !finished )
        {
            // A negative rate from setFps stops ticking while the loop keeps running.
            if ( fpsMs >= 0 )
            {
                tick( cycleStartTime );
            }
            // frame limiting
            long currentTime = System.currentTimeMillis();
            // Time left in this frame, cut to the range 0 to frameMs; with frameMs 181 and a tick
            // lasting 60 ms, 121 ms remain.
            int sleepTime = frameMs - (int) ( currentTime - cycleStartTime );
            if ( sleepTime < 0 )
            {
                sleepTime = 0;
            }
            else if ( sleepTime > frameMs )
            {
                sleepTime = frameMs;
            }
            // The next cycle is measured from when this sleep should end, so oversleeping shortens
            // the next sleep.
            cycleStartTime = currentTime + sleepTime;
            // Sleeps in 50 ms slices; 121 ms becomes 50, 50 and 21.
            for ( ; sleepTime > 50; sleepTime -= 50 )
            {
                sleepMs( 50 );
            }
            sleepMs( sleepTime );
        }
    }

    /**
     * Stops music and asks the platform to open buyUrl, then ends the application whether or not
     * the request succeeded.
     */
    public static final void openUrl()
    {
        try
        {
            SoundPlayer.playTrack( -1 );
            lineMidlet.instance.platformRequest( buyUrl );
        }
        catch ( Exception ex )
        {
            ex.printStackTrace();
        }
        lineMidlet.instance.notifyDestroyed();
    }

    /**
     * Reads the buy link and label for the current language from the application properties. A
     * link longer than 10 characters counts as present; the setup property then turns on the menu
     * entry when it contains "menu" and the exit offer when it contains "exit". Without the menu
     * entry menuCount drops by one. A missing property is null from getAppProperty, and the
     * exception that follows is caught and treated as no link.
     */
    public static final void loadAppProperties()
    {
        try
        {
            switch ( language )
            {
                case 1:
                    buyUrl = lineMidlet.instance.getAppProperty( "C2M-URL-en-GB" );
                    buyLabel = lineMidlet.instance.getAppProperty( "C2M-Label-en-GB" );
                    break;
                case 2:
                    buyUrl = lineMidlet.instance.getAppProperty( "C2M-URL-fr-FR" );
                    buyLabel = lineMidlet.instance.getAppProperty( "C2M-Label-fr-FR" );
                    break;
                case 3:
                    buyUrl = lineMidlet.instance.getAppProperty( "C2M-URL-de-DE" );
                    buyLabel = lineMidlet.instance.getAppProperty( "C2M-Label-de-DE" );
                    break;
                case 4:
                    buyUrl = lineMidlet.instance.getAppProperty( "C2M-URL-it-IT" );
                    buyLabel = lineMidlet.instance.getAppProperty( "C2M-Label-it-IT" );
                    break;
                case 5:
                    buyUrl = lineMidlet.instance.getAppProperty( "C2M-URL-es-ES" );
                    buyLabel = lineMidlet.instance.getAppProperty( "C2M-Label-es-ES" );
                    break;
                case 6:
                    buyUrl = lineMidlet.instance.getAppProperty( "C2M-URL-cs-CZ" );
                    buyLabel = lineMidlet.instance.getAppProperty( "C2M-Label-cs-CZ" );
                    break;
                case 7:
                    buyUrl = lineMidlet.instance.getAppProperty( "C2M-URL-en-US" );
                    buyLabel = lineMidlet.instance.getAppProperty( "C2M-Label-en-US" );
                    break;
                default:
                    break;
            }
            // A language outside 1 to 7 leaves buyUrl empty, so this test fails.
            if ( buyUrl.length() > 10 )
            {
                String buySetup = lineMidlet.instance.getAppProperty( "C2M-BuySetup" ).toLowerCase();
                if ( buySetup.indexOf( "menu" ) >= 0 )
                {
                    hasMenuItem = true;
                }
                else
                {
                    hasMenuItem = false;
                    menuCount--;
                }
                if ( buySetup.indexOf( "exit" ) >= 0 )
                {
                    hasExitItem = true;
                }
                else
                {
                    hasExitItem = false;
                }
            }
            else
            {
                hasExitItem = false;
                hasMenuItem = false;
                menuCount--;
            }
        }
        catch ( Exception ex )
        {
            hasExitItem = false;
            hasMenuItem = false;
            menuCount--;
        }
    }

    /**
     * Loads one group of images per frame while the loading screen runs, for frameCounter 2 to 5,
     * so the loading bar keeps moving between loads.
     */
    public static final void loadImages()
    {
        switch ( frameCounter )
        {
            case 1:
                return;
            case 2:
                leftPanel = loadImage( "fl.png" );
                rightPanel = loadImage( "fr.png" );
                topPanel = loadImage( "ft.png" );
                bottomPanel = loadImage( "fb.png" );
                panelImage = loadImage( "panel.png" );
                System.gc();
                blobImage = loadImage( "blob.png" );
                return;
            case 3:
                ballSprite = loadImage( "e.png" );
                return;
            case 4:
                dialogLeft = loadImage( "dl.png" );
                dialogRight = loadImage( "dr.png" );
                return;
            case 5:
                explosionImage = loadImage( "p1.png" );
                break;
            default:
                break;
        }
    }

    /**
     * Builds fonts, loads the score table and builds texts and menu labels, one step per frame for
     * frameCounter 11 to 15; computeLayout later reads smallFont, so these steps have to come
     * first.
     */
    public static final void initObjects()
    {
        switch ( frameCounter )
        {
            case 11:
                smallFont = new TextRenderer( 0 );
                titleFont = new TextRenderer( 4 );
                bodyFont = new TextRenderer( 5 );
                labelFont = new TextRenderer( 7 );
                return;
            case 12:
                mediumFont = new TextRenderer( 3 );
                return;
            case 13:
                largeFont = new TextRenderer( 1 );
                normalFont = new TextRenderer( 0 );
                dimFont = new TextRenderer( 2 );
                return;
            case 14:
                scoreTable.init( lineMidlet.tableSource, lineMidlet.tableOption );
                try
                {
                    scoreTable.load( recordStore );
                    return;
                }
                catch ( RecordStoreException ex )
                {
                    return;
                }
            case 15:
                Strings.load( language );
                // With the buy entry: eight labels from text 35, item 6 replaced by buyLabel when
                // set. Without it: seven labels, the last taken from text 42, so text 41 is
                // skipped and item 6 is the exit entry.
                menuItems = new String[menuCount];
                if ( hasMenuItem )
                {
                    for ( int i = 0; i < menuCount; i++ )
                    {
                        menuItems[i] = Strings.texts[35 + i];
                        if ( i == 6 && buyLabel != null )
                            menuItems[i] = buyLabel;
                    }
                }
                else
                {
                    for ( int i = 0; i < menuCount; i++ )
                    {
                        if ( i + 1 == menuCount )
                            menuItems[i] = Strings.texts[35 + i + 1];
                        else
                            menuItems[i] = Strings.texts[35 + i];
                    }
                }
                // Sound row: text 37 followed by text 15 when sound is on or 16 when off.
                menuItems[2] = Strings.texts[37] + " " + Strings.texts[15 + ( soundOn ? 0 : 1 )];
                break;
            default:
                break;
        }
    }

    /**
     * Menu sizes from the loaded images; needs titleImage, captionImage, menuBar and playerImage,
     * which are loaded when the splash screen opens.
     */
    public static final void computeMenuLayout()
    {
        menuTop = titleImage.getHeight() + captionImage.getHeight() + 16;
        itemH = menuBar.getHeight() / 2;
        itemSpacing = itemH + 3;
        spriteW = playerImage.getWidth() / 3;
    }

    /**
     * Derives every layout value from the frame, panel, blob, ball and player images on the fixed
     * 128 by 128 screen, keeping a 9-pixel soft key strip at the bottom. Needs all those images
     * and smallFont, so it runs only once loading is done.
     */
    public static final void computeLayout()
    {
        leftWidth = leftPanel.getWidth();
        rightWidth = rightPanel.getWidth();
        topHeight = topPanel.getHeight();
        bottomHeight = bottomPanel.getHeight();
        panelHeight = panelImage.getHeight();
        offsetX = leftWidth;
        offsetY = topHeight;
        // Example: borders 6 pixels wide on each side give mapWidth 116, so gridW is 58 cells
        // before the wall cells are added.
        mapWidth = 128 - leftWidth - rightWidth;
        mapHeight = 128 - panelHeight - topHeight - bottomHeight - 9;
        // one grid cell covers 2x2 pixels
        gridW = mapWidth / 2;
        gridH = mapHeight / 2;
        // Two rows fewer than the pixel height allows; gridArea uses this reduced height.
        gridH -= 2;
        gridArea = gridW * gridH;
        shiftX = 6;
        shiftY = 6;
        panelX = -shiftX;
        panelY = -shiftY;
        levelDx = shiftX;
        levelDy = shiftY;
        // Three wall cells per side: 6 more columns, and 8 more rows, which also undo the 2
        // removed above.
        gridW += 6;
        gridH += 8;
        spriteW = playerImage.getWidth() / 3;
        spriteH = playerImage.getHeight();
        ballSize = ballSprite.getHeight();
        smallBallSize = ballSprite.getHeight() / 2;
        smallBallCells = smallBallSize / 2;
        ballCells = ballSize / 2;
        pulseRadius = ballCells;
        livesX = 32;
        livesY = 119 - panelHeight - 1;
        lifeX = livesX - ( blobImage.getWidth() - 8 ) / 2;
        lifeY = livesY + blobImage.getHeight() / 2 + 4;
        lifeW = blobImage.getWidth() / 4;
        lifeH = blobImage.getHeight() / 3;
        // Block width plus a third of the space left once three blocks and 4 pixels are taken from
        // the blob image's width.
        lifeStep = lifeW + ( blobImage.getWidth() - 4 - lifeW * 3 ) / 3;
        areaX = 96;
        areaY = livesY;
        percentX = areaX;
        percentY = areaY + blobImage.getHeight() / 2 + 4;
        timeLabelX = 25;
        timeLabelY = 119 - blobImage.getHeight() - blobImage.getHeight() / 3 - 1;
        timeX = timeLabelX - ( blobImage.getWidth() - 16 ) / 2;
        timeY = timeLabelY + blobImage.getHeight() / 2 + 4;
        timeW = blobImage.getWidth() - 16;
        timeH = blobImage.getHeight() / 3;
        scoreX = 103;
        scoreY = timeLabelY;
        scoreTextX = scoreX;
        scoreTextY = timeY;
        // Languages 3 and 5 move the score label, and 5 also the time label, by a few pixels.
        if ( language == 3 )
        {
            scoreX -= 7;
        }
        else if ( language == 5 )
        {
            scoreX -= 6;
            timeLabelX += 2;
        }
        messageY = mapHeight / 2;
        resultX = 64;
        resultValueX = 64;
        footerY = 130;
        resultStartY = offsetY + 1;
        resultStep = 17;
        scrollBand = panelHeight / 3;
        sidePanelBottom = 128 - panelHeight - bottomHeight - 9;
        headerHeight = titleImage.getHeight() + captionImage.getHeight();
        textBottom = 117;
        titleY = headerHeight + 4;
        rowTop = titleY + 8 + 3;
        rowGap = 10;
        dialogW = 104;
        dialogH = 48;
        choiceW = 50;
        choiceH = 12;
        // Question 5 pixels below the dialog's top, choices 14 and 28 pixels below that.
        dialogTextY = 64 - dialogH / 2 + 5;
        dialogTextX = 64;
        textLeft = 5;
        textWidth = 128 - textLeft * 2;
        textTop = headerHeight + 2;
        // Line height of the current smallFont, used when scrolling the help and about text.
        lineHeight = smallFont.lineHeight();
        textHeight = textBottom - headerHeight;
        levelListTitleY = offsetY + 1;
        levelListTop = levelListTitleY + 8 + 2;
        labelX = offsetX + 8;
        valueTextX = labelX + 8;
        rowH = 9;
        introTitleY = offsetY + 4;
        ballY = introTitleY + 8;
        introTextY = ballY + 24;
        ballX = offsetX * 2;
        ballStep = ballSize * 2;
        introTextWidth = 128 - leftWidth - rightWidth - 8;
    }

    /**
     * Enters a screen: sets screenState and whatever that screen needs first, such as resetting
     * frameCounter, loading images, computing rewards or saving. Any exception in a case is caught
     * here, and the rest of that case is skipped.
     */
    public static final void setState( int state )
    {
        try
        {
            switch ( state )
            {
                case 1:
                    drawingPath = true;
                    blinking = true;
                    break;
                case 2:
                    // The level is built before screenState changes, so the test below still sees
                    // the screen being left.
                    loadLevel( currentLevel );
                    // Entering from the level list or the main menu gives the short intro.
                    shortIntro = screenState == 6 || screenState == 3;
                    screenState = 2;
                    frameCounter = 0;
                    introPhase = true;
                    break;
                case 3:
                    screenState = 3;
                    // Back in the menu: lives reset and the level picture and effects are
                    // released.
                    menuSelection = 0;
                    livesLeft = 2;
                    levelImage = null;
                    effectData = null;
                    System.gc();
                    sleepMs( 1 );
                    if ( soundOn )
                        SoundPlayer.play( 0 );
                    break;
                case 4:
                    screenState = 4;
                    frameCounter = 0;
                    break;
                case 5:
                    frameCounter = 0;
                    screenState = 5;
                    break;
                case 6:
                    screenState = 6;
                    currentLevel = 0;
                    // With all seven levels reached there is no eighth row, so the cursor stops at
                    // 6.
                    if ( maxLevel == 7 )
                    {
                        menuCursor = 6;
                        break;
                    }
                    menuCursor = maxLevel;
                    break;
                case 7:
                    screenState = 7;
                    frameCounter = 0;
                    break;
                case 8:
                    screenState = 8;
                    frameCounter = 0;
                    break;
                case 9:
                    screenState = 9;
                    frameCounter = 0;
                    stage = 0;
                    try
                    {
                        // rewards[3] collects the sum. This screen opens after currentLevel was
                        // raised, so the level just played is currentLevel - 1.
                        rewards[3] = 0;
                        // The time bonus comes from the unused budget of 800 steps. Example:
                        // stepsTaken 300 gives (500 * 1000 / 5500 + 1) * 75 = (90 + 1) * 75 =
                        // 6825.
                        rewards[0] = ( ( 800 - stepsTaken ) * 1000 / 5500 + 1 ) * 15 * 5;
                        rewards[3] += rewards[0];
                        rewards[1] = scoreForPercent( fillCount * 100 / gridArea );
                        rewards[3] += rewards[1];
                        // Enemies removed: the level's two counts plus one for the main ball, less
                        // the remaining ballCount. A level with 2 and 0 enemies starts with
                        // ballCount 3; one removed leaves 2, so (2 + 0 - 2 + 1) * 2000 = 2000.
                        rewards[2] = ( levelData[6 * ( currentLevel - 1 ) + 2] + levelData[6 * ( currentLevel - 1 )]
                                - ballCount + 1 ) * 2000;
                        rewards[3] += rewards[2];
                        totalScore += rewards[3];
                    }
                    catch ( Exception ex )
                    {
                        ex.printStackTrace();
                    }
                    break;
                case 10:
                    screenState = 10;
                    frameCounter = 0;
                    // Images needed by the menus; if mi.png fails, createImage throws, the catch
                    // at the end ends this case and the images after it stay unloaded.
                    splashImage = loadImage( "splash.png" );
                    loadImage( "intro.png" );
                    captionImage = loadImage( "caption.png" );
                    titleImage = loadImage( "title.png" );
                    menuBar = Image.createImage( "/res/mi.png" );
                    frontImage = loadImage( "front.png" );
                    frontWidth = frontImage.getWidth();
                    frontHeight = frontImage.getHeight();
                    playerImage = loadImage( "p.png" );
                    System.gc();
                    break;
                case 11:
                    screenState = 11;
                    scrollOffset = 0;
                    System.gc();
                    sleepMs( 1 );
                    // The wrapped line count decides how far the text scrolls; 20 lines with 8
                    // visible give maxScroll 12.
                    maxScrollLines = smallFont.countLines( smallFont.prepareText( Strings.texts[14] ), textWidth );
                    System.gc();
                    sleepMs( 1 );
                    totalLines = maxScrollLines;
                    visibleLines = ( textBottom - headerHeight ) / lineHeight;
                    maxScroll = totalLines - visibleLines;
                    break;
                case 12:
                    screenState = 12;
                    scrollOffset = 0;
                    System.gc();
                    sleepMs( 1 );
                    maxScrollLines = smallFont.countLines(
                            smallFont.prepareText( Strings.texts[13] + " " + lineMidlet.aboutInfo ), textWidth );
                    System.gc();
                    sleepMs( 1 );
                    totalLines = maxScrollLines;
                    visibleLines = ( textBottom - headerHeight ) / lineHeight;
                    maxScroll = totalLines - visibleLines;
                    break;
                case 13:
                    System.gc();
                    sleepMs( 1 );
                    screenState = 13;
                    frameCounter = 0;
                    scrollOffset = 0;
                    break;
                case 14:
                    screenState = 14;
                    try
                    {
                        scoreTable.load( recordStore );
                    }
                    catch ( RecordStoreException ex )
                    {
                    }
                    break;
                case 15:
                    screenState = 15;
                    frameCounter = 0;
                    levelImage = null;
                    System.gc();
                    try
                    {
                        // Saves the score table and closes the store; update ends the application
                        // 30 frames later.
                        Thread.sleep( 100L );
                        scoreTable.save( recordStore, 1, null, null );
                        recordStore.closeRecordStore();
                    }
                    catch ( Exception ex )
                    {
                    }
                    break;
                case 16:
                    screenState = 16;
                    frameCounter = 0;
                    // Reads the stored level and sound setting (mode 1), creating the store on
                    // first run, then the buy properties.
                    storeSettings( 1 );
                    loadAppProperties();
                    break;
                case 17:
                    screenState = 17;
                    break;
                case 18:
                    // Dialogs open with choice 1, the no row.
                    confirmChoice = 1;
                    screenState = 18;
                    break;
                case 19:
                    confirmChoice = 1;
                    screenState = 19;
                    break;
                case 21:
                    screenState = 21;
                    frameCounter = 0;
                    try
                    {
                        logoImage = Image.createImage( "/c2mlogo.png" );
                    }
                    catch ( Exception ex )
                    {
                    }
                    break;
                case 22:
                    screenState = 22;
                    frameCounter = 0;
                    menuSelection = 0;
                    // A fresh renderer for drawing the language names.
                    smallFont = new TextRenderer( 0 );
                    break;
                case 23:
                    screenState = 23;
                    frameCounter = 0;
                    break;
                case 24:
                    screenState = 24;
                    galleryPage = 0;
                    try
                    {
                        levelImage = null;
                        System.gc();
                        // Page 0 shows the first level picture only when at least one level was
                        // reached; otherwise the front picture stands in.
                        if ( maxLevel > 0 )
                            levelImage = loadImage( ( galleryPage + 1 ) + ".png" );
                        else
                            levelImage = frontImage;
                        System.gc();
                        sleepMs( 10 );
                    }
                    catch ( Exception ex )
                    {
                    }
                    sleepMs( 100 );
                    break;
                default:
                    break;
            }
        }
        catch ( Exception ex )
        {
        }
    }

    /**
     * Advances one frame: frameCounter grows, then the current screen acts on its timers or,
     * during play, on the game. Play frames check for a cleared level, run the intro and result
     * timers, then move the balls and the player.
     */
    public static final void update( int width, int height )
    {
        frameCounter++;
        switch ( screenState )
        {
            case 1:
                return;
            case 2:
                // level complete once 75% of the area is filled
                if ( fillCount * 100 / gridArea >= 75 && effectCount == 0 && !resultPhase && !introPhase )
                {
                    // The condition above also waits for effectCount 0, so the last score text
                    // finishes before the result shows.
                    resultPhase = true;
                    // Saves, then raises the stored level. storeSettings(1) reloads maxLevel from
                    // the record; currentLevel is then set for a moment to the higher of the
                    // reached level, at most 7, and maxLevel, because storeSettings(0) writes from
                    // those two fields. currentLevel is restored afterwards.
                    storeSettings( 0 );
                    frameCounter = 0;
                    currentLevel++;
                    int reached = currentLevel;
                    if ( reached >= 7 )
                        reached = 7;
                    storeSettings( 1 );
                    int level = currentLevel;
                    currentLevel = max( reached, maxLevel );
                    storeSettings( 0 );
                    if ( maxLevel < currentLevel )
                        maxLevel = currentLevel;
                    currentLevel = level;
                    if ( soundOn )
                        SoundPlayer.play( 1 );
                    return;
                }
                // The long intro ends after frame 76 and the short one at frame 30; both clear the
                // fill and step counts.
                if ( introPhase && !shortIntro )
                {
                    if ( frameCounter == 31 )
                    {
                        fillCount = 0;
                        stepsTaken = 0;
                    }
                    else if ( frameCounter > 76 )
                    {
                        introPhase = false;
                        frameCounter = 0;
                        fillCount = 0;
                        stepsTaken = 0;
                    }
                }
                if ( introPhase && shortIntro && frameCounter >= 30 )
                {
                    introPhase = false;
                    frameCounter = 0;
                    fillCount = 0;
                    stepsTaken = 0;
                }
                // After 40 result frames a cleared level goes to the rewards and a lost round to
                // the score table.
                if ( resultPhase && frameCounter >= 40 )
                {
                    resultPhase = false;
                    if ( stillAlive )
                    {
                        setState( 9 );
                        return;
                    }
                    levelImage = null;
                    System.gc();
                    sleepMs( 1 );
                    finishRound();
                    return;
                }
                // In play the balls move before the player, so the player's checks see this
                // frame's ball cells.
                if ( !introPhase && !resultPhase )
                {
                    moveBalls();
                    movePlayer();
                    // The step budget counts only while livesAndTimeCount is set.
                    if ( livesAndTimeCount )
                    {
                        stepsTaken++;
                        return;
                    }
                }
                break;
            case 4:
                // The transition and message screens return to the menu by themselves after 30 and
                // 20 frames.
                if ( frameCounter > 30 )
                {
                    setState( 3 );
                    return;
                }
                break;
            case 5:
                if ( frameCounter > 20 )
                {
                    setState( 3 );
                    return;
                }
                break;
            case 6:
                return;
            case 9:
                // The rewards board shows alone for 5 frames before the values appear.
                if ( frameCounter >= 5 && stage == 0 )
                {
                    stage = 1;
                    frameCounter = 0;
                    return;
                }
                break;
            case 10:
                // The splash lasts 40 frames, then the language screen opens; its image is dropped
                // first.
                if ( frameCounter > 40 )
                {
                    splashImage = null;
                    System.gc();
                    sleepMs( 100 );
                    setState( 22 );
                    computeMenuLayout();
                    return;
                }
                break;
            case 13:
                if ( frameCounter > 30 )
                {
                    finishRound();
                    return;
                }
                break;
            case 15:
                if ( frameCounter > 30 )
                {
                    lineMidlet.instance.notifyDestroyed();
                    return;
                }
                break;
            case 16:
                // Loading screen: images on frames up to 9, objects on frames 10 to 20, then the
                // layout and the main menu.
                if ( frameCounter < 10 )
                {
                    loadImages();
                }
                else
                {
                    initObjects();
                }
                if ( frameCounter > 20 )
                {
                    computeLayout();
                    computeMenuLayout();
                    setState( 3 );
                    return;
                }
                break;
            case 21:
                // The logo lasts 20 frames; when leaving it ends the application, otherwise the
                // splash follows.
                if ( frameCounter > 20 )
                {
                    logoImage = null;
                    System.gc();
                    sleepMs( 100 );
                    if ( exiting )
                    {
                        exitGame();
                        return;
                    }
                    setState( 10 );
                    return;
                }
                break;
            case 23:
                // The buy screen ends the application after 40 frames only when it was reached
                // while leaving.
                if ( frameCounter > 40 && exiting )
                {
                    System.gc();
                    sleepMs( 100 );
                    exitGame();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Moves each ball one step. Its cell and velocity are unpacked into the shared probe, next and
     * vel fields, adjustDirection bounces them off wall cells, contact with the drawn line costs a
     * life, and the new cell and velocity are packed back.
     */
    public static final void moveBalls()
    {
        if ( bigBallBlinks )
        {
            // The pulse covers the last 24 frames of every 100: frameCounter % 100 from 76 to 99.
            int phase = frameCounter % 100;
            blinking = phase <= 100 && phase >= 76;
        }
        for ( int i = 0; i < 2 * ( ballCount + spawnedBalls ); i += 2 )
        {
            probeX = ballPositions[i] >> 16 & 0xffff;
            probeY = ballPositions[i] & 0xffff;
            velX = unpackCoord( ballPositions[i + 1], 0 );
            velY = unpackCoord( ballPositions[i + 1], 1 );
            nextX = probeX + ( frozen ? 0 : velX );
            nextY = probeY + ( frozen ? 0 : velY );
            movingMainBall = i == 0;
            adjustDirection( i / 2 );
            // Regular balls test their square against the whole line including its open end; extra
            // balls test a 6-cell diagonal from their cell.
            if ( i < 2 * ballCount && hitsBall( probeX, probeY, i == 0 )
                    || i >= 2 * ballCount && i < 2 * ( ballCount + spawnedBalls )
                    && segmentHitsPath( probeX, probeY, probeX + 6, probeY + 6, 6, 6, true ) )
            {
                loseLife();
            }
            // The blinking main ball stays put, and nothing moves once 75% is filled.
            if ( ( !blinking || i != 0 ) && fillCount * 100 / gridArea < 75 )
            {
                // Each part is kept in 16 bits, so negative velocities survive the mask and come
                // back signed through unpackCoord.
                ballPositions[i] = ( nextX & 0xffff ) << 16 | nextY & 0xffff;
                ballPositions[i + 1] = ( velX & 0xffff ) << 16 | velY & 0xffff;
            }
        }
    }

    /**
     * Builds a level: loads its picture, redraws the map image and grid, resets play flags and
     * effects, places the balls and puts the player on a wall cell with no velocity.
     */
    public static final void loadLevel( int level )
    {
        levelImage = loadImage( ( level + 1 ) + ".png" );
        if ( mapImage == null )
        {
            // The map's Graphics is translated by the shift once, so fills can draw at pixel (2x,
            // 2y) for cell (x, y) directly.
            mapImage = Image.createImage( mapWidth, mapHeight );
            mapGraphics = mapImage.getGraphics();
            mapGraphics.translate( -shiftX, -shiftY );
        }
        System.gc();
        sleepMs( 1 );
        drawingPath = false;
        pathSize = 2;
        blinking = false;
        introPhase = true;
        resultPhase = false;
        stage = 0;
        stillAlive = true;
        timeUp = false;
        if ( effectData == null )
        {
            // Room for 20 effects of two ints each.
            effectData = new int[40];
        }
        else
        {
            for ( int i = 0; i < effectData.length; i++ )
            {
                effectData[i] = 0;
            }
        }
        effectCount = 0;
        playerHidden = false;
        lastMoveTick = -1;
        System.gc();
        sleepMs( 1 );
        System.gc();
        sleepMs( 11 );
        buildMap();
        spawnedBalls = 0;
        setupBalls( level );
        resetPlayer();
        // player starts at cell (2, 2)
        pathBuffer[0] = 131074;
    }

    /**
     * Fills ballPositions with the main ball and the level's two enemy kinds. Each starts near the
     * middle: a quarter of the map's pixel size in cells plus 0 to 4. Directions go round the four
     * quadrants in turn from a 45 degree base plus -15 to 15 degrees. Returns 1.
     */
    public static final int setupBalls( int level )
    {
        int quadrant = 0;
        int levelBase = level * 6;
        firstKindBalls = levelData[levelBase];
        ballCount = firstKindBalls + levelData[levelBase + 2] + 1;
        ballPositions = new int[( ballCount + spawnedBalls ) * 2];
        for ( int i = 0; i < 2 * ballCount; i += 2 )
        {
            int px = mapWidth / 2 / 2 + randomRange( 0, 5 );
            int py = mapHeight / 2 / 2 + randomRange( 0, 5 );
            ballPositions[i] = ( px & 0xffff ) << 16 | py & 0xffff;
            int directionQ = 2 * ( quadrant++ & 3 );
            int angle = randomRange( 0, 31 ) - 15;
            // Ball 0 takes the main speed (offset 4); balls 1 to firstKindBalls offset 1; the rest
            // offset 3.
            int speed = i == 0 ? levelData[levelBase + 4] : levelData[levelBase + 1 + ( i / 2 <= firstKindBalls ? 0 : 2 )];
            // Example: speed 3 and a random 5 give angle 50. The x part is 3 * cosine(50) / 100 =
            // 3 * sine(40) / 100, and sine(40) rounds 41 to the 45 entry, 71, giving 2; the y part
            // 3 * sine(50) / 100 rounds 51 to 45 as well, also 2.
            int dx = computeSpeed( 1, speed, 45, angle );
            int dy = computeSpeed( -1, speed, 45, angle );
            int vx = dx * directions[directionQ];
            int vy = dy * directions[directionQ + 1];
            ballPositions[i + 1] = ( vx & 0xffff ) << 16 | vy & 0xffff;
        }
        for ( int i = 0; i < spawnedBalls; i++ )
        {
            // Extra balls, if any, start at one fixed packed cell and keep a zero velocity.
            ballPositions[2 * ( ballCount + i )] = 1310740;
        }
        // Offset 5 equal to 1 turns on the main ball's pulse for the level.
        bigBallBlinks = levelData[levelBase + 5] == 1;
        return 1;
    }

    /**
     * Acts on a key value from keyPressed: 0 to 3 directions, 4 fire, 2048 left soft key, 4096
     * right soft key. Each screen has its own case; many change fields directly and switch screens
     * through setState.
     */
    public static final void handleKey( int key )
    {
        // Last corner of the line and the player's cell, unpacked for the turn rules below.
        int pathX = pathBuffer[pathSize] >> 16 & 0xffff;
        int pathY = pathBuffer[pathSize] & 0xffff;
        int startX = pathBuffer[0] >> 16 & 0xffff;
        int startY = pathBuffer[0] & 0xffff;
        switch ( screenState )
        {
            case 2:
                // A lost round ignores keys until its timer runs out.
                if ( resultPhase && !stillAlive )
                    return;
                if ( introPhase && !shortIntro && frameCounter <= 15 )
                    return;
                // On a cleared level's result, a key after frame 5 jumps to frame 15 and a later
                // key ends it at once.
                if ( resultPhase && !introPhase && frameCounter > 5 && frameCounter <= 15 )
                {
                    frameCounter = 15;
                    return;
                }
                if ( resultPhase && !introPhase && frameCounter > 15 )
                {
                    resultPhase = false;
                    if ( stillAlive )
                    {
                        setState( 9 );
                        return;
                    }
                    storeSettings( 0 );
                    return;
                }
                // Any other key during the intro starts play.
                if ( introPhase )
                {
                    introPhase = false;
                    frameCounter = 0;
                    fillCount = 0;
                    stepsTaken = 0;
                    return;
                }
                if ( frameCounter - lastMoveTick > 0 && !introPhase )
                {
                    // a turn adds the current position as a new path corner
                    switch ( key )
                    {
                        case 0:
                            // A turn onto the other axis adds the player's cell as a corner unless
                            // it already is the last corner. Left and right turns that add one
                            // also record lastMoveTick, which blocks further keys until the next
                            // frame.
                            if ( abs( unpackCoord( pathBuffer[1], 0 ) ) != 1
                                    && ( pathX != startX || pathY != startY ) )
                            {
                                pathBuffer[++pathSize] = pathBuffer[0];
                                lastMoveTick = frameCounter;
                            }
                            // velocity x = -1, y = 0: the player moves left
                            pathBuffer[1] = 0xffff0000;
                            break;
                        case 1:
                            if ( abs( unpackCoord( pathBuffer[1], 1 ) ) != 1
                                    && ( pathX != startX || pathY != startY ) )
                            {
                                pathBuffer[++pathSize] = pathBuffer[0];
                            }
                            // velocity x = 0, y = -1: the player moves up
                            pathBuffer[1] = 0xffff;
                            break;
                        case 2:
                            if ( abs( unpackCoord( pathBuffer[1], 0 ) ) != 1
                                    && ( pathX != startX || pathY != startY ) )
                            {
                                pathBuffer[++pathSize] = pathBuffer[0];
                                lastMoveTick = frameCounter;
                            }
                            // velocity x = 1, y = 0: the player moves right
                            pathBuffer[1] = 0x10000;
                            break;
                        case 3:
                            if ( abs( unpackCoord( pathBuffer[1], 1 ) ) != 1
                                    && ( pathX != startX || pathY != startY ) )
                            {
                                pathBuffer[++pathSize] = pathBuffer[0];
                            }
                            // velocity x = 0, y = 1: the player moves down
                            pathBuffer[1] = 1;
                            break;
                        case 2048:
                            // With the cheat on, the left soft key fills the polygon currently in
                            // pathPoints.
                            if ( cheatUnlocked )
                                fillEnclosedArea();
                            break;
                        case 4096:
                            if ( !introPhase && !resultPhase )
                            {
                                setState( 17 );
                                menuSel = 1;
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                }
                break;
            case 3:
                switch ( key )
                {
                    case 1:
                        // Up and down wrap around the menu.
                        if ( menuSelection > 0 )
                            menuSelection--;
                        else
                            menuSelection = menuCount - 1;
                        break;
                    case 3:
                        if ( menuSelection < menuCount - 1 )
                            menuSelection++;
                        else
                            menuSelection = 0;
                        break;
                    case 4:
                    case 2048:
                        handleMenuSelect( menuSelection );
                        break;
                    case 4096:
                        setState( 18 );
                        break;
                    default:
                        break;
                }
                return;
            case 4:
                // Keys wait 30 frames; after that only the left soft key returns to the menu.
                if ( frameCounter >= 30 )
                {
                    if ( key == 2048 )
                        setState( 3 );
                    return;
                }
                break;
            case 5:
                setState( 3 );
                return;
            case 6:
                // The cursor wraps between 0 and maxLevel, or 6 when all seven levels are reached;
                // confirming starts that level with music.
                switch ( key )
                {
                    case 1:
                        if ( menuCursor > 0 )
                            menuCursor--;
                        else if ( maxLevel == 7 )
                            menuCursor = maxLevel - 1;
                        else
                            menuCursor = maxLevel;
                        break;
                    case 3:
                        if ( maxLevel == 7 )
                        {
                            if ( menuCursor < maxLevel - 1 )
                                menuCursor++;
                            else
                                menuCursor = 0;
                        }
                        else if ( menuCursor < maxLevel )
                            menuCursor++;
                        else
                            menuCursor = 0;
                        break;
                    case 4:
                    case 2048:
                        currentLevel = menuCursor;
                        setState( 2 );
                        if ( soundOn )
                            SoundPlayer.playTrack( 0 );
                        break;
                    case 4096:
                        setState( 3 );
                        break;
                    default:
                        break;
                }
                return;
            case 9:
                // The first key fills in all rewards by jumping to frame 17, past frame 15 where
                // the last value shows; the next key starts the next level or, after level 7, the
                // ending.
                if ( stage == 1 && frameCounter < 17 )
                {
                    frameCounter = 17;
                    return;
                }
                introPhase = true;
                setState( currentLevel >= 7 ? 13 : 2 );
                return;
            case 11:
            case 12:
                // left, fire, right unlocks the cheat
                if ( cheatStep == 0 && key == 0 )
                    cheatStep++;
                else if ( cheatStep == 1 && key == 4 )
                    cheatStep++;
                else if ( cheatStep == 2 && key == 2 )
                    cheatUnlocked = true;
                else
                    cheatStep = 0;
                // Up stops at 0, down at maxScroll.
                if ( key == 1 && scrollOffset >= 0 )
                {
                    if ( scrollOffset <= 0 )
                    {
                        scrollOffset = 0;
                        return;
                    }
                    scrollOffset--;
                    return;
                }
                if ( key == 3 )
                {
                    if ( scrollOffset < maxScroll )
                    {
                        scrollOffset++;
                        return;
                    }
                    break;
                }
                if ( key == 4096 )
                {
                    if ( helpFromPause )
                    {
                        helpFromPause = false;
                        setState( 17 );
                        return;
                    }
                    setState( 3 );
                    return;
                }
                break;
            case 13:
                // The ending accepts keys after 5 frames.
                if ( frameCounter > 5 )
                {
                    finishRound();
                    return;
                }
                break;
            case 14:
                if ( key == 4096 )
                {
                    setState( 3 );
                    return;
                }
                if ( key == 2048 )
                {
                    // The reset dialog opens here without setState, with choice 1 preselected.
                    screenState = 20;
                    confirmChoice = 1;
                    return;
                }
                break;
            case 17:
                // Pause: the right soft key resumes, up and down wrap between rows 1 and 4, and
                // fire or the left soft key acts on the row.
                if ( key == 4096 )
                {
                    screenState = 2;
                    return;
                }
                if ( key == 1 )
                {
                    if ( menuSel > 1 )
                        menuSel--;
                    else
                        menuSel = 4;
                    return;
                }
                if ( key == 3 )
                {
                    if ( menuSel < 4 )
                        menuSel++;
                    else
                        menuSel = 1;
                    return;
                }
                if ( key != 2048 && key != 4 )
                    break;
                switch ( menuSel )
                {
                    case 1:
                        screenState = 2;
                        break;
                    case 2:
                        // Music stops before sound is turned off; the label and the stored setting
                        // follow.
                        if ( soundOn )
                            SoundPlayer.playTrack( -1 );
                        soundOn = !soundOn;
                        menuItems[2] = Strings.texts[37] + " " + Strings.texts[15 + ( soundOn ? 0 : 1 )];
                        storeSettings( 0 );
                        break;
                    case 3:
                        helpFromPause = true;
                        setState( 11 );
                        scrollOffset = 0;
                        break;
                    case 4:
                        setState( 19 );
                        break;
                    default:
                        break;
                }
                return;
            case 18:
                // Exit dialog: up and down toggle between 0 and 1; yes stops music and shows the
                // logo again before leaving.
                if ( key == 1 )
                {
                    if ( confirmChoice > 0 )
                        confirmChoice--;
                    else
                        confirmChoice = 1;
                    return;
                }
                if ( key == 3 )
                {
                    if ( confirmChoice < 1 )
                        confirmChoice++;
                    else
                        confirmChoice = 0;
                    return;
                }
                if ( key == 4096 )
                {
                    setState( 3 );
                    return;
                }
                if ( key != 4 && key != 2048 )
                    break;
                if ( confirmChoice == 0 )
                {
                    SoundPlayer.playTrack( -1 );
                    exiting = true;
                    setState( 21 );
                    return;
                }
                if ( confirmChoice == 1 )
                {
                    setState( 3 );
                    return;
                }
                break;
            case 19:
                if ( key == 1 )
                {
                    if ( confirmChoice > 0 )
                        confirmChoice--;
                    else
                        confirmChoice = 1;
                    return;
                }
                if ( key == 3 )
                {
                    if ( confirmChoice < 1 )
                        confirmChoice++;
                    else
                        confirmChoice = 0;
                    return;
                }
                if ( key == 4096 )
                {
                    setState( 17 );
                    return;
                }
                if ( key != 2048 && key != 4 )
                    break;
                // Yes submits the round's score through finishRound and then opens the main menu.
                if ( confirmChoice == 0 )
                {
                    finishRound();
                    setState( 3 );
                    return;
                }
                setState( 17 );
                return;
            case 20:
                if ( key == 1 )
                {
                    if ( confirmChoice > 0 )
                        confirmChoice--;
                    else
                        confirmChoice = 1;
                    return;
                }
                if ( key == 3 )
                {
                    if ( confirmChoice < 1 )
                        confirmChoice++;
                    else
                        confirmChoice = 0;
                    return;
                }
                if ( key == 4096 )
                {
                    setState( 14 );
                    return;
                }
                if ( key != 2048 && key != 4 )
                    break;
                if ( confirmChoice == 0 )
                {
                    try
                    {
                        // Clears six score entries and saves them.
                        for ( int i = 0; i < 6; i++ )
                        {
                            ScoreTable.scores[i] = 0;
                        }
                        scoreTable.save( recordStore, 1, null, null );
                    }
                    catch ( RecordStoreException ex )
                    {
                    }
                }
                setState( 14 );
                return;
            case 21:
                // While leaving with the exit offer: the right soft key quits at once, the left
                // opens the link.
                if ( exiting && hasExitItem )
                {
                    if ( key == 4096 )
                    {
                        exitGame();
                        return;
                    }
                    if ( key == 2048 )
                    {
                        openUrl();
                        return;
                    }
                }
                break;
            case 22:
                if ( key == 1 )
                {
                    if ( menuSelection > 0 )
                        menuSelection--;
                    else
                        menuSelection = 4;
                    return;
                }
                if ( key == 3 )
                {
                    if ( menuSelection < 4 )
                        menuSelection++;
                    else
                        menuSelection = 0;
                    return;
                }
                if ( key != 2048 && key != 4 )
                    break;
                // Language is the selection plus one, 1 to 5; the loading screen follows.
                language = menuSelection + 1;
                setState( 16 );
                return;
            case 23:
                if ( key == 4096 )
                {
                    // The right soft key returns to the menu, or quits when this screen came up
                    // while leaving.
                    if ( !exiting )
                    {
                        setState( 3 );
                        return;
                    }
                    lineMidlet.instance.notifyDestroyed();
                    return;
                }
                if ( key == 2048 )
                {
                    openUrl();
                    return;
                }
                break;
            case 24:
                // Right and left change the page within 0 to 6 and reload its picture, freeing the
                // old one first; locked pages keep no picture.
                if ( key == 2 )
                {
                    if ( galleryPage < 6 )
                        galleryPage++;
                    levelImage = null;
                    System.gc();
                    if ( galleryPage < maxLevel )
                        levelImage = loadImage( ( galleryPage + 1 ) + ".png" );
                    else
                        levelImage = null;
                    System.gc();
                    sleepMs( 20 );
                    return;
                }
                if ( key == 0 )
                {
                    if ( galleryPage > 0 )
                        galleryPage--;
                    levelImage = null;
                    System.gc();
                    if ( galleryPage < maxLevel )
                        levelImage = loadImage( ( galleryPage + 1 ) + ".png" );
                    else
                        levelImage = null;
                    System.gc();
                    sleepMs( 20 );
                    return;
                }
                if ( key == 4096 )
                {
                    levelImage = null;
                    sleepMs( 10 );
                    setState( 3 );
                }
                break;
            default:
                break;
        }
    }

    /**
     * Acts on a main menu row: 0 play, 1 gallery, 2 sound, 3 scores, 4 help, 5 about, 6 buy screen
     * or exit dialog, 7 exit dialog.
     */
    public static final void handleMenuSelect( int select )
    {
        switch ( select )
        {
            case 0:
                if ( soundOn )
                    SoundPlayer.playTrack( 0 );
                // New game: score and counters reset; with no level reached it goes straight to
                // the first level, otherwise to the level list.
                totalScore = 0;
                fillCount = 0;
                stepsTaken = 0;
                livesLeft = 2;
                if ( maxLevel == 0 )
                {
                    currentLevel = 0;
                    setState( 2 );
                    return;
                }
                setState( 6 );
                return;
            case 1:
                setState( 24 );
                return;
            case 2:
            {
                if ( soundOn )
                    SoundPlayer.playTrack( -1 );
                soundOn = !soundOn;
                menuItems[2] = Strings.texts[37] + " " + Strings.texts[15 + ( soundOn ? 0 : 1 )];
                // storeSettings(0) writes the higher of maxLevel and currentLevel; setting
                // currentLevel to maxLevel for the call keeps the stored level unchanged.
                int level = currentLevel;
                currentLevel = maxLevel;
                storeSettings( 0 );
                currentLevel = level;
                return;
            }
            case 3:
                setState( 14 );
                return;
            case 4:
                setState( 11 );
                return;
            case 5:
                setState( 12 );
                return;
            case 6:
                if ( hasMenuItem )
                {
                    setState( 23 );
                    return;
                }
                setState( 18 );
                return;
            case 7:
                setState( 18 );
                break;
            default:
                break;
        }
    }

    /**
     * Writes a cell within inMap's range and ignores the rest. During play each cell that was not
     * already 14 adds one to gainedScore, which is how fills count new cells.
     */
    public static final void setMapCell( int x, int y, int value, boolean total )
    {
        if ( !inMap( x, y ) )
            return;
        if ( screenState == 2 && getMapCell( x, y ) != 14 )
            gainedScore++;
        mapGrid[y * gridW + x] = value;
    }

    /**
     * Accepts 0 to gridW and 0 to gridH, both ends included.
     */
    public static final boolean inMap( int x, int y )
    {
        return x >= 0 && x <= gridW && y >= 0 && y <= gridH;
    }

    /**
     * Returns -1 outside inMap's range and 0 when the index runs past the array, which the catch
     * handles; callers compare the result with 14, so both read as open ground.
     */
    public static final int getMapCell( int x, int y )
    {
        try
        {
            if ( !inMap( x, y ) )
                return -1;
            return mapGrid[y * gridW + x];
        }
        catch ( Exception ex )
        {
            return 0;
        }
    }

    /**
     * 0 when both points are the same cell, -2 otherwise.
     */
    public static final int checkSameCell( int x1, int y1, int x2, int y2 )
    {
        if ( x1 == x2 && y1 == y2 )
            return 0;
        return -2;
    }

    // overlap test of two axis-aligned segments
    public static final boolean segmentsIntersect( int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4 )
    {
        // Each segment is taken as horizontal or vertical: a vertical one gets its y values
        // sorted, any other its x values. Then their boxes must overlap, touching ends included.
        // Example: (5, 2)-(5, 8) and (1, 8)-(9, 8) meet at (5, 8), so true.
        int swap;
        if ( x1 == x2 )
        {
            if ( y1 > y2 )
            {
                swap = y1;
                y1 = y2;
                y2 = swap;
            }
        }
        else if ( x1 > x2 )
        {
            swap = x1;
            x1 = x2;
            x2 = swap;
        }
        if ( x3 == x4 )
        {
            if ( y3 > y4 )
            {
                swap = y3;
                y3 = y4;
                y4 = swap;
            }
        }
        else if ( x3 > x4 )
        {
            swap = x3;
            x3 = x4;
            x4 = swap;
        }
        if ( x1 > x4 )
            return false;
        if ( x2 < x3 )
            return false;
        if ( y2 < y3 )
            return false;
        if ( y1 > y4 )
            return false;
        return true;
    }

    /**
     * Bounces the shared next cell off walls for the ball held in probe and vel. It first reverses
     * y; if still blocked, reverses x with y back as it was; if still blocked, reverses both.
     * Example: (2, 1) into a floor becomes (2, -1).
     */
    public static final void adjustDirection( int ball )
    {
        boolean bounced = false;
        if ( isBlocked( nextX, nextY ) )
        {
            bounced = true;
            velY = -velY;
            if ( isBlocked( probeX + velX, probeY + velY ) )
            {
                velX = -velX;
                velY = -velY;
                if ( isBlocked( probeX + velX, probeY + velY ) )
                {
                    velY = -velY;
                }
            }
            nextX = probeX + velX;
            nextY = probeY + velY;
        }
        // Only the main ball (movingMainBall) gets a new random angle after a bounce. The other balls
        // just reflect.
        if ( bounced && movingMainBall )
        {
            // The new velocity keeps the reflected signs and takes fresh sizes from the reflected
            // direction's angle plus -15 to 15 degrees, through computeSpeed.
            int signX = sign( velX );
            int signY = sign( velY );
            int angle = atan2Degrees( velX, velY );
            int rnd = randomRange( 0, 31 ) - 15;
            int speed = ball == 0 ? levelData[6 * currentLevel + 4]
                    : levelData[6 * currentLevel + 1 + ( ball < firstKindBalls ? 0 : 2 )];
            int speedX = computeSpeed( 1, speed, angle, rnd );
            int speedY = computeSpeed( -1, speed, angle, rnd );
            // A part above the speed is cut to speed - 1, with 1 for the other part.
            if ( speedX > speed )
            {
                speedX = speed - 1;
                speedY = 1;
            }
            if ( speedY > speed )
            {
                speedY = speed - 1;
                speedX = 1;
            }
            velX = speedX * signX;
            velY = speedY * signY;
        }
    }

    /**
     * True when any cell of the ball's square is wall; the square spans ballCells or
     * smallBallCells from (x, y) to the right and down.
     */
    public static final boolean isBlocked( int x, int y )
    {
        // The square tested is ballCells wide for the main ball and smallBallCells for the others,
        // matching the sizes used by hitsBall.
        for ( int i = x; i < x + ( movingMainBall ? ballCells : smallBallCells ); i++ )
        {
            for ( int j = y; j < y + ( movingMainBall ? ballCells : smallBallCells ); j++ )
            {
                if ( getMapCell( i, j ) == 14 )
                    return true;
            }
        }
        return false;
    }

    /**
     * Moves the player two cells per frame along pathBuffer[1]. On the wall it walks freely;
     * stepping onto open ground starts a line and returning to wall closes it through startPath.
     * While drawing, contact with an enemy, the pulse or the line itself costs a life. The new
     * cell is stored only while less than 75% is filled.
     */
    public static final void movePlayer()
    {
        // Budget spent: no lives left, so loseLife ends the round with the time-up message.
        if ( 800 - stepsTaken <= 0 )
        {
            livesLeft = 0;
            timeUp = true;
            loseLife();
        }
        if ( playerHidden && frameCounter % 8 == 0 )
        {
            playerHidden = false;
        }
        probeX = pathBuffer[0] >> 16 & 0xffff;
        probeY = pathBuffer[0] & 0xffff;
        velX = unpackCoord( pathBuffer[1], 0 );
        velY = unpackCoord( pathBuffer[1], 1 );
        nextX = probeX + velX * 2;
        nextY = probeY + velY * 2;
        // A step reaching column 0 or gridW - 2 and beyond stops and clears the velocity, so the
        // player stays on columns 1 to gridW - 3; rows work the same way.
        if ( nextX <= 0 || nextX >= gridW - 2 )
        {
            nextX = probeX;
            pathBuffer[1] = 0;
        }
        if ( nextY <= 0 || nextY >= gridH - 2 )
        {
            nextY = probeY;
            pathBuffer[1] = 0;
        }
        // Drawing whenever the current cell is open ground.
        drawingPath = getMapCell( probeX, probeY ) != 14;
        if ( hitsPath() )
        {
            loseLife();
            return;
        }
        // reaching a wall again closes the path
        if ( drawingPath && crossesWall( probeX, probeY, nextX, nextY ) )
        {
            // Returning to the wall at the same cell the line left from, with corners between, the
            // player stops here without closing the line.
            if ( crossPoint == pathBuffer[2] && pathSize > 2 )
            {
                nextX = probeX;
                nextY = probeY;
                return;
            }
            // Before closing, any ball touching the line costs a life and the line is dropped.
            lastMoveTick = -1;
            for ( int i = 0; i < 2 * ballCount; i += 2 )
            {
                if ( hitsBall( ballPositions[i] >> 16 & 0xffff, ballPositions[i] & 0xffff, i == 0 ) )
                {
                    loseLife();
                    return;
                }
            }
            // Fills the closed area, then the line is cleared and the player stops.
            startPath();
            pathSize = 2;
            drawingPath = false;
            pathBuffer[1] = 0;
        }
        if ( !drawingPath )
        {
            // Stepping from wall onto open ground makes the border wall cell the line's first
            // corner.
            if ( crossesWall( probeX, probeY, nextX, nextY ) )
            {
                if ( !shouldRetry() )
                {
                    pathBuffer[1] = 0;
                    return;
                }
                pathSize = 2;
                pathBuffer[pathSize] = crossPoint;
                drawingPath = true;
                // If the cell halfway along the two-cell step is open, crossPoint moves to the
                // step's end and startPath runs at once.
                if ( getMapCell( ( probeX + nextX ) / 2, ( probeY + nextY ) / 2 ) != 14 )
                {
                    crossPoint = ( nextX & 0xffff ) << 16 | nextY & 0xffff;
                    startPath();
                }
            }
        }
        else
        {
            // While drawing, each ball touching the line costs a life.
            for ( int i = 0; i < 2 * ballCount; i += 2 )
            {
                if ( hitsBall( ballPositions[i] >> 16 & 0xffff, ballPositions[i] & 0xffff, i == 0 ) )
                {
                    loseLife();
                    return;
                }
            }
            int cornerX = pathBuffer[pathSize] >> 16 & 0xffff;
            int cornerY = pathBuffer[pathSize] & 0xffff;
            // Back on the last corner and heading toward the one before, that corner is removed
            // and the line shrinks.
            if ( cornerX == probeX && cornerY == probeY )
            {
                int prevX = pathBuffer[pathSize - 1] >> 16 & 0xffff;
                int prevY = pathBuffer[pathSize - 1] & 0xffff;
                // moving back over the last corner removes it
                if ( sign( velX ) == sign( prevX - probeX ) && sign( velY ) == sign( prevY - probeY ) )
                {
                    pathSize--;
                }
            }
            int lastX = pathBuffer[pathSize] >> 16 & 0xffff;
            int lastY = pathBuffer[pathSize] & 0xffff;
            // The part of the step ahead of the player may not touch the finished segments, unless
            // the step ends on the last corner itself.
            if ( segmentHitsPath( probeX, probeY, nextX, nextY, velX, velY, false )
                    && checkSameCell( lastX, lastY, nextX, nextY ) == -2 )
            {
                loseLife();
                return;
            }
        }
        if ( fillCount * 100 / gridArea < 75 )
        {
            pathBuffer[0] = ( nextX & 0xffff ) << 16 | nextY & 0xffff;
        }
    }

    /**
     * Player on wall cell (2, 2), standing still.
     */
    public static final void resetPlayer()
    {
        pathBuffer[0] = 131074;
        pathBuffer[1] = 0;
    }

    /**
     * Walks cell by cell from (x1, y1) to (x2, y2) along one axis and reports the first change
     * between wall and open ground. crossPoint gets the wall cell at that border, whichever way
     * the change goes. Example: from wall (2, 5) to (4, 5) with (3, 5) open, crossPoint becomes
     * (2, 5). The same cell twice gives false.
     */
    public static final boolean crossesWall( int x1, int y1, int x2, int y2 )
    {
        if ( checkSameCell( x1, y1, x2, y2 ) == 0 )
            return false;
        int cell = getMapCell( x1, y1 );
        if ( x1 == x2 )
        {
            int step = y1 > y2 ? -1 : 1;
            for ( int y = y1; y != y2; y += step )
            {
                int nextCell = getMapCell( x1, y + step );
                if ( cell == 14 && nextCell != 14 || cell != 14 && nextCell == 14 )
                {
                    crossPoint = ( x1 & 0xffff ) << 16 | ( cell == 14 ? y : y + step );
                    return true;
                }
                cell = nextCell;
            }
        }
        else
        {
            int step = x1 > x2 ? -1 : 1;
            for ( int x = x1; x != x2; x += step )
            {
                int nextCell = getMapCell( x + step, y1 );
                if ( cell == 14 && nextCell != 14 || cell != 14 && nextCell == 14 )
                {
                    crossPoint = ( ( cell == 14 ? x : x + step ) & 0xffff ) << 16 | y1;
                    return true;
                }
                cell = nextCell;
            }
        }
        return false;
    }

    // part 0 gives the signed high half, part 1 the signed low half
    public static final int unpackCoord( int packed, int part )
    {
        // Example: 0xffff in the low half is 65535 and comes back as -1; 0x0002 comes back as 2.
        int value = packed >> 16 * ( 1 - part ) & 0xffff;
        if ( value > 32768 )
            return value - 65536;
        return value;
    }

    public static final void drawPath( Graphics g )
    {
        if ( drawingPath )
        {
            g.setColor( 15693823 );
            int i;
            for ( i = 2; i < pathSize; i++ )
            {
                int x1 = pathBuffer[i] >> 16 & 0xffff;
                int y1 = pathBuffer[i] & 0xffff;
                int x2 = pathBuffer[i + 1] >> 16 & 0xffff;
                int y2 = pathBuffer[i + 1] & 0xffff;
                if ( x1 == x2 )
                {
                    // Only the first segment is moved off its wall cell; with no corners the last
                    // segment below takes that move.
                    if ( pathSize > 2 && i == 2 )
                        y1 += sign( y2 - y1 );
                    g.fillRect( x1 * 2 + offsetX, min( y1, y2 ) * 2 + offsetY, 2, ( abs( y1 - y2 ) + 1 ) * 2 );
                }
                else
                {
                    if ( pathSize > 2 && i == 2 )
                        x1 += sign( x2 - x1 );
                    g.fillRect( min( x1, x2 ) * 2 + offsetX, y1 * 2 + offsetY, ( abs( x1 - x2 ) + 1 ) * 2, 2 );
                }
            }
            int x1 = pathBuffer[i] >> 16 & 0xffff;
            int y1 = pathBuffer[i] & 0xffff;
            int x2 = pathBuffer[0] >> 16 & 0xffff;
            int y2 = pathBuffer[0] & 0xffff;
            if ( x1 == x2 )
            {
                if ( pathSize == 2 )
                    y1 += sign( y2 - y1 );
                g.fillRect( x1 * 2 + offsetX, min( y1, y2 ) * 2 + offsetY, 2, ( abs( y1 - y2 ) + 1 ) * 2 );
                return;
            }
            if ( pathSize == 2 )
                x1 += sign( x2 - x1 );
            g.fillRect( min( x1, x2 ) * 2 + offsetX, y1 * 2 + offsetY, ( abs( x1 - x2 ) + 1 ) * 2, 2 );
        }
    }

    /**
     * Tests a step from (x1, y1) to (x2, y2) against the finished segments from corner 2 to
     * pathSize and, when end is set, the open segment to the player too. The start moves one cell
     * along each nonzero velocity part, so the step does not hit its own starting cell. False
     * while not drawing.
     */
    public static final boolean segmentHitsPath( int x1, int y1, int x2, int y2, int velX, int velY, boolean end )
    {
        int startX = x1;
        int startY = y1;
        if ( velX != 0 )
            startX = x1 + ( velX > 0 ? 1 : -1 );
        if ( velY != 0 )
            startY = y1 + ( velY > 0 ? 1 : -1 );
        if ( !drawingPath )
            return false;
        int i;
        for ( i = 2; i < pathSize; i++ )
        {
            if ( segmentsIntersect( startX, startY, x2, y2, pathBuffer[i] >> 16 & 0xffff, pathBuffer[i] & 0xffff,
                    pathBuffer[i + 1] >> 16 & 0xffff, pathBuffer[i + 1] & 0xffff ) )
                return true;
        }
        if ( end )
        {
            if ( !drawingPath )
                return false;
            if ( segmentsIntersect( startX, startY, x2, y2, pathBuffer[i] >> 16 & 0xffff, pathBuffer[i] & 0xffff,
                    pathBuffer[0] >> 16 & 0xffff, pathBuffer[0] & 0xffff ) )
                return true;
        }
        return false;
    }

    /**
     * Plays the lost-life effect at the player, moves the player back to the line's first corner,
     * clears the line and takes a spare life. Going below 0 ends the round: result phase, lost
     * message and, with sound on during play, the lost sound.
     */
    public static final void loseLife()
    {
        addEffect( 1, 0, pathBuffer[0] >> 16 & 0xffff, pathBuffer[0] & 0xffff );
        pathBuffer[0] = pathBuffer[2];
        pathBuffer[1] = 0;
        drawingPath = false;
        pathSize = 2;
        if ( --livesLeft < 0 )
        {
            if ( screenState == 2 && soundOn )
                SoundPlayer.play( 3 );
            stillAlive = false;
            resultPhase = true;
            frameCounter = 0;
            // With livesAndTimeCount off, the life just taken is given back once the round has
            // ended.
            if ( !livesAndTimeCount )
                livesLeft++;
        }
    }

    public static final int sign( int n )
    {
        if ( n == 0 )
            return 0;
        if ( n > 0 )
            return 1;
        return -1;
    }

    /**
     * True for a wall cell whose four neighbours are also wall, so it lies inside the wall and not
     * on its border.
     */
    public static final boolean isEnclosed( int x, int y )
    {
        if ( getMapCell( x - 1, y ) == 14 && getMapCell( x + 1, y ) == 14 && getMapCell( x, y - 1 ) == 14
                && getMapCell( x, y + 1 ) == 14 && getMapCell( x, y ) == 14 )
            return true;
        return false;
    }

    /**
     * False when pathPrevA, pathPrevC and pathPrevB run straight on in one direction, true at a
     * turn or reversal.
     */
    public static final boolean isTurn()
    {
        if ( sign( ( pathPrevB >> 16 & 0xffff ) - ( pathPrevC >> 16 & 0xffff ) )
                == sign( ( pathPrevC >> 16 & 0xffff ) - ( pathPrevA >> 16 & 0xffff ) )
                && sign( ( pathPrevB & 0xffff ) - ( pathPrevC & 0xffff ) )
                == sign( ( pathPrevC & 0xffff ) - ( pathPrevA & 0xffff ) ) )
            return false;
        return true;
    }

    // one step along the wall border; returns true when the path start is reached
    public static final boolean walkStep()
    {
        // Looks at pathPrevC's neighbours in the order right, down, left, up and takes the first
        // border wall cell that is not pathPrevA; a turn there records pathPrevC as a polygon
        // corner. With no such neighbour the walk continues straight on by its last step.
        int x = pathPrevC >> 16 & 0xffff;
        int y = pathPrevC & 0xffff;
        boolean moved = false;
        int dir = 0;
        while ( dir < 4 )
        {
            int nx = x + ( ( dir & 1 ) == 0 ? 1 - dir : 0 );
            int ny = y + ( ( dir & 1 ) == 1 ? 2 - dir : 0 );
            if ( getMapCell( nx, ny ) != 14 || ( ( nx & 0xffff ) << 16 | ny & 0xffff ) == pathPrevA
                    || isEnclosed( nx, ny ) )
            {
                dir++;
                continue;
            }
            pathPrevB = ( nx & 0xffff ) << 16 | ny & 0xffff;
            // Reaching the line's first corner ends the walk.
            if ( pathPrevB == pathBuffer[2] )
                return true;
            if ( isTurn() )
                pathPoints[++pathCount] = pathPrevC;
            pathPrevA = pathPrevC;
            pathPrevC = pathPrevB;
            moved = true;
            break;
        }
        if ( !moved )
        {
            int previous = pathPrevC;
            pathPrevC = ( ( pathPrevC >> 16 & 0xffff ) + ( ( pathPrevC >> 16 & 0xffff ) - ( pathPrevA >> 16 & 0xffff ) )
                    & 0xffff ) << 16 | ( pathPrevC & 0xffff ) + ( ( pathPrevC & 0xffff ) - ( pathPrevA & 0xffff ) );
            pathPrevA = previous;
        }
        return false;
    }

    /**
     * Fills the polygon in pathPoints. Each column of its bounding box is scanned downward; cells
     * inside become 14 and each run of inside cells gets the level picture drawn through a clip.
     * Then the line's cells are marked, the outline drawn, fillCount raised, and the fill's score
     * added with a text effect near crossPoint.
     */
    public static final void fillEnclosedArea()
    {
        minX = 1000;
        minY = 1000;
        maxX = 2;
        maxY = 2;
        gainedScore = 0;
        // Bounding box of the polygon; maxX and maxY start at 2, the last wall column and row.
        for ( int i = 0; i <= pathCount; i++ )
        {
            int x = pathPoints[i] >> 16 & 0xffff;
            int y = pathPoints[i] & 0xffff;
            if ( x < minX )
                minX = x;
            if ( x > maxX )
                maxX = x;
            if ( y < minY )
                minY = y;
            if ( y > maxY )
                maxY = y;
        }
        for ( int x = minX; x <= maxX; x++ )
        {
            int startY = -1;
            for ( int y = minY; y <= maxY; y++ )
            {
                if ( isInside( x, y ) )
                {
                    if ( getMapCell( x, y ) != 14 )
                        gainedScore++;
                    if ( startY == -1 )
                        startY = y;
                    mapGrid[y * gridW + x] = 14;
                }
                else if ( startY != -1 )
                {
                    // reveal the level picture over the filled column
                    mapGraphics.setClip( x * 2, startY * 2, 2, 2 * ( y - startY ) );
                    if ( levelImage != null )
                        mapGraphics.drawImage( levelImage, levelDx, levelDy, Graphics.TOP | Graphics.LEFT );
                    startY = -1;
                }
                // A run reaching maxY is drawn here, starting one cell higher so its ends are
                // covered.
                if ( y == maxY && startY != -1 )
                {
                    mapGraphics.setClip( x * 2, ( startY - 1 ) * 2, 2, 2 * ( y - startY + 1 + 1 ) );
                    if ( levelImage != null )
                        mapGraphics.drawImage( levelImage, levelDx, levelDy, Graphics.TOP | Graphics.LEFT );
                }
            }
        }
        fillPathCells();
        drawOutline();
        if ( cheatUnlocked )
            gainedScore += 5000;
        fillCount += gainedScore;
        // Score from the share of the grid filled, in thousandths: 220 cells of 2200 are 100, and
        // bonusScore(100) = (1000 + 500) / 10 = 150.
        gainedScore = bonusScore( gainedScore * 1000 / gridArea );
        totalScore += gainedScore;
        // The score text sits at crossPoint, kept 15 cells from the left, right and top and 20
        // from the bottom.
        int px = crossPoint >> 16 & 0xffff;
        if ( px > gridW - 15 )
            px = gridW - 15;
        else if ( px < 15 )
            px = 15;
        int py = crossPoint & 0xffff;
        if ( py <= 15 )
            py = 15;
        else if ( py > gridH - 20 )
            py = gridH - 20;
        if ( gainedScore != 0 )
            addEffect( 0, gainedScore, px, py );
    }

    // even-odd test: counts path segments crossed by a ray to the right
    public static final boolean isInside( int x, int y )
    {
        // Even-odd test over the closed polygon pathPoints[0..pathCount]. A segment counts only
        // when y is below at least one of its ends, so a horizontal segment on the ray's row never
        // counts and a corner shared by two segments counts once. Example: a vertical segment from
        // y 5 to y 10 counts for rays at y 6 to 10 but not at y 5.
        int crossings = 0;
        for ( int i = 0; i < pathCount; i++ )
        {
            if ( segmentsIntersect( x, y, gridW, y, pathPoints[i] >> 16 & 0xffff, pathPoints[i] & 0xffff,
                    pathPoints[i + 1] >> 16 & 0xffff, pathPoints[i + 1] & 0xffff )
                    && ( y - ( pathPoints[i] & 0xffff ) > 0 || y - ( pathPoints[i + 1] & 0xffff ) > 0 ) )
                crossings++;
        }
        if ( segmentsIntersect( x, y, gridW, y, pathPoints[pathCount] >> 16 & 0xffff, pathPoints[pathCount] & 0xffff,
                pathPoints[0] >> 16 & 0xffff, pathPoints[0] & 0xffff )
                && ( y - ( pathPoints[pathCount] & 0xffff ) > 0 || y - ( pathPoints[0] & 0xffff ) > 0 ) )
            crossings++;
        return ( crossings & 1 ) != 0;
    }

    /**
     * Removes ball number ball with a vanish effect of its kind, shifting the later balls down one
     * place. Extra balls lower spawnedBalls; regular ones lower ballCount, and firstKindBalls too
     * for the first kind. Callers revisit the same index afterwards, as startPath does with i -=
     * 2.
     */
    public static final void removeEnemy( int ball )
    {
        addEffect( ball <= firstKindBalls ? 2 : 3, 0, ballPositions[2 * ball] >> 16 & 0xfff,
                ballPositions[2 * ball] & 0xffff );
        for ( int i = 2 * ball; i < 2 * ( ballCount + spawnedBalls - 1 ); i += 2 )
        {
            ballPositions[i] = ballPositions[i + 2];
            ballPositions[i + 1] = ballPositions[i + 2 + 1];
        }
        if ( ball >= ballCount )
        {
            spawnedBalls--;
            return;
        }
        if ( ball <= firstKindBalls )
            firstKindBalls--;
        ballCount--;
    }

    // draws the closed path as a white outline beside the filled area
    public static final void drawOutline()
    {
        // Draws the outline as 2-pixel rectangles into mapImage, one per segment from corner 2
        // along the drawn line to pathPoints[0], where startPath began. Each segment moves one
        // cell to its open side, and its ends grow or shrink by one cell to meet the neighbouring
        // segments; the outer ends are pulled in off the wall.
        int afterX = 0;
        int afterY = 0;
        int beforeX = 0;
        int beforeY = 0;
        // pathSize - 1 copied corners plus the end point.
        int[] corners = new int[1 + pathSize - 2 + 1];
        corners[corners.length - 1] = pathPoints[0];
        System.arraycopy( pathBuffer, 2, corners, 0, pathSize - 2 + 1 );
        // A clip wider than any map image.
        mapGraphics.setClip( 0, 0, 1000, 1000 );
        mapGraphics.setColor( 16777215 );
        for ( int i = 0; i < corners.length - 1; i++ )
        {
            int shift = 0;
            int x1 = corners[i] >> 16 & 0xffff;
            int y1 = corners[i] & 0xffff;
            int x2 = corners[i + 1] >> 16 & 0xffff;
            int y2 = corners[i + 1] & 0xffff;
            if ( i < corners.length - 2 )
            {
                afterX = corners[i + 2] >> 16 & 0xffff;
                afterY = corners[i + 2] & 0xffff;
            }
            if ( i > 0 )
            {
                beforeX = corners[i - 1] >> 16 & 0xffff;
                beforeY = corners[i - 1] & 0xffff;
            }
            if ( i == 0 )
            {
                x1 += sign( x2 - x1 );
                y1 += sign( y2 - y1 );
            }
            if ( i == corners.length - 2 )
            {
                x2 += sign( x1 - x2 );
                y2 += sign( y1 - y2 );
            }
            // Vertical segment: shift 1 when wall lies to its left and open ground to its right,
            // -1 the other way; the test row moves one cell along when the start cell itself is
            // wall.
            if ( x1 == x2 )
            {
                int testY = y1;
                if ( getMapCell( x1, y1 ) == 14 )
                    testY += sign( y2 - y1 );
                if ( getMapCell( x1 - 1, testY ) == 14 && getMapCell( x1 + 1, testY ) != 14 )
                    shift = 1;
                else if ( getMapCell( x1 + 1, testY ) == 14 && getMapCell( x1 - 1, testY ) != 14 )
                    shift = -1;
                if ( i < corners.length - 2 )
                {
                    int testX = x2;
                    if ( getMapCell( x2, y2 ) == 14 )
                        testX += sign( afterX - x2 );
                    if ( getMapCell( testX, y2 - 1 ) == 14 && getMapCell( testX, y2 + 1 ) != 14 )
                        y2++;
                    else if ( getMapCell( testX, y2 - 1 ) != 14 && getMapCell( testX, y2 + 1 ) == 14 )
                        y2--;
                }
                if ( i > 0 && i < corners.length - 1 )
                {
                    int testX = x1;
                    if ( getMapCell( x1, y1 ) == 14 )
                        testX += sign( beforeX - x1 );
                    if ( getMapCell( testX, y1 - 1 ) == 14 && getMapCell( testX, y1 + 1 ) != 14 )
                        y1++;
                    else if ( getMapCell( testX, y1 - 1 ) != 14 && getMapCell( testX, y1 + 1 ) == 14 )
                        y1--;
                }
                mapGraphics.fillRect( ( x1 + shift ) * 2, min( y1, y2 ) * 2, 2, ( abs( y1 - y2 ) + 1 ) * 2 );
            }
            else
            {
                int testX = x1;
                if ( getMapCell( x1, y1 ) == 14 )
                    testX += sign( x2 - x1 );
                if ( getMapCell( testX, y1 - 1 ) == 14 && getMapCell( testX, y1 + 1 ) != 14 )
                    shift = 1;
                else if ( getMapCell( testX, y1 + 1 ) == 14 && getMapCell( testX, y1 - 1 ) != 14 )
                    shift = -1;
                if ( i >= 0 && i < corners.length - 2 )
                {
                    int testY = y2;
                    if ( getMapCell( x2, y2 ) == 14 )
                        testY += sign( afterY - y2 );
                    if ( getMapCell( x2 - 1, testY ) == 14 && getMapCell( x2 + 1, testY ) != 14 )
                        x2++;
                    else if ( getMapCell( x2 - 1, testY ) != 14 && getMapCell( x2 + 1, testY ) == 14 )
                        x2--;
                }
                if ( i > 0 && i < corners.length - 1 )
                {
                    int testY = y1;
                    if ( getMapCell( x1, y1 ) == 14 )
                        testY += sign( beforeY - y1 );
                    if ( getMapCell( x1 - 1, testY ) == 14 && getMapCell( x1 + 1, testY ) != 14 )
                        x1++;
                    else if ( getMapCell( x1 - 1, testY ) != 14 && getMapCell( x1 + 1, testY ) == 14 )
                        x1--;
                }
                mapGraphics.fillRect( min( x1, x2 ) * 2, ( y1 + shift ) * 2, ( abs( x1 - x2 ) + 1 ) * 2, 2 );
            }
        }
    }

    /**
     * Diamond outlines around (x, y) with radii ballCells, ballCells + 5 and so on while i stays
     * below 2 * pulseRadius; ballCells 5 gives radii 5 and 10.
     */
    public static final void drawSparkle( Graphics g, int x, int y )
    {
        g.setColor( 16777215 );
        for ( int i = 0; i < pulseRadius * 2; i += 5 )
        {
            int r = ballCells + i;
            g.drawLine( x, y - r, x + r, y );
            g.drawLine( x + r, y, x, y + r );
            g.drawLine( x, y + r, x - r, y );
            g.drawLine( x - r, y, x, y - r );
        }
    }

    // the blinking main ball destroys a path that comes within its reach
    public static final boolean hitsPath()
    {
        // For each segment from corner 2 to the player, takes the point on it nearest the ball's
        // centre, then compares their Manhattan distance with pulseRadius + ballCells / 2.
        // Example: ballCells 5 gives a reach of 7, so a point 3 cells across and 4 along still
        // hits.
        if ( drawingPath && blinking )
        {
            int centerX = ( ballPositions[0] >> 16 & 0xffff ) + ballCells / 2;
            int centerY = ( ballPositions[0] & 0xffff ) + ballCells / 2;
            int radius = pulseRadius + ballCells / 2;
            int[] corners = new int[pathSize - 1 + 1];
            System.arraycopy( pathBuffer, 2, corners, 0, pathSize - 1 );
            corners[corners.length - 1] = pathBuffer[0];
            for ( int i = 0; i < corners.length - 1; i++ )
            {
                int x1 = corners[i] >> 16 & 0xffff;
                int y1 = corners[i] & 0xffff;
                int x2 = corners[i + 1] >> 16 & 0xffff;
                int y2 = corners[i + 1] & 0xffff;
                int nearY;
                int nearX;
                if ( x1 == x2 )
                {
                    // When the centre lies level with the segment, the nearest point is straight
                    // across; otherwise the nearer end.
                    if ( min( y1, y2 ) < centerY && centerY < max( y1, y2 ) )
                        nearY = centerY;
                    else
                        nearY = abs( y2 - centerY ) > abs( centerY - y1 ) ? y1 : y2;
                    nearX = x1;
                }
                else
                {
                    if ( min( x1, x2 ) < centerX && centerX < max( x1, x2 ) )
                        nearX = centerX;
                    else
                        nearX = abs( x2 - centerX ) > abs( centerX - x1 ) ? x1 : x2;
                    nearY = y1;
                }
                if ( abs( nearX - centerX ) + abs( nearY - centerY ) <= radius )
                    return true;
            }
            return false;
        }
        return false;
    }

    // maps a slope ratio (times 100) to an angle in 15 degree steps
    public static final int arctangent( int value )
    {
        // value is 100 * |dy| / |dx|; the nearer of the two table entries around it wins. Example:
        // 50 lies between 26 and 57 and is 7 from 57, giving 30 degrees. Exactly 372 gives 75 and
        // anything above gives 90.
        for ( int i = 0; i < tangentTable.length - 1; i++ )
        {
            if ( tangentTable[i] <= value && value < tangentTable[i + 1] )
            {
                return ( value - tangentTable[i] < tangentTable[i + 1] - value ? i : i + 1 ) * 15;
            }
        }
        if ( value == tangentTable[tangentTable.length - 1] )
            return 75;
        return 90;
    }

    // 100 * sin of an angle in degrees, to the nearest 15 degrees
    public static final int sine( int value )
    {
        // Uses the size of the angle and folds angles between 90 and 360 back into the first
        // quarter, so the result is a size and callers apply signs; 83 to 90 give 100.
        int angle = abs( value );
        if ( angle > 360 )
            angle -= 360;
        if ( 90 < angle && angle < 180 )
            angle = 180 - angle;
        else if ( 180 < angle && angle < 270 )
            angle -= 180;
        else if ( 270 < angle && angle < 360 )
            angle = 360 - angle;
        if ( angle > 82 && angle <= 90 )
            return 100;
        // The angle is raised by one before rounding to the nearest 15-degree table entry.
        // Example: 45 becomes 46, which falls between 45 and 60, is closer to 45, and gives
        // sineTable[3] = 71.
        angle++;
        for ( int i = 0; i < sineTable.length - 1; i++ )
        {
            if ( i * 15 <= angle && angle < ( i + 1 ) * 15 )
            {
                if ( angle - i * 15 < ( i + 1 ) * 15 - angle )
                    return sineTable[i];
                return sineTable[i + 1];
            }
        }
        return -2;
    }

    /**
     * Through sine(90 - angle): cosine(30) is sine(60), which rounds 61 to the 60 entry, 87.
     */
    public static final int cosine( int angle )
    {
        return sine( 90 - angle );
    }

    // axis 1 gives the horizontal part of the speed, -1 the vertical part
    public static final int computeSpeed( int axis, int speed, int angle, int offset )
    {
        // Splits speed into one axis part at angle plus offset, reduced modulo 90 to a size. A
        // part that rounds to 0 becomes 1, so the result is never 0 and no axis stops.
        int result = 0;
        int reduced = abs( ( angle + offset ) % 90 );
        if ( axis == 1 )
        {
            // Example: speed 4 at 45 degrees. cosine(45) = sine(45) = 71, so the x part is
            // 4 * 71 / 100 = 2.
            result = speed * cosine( reduced ) / 100;
        }
        else if ( axis == -1 )
        {
            result = speed * sine( reduced ) / 100;
        }
        if ( result == 0 )
            return 1;
        return result;
    }

    /**
     * Angle of (dx, dy) in degrees from arctangent of |dy| / |dx|, plus 90, 180 or 270 for the
     * other quadrants. Example: (-2, -1) gives 50, so 30, plus 180 is 210. dx must not be 0
     * because of the division.
     */
    public static final int atan2Degrees( int dx, int dy )
    {
        int angle = arctangent( abs( dy * 100 ) / abs( dx ) );
        if ( dx < 0 && dy > 0 )
            angle += 90;
        else if ( dx < 0 && dy < 0 )
            angle += 180;
        else if ( dx > 0 && dy < 0 )
            angle += 270;
        return angle;
    }

    // marks the cells of the closed path as wall and reveals the picture below them
    public static final void fillPathCells()
    {
        // Marks every cell of each segment from corner 2 to pathPoints[0] as wall, except the
        // segment's end cell, which starts the next one, and draws the level picture over the
        // segment.
        int[] corners = new int[pathSize - 1 + 1];
        System.arraycopy( pathBuffer, 2, corners, 0, pathSize - 1 );
        corners[corners.length - 1] = pathPoints[0];
        for ( int i = 0; i < corners.length - 1; i++ )
        {
            int x1 = corners[i] >> 16 & 0xffff;
            int y1 = corners[i] & 0xffff;
            int x2 = corners[i + 1] >> 16 & 0xffff;
            int y2 = corners[i + 1] & 0xffff;
            if ( x1 == x2 )
            {
                for ( int y = y1; y != y2; y += sign( y2 - y1 ) )
                {
                    setMapCell( x1, y, 14, false );
                }
                // The clip covers the whole segment including its end cell.
                mapGraphics.setClip( x1 * 2, min( y1, y2 ) * 2, 2, 2 * ( abs( y1 - y2 ) + 1 ) );
                if ( levelImage != null )
                    mapGraphics.drawImage( levelImage, levelDx, levelDy, Graphics.TOP | Graphics.LEFT );
            }
            else
            {
                for ( int x = x1; x != x2; x += sign( x2 - x1 ) )
                {
                    setMapCell( x, y1, 14, false );
                }
                mapGraphics.setClip( min( x1, x2 ) * 2, y1 * 2, 2 * ( abs( x1 - x2 ) + 1 ), 2 );
                if ( levelImage != null )
                    mapGraphics.drawImage( levelImage, levelDx, levelDy, Graphics.TOP | Graphics.LEFT );
            }
        }
    }

    // mode 0 saves the reached level and sound setting, any other mode loads them
    public static final void storeSettings( int mode )
    {
        // Record 1 holds 10 bytes: [0] highest level reached, [1] 1 when sound is on. On first use
        // the store is opened; if it does not exist it is created with default settings and an
        // empty score table, and the call returns without saving or loading. A full-store error on
        // opening also returns.
        try
        {
            byte[] data = new byte[10];
            if ( recordStore == null )
            {
                try
                {
                    recordStore = RecordStore.openRecordStore( "line", false );
                }
                catch ( RecordStoreNotFoundException ex )
                {
                    recordStore = RecordStore.openRecordStore( "line", true );
                    // The first record added to a new store gets ID 1, which setRecord then
                    // writes.
                    recordStore.addRecord( data, 0, data.length );
                    maxLevel = 0;
                    soundOn = true;
                    data[0] = (byte) currentLevel;
                    data[1] = (byte) ( soundOn ? 1 : 0 );
                    recordStore.setRecord( 1, data, 0, data.length );
                    scoreTable.init( lineMidlet.tableSource, lineMidlet.tableOption );
                    try
                    {
                        scoreTable.save( recordStore, 0, new String[]{ "a", "a", "a", "a", "a", "a" },
                                new int[]{ 0, 0, 0, 0, 0, 0 } );
                        return;
                    }
                    catch ( RecordStoreException ex2 )
                    {
                        return;
                    }
                }
                catch ( RecordStoreFullException ex )
                {
                    return;
                }
            }
            if ( mode == 0 )
            {
                // Saves the higher of maxLevel and currentLevel, so this call never lowers the
                // stored level.
                if ( maxLevel <= currentLevel )
                    data[0] = (byte) currentLevel;
                else
                    data[0] = (byte) maxLevel;
                data[1] = (byte) ( soundOn ? 1 : 0 );
                recordStore.setRecord( 1, data, 0, data.length );
                return;
            }
            byte[] record = recordStore.getRecord( 1 );
            maxLevel = record[0];
            soundOn = record[1] == 1;
        }
        catch ( RecordStoreException ex )
        {
        }
    }

    // the transition animation is skipped: only the frame counter advances
    public static final void skipTransition( Graphics g, int start, int length )
    {
        // Only frameCounter moves: length 30 adds 29.
        frameCounter += length - 1;
    }

    /**
     * As skipTransition: frameCounter gains length - 1 and nothing is drawn.
     */
    public static final void skipReveal( Graphics g, int start, int length )
    {
        frameCounter += length - 1;
    }

    /**
     * Rewards board: four labels and their values. With animate, value i shows once frameCounter
     * reaches 3 + 4i, so at frames 3, 7, 11 and 15; without it all show at once through the fixed
     * 17.
     */
    public static final void drawResults( Graphics g, boolean animate )
    {
        int shown = animate ? frameCounter : 17;
        drawBorders( g );
        drawHud( g );
        bodyFont.drawString( g, Strings.texts[7], resultX, resultStartY + 0 * resultStep, Graphics.TOP | Graphics.HCENTER );
        bodyFont.drawString( g, Strings.texts[8], resultX, resultStartY + 1 * resultStep, Graphics.TOP | Graphics.HCENTER );
        bodyFont.drawString( g, Strings.texts[31], resultX, resultStartY + 2 * resultStep, Graphics.TOP | Graphics.HCENTER );
        bodyFont.drawString( g, Strings.texts[32], resultX, resultStartY + 3 * resultStep, Graphics.TOP | Graphics.HCENTER );
        for ( int i = 0; i < 4; i++ )
        {
            if ( shown >= 1 + 4 * i + 2 )
            {
                labelFont.drawString( g, "" + rewards[i], resultValueX, resultStartY + i * resultStep + 8 + 2,
                        Graphics.TOP | Graphics.HCENTER );
            }
        }
        g.setClip( 0, 0, 128, 128 );
        largeFont.drawString( g, Strings.texts[50], 64, footerY, Graphics.BOTTOM | Graphics.HCENTER );
    }

    /**
     * Frees the picture, sets screenState to -1 so no screen case runs in paint, update or
     * handleKey, saves the score table, closes the store and ends the application; save or close
     * errors are ignored.
     */
    public static final void exitGame()
    {
        levelImage = null;
        System.gc();
        try
        {
            screenState = -1;
            Thread.sleep( 100L );
            scoreTable.save( recordStore, 1, null, null );
            recordStore.closeRecordStore();
        }
        catch ( Exception ex )
        {
        }
        System.gc();
        lineMidlet.instance.notifyDestroyed();
    }

    // does the square of a ball at (x, y) touch the drawn path
    public static final boolean hitsBall( int x, int y, boolean mainBall )
    {
        // Tests the four edges of the size-cell square at (x, y) against each line segment,
        // including the open one from the last corner to the player. False while not drawing.
        int size = mainBall ? ballCells : smallBallCells;
        if ( drawingPath )
        {
            int i;
            for ( i = 2; i < pathSize; i++ )
            {
                int x1 = pathBuffer[i] >> 16 & 0xffff;
                int y1 = pathBuffer[i] & 0xffff;
                int x2 = pathBuffer[i + 1] >> 16 & 0xffff;
                int y2 = pathBuffer[i + 1] & 0xffff;
                if ( segmentsIntersect( x, y, x + size, y, x1, y1, x2, y2 )
                        || segmentsIntersect( x, y, x, y + size, x1, y1, x2, y2 )
                        || segmentsIntersect( x + size, y, x + size, y + size, x1, y1, x2, y2 )
                        || segmentsIntersect( x, y + size, x + size, y + size, x1, y1, x2, y2 ) )
                    return true;
            }
            int x1 = pathBuffer[i] >> 16 & 0xffff;
            int y1 = pathBuffer[i] & 0xffff;
            int x2 = pathBuffer[0] >> 16 & 0xffff;
            int y2 = pathBuffer[0] & 0xffff;
            if ( segmentsIntersect( x, y, x + size, y, x1, y1, x2, y2 )
                    || segmentsIntersect( x, y, x, y + size, x1, y1, x2, y2 )
                    || segmentsIntersect( x + size, y, x + size, y + size, x1, y1, x2, y2 )
                    || segmentsIntersect( x, y + size, x + size, y + size, x1, y1, x2, y2 ) )
                return true;
        }
        return false;
    }

    /**
     * True when (x, y) shares the column of a vertical segment or the row of a horizontal one,
     * over the whole line rather than the segment's length; the last test uses the last corner and
     * crossPoint.
     */
    public static final boolean onPathLine( int x, int y )
    {
        for ( int i = 2; i < pathSize; i++ )
        {
            int x1 = pathBuffer[i] >> 16 & 0xffff;
            int y1 = pathBuffer[i] & 0xffff;
            int x2 = pathBuffer[i + 1] >> 16 & 0xffff;
            int y2 = pathBuffer[i + 1] & 0xffff;
            if ( x1 == x2 && x1 == x || y1 == y2 && y1 == y )
                return true;
        }
        int lastX = pathBuffer[pathSize] >> 16 & 0xffff;
        int lastY = pathBuffer[pathSize] & 0xffff;
        int crossX = crossPoint >> 16 & 0xffff;
        int crossY = crossPoint & 0xffff;
        if ( lastX == crossX && lastX == x || lastY == crossY && lastY == y )
            return true;
        return false;
    }

    /**
     * Bonus for fill beyond 75%: each 5-point band adds up to 5 points times its factor 2, 3, 4 or
     * 6, times 100. Example: 87% is 12 over, so 5 * 2 * 100 + 5 * 3 * 100 + 2 * 4 * 100 = 3300;
     * 75% or less gives 0.
     */
    public static final int scoreForPercent( int percent )
    {
        percent -= 75;
        int[] thresholds = { 0, 5, 10, 15 };
        int[] factors = { 2, 3, 4, 6 };
        int score = 0;
        int over;
        for ( int i = 0; i < thresholds.length && ( over = percent - thresholds[i] ) > 0; i++ )
        {
            score += min( 5, over ) * factors[i] * 100;
        }
        return score;
    }

    /**
     * Draws each live effect, then ages it: life drops by 1 for score text and by 2 for typed
     * effects, and at 1 or less the effect is removed by shifting the rest down and revisiting the
     * same slot. A lost life shows the player frame then two explosion frames; a removed enemy
     * shows frames from column 3 of the ball strip.
     */
    public static final void drawEffects( Graphics g )
    {
        if ( effectCount == 0 )
            return;
        for ( int i = 0; i < 2 * effectCount; i += 2 )
        {
            int type = effectData[i] >> 8 & 0xff;
            int bonus = effectData[i] & 0xff;
            int life = effectData[i] >> 24 & 0xff;
            int x = effectData[i + 1] >> 16 & 0xffff;
            int y = effectData[i + 1] & 0xffff;
            if ( type != 0 )
            {
                if ( type == 1 )
                {
                    g.setClip( x * 2 + offsetX - spriteW / 2, y * 2 + offsetY - spriteH / 2, smallBallSize, smallBallSize );
                    // At full life the first frame still shows the player image; after that, the
                    // explosion frames from explosionImage follow.
                    if ( life == 7 )
                        g.drawImage( playerImage, x * 2 + offsetX - spriteW / 2, y * 2 + offsetY - spriteH / 2,
                                Graphics.TOP | Graphics.LEFT );
                    else
                        g.drawImage( explosionImage, x * 2 - ( 3 - ( life - 1 ) / 2 ) * smallBallSize + offsetX - spriteW / 2,
                                y * 2 + offsetY - spriteH / 2, Graphics.TOP | Graphics.LEFT );
                }
                else if ( type == 2 || type == 3 )
                {
                    g.setClip( x * 2 + offsetX, y * 2 + offsetY, smallBallSize, smallBallSize );
                    g.drawImage( ballSprite, x * 2 - ( 3 + ( 3 - life / 3 ) ) * smallBallSize + offsetX,
                            y * 2 - ( type - 2 ) * smallBallSize + offsetY, Graphics.TOP | Graphics.LEFT );
                }
            }
            if ( bonus != 0 )
            {
                // The score text rises 4 pixels a frame as life falls.
                smallFont.drawString( g, "+" + bonus, x * 2 + offsetX, y * 2 + life * 4 + offsetY,
                        Graphics.TOP | Graphics.LEFT );
            }
            life--;
            if ( type != 0 )
                life--;
            // The end of a lost-life effect shows the player again.
            if ( life <= 1 )
            {
                if ( type == 1 )
                    playerHidden = false;
                for ( int j = i; j < 2 * ( effectCount - 1 ); j += 2 )
                {
                    effectData[j] = effectData[j + 2];
                    effectData[j + 1] = effectData[j + 2 + 1];
                }
                i -= 2;
                effectCount--;
            }
            else
            {
                effectData[i] &= 0xffffff;
                effectData[i] |= ( life & 0xff ) << 24;
            }
        }
    }

    // type 0 score text, 1 lost life, 2 and 3 removed balls
    public static final void addEffect( int type, int bonus, int x, int y )
    {
        // Starts an effect with life 7 for a lost life and 9 otherwise; a lost life with no bonus
        // hides the player until its effect ends.
        if ( type == 1 && bonus == 0 )
            playerHidden = true;
        effectData[2 * effectCount] = ( 6 + ( type == 1 ? 1 : 3 ) & 0xff ) << 24 | ( type & 0xff ) << 8 | bonus & 0xff;
        effectData[2 * effectCount++ + 1] = ( x & 0xffff ) << 16 | y & 0xffff;
    }

    /**
     * (s * s / 10 + 5 * s) / 10: 100 gives (1000 + 500) / 10 = 150 and 20 gives (40 + 100) / 10 =
     * 14.
     */
    public static final int bonusScore( int score )
    {
        return ( score * score / 10 + 5 * score ) / 10;
    }

    /**
     * Always true, so stepping off the wall always starts a line.
     */
    public static final boolean shouldRetry()
    {
        return true;
    }

    // follows the wall border from the crossing point back to the path start
    // and fills the enclosed side that does not hold the main ball
    public static final void startPath()
    {
        // Starts at crossPoint with pathPrevA one cell back toward the last corner. For each
        // neighbour leading along the wall border, it walks the border with walkStep back to the
        // line's first corner, appends the drawn corners to close the polygon, and fills it when
        // the main ball lies outside; otherwise the loop goes on to the next direction. An
        // exception during a walk, such as running past the 500 entries of pathPoints, drops the
        // line and puts the player at crossPoint.
        nextX = crossPoint >> 16 & 0xffff;
        nextY = crossPoint & 0xffff;
        pathPrevC = ( nextX & 0xffff ) << 16 | nextY;
        pathPrevA = ( nextX + sign( ( pathBuffer[pathSize] >> 16 & 0xffff ) - nextX ) & 0xffff ) << 16
                | nextY + sign( ( pathBuffer[pathSize] & 0xffff ) - nextY );
        pathCount = -1;
        mainBallOutside = false;
        for ( int dir = 0; dir < 4; dir++ )
        {
            int x = nextX + ( ( dir & 1 ) == 0 ? 1 - dir : 0 );
            int y = nextY + ( ( dir & 1 ) == 1 ? 2 - dir : 0 );
            pathPrevC = ( nextX & 0xffff ) << 16 | nextY;
            pathPrevA = ( nextX + sign( ( pathBuffer[pathSize] >> 16 & 0xffff ) - nextX ) & 0xffff ) << 16
                    | nextY + sign( ( pathBuffer[pathSize] & 0xffff ) - nextY );
            if ( getMapCell( x, y ) == 14 && !isEnclosed( x, y ) && ( ( x & 0xffff ) << 16 | y ) != pathPrevA )
            {
                pathCount = -1;
                pathPrevB = ( x & 0xffff ) << 16 | y;
                pathPrevA = ( nextX & 0xffff ) << 16 | nextY;
                pathPoints[++pathCount] = pathPrevA;
                pathPrevC = pathPrevB;
                try
                {
                    while ( !walkStep() )
                    {
                    }
                }
                catch ( Exception ex )
                {
                    pathSize = 2;
                    drawingPath = false;
                    pathBuffer[1] = 0;
                    pathBuffer[0] = crossPoint;
                    return;
                }
                // The drawn line's corners follow the traced border, closing the polygon.
                for ( int i = 2; i <= pathSize; i++ )
                {
                    pathPoints[i + pathCount + 1 - 2] = pathBuffer[i];
                }
                pathCount += 1 + pathSize - 2;
                // When the line left and came back at the same wall cell, the line alone forms the
                // polygon.
                if ( pathBuffer[2] == crossPoint && pathSize > 3 )
                {
                    for ( dir = 2; dir <= pathSize; dir++ )
                    {
                        pathPoints[dir - 2] = pathBuffer[dir];
                    }
                    pathCount = pathSize - 2;
                }
                // The filled side is the one that does not hold the main ball. mainBallOutside is
                // true when ball 0 lies outside the traced polygon, and only then is the polygon
                // filled.
                mainBallOutside = !isInside( ballPositions[0] >> 16 & 0xffff, ballPositions[0] & 0xffff );
                // A main ball lying on a polygon line gives no clear answer, so the cell
                // diagonally below and right of it decides.
                if ( onPathLine( ballPositions[0] >> 16 & 0xffff, ballPositions[0] & 0xffff ) )
                {
                    mainBallOutside = !isInside( ( ballPositions[0] >> 16 & 0xffff ) + 1, ( ballPositions[0] & 0xffff ) + 1 );
                }
                if ( mainBallOutside )
                {
                    // Enemies inside the polygon are removed before the fill.
                    for ( int i = 2; i < 2 * ballCount; i += 2 )
                    {
                        if ( isInside( ballPositions[i] >> 16 & 0xffff, ballPositions[i] & 0xffff ) )
                        {
                            removeEnemy( i / 2 );
                            i -= 2;
                        }
                    }
                    if ( soundOn )
                        SoundPlayer.play( 2 );
                    fillEnclosedArea();
                    // After the fill, any enemy whose cell one down and right became wall is
                    // removed as well.
                    for ( int i = 2; i < 2 * ballCount; i += 2 )
                    {
                        if ( getMapCell( ( ballPositions[i] >> 16 & 0xffff ) + 1, ( ballPositions[i] & 0xffff ) + 1 ) == 14 )
                        {
                            removeEnemy( i / 2 );
                            i -= 2;
                        }
                    }
                    return;
                }
            }
        }
    }

    /**
     * Sleeps, ignoring interruption.
     */
    public static final void sleepMs( int ms )
    {
        try
        {
            Thread.sleep( ms );
        }
        catch ( InterruptedException ex )
        {
        }
    }

    /**
     * Reloads the score table, submits totalScore and saves; a nonzero rank opens the high score
     * screen, otherwise the menu. An error before submit returns leaves rank 0.
     */
    public static final void finishRound()
    {
        int rank = 0;
        try
        {
            scoreTable.load( recordStore );
            rank = scoreTable.submit( totalScore, true );
            scoreTable.save( recordStore, 1, null, null );
        }
        catch ( Exception ex )
        {
        }
        setState( rank != 0 ? 14 : 3 );
    }

    /**
     * Redraws the map image as black with the front picture, then clears the grid and builds a
     * wall band 3 cells thick round every side, 4 on the right or bottom when the parity test
     * holds.
     */
    public static final void buildMap()
    {
        mapGraphics.setColor( 0 );
        mapGraphics.fillRect( 0, 0, mapWidth, mapHeight );
        mapGraphics.setClip( shiftX, shiftY, mapWidth, mapHeight );
        mapGraphics.drawImage( frontImage, 0, 0, Graphics.TOP | Graphics.LEFT );
        mapGraphics.setClip( 0, 0, mapWidth, mapHeight );
        int lastX = gridW - 1;
        int lastY = gridH - 1;
        if ( mapGrid == null )
        {
            mapGrid = new int[gridH * gridW];
        }
        else
        {
            for ( int i = 0; i < mapGrid.length; i++ )
            {
                mapGrid[i] = 0;
            }
        }
        // walls three cells thick around the border
        for ( int i = 0; i <= lastX; i++ )
        {
            setMapCell( i, 0, 14, false );
            setMapCell( i, 1, 14, false );
            setMapCell( i, 2, 14, false );
        }
        for ( int i = 0; i <= lastY; i++ )
        {
            setMapCell( lastX, i, 14, false );
            setMapCell( lastX - 1, i, 14, false );
            setMapCell( lastX - 2, i, 14, false );
            // Extra column when mapWidth / 2 - 4 is even; mapWidth 116 gives 54, so the right band
            // is 4 cells thick.
            if ( ( mapWidth / 2 - 1 - 3 & 1 ) == 0 )
            {
                setMapCell( lastX - 3, i, 14, false );
            }
        }
        for ( int i = 0; i <= lastX; i++ )
        {
            setMapCell( i, lastY, 14, false );
            setMapCell( i, lastY - 1, 14, false );
            setMapCell( i, lastY - 2, 14, false );
            if ( ( mapHeight / 2 - 1 - 3 & 1 ) == 0 )
            {
                setMapCell( i, lastY - 3, 14, false );
            }
        }
        for ( int i = 0; i <= lastY; i++ )
        {
            setMapCell( 0, i, 14, false );
            setMapCell( 1, i, 14, false );
            setMapCell( 2, i, 14, false );
        }
    }

    public static final int min( int a, int b )
    {
        if ( a >= b )
            return b;
        return a;
    }

    public static final int max( int a, int b )
    {
        if ( a <= b )
            return b;
        return a;
    }

    public static final int abs( int n )
    {
        if ( n <= 0 )
            return -n;
        return n;
    }

    /**
     * Returns min to max - 1; the mask drops the sign so the remainder is never negative.
     * randomRange(0, 31) - 15 gives -15 to 15, and equal bounds return min without dividing by
     * zero.
     */
    public static final int randomRange( int min, int max )
    {
        if ( min == max )
            return min;
        return min + ( random.nextInt() & 0x7fffffff ) % ( max - min );
    }
}
