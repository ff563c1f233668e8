import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Test helper: runs the real MIDlet in MicroEmulator's headless mode, sharing this JVM's classes,
 * and presses keys as the Motorola handset sends them.
 */
final class Phone {
    /**
     * Motorola key codes as keyPressed receives them.
     */
    static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, SELECT = -20, SOFT_LEFT = -21, SOFT_RIGHT = -22;

    private Phone() {
    }

    /** Starts the MIDlet once for the whole run; a Thread subclass of the tests starts it, as a phone's own thread would. */
    static synchronized void start() {
        // RulesTest and JobsTest both call this; a second call keeps the running MIDlet.
        if (JewelQuestCanvas.instance != null) {
            return;
        }
        new Thread() {
            public void run() {
                // --usesystemclassloader loads the MIDlet through this JVM's loader, so the
                // statics the tests read are the game's own.
                Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", "src/test/resources/JewelQuest-test.jad", "JewelQuestdbi"});
            }
        }.start();
        waitFor("the game loop", () -> JewelQuestCanvas.instance != null && JewelQuestCanvas.instance.gameThread != null
                && JewelQuestCanvas.instance.gameThread.isAlive());
    }

    /** Presses and releases a key while the game loop rests between frames, then waits for a whole frame to use it. */
    static void press(int key) {
        Thread loop = JewelQuestCanvas.instance.gameThread;
        // TIMED_WAITING is the loop asleep between frames; keys fed then are all seen by the next
        // frame.
        waitFor("the game loop to rest", () -> loop.getState() == Thread.State.TIMED_WAITING);
        long frame = JewelQuestCanvas.lastTickTime;
        JewelQuestCanvas.instance.keyPressed(key);
        // The release goes in before the frame too, so the frame sees the press only through what
        // keyPressed left in the key state.
        JewelQuestCanvas.instance.keyReleased(key);
        // Done once the tick time has moved on and the loop sleeps again.
        waitFor("a frame", () -> JewelQuestCanvas.lastTickTime != frame && loop.getState() == Thread.State.TIMED_WAITING);
    }

    /** Runs a change to the game's state while the game loop rests, so the loop does not overwrite it. */
    static void atRest(Runnable change) {
        Thread loop = JewelQuestCanvas.instance.gameThread;
        waitFor("the game loop to rest", () -> loop.getState() == Thread.State.TIMED_WAITING);
        change.run();
    }

    static void press(int... keys) {
        for (int key : keys) {
            press(key);
        }
    }

