/*
 * Runs the front-end screens as a numbered state machine. update() reads key masks from
 * KeyStateTracker and changes state through setState, and render() draws whichever state is
 * current onto the canvas graphics. Most of the data lives in static fields (state, cursor, the
 * menus and the text input buffers), so setState can be called without an instance and all
 * instances share one screen position. setState zeroes cursor and subState on every change and
 * builds the paged help text the first time help is entered. Gameplay is handed over by calling
 * into the game scene to load, resume or start a level, then setting done.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TitleScreen {
   /**
    * Starts at 1, the main menu, until reset() moves it to 0 for the splash sequence.
    */
   private static int state = 1;
   /**
    * Read only by the state 8 render, which lights the first volume bars out of 10.
    */
   private static int volume = 5;
   private static int subState;
   /**
    * Row index into whichever menu the current state shows; setState zeroes it and moveCursor
    * wraps it within the row count passed in.
    */
   private static int cursor;
   /**
    * Update frames left for the current splash; reset() and each splash change set it to 30.
    */
   private int splashTimer;
   /**
    * Index into ImageCache.splashes; once it passes the last image, update() leaves the splash
    * state.
    */
   private int splashIndex;
   public static boolean active = false;
   /**
    * Set true when a choice hands control to the game scene; in this class only the constructor
    * sets it false.
    */
   public boolean done;
   /**
    * Text index drawn as a wrapped message in state 5; zero draws nothing.
    */
   public static int messageId;
   /**
    * State that states 4 and 5 go back to when mask 16 is pressed.
    */
   public static int returnState;
   /**
    * Line the credits scroll starts from; update() replaces it with nextLine each time the block
    * scrolls off the top.
    */
   public static int scrollLine;
   public static int nextLine;
   /**
    * True when the main-menu entry with text 4 was chosen and false for 5; decides what selecting
    * a profile slot does in state 17.
    */
   public static boolean newGame;
   /**
    * World and level choices are 1-based for display; the max values are the saved maxima plus
    * one, and 25 levels per world are assumed when the selected world is not the newest.
    */
   public static int selectedLevel;
   public static int maxLevel;
   public static int selectedWorld;
   public static int maxWorld;
   /**
    * Full text lines that fit the screen height, e.g. 320 px with 16 px glyphs gives 20.
    */
   public static int linesPerScreen;
   /**
    * Set by render() to the row count of the state being drawn.
    */
   public static int itemCount;
   /**
    * Digit buffers filled by writeNumber and drawn with drawCenteredBytes on the world and level
    * picker.
    */
   public static byte[] levelText = new byte[3];
   public static byte[] worldText = new byte[2];
   /**
    * Index 0 is the world row and 1 the level row. A press sets the entry to half the arrow sheet
    * height for one update, which shifts the drawn sheet up so the lower half of the sheet shows.
    */
   public static int[] leftArrowOffset = new int[2];
   public static int[] rightArrowOffset = new int[2];
   /**
    * Top of menu text: just below the title icon plus half a line, e.g. an 80 px icon and 16 px
    * glyphs give 88.
    */
   public static int titleY;
   /**
    * Sound toggles are recorded here and written to SaveData at the start of the next update()
    * rather than inside the menu handling.
    */
   private boolean soundOffPending = false;
   private boolean soundOnPending = false;
   /**
    * Points at MENU_WITH_SAVE when SaveData has stored names, otherwise at MENU_NO_SAVE; items are
    * text indices, not positions.
    */
   public static int[] mainMenu;
   /**
    * Built once by setState(3) and then kept: the three help texts joined into one byte run, with
    * helpPages holding the start offset of each screen page and a 0 entry after the last page.
    */
   private static byte[] helpText;
   private static short[] helpPages;
   private static int helpPage;
   /**
    * State to go back to when leaving state 24.
    */
   private static int previousState;
   /**
    * MENU_NO_SAVE lacks text 5, so without saved names only the new-game entry leads to the
    * profile picker.
    */
   public static final int[] MENU_WITH_SAVE = {4, 5, 6, 7, 8, 9, 10};
   public static final int[] MENU_NO_SAVE = {4, 6, 7, 8, 9, 10};
   /**
    * Aliases soundMenu; element 0 is rewritten between 46 and 47 so the same row shows the current
    * sound setting, which also changes soundMenu itself.
    */
   public int[] optionsMenu;
   public int[] soundMenuFull = {47, 48, 20};
   public int[] soundMenu = {47, 20};
   public int[] yesNoMenu = {52, 53};
   public int[] profileMenu = {54, 55, 20};
   private byte[][] textLines;
   /**
    * Fetched when the profile picker opens; a slot whose first byte is 0 is empty.
    */
   private byte[][] profileNames;
   /**
    * Vertical pixel offset of scrolling text in states 2 and 4, decremented by update() and reset
    * to the screen height on wrap.
    */
   private int scrollY;
   /**
    * Lines drawn per credits frame: one screen of lines plus two, so partial lines at both edges
    * are covered.
    */
   private int scrollLineCount;
   private HighScoreTable highScores;
   private HighScoreTable secondaryScores;
   private static Thread loaderThread;
   private static StringBuffer longInput = new StringBuffer(10);
   /**
    * Name being typed in state 20; handleInput caps it at 3 characters, and longInput at 10.
    */
   private static StringBuffer nameInput = new StringBuffer(3);
   /**
    * Position in the current key's character list, or -1 when no character is being cycled.
    */
   private static int charIndex = -1;
   /**
    * Mask of the last keypad key handled; a press of a different key starts a new character.
    */
   private static int lastKey = -1;
   /**
    * Updates left before the cycled character is fixed; -1 when idle.
    */
   private static int commitTimer = -1;
   /**
    * True when the next letter press appends a character, false when it replaces the last one.
    */
   private static boolean newChar = true;

   /**
    * Loads the title images first because titleY below reads the icon height, then creates both
    * score tables. The main menu has to be chosen here as well, since the static state already
    * starts at 1 without passing through setState.
    */
   public TitleScreen() {
      this.done = false;
      this.textLines = new byte[20][JewelQuestCanvas.screenWidth >> 2];
      ImageCache.loadTitleImages();
      this.highScores = new HighScoreTable();
      this.secondaryScores = new HighScoreTable();
      if(SaveData.hasNames()) {
         mainMenu = MENU_WITH_SAVE;
      } else {
         mainMenu = MENU_NO_SAVE;
      }

      linesPerScreen = JewelQuestCanvas.screenHeight / JewelQuestCanvas.textFont.glyphHeight;
      titleY = ImageCache.tsIcon.getHeight() + (JewelQuestCanvas.textFont.glyphHeight >> 1);
   }

   /**
    * Starts the splash sequence from the first image, showing each for 30 countdown steps.
    */
   public void reset() {
      setState(0);
      this.splashIndex = 0;
      this.splashTimer = 30;
   }

   /**
    * Runs the entry work for the target state before storing it, because the checks compare
    * against the old state. Examples are the menu choice for 1, the sound for 21 and the help
    * build for 3. It then zeroes subState and cursor, so every screen opens on its first row.
    */
   public static void setState(int nextState) {
      if(nextState == 1) {
         if(SaveData.hasNames()) {
            mainMenu = MENU_WITH_SAVE;
         } else {
            mainMenu = MENU_NO_SAVE;
         }
      }

      if(nextState == 21) {
         JewelQuestCanvas.player.playSoundOnce(7);
      }

      // Recording only when coming from another state keeps a repeated setState(24) from making 24
      // its own return target.
      if(nextState == 24 && state != 24) {
         previousState = state;
      }

      if(nextState == 3) {
         helpPage = 0;
         // onEnter runs on every entry to help; the paging below is built only once and cached in
         // the static fields.
         JewelQuestCanvas.instance.onEnter();
         // Help is paged in a fixed 2048-byte buffer with up to 32 page starts.
         if(helpText == null) {
            helpText = new byte[2048];
            helpPages = new short[32];
            int length = 0;
            int overviewPos = 0;
            byte[] text = JewelQuestCanvas.textFont.textData;
            short[] offsets = JewelQuestCanvas.textFont.textOffsets;
            // join the three help texts into one buffer
            while(text[offsets[13] + overviewPos] != 0) {
               helpText[length++] = text[offsets[13] + overviewPos++];
            }

            int controlsPos = 0;
            while(text[offsets[14] + controlsPos] != 0) {
               helpText[length++] = text[offsets[14] + controlsPos++];
            }

            int creditsPos = 0;
            while(text[offsets[17] + creditsPos] != 0) {
               helpText[length++] = text[offsets[17] + creditsPos++];
            }

            int lineCount = 0;
            int index = 0;
            int page = 1;
            helpPages[0] = 0;

            // byte 1 ends a line; record where each screen page starts
            for(; helpText[index] != 0; ++index) {
               if(helpText[index] == 1) {
                  ++lineCount;
                  if((page == 1 && lineCount == linesPerScreen - 1 || page != 1 && lineCount == linesPerScreen - 2) && helpText[index + 1] != 0) {
                     helpPages[page++] = (short)(index + 1);
                     lineCount = 0;
                  }
               }
            }

            // A 0 entry marks the end: update() and render() treat helpPages[helpPage+1] == 0 as
            // the last page, which works because no page after the first starts at offset 0.
            helpPages[page] = 0;
         }
      }

      state = nextState;
      subState = 0;
      cursor = 0;
   }

   /**
    * Fills a bar 10 px wider than the text on each side, centred horizontally. For example, a
    * width of 60 on a 176 px screen gives x = (116 >> 1) - 10 = 48 and a bar width of 80.
    */
   public static void drawHighlight(Graphics graphics, int width, int y) {
      graphics.setColor(0xCC9967);
      graphics.fillRect((JewelQuestCanvas.screenWidth - width >> 1) - 10, y, width + 20, JewelQuestCanvas.textFont.glyphHeight);
   }

   /**
    * Applies any sound toggle deferred from the previous update, then handles input for the
    * current state. Each branch returns after one action, so only one key is acted on per update.
    */
   public void update() {
      if(this.soundOffPending) {
         this.soundOffPending = false;
         SaveData.removeOption(1);
      }

      if(this.soundOnPending) {
         this.soundOnPending = false;
         JewelQuestCanvas.player.playSoundOnce(7);
         SaveData.addOption(1);
      }

      switch(state) {
      case 0:
         // With the timer at 30 the step count reaches -1 on the 31st update, so each splash lasts
         // 31 updates. After the last splash the images are released, the scene is initialised and
         // the prompt state 21 opens.
         --this.splashTimer;
         if(this.splashTimer < 0) {
            ++this.splashIndex;
            if(this.splashIndex < ImageCache.splashes.length) {
               this.splashTimer = 30;
               return;
            }

            ImageCache.releaseSplashes();
            JewelQuestCanvas.initScene();
            setState(21);
            return;
         }
         break;
      case 1:
         // Mask 1 moves the cursor back and mask 2 forward, wrapping at the menu length.
         if(KeyStateTracker.testKeyMask(1) != 0) {
            this.moveCursor(0, mainMenu.length);
            return;
         }

         if(KeyStateTracker.testKeyMask(2) != 0) {
            this.moveCursor(1, mainMenu.length);
            return;
         }

         if(KeyStateTracker.testKeyMask(16) != 0) {
            // Dispatches on the text index under the cursor rather than on the cursor itself, so
            // removing an entry from the menu array does not shift the actions.
            switch(mainMenu[cursor]) {
            case 4:
            case 5:
               newGame = mainMenu[cursor] == 4;
               setState(17);
               this.profileNames = SaveData.getNames();
               return;
            case 6:
               // Row 0 shows 46 when saved option 1 is set and 47 otherwise; selecting it in state
               // 13 flips it.
               this.optionsMenu = this.soundMenu;
               if(SaveData.hasOption(1)) {
                  this.optionsMenu[0] = 46;
               } else {
                  this.optionsMenu[0] = 47;
               }

               setState(13);
               return;
            case 7:
               setState(3);
               return;
            case 8:
               // With the lobby flag set, an EngineThread is started and the screen waits in state
               // 6, which ignores input. Otherwise the score state 4 opens with the main menu as
               // its return.
               if(JewelQuestdbi.lobbyEnabled) {
                  setState(6);
                  loaderThread = new EngineThread(this);
                  loaderThread.start();
                  return;
               }

               setState(4);
               returnState = 1;
               return;
            case 9:
               // Credits start with the text just below the bottom edge.
               this.scrollY = JewelQuestCanvas.screenHeight;
               this.scrollLineCount = JewelQuestCanvas.screenHeight / JewelQuestCanvas.textFont.glyphHeight + 2;
               setState(2);
               scrollLine = 0;
               return;
            case 10:
               setState(15);
               return;
            case 49:
               this.scrollY = JewelQuestCanvas.screenHeight;
               this.highScores.load();
               setState(4);
               returnState = 1;
               return;
            default:
               Log.error("Unknown TitleScreen State!");
               return;
            }
         }
         break;
      case 2:
         // Scrolls 2 px per update. Once the block is a full line above the top, it restarts from
         // nextLine, the value render() last got from drawWrappedIndex. A zero restarts at the
         // bottom of the screen, any other value at y 0.
         this.scrollY -= 2;
         if(this.scrollY < 0 - JewelQuestCanvas.textFont.glyphHeight) {
            this.scrollY = nextLine == 0 ? JewelQuestCanvas.screenHeight : 0;
            scrollLine = nextLine;
         }

         if(KeyStateTracker.testKeyMask(16) != 0) {
            setState(1);
            return;
         }
         break;
      case 3:
         if(KeyStateTracker.testKeyMask(262144) != 0) {
            setState(1);
         }

         // Mask 18 covers both 16 and 2. On the last page only mask 16 leaves help, calling onExit
         // first; on other pages either mask turns the page.
         if(KeyStateTracker.testKeyMask(18) != 0) {
            if(helpPages[helpPage + 1] == 0) {
               if(KeyStateTracker.testKeyMask(16) != 0) {
                  JewelQuestCanvas.instance.onExit();
                  setState(1);
               }
            } else {
               ++helpPage;
            }
         }

         if(KeyStateTracker.testKeyMask(1) != 0 && helpPage > 0) {
            --helpPage;
            return;
         }
         break;
      case 4:
         {
            // Scrolls the score list 1 px per update and restarts at the bottom once the whole
            // list is above the clip top. For example, a 320 px screen, 16 px lines and 5 entries
            // give top 176, so it wraps when scrollY < 176 - 16 - 80 = 80. The case then falls
            // through to state 5's exit key.
            --this.scrollY;
            byte lineHeight = JewelQuestCanvas.textFont.glyphHeight;
            int top = (JewelQuestCanvas.screenHeight >> 1) + lineHeight;
            if(this.scrollY < top - lineHeight - lineHeight * this.highScores.maxEntries) {
               this.scrollY = JewelQuestCanvas.screenHeight;
            }
         }
         // fall through
      case 5:
         if(KeyStateTracker.testKeyMask(16) != 0) {
            setState(returnState);
            return;
         }
         break;
      case 6:
         return;
      case 13:
         // Selecting 46 turns sound off at once and defers removing saved option 1. Selecting 47
         // re-enables the player and defers adding the option and the confirm sound. The row label
         // flips immediately in both cases.
         if(KeyStateTracker.testKeyMask(1) != 0) {
            this.moveCursor(0, this.optionsMenu.length);
            return;
         }

         if(KeyStateTracker.testKeyMask(2) != 0) {
            this.moveCursor(1, this.optionsMenu.length);
            return;
         }

         if(KeyStateTracker.testKeyMask(16) != 0) {
            switch(this.optionsMenu[cursor]) {
            case 20:
               setState(1);
               return;
            case 46:
               this.optionsMenu[0] = 47;
               JewelQuestCanvas.player.stopPlayback();
               JewelQuestCanvas.player.setEnabled(false);
               this.soundOffPending = true;
               return;
            case 47:
               this.optionsMenu[0] = 46;
               JewelQuestCanvas.player.setEnabled(true);
               this.soundOnPending = true;
               return;
            default:
               return;
            }
         }
         break;
      case 14:
      case 15:
      case 16:
      case 22:
      case 23:
         // Shared by the yes/no states, and 52 is the yes item. Yes saves scores in 14, skips the
         // level and hands off in 22, requests quit in 15, and opens name entry (20) in 16 and 23.
         // No returns to the profile picker from 16, reloads the current level and regenerates its
         // board from 22, goes back to options from 23, and otherwise goes to the main menu.
         if(KeyStateTracker.testKeyMask(1) != 0) {
            this.moveCursor(0, this.yesNoMenu.length);
            return;
         }

         if(KeyStateTracker.testKeyMask(2) != 0) {
            this.moveCursor(1, this.yesNoMenu.length);
            return;
         }

         if(KeyStateTracker.testKeyMask(16) != 0) {
            if(this.yesNoMenu[cursor] == 52) {
               if(state == 14) {
                  this.highScores.save();
                  return;
               }

               if(state == 22) {
                  JewelQuestCanvas.gameScene.skipLevel();
                  this.done = true;
                  return;
               }

               if(state == 15) {
                  JewelQuestCanvas.requestQuit();
                  return;
               }

               setState(20);
               return;
            }

            if(state == 16) {
               setState(17);
               return;
            }

            if(state == 22) {
               JewelQuestCanvas.gameScene.loadLevel(JewelQuestCanvas.gameScene.levelNumber);
               JewelQuestCanvas.gameScene.generateBoard();
               this.done = true;
               return;
            }

            if(state == 23) {
               setState(13);
               return;
            }

            setState(1);
            return;
         }
         break;
      case 17:
         // Four rows: three profile slots and the back row at cursor 3.
         if(KeyStateTracker.testKeyMask(1) != 0) {
            this.moveCursor(0, 4);
            return;
         }

         if(KeyStateTracker.testKeyMask(2) != 0) {
            this.moveCursor(1, 4);
            return;
         }

         if(KeyStateTracker.testKeyMask(16) != 0) {
            if(cursor < 3) {
               // For a new game the slot is selected first. An occupied slot asks in state 16 and
               // an empty one goes straight to name entry. When continuing, only occupied slots
               // are accepted; an empty one leaves the screen unchanged.
               if(newGame) {
                  SaveData.selectProfile(cursor);
                  if(this.profileNames[cursor][0] != 0) {
                     setState(16);
                     return;
                  }

                  setState(20);
                  return;
               }

               if(this.profileNames[cursor][0] != 0) {
                  SaveData.selectProfile(cursor);
                  setState(18);
                  return;
               }
               break;
            }

            setState(1);
            return;
         }
         break;
      case 18:
         if(KeyStateTracker.testKeyMask(1) != 0) {
            this.moveCursor(0, this.profileMenu.length);
            return;
         }

         if(KeyStateTracker.testKeyMask(2) != 0) {
            this.moveCursor(1, this.profileMenu.length);
            return;
         }

         if(KeyStateTracker.testKeyMask(16) != 0) {
            switch(cursor) {
            case 0:
               this.done = true;
               JewelQuestCanvas.gameScene.resumeSavedGame();
               break;
            case 1:
               setState(19);
               // The saved maxima are 0-based, so adding one gives 1-based display values; the
               // picker opens on the highest world and level reached.
               maxLevel = SaveData.getMaxLevel() + 1;
               maxWorld = SaveData.getMaxWorld() + 1;
               selectedWorld = maxWorld;
               JewelQuestCanvas.textFont.writeNumber(selectedWorld, worldText, 0);
               selectedLevel = maxLevel;
               JewelQuestCanvas.textFont.writeNumber(selectedLevel, levelText, 0);
               break;
            case 2:
               setState(17);
               break;
            default:
               break;
            }

            return;
         }
         break;
      case 19:
         // Cleared at the start of each picker update, so a pressed-arrow frame shows for a single
         // update.
         leftArrowOffset[0] = 0;
         leftArrowOffset[1] = 0;
         rightArrowOffset[0] = 0;
         rightArrowOffset[1] = 0;
         // Rows are 0 for world, 1 for level, 2 for start and 3 for back; mask 4 lowers and mask 8
         // raises the value on row 0 or 1.
         if(KeyStateTracker.testKeyMask(1) != 0) {
            this.moveCursor(0, 4);
         } else if(KeyStateTracker.testKeyMask(2) != 0) {
            this.moveCursor(1, 4);
         } else if(KeyStateTracker.testKeyMask(16) != 0) {
            if(cursor == 2) {
               // The 1-based picker values are turned back into 0-based indices for the scene.
               JewelQuestCanvas.gameScene.startLevelInWorld(selectedLevel - 1, selectedWorld - 1);
               this.done = true;
            } else if(cursor == 3) {
               setState(18);
            }
         } else if(KeyStateTracker.testKeyMask(4) != 0) {
            if(cursor == 0) {
               leftArrowOffset[0] = ImageCache.lrArrows.getHeight() >> 1;
               // World wraps within 1..maxWorld, e.g. with maxWorld 3, going below 1 gives 3.
               --selectedWorld;
               if(selectedWorld == 0) {
                  selectedWorld = maxWorld;
               }

               JewelQuestCanvas.textFont.writeNumber(selectedWorld, worldText, 0);
            } else if(cursor == 1) {
               leftArrowOffset[1] = ImageCache.lrArrows.getHeight() >> 1;
               // Below 1 the level wraps to the top of the range: maxLevel in the newest world,
               // otherwise 25.
               --selectedLevel;
               if(selectedLevel == 0) {
                  if(selectedWorld == maxWorld) {
                     selectedLevel = maxLevel;
                  } else {
                     selectedLevel = 25;
                  }
               }

               JewelQuestCanvas.textFont.writeNumber(selectedLevel, levelText, 0);
            }
         } else if(KeyStateTracker.testKeyMask(8) != 0) {
            if(cursor == 0) {
               rightArrowOffset[0] = ImageCache.lrArrows.getHeight() >> 1;
               ++selectedWorld;
               if(selectedWorld > maxWorld) {
                  selectedWorld = 1;
               }

               JewelQuestCanvas.textFont.writeNumber(selectedWorld, worldText, 0);
            } else if(cursor == 1) {
               rightArrowOffset[1] = ImageCache.lrArrows.getHeight() >> 1;
               // Above the range the level wraps to 1, where the range ends at maxLevel in the
               // newest world and at 25 elsewhere.
               ++selectedLevel;
               if(selectedWorld == maxWorld && selectedLevel > maxLevel) {
                  selectedLevel = 1;
               } else if(selectedLevel > 25) {
                  selectedLevel = 1;
               }

               JewelQuestCanvas.textFont.writeNumber(selectedLevel, levelText, 0);
            }
         }

         // Changing world can leave the level out of range, e.g. maxWorld 2 and maxLevel 7 with
         // level 20 in world 1. Moving to world 2 clamps the level to 7 and rewrites the digits.
         if(selectedWorld == maxWorld && selectedLevel > maxLevel) {
            selectedLevel = maxLevel;
            JewelQuestCanvas.textFont.writeNumber(selectedLevel, levelText, 0);
            return;
         }
         break;
      case 20:
         // Name entry moves between its three rows with masks 1048576 and 2097152 instead of masks
         // 1 and 2.
         if(KeyStateTracker.testKeyMask(1048576) != 0) {
            this.moveCursor(0, 3);
            return;
         }

         if(KeyStateTracker.testKeyMask(2097152) != 0) {
            this.moveCursor(1, 3);
            return;
         }

         switch(cursor) {
         case 0:
            // once the timer runs out the next key press starts a new character
            if(commitTimer >= 0) {
               --commitTimer;
               if(commitTimer < 0) {
                  newChar = true;
                  charIndex = -1;
               }
            }

            this.handleInput(nameInput);
            return;
         case 1:
            if(KeyStateTracker.testKeyMask(16) != 0) {
               // An empty name only plays sound 4. Otherwise the encoded name is stored, the
               // profile state is reset and play resumes with the level intro. The main menu
               // switches to the saved-game variant because a profile now exists.
               if(nameInput.length() > 0) {
                  SaveData.setCurrentName(JewelQuestCanvas.textFont.encode(nameInput.toString()));
                  SaveData.resetState(true);
                  JewelQuestCanvas.gameScene.resumeSavedGame();
                  JewelQuestCanvas.gameScene.showLevelIntro();
                  mainMenu = MENU_WITH_SAVE;
                  this.done = true;
                  return;
               }

               JewelQuestCanvas.player.playSoundOnce(4);
               return;
            }
            return;
         case 2:
            if(KeyStateTracker.testKeyMask(16) != 0) {
               setState(17);
               return;
            }
            return;
         default:
            return;
         }
      case 21:
         if(KeyStateTracker.testKeyMask(16) != 0) {
            setState(1);
            return;
         }
         break;
      case 24:
         // Mask 262144 returns to the state recorded when 24 was entered.
         if(KeyStateTracker.testKeyMask(262144) != 0) {
            setState(previousState);
         }
         break;
      default:
         break;
      }
   }

   /**
    * Draws the current state and records its row count in itemCount. Most states start with
    * drawBackground and then lay out rows of one glyph height, highlighting the cursor row with
    * the same bar geometry as drawHighlight.
    */
   public void render() {
      Graphics graphics = JewelQuestCanvas.screenGraphics;
      switch(state) {
      case 0:
         {
            itemCount = 0;
            // The second and third splashes get their own fill colours behind the centred image;
            // other splashes use white.
            if(this.splashIndex == 1) {
               graphics.setColor(0x71AFD4);
            } else if(this.splashIndex == 2) {
               graphics.setColor(0);
            } else {
               graphics.setColor(0xFFFFFF);
            }

            graphics.fillRect(0, 0, JewelQuestCanvas.screenWidth, JewelQuestCanvas.screenHeight);
            graphics.setClip(0, 0, JewelQuestCanvas.screenWidth, JewelQuestCanvas.screenHeight);
            Image splash = ImageCache.splashes[this.splashIndex];
            graphics.drawImage(splash, JewelQuestCanvas.screenWidth - splash.getWidth() >> 1, JewelQuestCanvas.screenHeight - splash.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
            return;
         }
      case 1:
         {
            itemCount = mainMenu.length;
            drawBackground(graphics, -1);
            byte lineHeight = JewelQuestCanvas.textFont.glyphHeight;
            int centerX = JewelQuestCanvas.screenWidth >> 1;
            int y = titleY;

            // Rows start at titleY, one glyph height apart, with the highlight bar drawn before
            // the text so the text sits on top.
            for(int item = 0; item < mainMenu.length; ++item) {
               if(item == cursor) {
                  int width = JewelQuestCanvas.textFont.measureTextAt(mainMenu[item], 0);
                  int left = (JewelQuestCanvas.screenWidth - width >> 1) - 10;
                  graphics.setColor(0xCC9967);
                  graphics.fillRect(left, y, width + 20, lineHeight);
               }

               JewelQuestCanvas.textFont.drawCenteredIndex(JewelQuestCanvas.screenGraphics, centerX, y, mainMenu[item]);
               y += lineHeight;
            }
            return;
         }
      case 2:
         {
            itemCount = linesPerScreen;
            drawBackground(graphics, -1);
            graphics.setClip(0, 0, JewelQuestCanvas.screenWidth, JewelQuestCanvas.screenHeight);
            // The result of the one-line call is kept in nextLine for update()'s wrap step. The
            // second call draws scrollLineCount-1 lines of text 12 from the same scroll position.
            nextLine = JewelQuestCanvas.textFont.drawWrappedIndex(graphics, JewelQuestCanvas.screenWidth >> 1, this.scrollY, 1, 12, scrollLine, true, JewelQuestCanvas.textFont.glyphHeight);
            JewelQuestCanvas.textFont.drawWrappedIndex(graphics, JewelQuestCanvas.screenWidth >> 1, this.scrollY, this.scrollLineCount - 1, 12, scrollLine, true, JewelQuestCanvas.textFont.glyphHeight);
            return;
         }
      case 3:
         {
            drawBackground(graphics, -1);
            // The arrow sheet is cut into four vertical quarters and the clip shows one of them.
            // The up arrow is drawn one quarter higher so the second quarter shows, and the down
            // arrow shows the first.
            int arrowHeight = ImageCache.udArrows.getHeight() >> 2;
            int arrowWidth = ImageCache.udArrows.getWidth();
            byte textTop;
            // Page 0 starts at the top; later pages start one line down, leaving the row for the
            // up arrow, which matches the page sizes set in setState.
            if(helpPage == 0) {
               textTop = 0;
               itemCount = linesPerScreen - 1;
            } else {
               textTop = JewelQuestCanvas.textFont.glyphHeight;
               itemCount = linesPerScreen - 2;
               int arrowY = JewelQuestCanvas.textFont.glyphHeight - arrowHeight >> 1;
               int arrowX = JewelQuestCanvas.screenWidth - arrowWidth >> 1;
               graphics.setClip(arrowX, arrowY, arrowWidth, arrowHeight);
               JewelQuestCanvas.drawImage(ImageCache.udArrows, arrowX, arrowY - arrowHeight);
            }

            if(helpPages[helpPage + 1] != 0) {
               int arrowX = JewelQuestCanvas.screenWidth - arrowWidth >> 1;
               // The down arrow is centred in the last text row. For example, 16 px glyphs, 20
               // lines and an 8 px arrow give 16*19 + 12 = 316.
               int arrowY = JewelQuestCanvas.textFont.glyphHeight * (linesPerScreen - 1) + (JewelQuestCanvas.textFont.glyphHeight + arrowHeight >> 1);
               graphics.setClip(arrowX, arrowY, arrowWidth, arrowHeight);
               JewelQuestCanvas.drawImage(ImageCache.udArrows, arrowX, arrowY);
            }

            graphics.setClip(0, 0, JewelQuestCanvas.screenWidth, JewelQuestCanvas.screenHeight);
            int iconX = JewelQuestCanvas.screenWidth - 4 - JewelQuestCanvas.textFont.measureIndex(20);
            JewelQuestCanvas.textFont.drawIndexed(graphics, iconX, JewelQuestCanvas.screenHeight - JewelQuestCanvas.textFont.glyphHeight - 2, 20);
            // Draws itemCount lines of the joined help text from the current page's start offset
            // at x 10.
            JewelQuestCanvas.textFont.drawRun(graphics, 10, textTop, itemCount, helpText, helpPages[helpPage], false, JewelQuestCanvas.textFont.glyphHeight);
            return;
         }
      case 4:
         {
            itemCount = linesPerScreen;
            drawBackground(graphics, 8);
            byte lineHeight = JewelQuestCanvas.textFont.glyphHeight;
            graphics.setColor(0xFFFFFF);
            int y = this.scrollY;
            // Scores are clipped to the area starting one line below mid-screen, so the list
            // appears to scroll into that window.
            int top = (JewelQuestCanvas.screenHeight >> 1) + lineHeight;
            graphics.setClip(0, top, JewelQuestCanvas.screenWidth, JewelQuestCanvas.screenHeight - top);

            for(int entry = 0; entry < this.highScores.maxEntries; ++entry) {
               // Each entry is built as score digits, separator and name, then zero-terminated,
               // e.g. 1200 and ABC give "1200 : ABC" in font codes, in a 50-byte line.
               byte[] scoreText = new byte[15];
               JewelQuestCanvas.textFont.writeNumber(this.highScores.scores[entry], scoreText, 0);
               // " : " in the font's character encoding
               byte[] separator = new byte[]{JewelQuestCanvas.textFont.charToCode[32], JewelQuestCanvas.textFont.charToCode[58], JewelQuestCanvas.textFont.charToCode[32], 0};
               int scoreLength = JewelQuestCanvas.textFont.terminatedLength(scoreText);
               int separatorLength = JewelQuestCanvas.textFont.terminatedLength(separator);
               int nameLength = JewelQuestCanvas.textFont.terminatedLength(this.highScores.nameBytes[entry]);
               byte[] line = new byte[50];
               System.arraycopy(scoreText, 0, line, 0, scoreLength);
               System.arraycopy(separator, 0, line, scoreLength, separatorLength);
               System.arraycopy(this.highScores.nameBytes[entry], 0, line, scoreLength + separatorLength, nameLength);
               line[scoreLength + separatorLength + nameLength] = 0;
               JewelQuestCanvas.textFont.drawCenteredBytes(JewelQuestCanvas.screenGraphics, JewelQuestCanvas.screenWidth >> 1, y, line);
               y += lineHeight;
            }

            graphics.setClip(0, 0, JewelQuestCanvas.screenWidth, JewelQuestCanvas.screenHeight);
            return;
         }
      case 5:
         {
            drawBackground(graphics, -1);
            byte lineHeight = JewelQuestCanvas.textFont.glyphHeight;
            int y = titleY;
            // State 5 shows up to 4 wrapped lines of the message at x 4, starting at titleY.
            if(messageId != 0) {
               JewelQuestCanvas.textFont.drawWrappedIndex(graphics, 4, y, 4, messageId, 0, false, lineHeight);
            }
            return;
         }
      case 6:
         drawBackground(graphics, 18);
         return;
      case 8:
         {
            itemCount = 3;
            drawBackground(graphics, 11);
            byte lineHeight = JewelQuestCanvas.textFont.glyphHeight;
            int top = titleY + (JewelQuestCanvas.textFont.glyphHeight << 1);
            graphics.setColor(0xCC9967);
            // An 80 px panel is centred. For example, on a 176 px screen barX is 48, and the ten 4
            // px bars sit 6 px apart from x 59, with the labels 65 and 64 at either end.
            int barX = JewelQuestCanvas.screenWidth - 80 >> 1;
            graphics.fillRect(barX, top + lineHeight * cursor + 5, 80, 11);

            for(int bar = 0; bar < 10; ++bar) {
               if(bar < volume) {
                  graphics.setColor(0x00FF00);
               } else {
                  graphics.setColor(0);
               }

               graphics.fillRect(barX + 11 + bar * 6, top + 7, 4, 6);
            }

            JewelQuestCanvas.textFont.drawIndexed(JewelQuestCanvas.screenGraphics, barX + 11 - 8, top + 5, 65);
            JewelQuestCanvas.textFont.drawIndexed(JewelQuestCanvas.screenGraphics, barX + 11 + 60, top + 5, 64);
            JewelQuestCanvas.textFont.drawCenteredIndex(JewelQuestCanvas.screenGraphics, JewelQuestCanvas.screenWidth >> 1, top + lineHeight + 4, 19);
            JewelQuestCanvas.textFont.drawCenteredIndex(JewelQuestCanvas.screenGraphics, JewelQuestCanvas.screenWidth >> 1, top + (lineHeight << 1) + 4, 20);
            return;
         }
      case 9:
         drawBackground(graphics, 27);
         return;
      case 13:
         {
            itemCount = this.optionsMenu.length;
            drawBackground(graphics, 6);
            byte lineHeight = JewelQuestCanvas.textFont.glyphHeight;
            int centerX = JewelQuestCanvas.screenWidth >> 1;
            int y = titleY + (JewelQuestCanvas.textFont.glyphHeight << 1);

            for(int item = 0; item < this.optionsMenu.length; ++item) {
               if(item == cursor) {
                  int width = JewelQuestCanvas.textFont.measureTextAt(this.optionsMenu[item], 0);
                  int left = (JewelQuestCanvas.screenWidth - width >> 1) - 10;
                  graphics.setColor(0xCC9967);
                  graphics.fillRect(left, y, width + 20, lineHeight);
               }

               JewelQuestCanvas.textFont.drawCenteredIndex(JewelQuestCanvas.screenGraphics, centerX, y, this.optionsMenu[item]);
               y += lineHeight;
            }
            return;
         }
      case 14:
      case 15:
      case 16:
      case 22:
      case 23:
         {
            // The title depends on the state: 15 and 23 share 51, 14 uses 50, 22 uses 87 and 16
            // uses 58. State 22 also draws wrapped text 88 under the two options.
            itemCount = 2;
            if(state != 15 && state != 23) {
               if(state == 14) {
                  drawBackground(graphics, 50);
               } else if(state == 22) {
                  drawBackground(graphics, 87);
               } else {
                  drawBackground(graphics, 58);
               }
            } else {
               drawBackground(graphics, 51);
            }

            byte lineHeight = JewelQuestCanvas.textFont.glyphHeight;
            int centerX = JewelQuestCanvas.screenWidth >> 1;
            int y = titleY + (JewelQuestCanvas.textFont.glyphHeight << 1);

            for(int item = 0; item < this.yesNoMenu.length; ++item) {
               if(item == cursor) {
                  int width = JewelQuestCanvas.textFont.measureTextAt(this.yesNoMenu[item], 0);
                  int left = (JewelQuestCanvas.screenWidth - width >> 1) - 10;
                  graphics.setColor(0xCC9967);
                  graphics.fillRect(left, y, width + 20, lineHeight);
               }

               JewelQuestCanvas.textFont.drawCenteredIndex(JewelQuestCanvas.screenGraphics, centerX, y, this.yesNoMenu[item]);
               y += lineHeight;
            }

            if(state == 22) {
               JewelQuestCanvas.textFont.drawWrappedIndex(graphics, JewelQuestCanvas.screenWidth >> 1, y, 2, 88, 0, true, JewelQuestCanvas.textFont.glyphHeight);
            }
            return;
         }
      case 17:
         {
            itemCount = 5;
            drawBackground(graphics, 57);
            int top = titleY + (JewelQuestCanvas.textFont.glyphHeight << 1);
            graphics.setClip(0, 0, JewelQuestCanvas.screenWidth, JewelQuestCanvas.screenHeight);

            for(int slot = 0; slot < 3; ++slot) {
               if(slot == cursor) {
                  // An empty slot shows text 59, and the highlight width follows whichever text is
                  // drawn. The back row sits at row 4 after a one-row gap, so cursor 3 highlights
                  // row cursor + 1.
                  int width = this.profileNames[slot][0] != 0 ? JewelQuestCanvas.textFont.measureBytes(this.profileNames[slot]) : JewelQuestCanvas.textFont.measureTextAt(59, 0);
                  int left = (JewelQuestCanvas.screenWidth - width >> 1) - 10;
                  graphics.setColor(0xCC9967);
                  graphics.fillRect(left, top + JewelQuestCanvas.textFont.glyphHeight * slot, width + 20, JewelQuestCanvas.textFont.glyphHeight);
               }

               if(this.profileNames[slot][0] != 0) {
                  JewelQuestCanvas.textFont.drawCenteredBytes(graphics, JewelQuestCanvas.screenWidth >> 1, top + JewelQuestCanvas.textFont.glyphHeight * slot, this.profileNames[slot]);
               } else {
                  JewelQuestCanvas.textFont.drawCenteredIndex(graphics, JewelQuestCanvas.screenWidth >> 1, top + JewelQuestCanvas.textFont.glyphHeight * slot, 59);
               }
            }

            if(cursor == 3) {
               int width = JewelQuestCanvas.textFont.measureTextAt(20, 0);
               int left = (JewelQuestCanvas.screenWidth - width >> 1) - 10;
               graphics.setColor(0xCC9967);
               graphics.fillRect(left, top + JewelQuestCanvas.textFont.glyphHeight * (cursor + 1), width + 20, JewelQuestCanvas.textFont.glyphHeight);
            }

            JewelQuestCanvas.textFont.drawCenteredIndex(graphics, JewelQuestCanvas.screenWidth >> 1, top + JewelQuestCanvas.textFont.glyphHeight * 4, 20);
            return;
         }
      case 18:
         {
            itemCount = this.profileMenu.length;
            drawBackground(graphics, -1);
            byte lineHeight = JewelQuestCanvas.textFont.glyphHeight;
            int centerX = JewelQuestCanvas.screenWidth >> 1;
            int y = titleY + (JewelQuestCanvas.textFont.glyphHeight << 1);

            for(int item = 0; item < this.profileMenu.length; ++item) {
               if(item == cursor) {
                  drawHighlight(graphics, JewelQuestCanvas.textFont.measureTextAt(this.profileMenu[item], 0), y);
               }

               JewelQuestCanvas.textFont.drawCenteredIndex(JewelQuestCanvas.screenGraphics, centerX, y, this.profileMenu[item]);
               y += lineHeight;
            }
            return;
         }
      case 19:
         {
            itemCount = 7;
            drawBackground(graphics, -1);
            int centerX = JewelQuestCanvas.screenWidth >> 1;
            int y = titleY;
            byte lineHeight = JewelQuestCanvas.textFont.glyphHeight;
            // lrArrows is split into quarters. Arrows are placed from the width of text 93 rather
            // than from the drawn digits, so they keep the same distance whatever number is shown.
            int arrowWidth = ImageCache.lrArrows.getWidth() >> 1;
            int arrowHeight = ImageCache.lrArrows.getHeight() >> 1;
            int valueWidth = JewelQuestCanvas.textFont.measureIndex(93);
            graphics.setColor(0x5B361B);
            JewelQuestCanvas.textFont.drawCenteredIndex(JewelQuestCanvas.screenGraphics, centerX, y, 61);
            int worldY = y + lineHeight;
            if(0 == cursor) {
               drawHighlight(graphics, valueWidth, worldY);
            }

            JewelQuestCanvas.textFont.drawCenteredBytes(JewelQuestCanvas.screenGraphics, centerX, worldY, worldText);
            JewelQuestCanvas.setClipRect(centerX - valueWidth - arrowWidth - 10, worldY + 2, arrowWidth, arrowHeight);
            // The left arrow image is drawn one quarter width left of its clip, so the sheet's
            // right half shows there; the right arrow shows the left half.
            JewelQuestCanvas.drawImage(ImageCache.lrArrows, centerX - valueWidth - arrowWidth - 10 - arrowWidth, worldY + 2 - leftArrowOffset[0]);
            JewelQuestCanvas.setClipRect(centerX + valueWidth + 10, worldY + 2, arrowWidth, arrowHeight);
            JewelQuestCanvas.drawImage(ImageCache.lrArrows, centerX + valueWidth + 10, worldY + 2 - rightArrowOffset[0]);
            JewelQuestCanvas.setClipRect(0, 0, JewelQuestCanvas.screenWidth, JewelQuestCanvas.screenHeight);
            int levelLabelY = worldY + lineHeight;
            JewelQuestCanvas.textFont.drawCenteredIndex(JewelQuestCanvas.screenGraphics, centerX, levelLabelY, 62);
            int levelY = levelLabelY + lineHeight;
            if(1 == cursor) {
               drawHighlight(graphics, valueWidth, levelY);
            }

            JewelQuestCanvas.textFont.drawCenteredBytes(JewelQuestCanvas.screenGraphics, centerX, levelY, levelText);
            JewelQuestCanvas.setClipRect(centerX - valueWidth - arrowWidth - 10, levelY + 2, arrowWidth, arrowHeight);
            JewelQuestCanvas.drawImage(ImageCache.lrArrows, centerX - valueWidth - arrowWidth - 10 - arrowWidth, levelY + 2 - leftArrowOffset[1]);
            JewelQuestCanvas.setClipRect(centerX + valueWidth + 10, levelY + 2, arrowWidth, arrowHeight);
            JewelQuestCanvas.drawImage(ImageCache.lrArrows, centerX + valueWidth + 10, levelY + 2 - rightArrowOffset[1]);
            JewelQuestCanvas.setClipRect(0, 0, JewelQuestCanvas.screenWidth, JewelQuestCanvas.screenHeight);
            int startY = levelY + lineHeight + lineHeight;
            if(2 == cursor) {
               drawHighlight(graphics, JewelQuestCanvas.textFont.measureTextAt(54, 0), startY);
            }

            JewelQuestCanvas.textFont.drawCenteredIndex(JewelQuestCanvas.screenGraphics, centerX, startY, 54);
            int backY = startY + lineHeight;
            if(3 == cursor) {
               drawHighlight(graphics, JewelQuestCanvas.textFont.measureTextAt(20, 0), backY);
            }

            JewelQuestCanvas.textFont.drawCenteredIndex(JewelQuestCanvas.screenGraphics, centerX, backY, 20);
            return;
         }
      case 20:
         {
            itemCount = 5;
            drawBackground(graphics, -1);
            int centerX = JewelQuestCanvas.screenWidth >> 1;
            int y = titleY;
            byte lineHeight = JewelQuestCanvas.textFont.glyphHeight;
            // Layout is label 32, the typed name, a blank line, then the confirm row 54 and the
            // back row 20, matching cursor rows 0, 1 and 2.
            JewelQuestCanvas.textFont.drawCenteredIndex(JewelQuestCanvas.screenGraphics, centerX, y, 32);
            int nameY = y + lineHeight;
            if(0 == cursor) {
               drawHighlight(graphics, JewelQuestCanvas.textFont.measure(nameInput.toString()), nameY);
            }

            JewelQuestCanvas.textFont.drawCenteredText(JewelQuestCanvas.screenGraphics, centerX, nameY, nameInput.toString());
            int okY = nameY + lineHeight + lineHeight;
            if(1 == cursor) {
               drawHighlight(graphics, JewelQuestCanvas.textFont.measureTextAt(54, 0), okY);
            }

            JewelQuestCanvas.textFont.drawCenteredIndex(JewelQuestCanvas.screenGraphics, centerX, okY, 54);
            int backY = okY + lineHeight;
            if(2 == cursor) {
               drawHighlight(graphics, JewelQuestCanvas.textFont.measureTextAt(20, 0), backY);
            }

            JewelQuestCanvas.textFont.drawCenteredIndex(JewelQuestCanvas.screenGraphics, centerX, backY, 20);
            return;
         }
      case 21:
         itemCount = 1;
         drawBackground(graphics, -1);
         // Prompt 66 is centred two lines above the bottom edge.
         JewelQuestCanvas.textFont.drawCenteredIndex(graphics, JewelQuestCanvas.screenWidth >> 1, JewelQuestCanvas.screenHeight - (JewelQuestCanvas.textFont.glyphHeight << 1), 66);
         return;
      case 24:
         {
            drawBackground(JewelQuestCanvas.screenGraphics, 90);
            // Text 79 is drawn right-aligned 2 px from the right and bottom edges.
            int width = JewelQuestCanvas.textFont.measureIndex(79);
            int x = JewelQuestCanvas.screenWidth - width - 2;
            int y = JewelQuestCanvas.screenHeight - JewelQuestCanvas.textFont.glyphHeight - 2;
            JewelQuestCanvas.textFont.drawIndexed(JewelQuestCanvas.screenGraphics, x, y, 79);
            break;
         }
      default:
         break;
      }
   }

   /**
    * Clears to brown, centres the background image when it is loaded, and draws the icon at the
    * top except in states 2 and 3, whose text uses the top of the screen. A titleId other than -1
    * is drawn at titleY, or one line from the top in help.
    */
   private static void drawBackground(Graphics graphics, int titleId) {
      graphics.setClip(0, 0, JewelQuestCanvas.screenWidth, JewelQuestCanvas.screenHeight);
      graphics.setColor(0x5B361B);
      graphics.fillRect(0, 0, JewelQuestCanvas.screenWidth, JewelQuestCanvas.screenHeight);
      if(ImageCache.tsBackground != null) {
         graphics.drawImage(ImageCache.tsBackground, JewelQuestCanvas.screenWidth - ImageCache.tsBackground.getWidth() >> 1, JewelQuestCanvas.screenHeight - ImageCache.tsBackground.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
      }

      if(state != 2 && state != 3) {
         graphics.drawImage(ImageCache.tsIcon, JewelQuestCanvas.screenWidth - ImageCache.tsIcon.getWidth() >> 1, 0, Graphics.TOP | Graphics.LEFT);
      }

      // -1 means no title text
      if(titleId != -1) {
         JewelQuestCanvas.textFont.drawCenteredIndex(JewelQuestCanvas.screenGraphics, JewelQuestCanvas.screenWidth >> 1, state == 3 ? JewelQuestCanvas.textFont.glyphHeight : titleY, titleId);
      }
   }

   /**
    * dir 0 steps back and 1 forward, wrapping at both ends, e.g. max 3 from 0 back gives 2; any
    * other dir leaves cursor unchanged.
    */
   private void moveCursor(int dir, int max) {
      if(dir == 0) {
         --cursor;
         if(cursor < 0) {
            cursor = max - 1;
            return;
         }
      } else if(dir == 1) {
         ++cursor;
         if(cursor >= max) {
            cursor = 0;
         }
      }
   }

   /**
    * Adds the current profile name with GameBoard.score to the main table and returns to the main
    * menu.
    */
   public void addHighScore() {
      this.highScores.addScore(SaveData.currentName(), GameBoard.score);
      setState(1);
   }

   /**
    * Keypad-style entry. Mask 4194304 deletes the last character and ends any cycling. Masks 64
    * and 256 append '0' and '1' directly within each buffer's cap. Each remaining mask cycles its
    * letter list, ending with a digit.
    */
   private void handleInput(StringBuffer buffer) {
      if(KeyStateTracker.testKeyMask(4194304) != 0) {
         if(buffer.length() > 0) {
            buffer.setLength(buffer.length() - 1);
            newChar = true;
            charIndex = -1;
         }
         return;
      }

      if(KeyStateTracker.testKeyMask(64) != 0) {
         if(buffer == longInput && buffer.length() < 10 || buffer == nameInput && buffer.length() < 3) {
            buffer.append('0');
         }

         lastKey = 64;
         newChar = true;
         return;
      }

      if(KeyStateTracker.testKeyMask(256) != 0) {
         if(buffer == longInput && buffer.length() < 10 || buffer == nameInput && buffer.length() < 3) {
            buffer.append('1');
         }

         lastKey = 256;
         newChar = true;
         return;
      }

      if(KeyStateTracker.testKeyMask(512) != 0) {
         // Pressing a different key while a character is still cycling fixes that character, so
         // this press starts a new one.
         if(charIndex != -1 && lastKey != 512) {
            newChar = true;
            charIndex = -1;
         }

         this.cycleChar(new char[]{'A', 'B', 'C', '2'}, buffer);
         lastKey = 512;
         return;
      }

      if(KeyStateTracker.testKeyMask(1024) != 0) {
         if(charIndex != -1 && lastKey != 1024) {
            newChar = true;
            charIndex = -1;
         }

         this.cycleChar(new char[]{'D', 'E', 'F', '3'}, buffer);
         lastKey = 1024;
         return;
      }

      if(KeyStateTracker.testKeyMask(2048) != 0) {
         if(charIndex != -1 && lastKey != 2048) {
            newChar = true;
            charIndex = -1;
         }

         this.cycleChar(new char[]{'G', 'H', 'I', '4'}, buffer);
         lastKey = 2048;
         return;
      }

      if(KeyStateTracker.testKeyMask(4096) != 0) {
         if(charIndex != -1 && lastKey != 4096) {
            newChar = true;
            charIndex = -1;
         }

         this.cycleChar(new char[]{'J', 'K', 'L', '5'}, buffer);
         lastKey = 4096;
         return;
      }

      if(KeyStateTracker.testKeyMask(8192) != 0) {
         if(charIndex != -1 && lastKey != 8192) {
            newChar = true;
            charIndex = -1;
         }

         this.cycleChar(new char[]{'M', 'N', 'O', '6'}, buffer);
         lastKey = 8192;
         return;
      }

      if(KeyStateTracker.testKeyMask(16384) != 0) {
         if(charIndex != -1 && lastKey != 16384) {
            newChar = true;
            charIndex = -1;
         }

         this.cycleChar(new char[]{'P', 'Q', 'R', 'S', '7'}, buffer);
         lastKey = 16384;
         return;
      }

      if(KeyStateTracker.testKeyMask(32768) != 0) {
         if(charIndex != -1 && lastKey != 32768) {
            newChar = true;
            charIndex = -1;
         }

         this.cycleChar(new char[]{'T', 'U', 'V', '8'}, buffer);
         lastKey = 32768;
         return;
      }

      if(KeyStateTracker.testKeyMask(65536) != 0) {
         if(charIndex != -1 && lastKey != 65536) {
            newChar = true;
            charIndex = -1;
         }

         this.cycleChar(new char[]{'W', 'X', 'Y', 'Z', '9'}, buffer);
         lastKey = 65536;
         return;
      }
   }

   /**
    * Advances charIndex and wraps it, e.g. with A, B, C, 2 the fifth press returns to A. For
    * nameInput a new character is appended while fewer than 3 exist, otherwise the last character
    * is replaced, and the commit timer restarts at 10. When the name is full, newChar stays true,
    * so later presses keep trying to append.
    */
   private void cycleChar(char[] chars, StringBuffer buffer) {
      ++charIndex;
      if(charIndex >= chars.length) {
         charIndex = 0;
      }

      if(buffer == longInput) {
         if(longInput.length() < 10) {
            longInput.append(chars[chars.length - 1]);
         }

         charIndex = -1;
      } else {
         if(newChar) {
            if(buffer.length() < 3) {
               buffer.append(chars[charIndex]);
            } else {
               return;
            }
         } else {
            buffer.setCharAt(nameInput.length() - 1, chars[charIndex]);
         }

         commitTimer = 10;
      }

      newChar = false;
   }

   /**
    * Lets static code set an instance's private scrollY; it returns the value it stores.
    */
   public static int setScrollY(TitleScreen screen, int y) {
      screen.scrollY = y;
      return y;
   }
}
