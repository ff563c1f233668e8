/*
 * Keeps three player profiles and a shared options byte in the device record store, one store per
 * item, each holding a single record. A 141-byte state buffer mirrors the selected profile;
 * setters change only memory and saveProfile persists it. selectProfile writes back the current
 * profile before loading the next. Names are loaded lazily by getNames, which must run before
 * currentName or setCurrentName.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class SaveData {
    private static final String GAME0 = "game0";
    private static final String GAME1 = "game1";
    private static final String GAME2 = "game2";
    /**
     * Three 16-byte name buffers, one per profile, created on the first getNames call.
     */
    private static byte[][] names;
    /**
     * -1 means no profile is selected; saveProfile and setCurrentName then do nothing.
     */
    private static int currentProfile = -1;
    private static byte[] optionsBuffer;
    /**
     * Layout: 0 level, 1 lives, 2 saved flag, 3 world, 4 fail streak, 5 highest world, 6 highest
     * level in that world, 7-10 score, 11-12 time left, 13-76 cell flags, 77-140 gems.
     */
    private static byte[] state = new byte[141];

    public static final byte[][] getNames() {
        if (names == null) {
            names = new byte[3][];
            for (int i = 0; i < 3; i++) {
                names[i] = new byte[16];
            }

            readRecord("name0", names[0]);
            readRecord("name1", names[1]);
            readRecord("name2", names[2]);
        }

        return names;
    }

    /**
     * True when any profile's name has a nonzero first byte.
     */
    public static final boolean hasNames() {
        byte[][] savedNames = getNames();
        if (savedNames[0][0] == 0 && savedNames[1][0] == 0 && savedNames[2][0] == 0) {
            return false;
        }
        return true;
    }

    /**
     * Needs a selected profile and loaded names; with profile -1 the index is out of range.
     */
    public static final byte[] currentName() {
        return names[currentProfile];
    }

    /**
     * Copies newName over the start of the current name and persists all 16 bytes, so newName must
     * not exceed 16 bytes.
     */
    public static final void setCurrentName(byte[] newName) {
        if (currentProfile == -1) {
            return;
        }

        System.arraycopy(newName, 0, names[currentProfile], 0, newName.length);

        switch (currentProfile) {
            case 0:
                writeRecord("name0", names[0], 16);
                return;
            case 1:
                writeRecord("name1", names[1], 16);
                return;
            case 2:
                writeRecord("name2", names[2], 16);
                return;
            default:
        }
    }

    /**
     * Reads the options byte from storage on every call; when no record exists, option bit 1 is
     * set and saved as the default.
     */
    public static final byte loadOptions() {
        if (optionsBuffer == null) {
            optionsBuffer = new byte[1];
        }
        if (!readRecord("gameoptions", optionsBuffer)) {
            addOption(1);
        }

        return optionsBuffer[0];
    }

    public static final boolean hasOption(int option) {
        if ((loadOptions() & option) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Changes the bit in memory and writes the byte to storage at once; removeOption works the
     * same way.
     */
    public static final void addOption(int option) {
        optionsBuffer[0] = (byte) (optionsBuffer[0] | option);
        writeRecord("gameoptions", optionsBuffer, 1);
    }

    public static final void removeOption(int option) {
        optionsBuffer[0] = (byte) (optionsBuffer[0] & ~option);
        writeRecord("gameoptions", optionsBuffer, 1);
    }

    /**
     * Clears the current game and sets 5 lives; only resetProgress also clears the highest world
     * and level. Bytes 11 onward keep their values.
     */
    public static final void resetState(boolean resetProgress) {
        state[0] = 0;
        state[1] = 5;
        state[3] = 0;
        if (resetProgress) {
            state[5] = 0;
            state[6] = 0;
        }
        state[4] = 0;
        state[2] = 0;
        state[7] = 0;
        state[8] = 0;
        state[9] = 0;
        state[10] = 0;
    }

    /**
     * Stores each value in one byte and clears the saved flag; the score is split big-endian, so
     * 70000 becomes 0, 1, 17, 112 in bytes 7-10.
     */
    public static final void setStatus(int lives, int score, int level, int world, int failStreak) {
        state[1] = (byte) lives;
        state[0] = (byte) level;
        state[2] = (byte) 0;
        state[3] = (byte) world;
        state[4] = (byte) failStreak;
        state[7] = (byte) (score >> 24);
        state[8] = (byte) (score >> 16 & 255);
        state[9] = (byte) (score >> 8 & 255);
        state[10] = (byte) (score & 255);
    }

    /**
     * Keeps the furthest world reached and the best level within it: reaching world 2 level 3 when
     * the record is world 1 level 7 gives world 2 level 3.
     */
    public static final void recordLevel(int world, int level) {
        if (world > state[5]) {
            state[5] = (byte) world;
            state[6] = (byte) 0;
        }
        if (world == state[5]) {
            if (level > state[6]) {
                state[6] = (byte) level;
            }
        }
    }

    public static final void saveGameState(int lives, int score, int level, int world, int failStreak, int timeLeft, byte[][] cellFlags, byte[][] gems) {
        setStatus(lives, score, level, world, failStreak);
        // Set after setStatus, which clears it, to mark a game in progress.
        state[2] = (byte) 1;
        state[11] = (byte) (timeLeft >> 8 & 255);
        state[12] = (byte) (timeLeft & 255);
        int pos = 13;
        // Grids are stored column by column: x is the outer loop, so cell [y][x] lands at 13 + x*8
        // + y.
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                state[pos++] = cellFlags[y][x];
            }
        }
        pos = 77;
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                state[pos++] = gems[y][x];
            }
        }
    }

    /**
     * Bytes are signed, so single-byte getters return -128 to 127; the score and time left are
     * rebuilt from unsigned bytes.
     */
    public static final int getMaxLevel() {
        return state[6];
    }

    public static final int getMaxWorld() {
        return state[5];
    }

    public static final int getLevel() {
        return state[0];
    }

    public static final int getLives() {
        return state[1];
    }

    public static final int getScore() {
        return ((state[7] & 255) << 24) | ((state[8] & 255) << 16) | ((state[9] & 255) << 8) | (state[10] & 255);
    }

    public static final int getWorld() {
        return state[3];
    }

    public static final int getFailStreak() {
        return state[4];
    }

    public static final int getTimeLeft() {
        return ((state[11] & 255) << 8) | (state[12] & 255);
    }

    /**
     * Reverses the column-major layout written by saveGameState; readGems does the same from byte
     * 77.
     */
    public static final void readCellFlags(byte[][] dst) {
        int pos = 13;
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                dst[y][x] = state[pos++];
            }
        }
    }

    public static final void readGems(byte[][] dst) {
        int pos = 77;
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                dst[y][x] = state[pos++];
            }
        }
    }

    public static final boolean isSaved() {
        if (state[2] == 1) {
            return true;
        }
        return false;
    }

    /**
     * Writes all 141 bytes to the selected profile's store; does nothing when no profile is
     * selected.
     */
    public static final void saveProfile() {
        switch (currentProfile) {
            case 0:
                writeRecord(GAME0, state, 141);
                return;
            case 1:
                writeRecord(GAME1, state, 141);
                return;
            case 2:
                writeRecord(GAME2, state, 141);
                return;
            default:
        }
    }

    /**
     * Saves the profile being left, then loads the new one. A missing record, profile -1 or an
     * invalid number leaves a freshly reset state with progress cleared, and an invalid number
     * also deselects.
     */
    public static final void selectProfile(int profile) {
        saveProfile();
        boolean loaded = false;
        currentProfile = profile;
        switch (profile) {
            case -1:
                break;
            case 0:
                loaded = readRecord(GAME0, state);
                break;
            case 1:
                loaded = readRecord(GAME1, state);
                break;
            case 2:
                loaded = readRecord(GAME2, state);
                break;
            default:
                Log.error("Attempt to set invalid profile number!");
                currentProfile = -1;
                break;
        }
        if (!loaded) {
            resetState(true);
        }
    }

    /**
     * Opens the store, creating it when absent, and copies the first record into data, up to
     * data.length bytes. Returns false when the store has no record or an error occurs; a shorter
     * record leaves the rest of data unchanged.
     */
    public static final boolean readRecord(String recordName, byte[] data) {
        RecordStore rs = null;
        boolean success = false;
        try {
            rs = RecordStore.openRecordStore(recordName, true);
            RecordEnumeration re = rs.enumerateRecords(null, null, true);
            if (re.hasNextElement()) {
                int recordId = re.nextRecordId();
                new ByteArrayInputStream(rs.getRecord(recordId)).read(data, 0, data.length);
                success = true;
            }
        } catch (Exception e2) {
            Log.printException(e2);
        } finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (Exception e3) {
            }
        }
        return success;
    }

    /**
     * Deletes and recreates the store so that it holds only the first len bytes of data, which
     * readRecord's first-record lookup then finds. Errors are logged.
     */
    public static final void writeRecord(String recordName, byte[] data, int len) {
        RecordStore rs = null;
        try {
            RecordStore.deleteRecordStore(recordName);
            rs = RecordStore.openRecordStore(recordName, true);
            rs.addRecord(data, 0, len);
        } catch (Exception e2) {
            Log.printException(e2);
        } finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (Exception e3) {
            }
        }
    }
}