    static void waitFor(String what, BooleanSupplier condition) {
        // Gives up after 30 seconds, polling every 5 ms; the failure names the menu, scene and
        // board states.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (menu state " + titleState() + ", scene "
                        + JewelQuestCanvas.sceneState + ", board " + (board() == null ? "none" : "state " + board().state) + ")");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Reads a field, private or not; the target is an object, or a class for a static field. */
    static Object get(Object target, String name) {
        try {
            // A Class target reads its static field with a null receiver.
            return field(target, name).get(target instanceof Class ? null : target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static int getInt(Object target, String name) {
        return ((Number) get(target, name)).intValue();
    }

    static void set(Object target, String name, Object value) {
        try {
            field(target, name).set(target instanceof Class ? null : target, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Calls a method, private or not, by name. */
    static Object call(Object target, String name, Object... args) {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        // Takes the first declared method with that name and argument count; overloads of the same
        // count are not told apart.
        for (Method m : type.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                try {
                    m.setAccessible(true);
                    return m.invoke(target instanceof Class ? null : target, args);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    private static Field field(Object target, String name) throws NoSuchFieldException {
        // getDeclaredField sees only fields declared on that exact class, not inherited ones.
        Field f = (target instanceof Class ? (Class<?>) target : target.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static int titleState() {
        return getInt(TitleScreen.class, "state");
    }

    static GameBoard board() {
        return JewelQuestCanvas.gameScene;
    }

    /** Chooses an entry of the main menu by its text index. */
    static void menu(int textIndex) {
        waitFor("the main menu", () -> titleState() == 1);
        int index = 0;
        // A text index that is not in the menu runs off the end of the array.
        while (TitleScreen.mainMenu[index] != textIndex) {
            index++;
        }
        // Only DOWN is pressed, so an entry above the cursor is reached only if the cursor wraps.
        while (getInt(TitleScreen.class, "cursor") != index) {
            press(DOWN);
        }
        press(SELECT);
    }

    static int boardState() {
        return board().state;
    }

    static void waitForBoard(int state) {
        waitFor("board state " + state, () -> JewelQuestCanvas.sceneState == 1 && boardState() == state);
    }

    static byte[][] grid(String name) {
        return grid(board(), name);
    }

    /** A copy of one of a board's grids. */
    static byte[][] grid(GameBoard board, String name) {
        return copy((byte[][]) get(board, name));
    }

    private static byte[][] copy(byte[][] grid) {
        // Boards are eight columns wide; each column is cloned so later play does not change the
        // copy.
        byte[][] copy = new byte[8][];
        for (int i = 0; i < 8; i++) {
            copy[i] = (byte[]) grid[i].clone();
        }
        return copy;
    }

    /** Moves the board's cursor with the arrow keys. */
    static void moveCursor(int col, int row) {
        // At most 16 presses per axis, so a cursor that cannot land on the target stops trying.
        for (int i = 0; i < 16 && getInt(board(), "cursorCol") != col; i++) {
            press(getInt(board(), "cursorCol") < col ? RIGHT : LEFT);
        }
        for (int i = 0; i < 16 && getInt(board(), "cursorRow") != row; i++) {
            press(getInt(board(), "cursorRow") < row ? DOWN : UP);
        }
    }

    /** Picks the gem at (col1, row1) with 5 and swaps it toward (col2, row2). */
    static void swap(int col1, int row1, int col2, int row2) {
        moveCursor(col1, row1);
        press(SELECT);
        // Horizontal wins; the two cells are taken to be neighbours.
        press(col2 > col1 ? RIGHT : col2 < col1 ? LEFT : row2 > row1 ? DOWN : UP);
    }

    /** Plays the move that the game's own hint finds, and waits until the board has settled. */
    static void playHint() {
        swap(getInt(board(), "hintCol"), getInt(board(), "hintRow"), getInt(board(), "hintCol2"), getInt(board(), "hintRow2"));
        // Any state at or below zero: running, or a level done or lost.
        waitFor("the board to settle", () -> boardState() <= 0);
    }

    /** Two neighbouring gems whose swap makes no line of three. */
    static int[] swapWithoutLine(byte[][] gems) {
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                for (int d = 0; d < 2; d++) {
                    // d 0 tries the right neighbour, d 1 the one below.
                    int x2 = x + 1 - d;
                    int y2 = y + d;
                    // Holes (0) and equal gems are skipped; swapping equal gems would change
                    // nothing.
                    if (x2 < 8 && y2 < 8 && gems[x][y] != 0 && gems[x2][y2] != 0 && gems[x][y] != gems[x2][y2]) {
                        byte[][] swapped = copy(gems);
                        swapped[x][y] = gems[x2][y2];
                        swapped[x2][y2] = gems[x][y];
                        if (!inLine(swapped, x, y) && !inLine(swapped, x2, y2)) {
                            return new int[] {x, y, x2, y2};
                        }
                    }
                }
            }
        }
        throw new AssertionError("every swap makes a line");
    }

    private static boolean inLine(byte[][] gems, int x, int y) {
        int across = 1;
        int down = 1;
        // Counts the run of the gem's colour through (x, y) each way; three in a row or column is
        // a line.
        for (int i = x - 1; i >= 0 && gems[i][y] == gems[x][y]; i--) {
            across++;
        }
        for (int i = x + 1; i < 8 && gems[i][y] == gems[x][y]; i++) {
            across++;
        }
        for (int i = y - 1; i >= 0 && gems[x][i] == gems[x][y]; i--) {
            down++;
        }
        for (int i = y + 1; i < 8 && gems[x][i] == gems[x][y]; i++) {
            down++;
        }
        return across >= 3 || down >= 3;
    }

    static int currentSound() {
        return getInt(ImageCache.sounds, "currentSound");
    }
}
