/*
 * Checks the game's rules one method at a time on boards built by hand and on standalone objects,
 * calling private methods and reading private fields by reflection through Phone. The MIDlet is
 * started only so that the canvas's static parts (the font, the key tracker and the canvas
 * instance) exist; its loop is then stopped so nothing else moves gems or reads keys during a
 * test. Each board comes from board(world, level), which lays gems in a stripe pattern, so each
 * test places only the gems it needs. GameBoard.score is static and shared by every board, and
 * several tests set it or check it directly.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on, each on a board of its own. The game loop is stopped first, so these boards
 * and the key masks are the only ones at work.
 */
public class RulesTest {
    /**
     * Phone.start does nothing if the MIDlet is already up, as after JobsTest in the same JVM; the
     * loop may already have ended there, hence the alive check, and requestQuit runs at rest so it
     * falls between frames.
     */
    @BeforeClass
    public static void stopTheGameLoop() {
        Phone.start();
        Thread loop = JewelQuestCanvas.instance.gameThread;
        if (loop != null && loop.isAlive()) {
            Phone.atRest(JewelQuestCanvas::requestQuit);
            Phone.waitFor("the game loop to end", () -> !loop.isAlive());
        }
    }

    /** A practice board of the given world and level, its gems laid in diagonal stripes that hold no line and no move. */
    static GameBoard board(int world, int level) {
        // Built with new instead of taken from the canvas, so the stopped loop never touches it;
        // note startLevelInWorld takes the level first, then the world.
        GameBoard board = new GameBoard();
        board.startLevelInWorld(level, world);
        byte[][] gems = gems(board);
        byte[][] flags = flags(board);
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                // Holes (flag 0) get gem 0; other cells get (2x + y) mod 5 + 1, so horizontal
                // neighbours differ by 2 and vertical ones by 1, and row 0 reads 1, 3, 5, 2, 4, 1,
                // 3, 5; the values 8 and 9 used by the tests never occur.
                gems[x][y] = (byte) (flags[x][y] == 0 ? 0 : (2 * x + y) % 5 + 1);
            }
        }
        return board;
    }

    /**
     * Returns the board's own array, not a copy, so writing into it changes the board under test.
     */
    static byte[][] gems(GameBoard board) {
        return (byte[][]) Phone.get(board, "gemGrid");
    }

    static byte[][] flags(GameBoard board) {
        return (byte[][]) Phone.get(board, "cellFlags");
    }

    /**
     * Only for the boolean methods, since the Boolean result is unboxed.
     */
    static boolean call(GameBoard board, String method, Object... args) {
        return (Boolean) Phone.call(board, method, args);
    }

    @Test
    public void linesOfThreeMatchAndMovesAreFound() {
        GameBoard board = board(0, 0);
        assertFalse(call(board, "isPartOfMatch", 4, 4));
        assertFalse(call(board, "findPossibleMove"));
        byte[][] gems = gems(board);
        // 9 lies outside the stripe values 1 to 5, so only the 9s placed here can line up: two do
        // not match, three do, and the cell just after them does not.
        gems[0][7] = gems[1][7] = 9;
        assertFalse("two in a row", call(board, "isPartOfMatch", 0, 7));
        gems[2][7] = 9;
        assertTrue(call(board, "isPartOfMatch", 0, 7));
        assertTrue(call(board, "isPartOfMatch", 2, 7));
        assertFalse(call(board, "isPartOfMatch", 3, 7));
        gems[7][0] = gems[7][1] = gems[7][2] = 8;
        assertTrue("a column", call(board, "isPartOfMatch", 7, 1));

        board = board(0, 0);
        gems = gems(board);
        // Row 0 reads 9, gap, 9, 9: moving the first 9 right makes three, so the hint is cell
        // (0,0) with (1,0).
        gems[0][0] = gems[2][0] = gems[3][0] = 9;
        assertTrue(call(board, "findPossibleMove"));
        assertArrayEquals(new int[] {0, 0, 1, 0}, hint(board));
        board = board(0, 0);
        gems = gems(board);
        gems[0][0] = gems[0][2] = gems[0][3] = 9;
        assertTrue("the same pattern turned", call(board, "findPossibleMove"));
        assertArrayEquals(new int[] {0, 0, 0, 1}, hint(board));
        // Flag 2 buries (0,0); with the only 9 that could move buried, no move is left.
        flags(board)[0][0] = 2;
        assertFalse("a buried gem cannot be moved", call(board, "findPossibleMove"));
    }

    /**
     * In col, row, col2, row2 order, the order Phone.swap takes.
     */
    static int[] hint(GameBoard board) {
        return new int[] {Phone.getInt(board, "hintCol"), Phone.getInt(board, "hintRow"), Phone.getInt(board, "hintCol2"), Phone.getInt(board, "hintRow2")};
    }

    @Test
    public void theCursorSkipsHolesAndWraps() {
        // Level 5 of world 0 has a hole at column 3 of row 7.
        GameBoard board = board(0, 5);
        assertEquals(0, flags(board)[3][7]);
        Phone.call(board, "setCursor", 2, 7);
        KeyStateTracker tracker = JewelQuestCanvas.inputUpdater;
        tracker.clearKeys();
        // keyPressed sets the tracker's mask directly, and with the loop stopped handleInput is
        // called by hand; from column 2 one RIGHT lands on 5, so column 4 of that row is passed
        // over as well.
        JewelQuestCanvas.instance.keyPressed(Phone.RIGHT);
        board.handleInput();
        assertEquals(5, Phone.getInt(board, "cursorCol"));
        // The key was never released or cleared, so the second handleInput moves right again and
        // wraps from 7 to 0.
        Phone.call(board, "setCursor", 7, 7);
        board.handleInput();
        assertEquals(0, Phone.getInt(board, "cursorCol"));
        // Cleared so that the held key cannot reach later tests.
        tracker.clearKeys();
    }

    @Test
    public void clearedCellsFillFromAboveAndTheTopButNotPastABuriedCell() {
        GameBoard board = board(0, 0);
        byte[][] before = Phone.grid(board, "gemGrid");
        byte[][] gems = gems(board);
        gems[3][5] = gems[3][6] = gems[3][7] = 0;
        // dropGems is called until it returns false, at most 8 times; then the five gems from
        // above sit three rows lower, the top three cells hold new gems from 1 to 5, and column 2
        // is unchanged.
        for (int i = 0; i < 8 && call(board, "dropGems"); i++) {
        }
        for (int y = 0; y < 5; y++) {
            assertEquals(before[3][y], gems[3][y + 3]);
        }
        for (int y = 0; y < 3; y++) {
            assertTrue(gems[3][y] >= 1 && gems[3][y] <= 5);
        }
        assertArrayEquals(before[2], gems[2]);

        board = board(1, 0);
        gems = gems(board);
        // With (3,4) buried, one drop leaves rows 5 and 7 still empty, so nothing comes down past
        // the buried cell.
        flags(board)[3][4] = 2;
        gems[3][5] = gems[3][6] = gems[3][7] = 0;
        call(board, "dropGems");
        assertEquals(0, gems[3][5]);
        assertEquals(0, gems[3][7]);
    }

    @Test
    public void buriedCellsLoseALayerPerMatchInWorldsTwoFourAndFive() {
        // Any flag above 1 counts as buried; world index 1 buries (5,4) with flag 2.
        assertEquals(2, flags(board(1, 5))[5][4]);
        assertTrue(buried(board(3, 5)) > 0);
        assertTrue(buried(board(4, 5)) > 0);
        assertEquals("world 1 has no buried cells", 0, buried(board(0, 5)));
        assertEquals("nor world 3", 0, buried(board(2, 5)));

        GameBoard board = board(1, 5);
        byte[][] gems = gems(board);
        // A line through the buried cell takes one layer: flag 2 becomes 1 with the 0x40 bit, the
        // gem stays in place, and the unburied (4,4) is cleared and gilded.
        gems[4][4] = gems[5][4] = gems[6][4] = 9;
        assertTrue(call(board, "removeMatches"));
        byte[][] flags = flags(board);
        gems = gems(board);
        assertEquals(1 | 0x40, flags[5][4]);
        assertEquals("the buried gem stays", 9, gems[5][4]);
        assertEquals(0, gems[4][4]);
        assertTrue((flags[4][4] & 0x80) != 0);
        // clearFlags drops the 0x40 bit, leaving 1.
        Phone.call(board, "clearFlags");
        assertEquals(1, flags[5][4]);
    }

    static int buried(GameBoard board) {
        int count = 0;
        for (byte[] column : flags(board)) {
            for (byte cell : column) {
                // This compares a signed byte, so a cell with bit 0x80 set is negative and not
                // counted, and only boards without gold are measured this way.
                count += cell > 1 ? 1 : 0;
            }
        }
        return count;
    }

    @Test
    public void matchesScoreWithCombosAndEveryFiftyThousandGivesALife() {
        GameBoard board = board(0, 0);
        gems(board)[0][7] = gems(board)[1][7] = gems(board)[2][7] = 9;
        assertTrue(call(board, "removeMatches"));
        // Three gems give 3 * 50 + 3 * 1 = 153, and the middle cell of the line shows popup value
        // 51.
        assertEquals(3 * 50 + 3 * 1, GameBoard.score);
        assertEquals(51, ((byte[][]) Phone.get(board, "scorePopups"))[1][7]);
        Phone.set(board, "popFrames", (byte) 0);
        byte[][] gems = gems(board);
        // A line of four next: the combo becomes 3, and the score is 153 + 4 * 50 + 4 * 3 = 365.
        gems[0][0] = gems[1][0] = gems[2][0] = gems[3][0] = 8;
        assertTrue(call(board, "removeMatches"));
        assertEquals("the combo grows by the line's length", 3, Phone.getInt(board, "comboCount"));
        assertEquals(153 + 4 * 50 + 4 * 3, GameBoard.score);
        // A pass with no line returns false and resets the combo.
        assertFalse(call(board, "removeMatches"));
        assertEquals(0, Phone.getInt(board, "comboCount"));

        // in world 4 a first match silvers its cells, a second gilds them
        board = board(3, 0);
        gems(board)[0][7] = gems(board)[1][7] = gems(board)[2][7] = 9;
        call(board, "removeMatches");
        // 0xa0 masks both the silver and the gold bit, so the first check sees 0x20 alone and the
        // second sees both.
        assertEquals(0x20, flags(board)[1][7] & 0xa0);
        Phone.set(board, "popFrames", (byte) 0);
        gems(board)[0][7] = gems(board)[1][7] = gems(board)[2][7] = 9;
        call(board, "removeMatches");
        assertEquals(0xa0, flags(board)[1][7] & 0xa0);

        // From 49990, adding 20 reaches 50010 and crosses 50000, so lives become 2 and bannerTimer
        // is 18; another 20, to 50030, crosses nothing and lives stay 2.
        GameBoard.score = 49990;
        Phone.call(board, "addScore", 20);
        assertEquals(2, Phone.getInt(board, "lives"));
        assertEquals(18, Phone.getInt(board, "bannerTimer"));
        Phone.call(board, "addScore", 20);
        assertEquals(2, Phone.getInt(board, "lives"));
    }

    @Test
    public void completingALevelAddsTheTimeBonusAndWorldEndsMoveOn() {
        GameBoard board = board(0, 0);
        // Half the limit left gives 10000 * 1/2 = 5000 as bonus and score; a level inside a world
        // moves to the next with no banner (-1).
        Phone.set(board, "timeLeft", Phone.getInt(board, "timeLimit") / 2);
        Phone.call(board, "completeLevel");
        assertEquals(5000, Phone.getInt(board, "timeBonus"));
        assertEquals(5000, GameBoard.score);
        assertEquals(1, board.levelNumber);
        assertEquals(-1, Phone.getInt(board, "bannerId"));

        // Negative time gives no bonus; completing level 24 shows banner 69 and moves to world 1,
        // level 0.
        board = board(0, 24);
        Phone.set(board, "timeLeft", -5);
        Phone.call(board, "completeLevel");
        assertEquals("no bonus past the time", 0, Phone.getInt(board, "timeBonus"));
        assertEquals(69, Phone.getInt(board, "bannerId"));
        assertEquals(1, Phone.getInt(board, "world"));
        assertEquals(0, board.levelNumber);

        board = board(4, 9);
        Phone.call(board, "completeLevel");
        assertEquals("all worlds complete", 73, Phone.getInt(board, "bannerId"));
    }

    @Test
    public void aSavedBoardComesBackWhole() {
        SaveData.selectProfile(-1);
        GameBoard saved = board(1, 5);
        // noSave is cleared so that saveProgress writes this board.
        Phone.set(saved, "noSave", false);
        Phone.set(saved, "lives", 3);
        Phone.set(saved, "failStreak", 2);
        Phone.set(saved, "timeLeft", 1234);
        // One gilded cell, which comes back as markedCount 1.
        flags(saved)[6][6] |= 0xa0;
        GameBoard.score = 12345;
        saved.saveProgress();
        // The score is zeroed so that its return can only come from the save.
        GameBoard.score = 0;

        GameBoard restored = new GameBoard();
        // A new board restores from the saved records alone.
        restored.resumeSavedGame();
        assertEquals(12345, GameBoard.score);
        assertEquals(3, Phone.getInt(restored, "lives"));
        assertEquals(1, Phone.getInt(restored, "world"));
        assertEquals(5, restored.levelNumber);
        assertEquals(2, Phone.getInt(restored, "failStreak"));
        assertEquals(1234, Phone.getInt(restored, "timeLeft"));
        assertEquals(1, Phone.getInt(restored, "markedCount"));
        assertArrayEquals(gems(saved), gems(restored));
        assertArrayEquals(flags(saved), flags(restored));
    }

    @Test
    public void highScoresInsertInOrderAndKeepTheirRecordLayout() {
        HighScoreTable table = new HighScoreTable();
        // A full table of ten scores, 10000 down to 1000 in steps of 1000.
        for (int i = 0; i < 10; i++) {
            table.scores[i] = 10000 - i * 1000;
        }
        byte[] name = new byte[16];
        // encode ends with a 0 code, so three letters fill four bytes, as the encode("Ab 1") check
        // shows.
        System.arraycopy(JewelQuestCanvas.textFont.encode("ZED"), 0, name, 0, 4);
        // 6500 goes in at index 4, between 7000 and 6000; the entries below shift down and 1000
        // drops off, leaving 2000 last.
        assertEquals(4, table.addScore(name, 6500));
        assertEquals(7000, table.scores[3]);
        assertEquals(6500, table.scores[4]);
        assertEquals(6000, table.scores[5]);
        assertEquals(2000, table.scores[9]);
        // A score below every entry returns -1 and is not added.
        assertEquals(-1, table.addScore(name, 500));

        // addScore writes the record at once: entry 4 starts at byte 64, with its score in bytes
        // 14 and 15, high byte first (6500 is 0x1964).
        byte[] record = new byte[160];
        assertTrue(SaveData.readRecord("HighScores", record));
        assertEquals(name[0], record[4 * 16]);
        assertEquals(6500, ((record[4 * 16 + 14] & 0xff) << 8) | (record[4 * 16 + 15] & 0xff));
        // A new table loads the same scores back.
        assertArrayEquals(table.scores, new HighScoreTable().scores);
    }

    @Test
    public void motorolaKeysSetTheirMasks() {
        // Some keys set two bits: UP and '2' share 0x1, and DOWN and '8' share 0x2.
        int[][] keys = {{Phone.UP, 0x100001}, {Phone.DOWN, 0x200002}, {Phone.LEFT, 0x400004}, {Phone.RIGHT, 0x800008},
                {Phone.SELECT, 0x1010}, {Phone.SOFT_LEFT, 0x20000}, {Phone.SOFT_RIGHT, 0x40000}, {'2', 0x201}, {'8', 0x8002},
                {'#', 0x80}, {'*', 0x20}, {'0', 0x40}, {'9', 0x10000}};
        for (int[] key : keys) {
            // Cleared before each key so the mask holds that key alone; testKeyMask(-1) reads the
            // whole mask back.
            JewelQuestCanvas.inputUpdater.clearKeys();
            JewelQuestCanvas.instance.keyPressed(key[0]);
            assertEquals("key " + key[0], key[1], KeyStateTracker.testKeyMask(-1));
        }
        JewelQuestCanvas.inputUpdater.clearKeys();
    }

    @Test
    public void numbersAndTextEncodeInTheFontsCodes() {
        BitmapFont font = JewelQuestCanvas.textFont;
        byte[] out = new byte[12];
        // Digit d is code 13 + d and a 0 code follows the number; the return is the index after
        // the last digit, so 1205 written from 0 returns 4.
        assertEquals(1, font.writeNumber(0, out, 0));
        assertArrayEquals(new byte[] {13, 0}, new byte[] {out[0], out[1]});
        assertEquals(4, font.writeNumber(1205, out, 0));
        assertArrayEquals(new byte[] {14, 15, 13, 18, 0}, new byte[] {out[0], out[1], out[2], out[3], out[4]});
        // A minus sign comes first, then 7 as code 20.
        assertEquals(2, font.writeNumber(-7, out, 0));
        assertArrayEquals(new byte[] {font.charToCode['-'], 20}, new byte[] {out[0], out[1]});
        // For a number too big, the start index 3 comes back unchanged.
        assertEquals("too big", 3, font.writeNumber(10000000, out, 3));
        // Space is code 2, '1' is 14, and encode adds the closing 0.
        assertArrayEquals(new byte[] {font.charToCode['A'], font.charToCode['b'], 2, 14, 0}, font.encode("Ab 1"));
    }

    @Test
    public void audioTypesAreToldByTheirHeaders() {
        // The type comes from the leading bytes: MThd; RIFF with WAVE or QLCM at byte 8; #!AMR;
        // 0xFF 0xFB; or MMMD with ATR or MMM at byte 16. Anything else falls back to MIDI.
        assertEquals("audio/midi", ResourceUtil.detectMimeType("MThd".getBytes()));
        assertEquals("audio/x-wav", ResourceUtil.detectMimeType("RIFF----WAVE".getBytes()));
        assertEquals("audio/vnd.qcelp", ResourceUtil.detectMimeType("RIFF----QLCM".getBytes()));
        assertEquals("audio/amr", ResourceUtil.detectMimeType("#!AMR".getBytes()));
        assertEquals("audio/mp3", ResourceUtil.detectMimeType(new byte[] {(byte) 0xFF, (byte) 0xFB}));
        assertEquals("audio/adpmc", ResourceUtil.detectMimeType("MMMD\0\0\0\0\0\0\0\0\0\0\0\0ATR".getBytes()));
        assertEquals("audio/smaf-phrase", ResourceUtil.detectMimeType("MMMD\0\0\0\0\0\0\0\0\0\0\0\0MMM".getBytes()));
        assertEquals("anything else", "audio/midi", ResourceUtil.detectMimeType("ABCD".getBytes()));
    }
}
