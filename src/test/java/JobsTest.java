/*
 * Drives the running game through one test per job, and JUnit's name order (s01 to s15) fixes the
 * sequence, because each test starts from the screen and saved data the one before left. All input
 * goes through Phone, which presses keys or changes fields only while the game thread sleeps
 * between frames, then polls until a menu state, scene or board state is reached. The helpers here
 * cover the paths used again and again: continuing the saved game, quitting to the menu, forcing a
 * timeout, gilding the board and sampling the off-screen buffer. Game fields are read and written
 * by reflection, so renaming one breaks these tests when they run rather than when they compile.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One test a job of the game, in the order a player meets them, through the real MIDlet in MicroEmulator.
 * Each step goes on from the state the one before it left.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {
    /**
     * Values of GameBoard.state that the tests wait for or assert, all zero or below;
     * Phone.playHint treats any state above zero as not yet settled, and s05 sees state 1 once a
     * gem is picked.
     */
    static final int RUNNING = 0, START = -5, INIT = -1, LEVEL_LOST = -4, LEVEL_DONE = -3, PAUSED = -2;

    /**
     * Read fresh on each call from the canvas field the loop uses; it can be null before a game
     * exists, which Phone.waitFor's timeout message allows for.
     */
    static GameBoard board() {
        return Phone.board();
    }

    /**
     * Reflection returns the boxed field and Phone.getInt widens any Number, so byte and short
     * board fields read the same as int ones.
     */
    static int boardInt(String field) {
        return Phone.getInt(board(), field);
    }

    static int goldCells() {
        byte[][] flags = Phone.grid("cellFlags");
        int gold = 0;
        for (byte[] column : flags) {
            for (byte cell : column) {
                // Bit 0x80 marks a gilded cell; the byte is sign-extended when promoted but the
                // mask still isolates that bit, so a flag of 0xa1 (byte -95) counts and 0x21 does
                // not.
                gold += (cell & 0x80) != 0 ? 1 : 0;
            }
        }
        return gold;
    }

    /** Continue, the first player, Start: back into the saved game. */
    static void continueGame() {
        // Phone.menu first waits for the main menu (state 1), so callers must have left the player
        // there.
        Phone.menu(5);
        Phone.press(Phone.SELECT);
        // Checked here so that a wrong screen fails at once instead of surfacing as a timeout in
        // waitForBoard.
        assertEquals(18, Phone.titleState());
        Phone.press(Phone.SELECT);
        Phone.waitForBoard(RUNNING);
    }

    static void quitToMenu() {
        // SOFT_RIGHT leaves a running board for the menu, and s07 shows the board is kept for
        // Continue; both the menu scene and the main-menu state are awaited so the next Phone.menu
        // finds the list.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("the main menu", () -> JewelQuestCanvas.sceneState == 0 && Phone.titleState() == 1);
    }

    /** Runs the clock out; the keys given are pressed on that same frame. */
    static void loseByTime(int... keys) {
        // Zeroing the clock and pressing inside one atRest puts both on the same frame; keyPressed
        // is called directly because Phone.press would let a frame pass in between.
        Phone.atRest(() -> {
            Phone.set(board(), "timeLeft", 0);
            for (int key : keys) {
                JewelQuestCanvas.instance.keyPressed(key);
            }
        });
        // The loss screen is reached; callers then press SELECT to retry or go on.
        Phone.waitForBoard(LEVEL_LOST);
    }

    static void gildAll() {
        Phone.atRest(() -> {
            // This is the board's own array rather than a copy, so the change is live.
            byte[][] flags = (byte[][]) Phone.get(board(), "cellFlags");
            for (byte[] column : flags) {
                for (int y = 0; y < 8; y++) {
                    // ORs in 0xa0 (silver 0x20 and gold 0x80, as RulesTest shows) only where the
                    // flag is nonzero, so 0x01 becomes 0xa1 while holes stay 0; with every cell
                    // gilded the next match finishes the level.
                    column[y] |= column[y] != 0 ? 0xa0 : 0;
                }
            }
        });
    }

    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        // Sampled at rest so a half-drawn frame is never read; the lambda cannot assign a local,
        // hence the one-element array that receives the ARGB value.
        Phone.atRest(() -> ((Image) Phone.get(JewelQuestCanvas.class, "bufferImage")).getRGB(rgb, 0, 1, x, y, 1, 1));
        return rgb[0];
    }

    @Test
    public void s01_startShowsSplashesTitleThenMenu() {
        // Starts the MIDlet when no earlier test has, so this must run first and every later test
        // depends on it.
        Phone.start();
        // Splash indices are sampled on each 5 ms poll while menu state 0 shows, until state 21 is
        // reached, so each splash must stay up for at least one poll to be counted.
        Set<Integer> splashes = new HashSet<Integer>();
        Phone.waitFor("the title", () -> {
            if (Phone.titleState() == 0) {
                splashes.add(Phone.getInt(JewelQuestCanvas.menuScene, "splashIndex"));
            }
            return Phone.titleState() == 21;
        });
        assertTrue(splashes.contains(0) && splashes.contains(1) && splashes.contains(2));
        // Once past the splashes their images are released.
        assertNull(ImageCache.splashes);
        Phone.press(Phone.SELECT);
        assertEquals(1, Phone.titleState());
        // With nothing saved yet, the main menu uses the no-save entry list.
        assertSame(TitleScreen.MENU_NO_SAVE, TitleScreen.mainMenu);
    }

    @Test
    public void s02_newGameTypesANameAndStartsLevelOne() {
        // Text index 4 is New Game; with no save it goes straight to state 17, while s07 shows a
        // used slot asks first in state 16.
        Phone.menu(4);
        assertEquals(17, Phone.titleState());
        Phone.press(Phone.SELECT);
        assertEquals(20, Phone.titleState());
        // DOWN moves off the letters; confirming an empty name stays on state 20 and plays sound
        // 4, the same sound s03 hears after a swap that makes no line.
        Phone.press(Phone.DOWN, Phone.SELECT);
        assertEquals("an empty name is refused", 20, Phone.titleState());
        assertEquals(4, Phone.currentSound());
        // Multi-tap entry, as the asserted strings show: pressing one key again steps through its
        // letters, and a different key starts a new letter, so 2,2 gives B and 3 then adds D, with
        // the letter being typed already in nameInput.
        Phone.press(Phone.UP, '2', '2', '3');
        assertEquals("BD", Phone.get(TitleScreen.class, "nameInput").toString());
        Phone.press(Phone.LEFT, '3');
        assertEquals("the same key after a deletion starts at its first letter", "BD", Phone.get(TitleScreen.class, "nameInput").toString());
        Phone.press(Phone.LEFT);
        assertEquals("B", Phone.get(TitleScreen.class, "nameInput").toString());
        Phone.press('4', '5', '6');
        assertEquals("BGJ", Phone.get(TitleScreen.class, "nameInput").toString());
        // The wait lets commitTimer run out so the pending J is fixed; BGJ is then full at three
        // letters, as the refused 6 presses show.
        Phone.waitFor("the last letter to be kept", () -> Phone.getInt(TitleScreen.class, "commitTimer") < 0);
        Phone.press('6', '6');
        assertEquals("a full name takes no more letters", "BGJ", Phone.get(TitleScreen.class, "nameInput").toString());
        Phone.press(Phone.DOWN, Phone.SELECT);
        Phone.waitForBoard(RUNNING);
        assertEquals(0, board().levelNumber);
        assertEquals(0, boardInt("world"));
        assertEquals(5, boardInt("lives"));
        // The name is stored in record name0 as font codes; only the encoded length is compared,
        // so the rest of the 16-byte buffer is not checked.
        byte[] saved = new byte[16];
        assertTrue(SaveData.readRecord("name0", saved));
        byte[] name = JewelQuestCanvas.textFont.encode("BGJ");
        for (int i = 0; i < name.length; i++) {
            assertEquals(name[i], saved[i]);
        }
        assertSame(TitleScreen.MENU_WITH_SAVE, TitleScreen.mainMenu);
    }

    @Test
    public void s03_playMovesSwapsMatchesAndRunsTheClock() {
        Phone.press(Phone.LEFT, Phone.UP);
        assertEquals(3, boardInt("cursorCol"));
        assertEquals(3, boardInt("cursorRow"));
        // Eight RIGHT presses across eight columns bring the cursor back to column 3, which shows
        // it wraps instead of stopping at the edge.
        for (int i = 0; i < 8; i++) {
            Phone.press(Phone.RIGHT);
        }
        assertEquals("the cursor wraps", 3, boardInt("cursorCol"));

        // a swap that makes no line swaps back
        byte[][] gems = Phone.grid("gemGrid");
        // Phone.grid gave a copy, so gems still holds the board from before the swap when compared
        // afterwards.
        int[] swap = Phone.swapWithoutLine(gems);
        int score = GameBoard.score;
        Phone.swap(swap[0], swap[1], swap[2], swap[3]);
        Phone.waitForBoard(RUNNING);
        assertArrayEquals(gems, Phone.grid("gemGrid"));
        assertEquals(score, GameBoard.score);
        assertEquals(4, Phone.currentSound());

        // a swap that makes a line clears it, gilds its cells, scores, and the gems fall and refill
        Phone.playHint();
        // The hint's swap makes a line, so this move must raise the score and gild at least the
        // three matched cells.
        assertTrue(GameBoard.score > score);
        assertTrue(goldCells() >= 3);
        byte[][] after = Phone.grid("gemGrid");
        for (byte[] column : after) {
            for (byte gem : column) {
                assertNotEquals(0, gem);
            }
        }

        // the clock runs, and an idle player gets a hint
        int time = boardInt("timeLeft");
        // Waiting for animTimer to run down and for sound 6 takes several frames of game time, so
        // the clock must have dropped by then.
        Phone.waitFor("the hint", () -> boardInt("animTimer") <= 0 && Phone.currentSound() == 6);
        assertTrue(boardInt("timeLeft") < time);
    }

    @Test
    public void s04_finishLevelGivesTimeBonusNextLevelAndNextWorld() {
        int score = GameBoard.score;
        // With every playable cell already gilded, the hint's match completes the level.
        gildAll();
        Phone.playHint();
        Phone.waitForBoard(LEVEL_DONE);
        int bonus = boardInt("timeBonus");
        assertTrue(bonus > 0);
        // The bonus is 10000 scaled by the share of time left; with half the limit left it is
        // 5000, as RulesTest checks.
        assertEquals(10000 * boardInt("timeLeft") / boardInt("timeLimit"), bonus);
        // At least score plus bonus, because the finishing match scores as well.
        assertTrue(GameBoard.score >= score + bonus);
        Phone.press(Phone.SELECT);
        // The first SELECT leaves the summary for the START screen of the next level, and the
        // second starts play.
        assertEquals(START, Phone.boardState());
        Phone.press(Phone.SELECT);
        Phone.waitForBoard(RUNNING);
        assertEquals(1, board().levelNumber);

        // the last level of a world: its banner, then the next world
        Phone.atRest(() -> board().levelNumber = 24);
        // Level 24 was set at rest so the loop cannot overwrite the change; it is the last level
        // of a world, as RulesTest also shows.
        gildAll();
        Phone.playHint();
        Phone.waitForBoard(LEVEL_DONE);
        assertEquals(5, Phone.currentSound());
        // On a world's last level, two SELECTs reach INIT with a banner instead of START.
        Phone.press(Phone.SELECT, Phone.SELECT);
        assertEquals(INIT, Phone.boardState());
        assertEquals(69, boardInt("bannerId"));
        Phone.press(Phone.SELECT);
        Phone.waitForBoard(RUNNING);
        assertEquals(1, boardInt("world"));
        assertEquals(0, board().levelNumber);
    }

    @Test
    public void s05_loseLevelRetriesOffersSkipAndEndsTheGame() {
        int lives = boardInt("lives");
        // a key pressed on the frame the time runs out neither picks a gem nor costs a second life
        loseByTime(Phone.SELECT);
        // Only one life is lost even though SELECT was pressed on the losing frame.
        assertEquals(lives - 1, boardInt("lives"));
        assertSame(ImageCache.getTimesUp(), Phone.get(GameBoard.class, "currentLossImage"));
        Phone.press(Phone.SELECT);
        Phone.waitForBoard(RUNNING);
        // A retry starts the level afresh: no gilded cells, and a clock within 50 ticks of full,
        // which leaves room for the frames run since.
        assertEquals(0, goldCells());
        assertTrue(boardInt("timeLeft") > boardInt("timeLimit") - 50);

        // nor with a gem picked; the third loss in a row offers to skip the level; declined, the level starts over
        Phone.press(Phone.SELECT);
        // State 1 is the board with a gem picked; losing in this state must still cost just one
        // life.
        assertEquals(1, Phone.boardState());
        loseByTime(Phone.SELECT);
        assertEquals(lives - 2, boardInt("lives"));
        Phone.press(Phone.SELECT);
        // Gilding first shows that the restart after this third loss clears even a fully gilded
        // board.
        gildAll();
        loseByTime();
        Phone.press(Phone.SELECT);
        // Menu state 22 asks whether to skip; DOWN then SELECT declines.
        Phone.waitFor("the skip question", () -> Phone.titleState() == 22);
        Phone.press(Phone.DOWN, Phone.SELECT);
        Phone.waitForBoard(RUNNING);
        assertEquals(0, goldCells());
        assertEquals(lives - 3, boardInt("lives"));
        // Lives are topped up so the next loss cannot end the game; the loss streak is kept, so
        // the skip question comes back.
        Phone.atRest(() -> Phone.set(board(), "lives", 3));
        loseByTime();
        Phone.press(Phone.SELECT);
        Phone.waitFor("the skip question", () -> Phone.titleState() == 22);
        // Accepting the skip moves on to level 1; from the 3 lives set above, the loss and the
        // skip together leave 1.
        Phone.press(Phone.SELECT);
        Phone.waitForBoard(START);
        assertEquals(1, board().levelNumber);
        assertEquals(1, boardInt("lives"));
        Phone.press(Phone.SELECT);
        Phone.waitForBoard(RUNNING);

        // with no lives left the game is over and the score goes into the table
        Phone.atRest(() -> {
            // One life and a known score, so this loss ends the game and 20000 can be looked for
            // in the table.
            Phone.set(board(), "lives", 1);
            GameBoard.score = 20000;
        });
        loseByTime();
        Phone.press(Phone.SELECT);
        assertEquals(INIT, Phone.boardState());
        // INIT now shows banner 74, the end of the game.
        assertEquals(74, boardInt("bannerId"));
        Phone.press(Phone.SELECT);
        Phone.waitFor("the main menu", () -> JewelQuestCanvas.sceneState == 0 && Phone.titleState() == 1);
        HighScoreTable table = (HighScoreTable) Phone.get(JewelQuestCanvas.menuScene, "highScores");
        // The name typed in s02 heads the table, the saved game is cleared, and the stored lives
        // are back to 5 for the next game.
        assertEquals(20000, table.scores[0]);
        assertEquals(JewelQuestCanvas.textFont.charToCode['B'], table.nameBytes[0][0]);
        assertEquals(5, SaveData.getLives());
        assertFalse(SaveData.isSaved());
    }

    @Test
    public void s06_pauseHidesTheBoardAndResumeScreenWaitsForSoftKey() {
        continueGame();
        // A point 10 pixels inside the board's corner, which lies on a gem while the board is
        // drawn.
        int x = boardInt("boardX") + 10;
        int y = boardInt("boardY") + 10;
        int gem = pixel(x, y);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(PAUSED, Phone.boardState());
        int time = boardInt("timeLeft");
        // While paused a key does not run the clock, and the same pixel changes, so the gems are
        // hidden.
        Phone.press(Phone.UP);
        assertEquals(time, boardInt("timeLeft"));
        assertNotEquals(gem, pixel(x, y));
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(RUNNING, Phone.boardState());
        Phone.waitFor("the clock", () -> boardInt("timeLeft") < time);
        // After resuming, the gem pixel is back exactly.
        assertEquals(gem, pixel(x, y));

        quitToMenu();
        // Hiding and showing the canvas, as the platform does when something else takes the
        // screen, brings up the resume screen (state 24) even from the menu.
        JewelQuestCanvas.instance.hideNotify();
        JewelQuestCanvas.instance.showNotify();
        Phone.waitFor("the resume screen", () -> Phone.titleState() == 24);
        // SELECT does nothing on that screen; only SOFT_RIGHT leaves it.
        Phone.press(Phone.SELECT);
        assertEquals(24, Phone.titleState());
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(1, Phone.titleState());
    }

    @Test
    public void s07_quitMidLevelAndContinueRestoresTheBoard() {
        continueGame();
        // One move first, so the snapshot holds gilded cells and a changed score instead of a
        // fresh level.
        Phone.playHint();
        Phone.waitForBoard(RUNNING);
        byte[][] gems = Phone.grid("gemGrid");
        byte[][] flags = Phone.grid("cellFlags");
        int score = GameBoard.score;
        int lives = boardInt("lives");
        int time = boardInt("timeLeft");
        quitToMenu();
        continueGame();
        assertArrayEquals(gems, Phone.grid("gemGrid"));
        assertArrayEquals(flags, Phone.grid("cellFlags"));
        assertEquals(score, GameBoard.score);
        assertEquals(lives, boardInt("lives"));
        // Time may run on for a few frames after the snapshot, so a drop of under 50 is allowed.
        assertTrue(boardInt("timeLeft") <= time && boardInt("timeLeft") > time - 50);
        quitToMenu();

        // a used slot asks before it is overwritten
        Phone.menu(4);
        Phone.press(Phone.SELECT);
        assertEquals(16, Phone.titleState());
        Phone.press(Phone.DOWN, Phone.SELECT);
        assertEquals(17, Phone.titleState());
        // This ends on the main menu without starting a new game, and the saved game is left for
        // s08.
        Phone.press(Phone.UP, Phone.SELECT);
        assertEquals(1, Phone.titleState());
    }

    @Test
    public void s08_levelSelectPlaysAReachedLevelAsPractice() {
        // The saved game record is taken first; practice must leave it byte for byte the same.
        byte[] saved = new byte[141];
        SaveData.readRecord("game0", saved);
        Phone.menu(5);
        // Continue, SELECT for the player, then DOWN and SELECT reach level select (state 19);
        // world index 1 and 25 levels are open because s04 reached the second world.
        Phone.press(Phone.SELECT, Phone.DOWN, Phone.SELECT);
        assertEquals(19, Phone.titleState());
        assertEquals(1, TitleScreen.maxWorld);
        assertEquals(25, TitleScreen.maxLevel);
        // From 25, two LEFTs give 23; the selection counts from 1 while levelNumber counts from 0,
        // so level 22 starts, in world 0 with one life.
        Phone.press(Phone.DOWN, Phone.LEFT, Phone.LEFT);
        assertEquals(23, TitleScreen.selectedLevel);
        Phone.press(Phone.DOWN, Phone.SELECT);
        Phone.waitForBoard(RUNNING);
        assertEquals(22, board().levelNumber);
        assertEquals(0, boardInt("world"));
        assertEquals(1, boardInt("lives"));
        Phone.playHint();
        quitToMenu();
        byte[] after = new byte[141];
        SaveData.readRecord("game0", after);
        assertArrayEquals("practice saves nothing", saved, after);
    }

    @Test
    public void s09_optionsSwitchSoundAndKeepIt() {
        byte[] option = new byte[1];
        // Text index 6 opens options (state 13); SELECT flips the player at once, while option bit
        // 0 in the record is polled, so the write may land on a later frame.
        Phone.menu(6);
        assertEquals(13, Phone.titleState());
        Phone.press(Phone.SELECT);
        assertFalse(JewelQuestCanvas.player.enabled);
        Phone.waitFor("sound off kept", () -> SaveData.readRecord("gameoptions", option) && (option[0] & 1) == 0);
        Phone.press(Phone.SELECT);
        assertTrue(JewelQuestCanvas.player.enabled);
        Phone.waitFor("sound on kept", () -> SaveData.readRecord("gameoptions", option) && (option[0] & 1) == 1);
        Phone.press(Phone.DOWN, Phone.SELECT);
        assertEquals(1, Phone.titleState());

        // # switches the sound in a game
        continueGame();
        // During play, # flips both the player and saved option 1 within the one pressed frame.
        Phone.press('#');
        assertFalse(JewelQuestCanvas.player.enabled);
        assertFalse(SaveData.hasOption(1));
        Phone.press('#');
        assertTrue(JewelQuestCanvas.player.enabled);
        assertTrue(SaveData.hasOption(1));
        quitToMenu();
    }

    @Test
    public void s10_helpPagesForwardBackAndCloses() {
        Phone.menu(7);
        assertEquals(3, Phone.titleState());
        assertEquals(0, Phone.getInt(TitleScreen.class, "helpPage"));
        Phone.press(Phone.DOWN);
        assertEquals(1, Phone.getInt(TitleScreen.class, "helpPage"));
        Phone.press(Phone.UP);
        assertEquals(0, Phone.getInt(TitleScreen.class, "helpPage"));
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(1, Phone.titleState());
        Phone.menu(7);
        // Capped at 10 presses, so a SELECT that never closes help fails the assert below instead
        // of looping forever.
        for (int i = 0; i < 10 && Phone.titleState() == 3; i++) {
            Phone.press(Phone.SELECT);
        }
        assertEquals("5 on the last page closes help", 1, Phone.titleState());
    }

    @Test
    public void s11_aboutScrollsCreditsWithTheVersion() {
        Phone.menu(9);
        assertEquals(2, Phone.titleState());
        int y = Phone.getInt(JewelQuestCanvas.menuScene, "scrollY");
        // scrollY falls as the credits move up; a drop of more than 4 shows they scroll.
        Phone.waitFor("the credits to scroll", () -> Phone.getInt(JewelQuestCanvas.menuScene, "scrollY") < y - 4);
        BitmapFont font = JewelQuestCanvas.textFont;
        // From code 21 of text 12, every second code is checked for the digits 1, 0 and 0.
        int at = font.textOffsets[12] + 21;
        assertEquals(font.charToCode['1'], font.textData[at]);
        assertEquals(font.charToCode['0'], font.textData[at + 2]);
        assertEquals(font.charToCode['0'], font.textData[at + 4]);
        // Draws text 12 into a black 176-pixel strip with the clip limited to the first 20
        // columns; any lit pixel at column 20 or beyond means the font drew outside the clip, and
        // alpha is masked off so only colour counts.
        Image image = Image.createImage(176, font.glyphHeight);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 176, font.glyphHeight);
        g.setClip(0, 0, 20, font.glyphHeight);
        font.drawWrappedIndex(g, 10, 0, 1, 12, 0, false, font.glyphHeight);
        int[] rgb = new int[176 * font.glyphHeight];
        image.getRGB(rgb, 0, 176, 0, 0, 176, font.glyphHeight);
        for (int i = 0; i < rgb.length; i++) {
            assertTrue("text stays inside the caller's clip", i % 176 < 20 || (rgb[i] & 0xffffff) == 0);
        }
        Phone.press(Phone.SELECT);
        assertEquals(1, Phone.titleState());
    }

    @Test
    public void s12_highScoresComeThroughTheLobbyLoaderAndAreKept() {
        Phone.menu(8);
        // High scores open through a loader thread, checked below to be an EngineThread, so state
        // 4 is waited for instead of being reached at once.
        Phone.waitFor("the high scores", () -> Phone.titleState() == 4);
        assertTrue(Phone.get(TitleScreen.class, "loaderThread") instanceof EngineThread);
        assertEquals("en", AppState.language);
        byte[] record = new byte[160];
        assertTrue(SaveData.readRecord("HighScores", record));
        // Record HighScores holds 16 bytes per entry, and bytes 14 and 15 of the first are its
        // score, high byte first: 20000 is 0x4E20, so 78 then 32; & 0xff keeps the low byte from
        // sign-extending.
        assertEquals(20000, ((record[14] & 0xff) << 8) | (record[15] & 0xff));
        Phone.press(Phone.SELECT);
        assertEquals(1, Phone.titleState());
    }

    @Test
    public void s13_cheatsCompleteEndAndStopTheClock() {
        continueGame();
        int level = board().levelNumber;
        // * completes the level at once and moves levelNumber on by one.
        Phone.press('*');
        Phone.waitForBoard(LEVEL_DONE);
        assertEquals(level + 1, board().levelNumber);
        Phone.press(Phone.SELECT, Phone.SELECT);
        Phone.waitForBoard(RUNNING);
        // 0 ends the level as lost, with the no-moves image in place of the times-up one.
        Phone.press('0');
        Phone.waitForBoard(LEVEL_LOST);
        assertSame(ImageCache.getNoMoves(), Phone.get(GameBoard.class, "currentLossImage"));
        Phone.press(Phone.SELECT);
        Phone.waitForBoard(RUNNING);
        // 9 stops the clock, so keys pressed in between leave timeLeft unchanged; a second 9
        // starts it again.
        Phone.press('9');
        int time = boardInt("timeLeft");
        Phone.press(Phone.UP, Phone.DOWN);
        assertEquals(time, boardInt("timeLeft"));
        Phone.press('9');
        Phone.waitFor("the clock", () -> boardInt("timeLeft") < time);
        quitToMenu();
    }

    @Test
    public void s14_soundsPlayThroughTheMediaApiUnlessSwitchedOff() {
        continueGame();
        Phone.playHint();
        // A matching move plays sound 2 through the shared SoundBank's current SoundPlayer.
        assertEquals(2, Phone.currentSound());
        assertTrue(ImageCache.sounds.playing);
        SoundPlayer hint = ImageCache.sounds.player;
        // The wrapped media Player, kept so its state can be checked after new data is loaded.
        Player first = (Player) Phone.get(hint, "player");
        assertNotNull(first);
        byte[] match = ((byte[][]) Phone.get(ImageCache.sounds, "sounds"))[2];
        // Loading new data into a player that still holds a Player must close that Player; it is
        // done at rest so the loop is not playing at that moment.
        Phone.atRest(() -> hint.setData(match, 1));
        assertEquals("new data closes the old player", Player.CLOSED, first.getState());
        Phone.waitForBoard(RUNNING);
        Phone.press('#');
        Phone.playHint();
        // With sound off nothing is played, and the earlier player's playState is still 3 after
        // its Player was closed.
        assertNull(ImageCache.sounds.player);
        assertFalse(ImageCache.sounds.playing);
        assertEquals("the player's events keep its state", 3, Phone.getInt(hint, "playState"));
        // A new bank sized to 8 and then cut to 4 still holds the very same array in slot 2.
        SoundBank bank = new SoundBank();
        bank.setCapacity(8);
        ((byte[][]) Phone.get(bank, "sounds"))[2] = match;
        bank.setCapacity(4);
        assertSame("a smaller bank keeps the sounds that fit", match, ((byte[][]) Phone.get(bank, "sounds"))[2]);
        // # again turns sound back on before leaving.
        Phone.press('#');
        quitToMenu();
    }

    @Test
    public void s15_exitAsksThenEndsTheMidlet() {
        // The loop thread is taken before exiting so that its end can still be checked once the
        // canvas quits.
        Thread loop = JewelQuestCanvas.instance.gameThread;
        Phone.menu(10);
        // Text index 10 asks first (state 15); DOWN then SELECT answers no and returns to the
        // menu.
        assertEquals(15, Phone.titleState());
        Phone.press(Phone.DOWN, Phone.SELECT);
        assertEquals(1, Phone.titleState());
        Phone.menu(10);
        // keyPressed is called directly because Phone.press waits for another frame, and here the
        // loop ends instead; SELECT on the question as first shown confirms the exit.
        Phone.atRest(() -> JewelQuestCanvas.instance.keyPressed(Phone.SELECT));
        Phone.waitFor("the MIDlet to end", () -> !loop.isAlive());
    }
}
