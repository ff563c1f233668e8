/*
 * Runs one 8x8 match-three board: handleInput advances a state machine by one step per call, and
 * render repaints what that state and the dirty-cell grid ask for. A swap goes through swapGems
 * and a three-step animation state. A resolve loop then repeats: removeMatches, a three-step
 * removal animation, then dropGems once per call until nothing falls. When the board settles,
 * allMatched, findPossibleMove or loseLife decides what follows. Both methods share the grids,
 * flags and counters, so animation states move one step per handleInput call and render draws the
 * step reached. Progress goes to SaveData at level starts, losses and completions unless noSave is
 * set.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameBoard 
{

    // Move patterns, ten offsets each: bounds, the two cells to swap, the two cells to match
    private final byte matchPatterns[] =
	{  3,0, 0,0, 1,0, 2,0,
	   3,0, 3,0, 3,0, 2,0,
	   1,0, 0,0, 2,1, 2,1,
	   2,0, 0,0, 1,0,
	   2,1, 1,1, 1,0, 0,0, 
	   2,0, 2,1, 0,1, 0,0, 
	   1,0, 2,0, 2,1, 0,0, 
	   0,1, 1,1, 2,1, 2,1, 
	   1,0, 1,1, 0,1, 2,1, 
	   2,1, 2,0, 2,1, 0,1, 1,1
	};

    // grid/state
    private int cellSize;
    /**
     * Half of cellSize. render draws the cursor offset by this much, so the cursor image overhangs
     * into the right and lower neighbouring cells.
     */
    private int halfCell;
    /**
     * Set to 8 by loadLevel; every grid is allocated 8 by 8 in the constructor, so neither may
     * exceed 8.
     */
    private int columns;
    private int rows;
    /**
     * Cursor cell. Movement in the RUNNING state only lands on cells whose flags are non-zero.
     */
    private int cursorCol;
    private int cursorRow;
    /**
     * Cursor position before the last setCursor call; drawCursorCells repaints around it to erase
     * the old cursor image.
     */
    private int prevCursorCol;
    private int prevCursorRow;
    /**
     * Set by setCursor and by a full redraw; render clears it once drawCursorCells has run.
     */
    private boolean cursorMoved;
    /**
     * Negative values are screens outside play and zero or above are play and animation states,
     * which is why many checks compare against GAME_STATE_RUNNING with >=.
     */
    public int state; // See GAME_STATE_* constants for valid values.
    /**
     * The two cells of the first move findPossibleMove found; drawHintAnimation highlights them.
     */
    private int hintCol;
    private int hintRow;
    private int hintCol2;
    private int hintRow2;
    /**
     * Read from the level file; randomGemType returns ordinary types 1 to gemKinds.
     */
    private static int gemKinds;
    /**
     * Decremented once per render in play states. The hint shows while it is at or below 0, and it
     * is reset to 120 on entering RUNNING and after it reaches -10.
     */
    private int animTimer;
    /**
     * Pixel origin of the grid on screen, computed in loadLevel.
     */
    private int boardX;
    private int boardY;

    // Swapping state
    private int swapCol = 0;
    /**
     * swapCol and swapRow hold the top-left cell of the pair being swapped; swapHorizontal says
     * whether the partner lies to its right or below it.
     */
    private int swapRow = 0;
    private boolean swapHorizontal;
    /**
     * Gem types drawn in a swap animation: A slides from the top-left cell toward the partner and
     * B the other way. ANIM_SWAPPING exchanges them so the return swing plays in reverse.
     */
    private int swapTypeA;
    private int swapTypeB;
    /**
     * Runs 0 to 2 while render draws; handleInput increments it and leaves the animation state
     * once it reaches 3. drawColumnRange also uses it to pick which slice of a strip image to
     * show.
     */
    private int animStep;


    // graphics resources
    public Image background;
    /**
     * Drawn only from even column and row corners and stepped by two cells, so one image covers a
     * 2x2 block of cells.
     */
    private Image gridTile;
    private Image matchOverlay;
    private Image flagOverlay;
    private Image cursorImage;
    private Image[] gemImages;
    private Image sparkImage;
    private Image lockImage;
    private Image hintImage;
    private Image titleImage;
    private static Image pauseImage;
    private static Image clearImage;
    private static Image timeUpImage;
    private static Image noMovesImage;
    /**
     * Points at timeUpImage or noMovesImage, chosen by loseLife for the LEVELLOST screen.
     */
    private static Image currentLossImage;
    private static Image levelBadge;
    private static Image levelBar;

    // grids/state
    private byte[][] gemGrid;
    /**
     * Scratch grid written by removeMatches. After the swap it holds the gems as they were before
     * removal, which drawColumnRange shows during the REMOVING animation.
     */
    private byte[][] nextGrid;
    /**
     * Per-cell flags indexed [column][row]. 0 means no cell. A low nibble of 1 is a free cell and
     * higher values count covering layers. 0x80 marks a cell as done, is counted in markedCount
     * and is required by allMatched. 0x20 is drawn with flagOverlay. 0x40 and 0x10 are animation
     * bits that clearFlags removes.
     */
    private byte[][] cellFlags;
    /**
     * Number of non-zero cells read by loadLevel.
     */
    private int filledCount;
    /**
     * Cells carrying 0x80. markGold and unmarkGold keep it in step, and resumeSavedGame recounts
     * it from the saved flags.
     */
    private int markedCount;
    /**
     * Cells render must repaint. drawColumnRange clears the entries it draws; overlay drawers set
     * them so the next frame erases what they drew.
     */
    private boolean[][] dirtyCells;
    /**
     * Requests a full background and grid repaint on the next render; cleared there after use.
     */
    private boolean redrawAll;
    /**
     * One-shot request to draw the green selection outline, consumed by render.
     */
    private boolean showCursorFlag;

    // session info
    public int levelNumber = 0;
    /**
     * Static, so the value outlives any one GameBoard instance.
     */
    public static int score = 0;
    /**
     * Score value last formatted into scoreText; -1 forces drawScoreBar to format it again.
     */
    private int lastScoreDrawn = -1;
    /**
     * Width of the previous score text, so a shorter number still clears the old digits.
     */
    private int lastBarWidth = -1;
    /**
     * Combo multiplier built by removeMatches, capped at 10 and reset to 0 when a pass removes
     * nothing.
     */
    private int comboCount = 0;
    /**
     * Shared by drawScoreBar and drawLives; whichever writes it last decides its contents.
     */
    private byte[] scoreText;
    private int timeBonus = 0;
    private byte[] bonusText;
    /**
     * Per-cell points shown rising over a cleared cell; -1 means nothing to show.
     */
    private byte[][] scorePopups;
    /**
     * Frames left in the popup animation, set to 5 by removeMatches and counted down by
     * drawScorePops.
     */
    private byte popFrames;
    private byte[] multiplierText;
    /**
     * Value last formatted into multiplierText, so equal values are not formatted again.
     */
    private int lastMultiplierId = -1;
    private int multiplierWidth = -1;
    private byte[] levelText;
    /**
     * Ticks remaining, decremented by handleInput. It may go below zero, which triggers the
     * time-up loss.
     */
    private int timeLeft;
    private int timeLimit;
    private int lives;
    /**
     * Score threshold for the next extra life; addScore moves it up by 50000 each time it is
     * passed.
     */
    private int nextBonusScore;
    private int lossCause = 0;
    private boolean levelEnded;
    /**
     * When set, saveProgress and saveLevelState do nothing and end-of-level screens quit rather
     * than continue.
     */
    private boolean noSave;
    /**
     * Losses since the last completion or skip. At 3 or more with at least two lives, LEVELLOST
     * raises helpRequested.
     */
    private int failStreak = 0;

    /**
     * Index 0 to 4. World 4 uses separate level files and a shorter level count.
     */
    private int world;

    public boolean quitRequested;
    /**
     * True only when gems are 22 pixels tall. It selects the horizontal time bar, the score bar
     * and the board placement.
     */
    private boolean wideLayout;

    // cheat flags
    public boolean timeFrozen = false;
    /**
     * Consumed by allMatched, which then reports the level complete once.
     */
    public boolean completeRequested = false;
    /**
     * Consumed by findPossibleMove, which then reports no move once.
     */
    public boolean noMovesRequested = false;
    /**
     * Set by queuePauseToggle and acted on at the start of the next handleInput, so pausing always
     * happens inside the input step.
     */
    private boolean pauseRequested;
    /**
     * State to return to when resumeGame ends the pause.
     */
    private int savedState;
    /**
     * Frames left for the extra-life banner, set to 18 by addScore.
     */
    private int bannerTimer = 0;
    /**
     * -1 means go straight to play; any other value is a text index shown page by page in the INIT
     * state.
     */
    private int bannerId;
    /**
     * Text offset where the next intro page starts. A value of 0 after drawing means the text has
     * ended.
     */
    private int nextTextOffset;
    private int textOffset;
    /**
     * Requests a single repaint of the current intro page.
     */
    private boolean showingBanner;

    /**
     * Text lines per intro page, two glyph rows fewer than fit on screen; for example a 208-pixel
     * screen with 13-pixel glyphs gives 14.
     */
    private int textLineCount = JewelQuestCanvas.screenHeight / JewelQuestCanvas.textFont.glyphHeight - 2;

    /**
     * Loads shared images, allocates every 8x8 grid and starts paused with five lives and a zero
     * score. No level is loaded yet, so background stays null and render draws nothing until
     * loadLevel runs.
     */
    public GameBoard()
    {
	// Pull out resources
	titleImage = ImageCache.getParchment();
	gemImages = ImageCache.getGems();
        sparkImage = ImageCache.getCursedAnimation();
	matchOverlay = ImageCache.getGold();
	flagOverlay = ImageCache.getSilver();
	cursorImage = ImageCache.getCursor();
	lockImage = ImageCache.getDirt();
        hintImage = ImageCache.getHint();
	gridTile = ImageCache.getStoneTile();

	// Cell pitch equals the gem image height, so all board geometry scales with the gem art.
	cellSize = ImageCache.getGemHeight();
        halfCell = cellSize >> 1;

	// initial state
	state = GAME_STATE_PAUSED;

	// interface images
	pauseImage = ImageCache.getPause();
        clearImage = ImageCache.getComplete();
	timeUpImage = ImageCache.getTimesUp();
	noMovesImage = ImageCache.getNoMoves();

        // set up number animation string objects, and alloc board grid
        multiplierText = new byte[4];
        scoreText = new byte[11];
        bonusText = new byte[6];

        levelText = new byte[5];
        nextGrid = new byte[8][];
        gemGrid = new byte[8][];

        cellFlags = new byte[8][];
        dirtyCells = new boolean[8][];

        // Score animation for match
        scorePopups = new byte[8][];

        // alloc rows of grid
        for (int i=0; i<8; i++) 
	    {
                nextGrid[i] = new byte[8];
                gemGrid[i] = new byte[8];
                cellFlags[i] = new byte[8];
                dirtyCells[i] = new boolean[8];

                scorePopups[i] = new byte[8];
            }

        quitRequested = false;

        //some device specific options must be set here
        if (cellSize == 22)
	    {
		wideLayout = true;
	    } 
	else 
	    {
		wideLayout = false;
	    }

        lives = 5;

        // Also sets the first extra-life threshold to 50000.
        resetScore();
    }


  /**
   * Negative states are full-screen screens; every state from RUNNING up lets time run and shows
   * the board cursor.
   */
  private final static int GAME_STATE_START = -5;
  private final static int GAME_STATE_INIT = -1;
  private final static int GAME_STATE_RUNNING = 0;
  private final static int GAME_STATE_SELECTED = 1;
  private final static int GAME_STATE_FALLING = 2;
  private final static int GAME_STATE_BREATHING = 3;
  private final static int GAME_STATE_REMOVING = 5;
  private final static int GAME_STATE_ANIM_MOVING = 6;
  private final static int GAME_STATE_ANIM_SWAPPING = 7;
  private final static int GAME_STATE_ANIM_SWAPPING_NORMAL = 8;
  private final static int GAME_STATE_LEVELLOST = -4;
  private final static int GAME_STATE_LEVELCOMPLETE = -3;
  private final static int GAME_STATE_PAUSED = -2;

  /**
   * Repaints one frame for the current state. INIT and START draw their own full screens and
   * return early. Animation states repaint dirty cells, the moving pair and the bars. Other states
   * repaint dirty cells and then add, in order, end screens, the hint, the cursor cells, the
   * selection outline, score popups, bars, the pause panel, labels, the cursor and the extra-life
   * banner.
   */
  public void render()
  {
      // background is only set by loadLevel, so nothing is drawn before a level exists.
      if (background == null) 
	  {
	      return;
	  }

      switch (state) {
      case GAME_STATE_INIT:
	  showLevelIntro();
	  return;

      case GAME_STATE_START:
	  drawStartBanner();
	  return;

      default:
	  // The hint timer only runs during play; it is decremented here, in render, not in
	  // handleInput.
	  if (state >= GAME_STATE_RUNNING)
	      animTimer--;
      }

      boolean cursorDirty = false;
      {
	  if (isCursorDirty()) 
	      cursorDirty = true;
      
	  // A full repaint clears the whole screen, so the cursor, the score text and the selection
	  // outline are flagged to be drawn again.
	  if (redrawAll) 
	      {
		  // No dirty rectangles for full screen stuff
		  JewelQuestCanvas.setClipRect(0, 0, JewelQuestCanvas.screenWidth, JewelQuestCanvas.screenHeight);
                  redrawRegion(0, 0, JewelQuestCanvas.screenWidth, JewelQuestCanvas.screenHeight);
                  cursorMoved = true;
                  lastScoreDrawn = -1;
		  
		  if (state == GAME_STATE_SELECTED) 
		      showCursorFlag = true;
	      }
      }
      
      // During a swap the pair is drawn by drawSwapAnimation, which also draws the cursor, so the
      // hint, popups and the normal cursor path are skipped.
      if ((state == GAME_STATE_ANIM_MOVING) || (state == GAME_STATE_ANIM_SWAPPING) || (state == GAME_STATE_ANIM_SWAPPING_NORMAL)) 
	  {
	      if (redrawAll)
		  {
                      redrawDirty();
		      redrawAll = false;
		  }

	      drawSwapAnimation();

	      drawScoreBar();
	      drawTimeBar();
              drawHud();
	      
	      return;
	  } 

      // Not in an animating state; so normal stuff
      redrawDirty();      
      redrawAll = false;
      
      // The label is right-aligned to the screen centre and the bonus digits start at the centre.
      if (state == GAME_STATE_LEVELCOMPLETE) 
	  {
	      // level completion stats
	      Graphics g = JewelQuestCanvas.screenGraphics;
	      BitmapFont f = JewelQuestCanvas.textFont;
              
	      JewelQuestCanvas.setClipRect(0, 0, JewelQuestCanvas.screenWidth, JewelQuestCanvas.screenHeight);
	      int x = (JewelQuestCanvas.screenWidth - clearImage.getWidth()) >> 1;
	      int y = (JewelQuestCanvas.screenHeight - clearImage.getHeight()) >> 1;
	      JewelQuestCanvas.drawImage(clearImage, x, y);
	      y += clearImage.getHeight();

              x = (JewelQuestCanvas.screenWidth >> 1);
              int wid = f.measureIndex(86);
              x -= wid;
              f.drawIndexed(g, x, y, 86);
              x += wid;
              f.writeNumber(timeBonus, bonusText, 0);
              f.drawBytes(g, x, y, bonusText);

              y += JewelQuestCanvas.textFont.glyphHeight * 2;
              JewelQuestCanvas.textFont.drawCenteredIndex(JewelQuestCanvas.screenGraphics, JewelQuestCanvas.screenWidth >> 1, y, 66);

	      drawBanner();
	  }

      if (state == GAME_STATE_LEVELLOST)
      {
          // loss screen
          JewelQuestCanvas.setClipRect(0, 0, JewelQuestCanvas.screenWidth, JewelQuestCanvas.screenHeight);
          int x = (JewelQuestCanvas.screenWidth - currentLossImage.getWidth()) >> 1;
	  int y = (JewelQuestCanvas.screenHeight - currentLossImage.getHeight()) >> 1;
          JewelQuestCanvas.drawImage(currentLossImage, x, y);
          y += currentLossImage.getHeight();

          x = (JewelQuestCanvas.screenWidth >> 1);
          // The text shown below the loss image appears only when progress is being saved.
          if (!noSave)
              JewelQuestCanvas.textFont.drawCenteredIndex(JewelQuestCanvas.screenGraphics, x, y, 85);
          drawScoreBar();
      }


      // The sound plays on the last frame before the hint starts, because the hint begins once
      // animTimer reaches 0.
      if (state == GAME_STATE_RUNNING || state == GAME_STATE_SELECTED) 
      {
          if (animTimer == 1) { JewelQuestCanvas.player.playSoundOnce(6); }
          if (animTimer <= 0) { drawHintAnimation(); }
      }
      
      if ((state >= GAME_STATE_RUNNING)) 
	  {
	      if ((cursorMoved || cursorDirty)) 
		  {
		      if ((cursorMoved )) 
		      {		      
			  cursorMoved = false;		      
			  drawCursorCells();
		      }
		  }
	  }
      
      // Two nested rectangles, one pixel apart, make a two-pixel outline around the selected cell.
      if (showCursorFlag) 
	  {
	      showCursorFlag = false;
              
	      Graphics g = JewelQuestCanvas.screenGraphics;
	      JewelQuestCanvas.setClipRect(0, 0, JewelQuestCanvas.screenWidth, JewelQuestCanvas.screenHeight);
	      g.setColor(0x00ff00);
              // draw a pair of outlines to make a thick border
	      g.drawRect(cursorCol * cellSize + boardX, cursorRow * cellSize + boardY, 
			 cellSize-1, cellSize-1);

              g.drawRect(cursorCol * cellSize + boardX + 1, cursorRow * cellSize + boardY + 1, 
			 cellSize-3, cellSize-3);
	  }
      
      drawScorePops();
      drawTimeBar();
      drawScoreBar();
      
      if (state == GAME_STATE_PAUSED)
      {
          drawLevelPanel();
      }

      drawHud();
      
      // Drawn after the gems and bars so it stays on top, offset by halfCell into the neighbouring
      // cells.
      if ((state >= GAME_STATE_RUNNING)) 
	  {
              // Draw the cursor
              JewelQuestCanvas.setClipRect(0, 0, JewelQuestCanvas.screenWidth, JewelQuestCanvas.screenHeight);
	      JewelQuestCanvas.drawImage(cursorImage, 
					  cursorCol * cellSize + boardX + halfCell, 
					  cursorRow * cellSize + boardY + halfCell);
	  }

      drawBanner();
  }

    /**
     * Pause panel: image centred with room for two text lines below it. Each label is
     * right-aligned to the centre, with its value one space to the right.
     */
    private void drawLevelPanel()
    {
        int x = (JewelQuestCanvas.screenWidth - pauseImage.getWidth()) >> 1;
        int y = ((JewelQuestCanvas.screenHeight - pauseImage.getHeight() ) -
                 ((JewelQuestCanvas.textFont.glyphHeight << 1))) >> 1;
        JewelQuestCanvas.setClipRect(0, 0, JewelQuestCanvas.screenWidth, JewelQuestCanvas.screenHeight);
        JewelQuestCanvas.drawImage(pauseImage, x, y);
        
        y = y + pauseImage.getHeight();
        int wid1 = JewelQuestCanvas.textFont.measureIndex(81);
        int draw_pos = (JewelQuestCanvas.screenWidth >> 1) - wid1;
        JewelQuestCanvas.textFont.drawIndexed(JewelQuestCanvas.screenGraphics, draw_pos, y, 81);
        draw_pos = (JewelQuestCanvas.screenWidth >> 1) + JewelQuestCanvas.textFont.spaceAdvance;
        drawLives(draw_pos, y);
        y = y + JewelQuestCanvas.textFont.glyphHeight;

        int wid2 = JewelQuestCanvas.textFont.measureIndex(82);
        draw_pos = (JewelQuestCanvas.screenWidth >> 1) - wid2;
        JewelQuestCanvas.textFont.drawIndexed(JewelQuestCanvas.screenGraphics, draw_pos, y, 82);

        draw_pos =(JewelQuestCanvas.screenWidth >> 1) + JewelQuestCanvas.textFont.spaceAdvance;
        // Builds "world-level" with both numbers counted from one; for example world 1 with level
        // index 4 gives "2-5".
        int len = JewelQuestCanvas.textFont.writeNumber(world + 1, levelText, 0);
        levelText[len++] = JewelQuestCanvas.textFont.charToCode['-'];
        JewelQuestCanvas.textFont.writeNumber(levelNumber + 1, levelText, len);
        JewelQuestCanvas.textFont.drawBytes(JewelQuestCanvas.screenGraphics, draw_pos, y, levelText);
        
        draw_pos = JewelQuestCanvas.screenWidth >> 1;
        y = y + (JewelQuestCanvas.textFont.glyphHeight << 1);
        JewelQuestCanvas.textFont.drawCenteredIndex(JewelQuestCanvas.screenGraphics, draw_pos, y, 66);
    }

    /**
     * Draws one page of the text bannerId names, only when showingBanner asks for it. The offset
     * drawWrappedIndex returns is kept in nextTextOffset, and handleInput treats 0 as the end of
     * the text.
     */
    public void showLevelIntro()
    {
        if (showingBanner)
        {
            showingBanner = false;
            JewelQuestCanvas.setClipRect(0, 0, JewelQuestCanvas.screenWidth, JewelQuestCanvas.screenHeight);
            // Without a title image a flat fill is used so that old frame content does not show
            // through.
            if (titleImage != null)
                JewelQuestCanvas.drawImage(titleImage, 0, 0);
            else
            {
                JewelQuestCanvas.screenGraphics.setColor(0x7d,0x5e,0x33);
	        JewelQuestCanvas.screenGraphics.fillRect(0, 0, JewelQuestCanvas.screenWidth, JewelQuestCanvas.screenHeight);
            }
            nextTextOffset = JewelQuestCanvas.textFont.drawWrappedIndex(JewelQuestCanvas.screenGraphics, 10, 
            JewelQuestCanvas.textFont.glyphHeight, textLineCount, 
            bannerId, textOffset, false, JewelQuestCanvas.textFont.glyphHeight);
        }
    }

    /**
     * Start screen between levels: a badge whose gold bar fills in proportion to the levels done,
     * then lives and, unless bannerId is 73, the level label.
     */
    private void drawStartBanner()
    {
        // draw a simple summary of the level
        JewelQuestCanvas.setClipRect(0, 0, JewelQuestCanvas.screenWidth, JewelQuestCanvas.screenHeight);
        JewelQuestCanvas.screenGraphics.setColor(0);
	JewelQuestCanvas.screenGraphics.fillRect(0, 0, JewelQuestCanvas.screenWidth, JewelQuestCanvas.screenHeight);
        int x = (JewelQuestCanvas.screenWidth - levelBadge.getWidth()) >> 1;
        int y = (JewelQuestCanvas.screenHeight - levelBadge.getHeight()) >> 1;
        y -= JewelQuestCanvas.textFont.glyphHeight;
        JewelQuestCanvas.drawImage(levelBadge, x, y);
        
        int totalLevels, doneLevels;
        
        // levelNumber 0 here means a world was just finished, so the bar is drawn full.
        if (world == 4)
        {
            totalLevels = 9;
            if (levelNumber == 0)
                doneLevels = 9;
            else
                doneLevels = levelNumber - 1;
        }
        else
        {
            totalLevels = 24;
            if (levelNumber == 0)
                doneLevels = 24;
            else
                doneLevels = levelNumber - 1;
        }

        // The clip height reveals only the top part of levelBar; for example world 1 with
        // levelNumber 12 counts 11 of 24 done, so 11/24 of the bar height is shown.
        int prog = levelBar.getHeight() * doneLevels / totalLevels;
        JewelQuestCanvas.setClipRect(0, y, JewelQuestCanvas.screenWidth, prog);
        JewelQuestCanvas.drawImage(levelBar, x, y);
        JewelQuestCanvas.setClipRect(0, 0, JewelQuestCanvas.screenWidth, JewelQuestCanvas.screenHeight);
        
        y = y + levelBadge.getHeight();
        int wid1 = JewelQuestCanvas.textFont.measureIndex(81);
        int draw_pos = (JewelQuestCanvas.screenWidth >> 1) - wid1;
        JewelQuestCanvas.textFont.drawIndexed(JewelQuestCanvas.screenGraphics, draw_pos, y, 81);
        draw_pos = (JewelQuestCanvas.screenWidth >> 1) + JewelQuestCanvas.textFont.spaceAdvance;
        drawLives(draw_pos, y);

        if (bannerId != 73)
            {
                y = y + JewelQuestCanvas.textFont.glyphHeight;

                int wid2 = JewelQuestCanvas.textFont.measureIndex(82);
                draw_pos = (JewelQuestCanvas.screenWidth >> 1) - wid2;
                JewelQuestCanvas.textFont.drawIndexed(JewelQuestCanvas.screenGraphics, draw_pos, y, 82);
                
                draw_pos =(JewelQuestCanvas.screenWidth >> 1) + JewelQuestCanvas.textFont.spaceAdvance;
                int len = JewelQuestCanvas.textFont.writeNumber(world + 1, levelText, 0);
                levelText[len++] = JewelQuestCanvas.textFont.charToCode['-'];
                JewelQuestCanvas.textFont.writeNumber(levelNumber + 1, levelText, len);
                JewelQuestCanvas.textFont.drawBytes(JewelQuestCanvas.screenGraphics, draw_pos, y, levelText);
                
                draw_pos = JewelQuestCanvas.screenWidth >> 1;
                y = y + (JewelQuestCanvas.textFont.glyphHeight << 1);
                JewelQuestCanvas.textFont.drawCenteredIndex(JewelQuestCanvas.screenGraphics, draw_pos, y, 66);
            }
    }


    /**
     * Tiles the background image in 64-pixel steps from 64-aligned corners, leaving the caller's
     * clip to limit the painted area. For example x 70 and width 10 align to the range 64 to 128,
     * so one column of tiles at 64 is drawn.
     */
    private void redrawRegion(int x, int y, int width, int height)
    {
	int end_x = x + width;
	int end_y = y + height;
	
	int TILE_SHIFT = 6;
	int TILE_SIZE = 1 << TILE_SHIFT;
	
	// align to TILE_SIZE boundaries
	x = (x & ~(TILE_SIZE - 1));
	y = (y & ~(TILE_SIZE - 1));
	end_x = (end_x + (TILE_SIZE - 1)) & ~(TILE_SIZE - 1);
	end_y = (end_y + (TILE_SIZE - 1)) & ~(TILE_SIZE - 1);
	
	
	for (int xx = x; xx < end_x; xx += TILE_SIZE)
	    for (int yy = y; yy < end_y; yy += TILE_SIZE)
		JewelQuestCanvas.drawImage(this.background, xx, yy);
    }
    

    /**
     * Restores a saved session. loadLevel runs first to set images, time limit, board position and
     * cell flags. If a board was saved, its flags and gems then overwrite the loaded ones;
     * otherwise a fresh board is generated.
     */
    public void resumeSavedGame()
    {
        quitRequested = false;
        noSave = false;
        lives = SaveData.getLives();
        score = SaveData.getScore();
        world = SaveData.getWorld();
        failStreak = SaveData.getFailStreak();
        loadLevel(SaveData.getLevel());
        markedCount = 0;

        // Rounds up to the next multiple of 50000; for example 123456 gives 150000, and exactly
        // 100000 gives 150000.
        nextBonusScore = score + 50000 - (score % 50000);
        if (SaveData.isSaved())
        {
            timeLeft = SaveData.getTimeLeft();
            SaveData.readCellFlags(cellFlags);
            SaveData.readGems(gemGrid);
            // markedCount is rebuilt from the 0x80 bits because the saved flags replaced the
            // loaded ones.
            for (int x=0; x < columns; x++)
            {
	        for (int y=0; y< rows; y++)
	        {
                    if ((cellFlags[x][y] & 0x80) != 0) markedCount++;
                }
            }
            // Starting in FALLING refills any empty cells and resolves matches through the normal
            // loop before play continues.
            setState(GAME_STATE_FALLING);
            comboCount = 0;
            clearScoreAnim();
            popFrames = 0;
            redrawAll = true;
            saveProgress();
            bannerTimer = 0;
            return;
        }

        // random board
        this.generateBoard();
    }


    // reset stuff and load a level arbitrarily - used by main menu
    public void startLevelInWorld(int level, int world_idx)
    {
        // Starts a one-life session that never writes SaveData; any end of level quits back out.
        noSave = true;
        this.world = world_idx;
        failStreak = 0;
        this.resetScore();
        this.lives = 1;
        loadLevel(level);
        this.generateBoard();
    }

    public void quitAndSave()
    {
        quitRequested = true;
        // Only saves when a board is in play, since outside play the board may not match the
        // level.
        if (state >= GAME_STATE_RUNNING) saveProgress();
    }

    /**
     * Writes status plus the full cell flags and gems, so resumeSavedGame can restore the exact
     * board.
     */
    public void saveProgress()
    {
        //Save game info

        if (noSave)
            return;

        SaveData.saveGameState(lives, score, levelNumber, world, failStreak, timeLeft, cellFlags, gemGrid);  
        SaveData.saveProfile();
    }

    /**
     * Writes only status numbers, without board contents.
     */
    public void saveLevelState()
    {
        //save basic info, no board state
        if (noSave)
            return;

        SaveData.setStatus(lives, score, levelNumber, world, failStreak);
        SaveData.saveProfile();
    }

  /**
   * Reads level index from the world's level file and resets the board geometry, time limit and
   * cell flags. Cursor placement follows. Gems are not placed; generateBoard or resumeSavedGame
   * does that.
   */
  public void loadLevel(int index)
  {
      // Worlds 0 to 3 accept indices 0 to 24 and world 4 accepts 0 to 10; other indices set
      // quitRequested instead of loading.
      if ((index >= 25) || (world == 4 && index > 10)) 
	  {
	      Log.error("Attempt to load a nonexistent level!");
	      quitRequested = true;
	      return;
	  }
      
      redrawAll = true;

      // World images are swapped in before the background and badge are read from the cache.
      ImageCache.releaseCaches();
      ImageCache.loadLevelImages(world);
      background = ImageCache.getBackground(world);
      levelBadge = ImageCache.getRelic(world);
      levelBar = ImageCache.getRelicGold(world);

      filledCount = 0;

      try 
	  {
              String infostream;

              // World 4 files follow the 25 shared ones; for example world 4 index 0 reads
              // /levels/26.dat.
              if (world < 4)
              {
                infostream = "/levels/" + (index + 1) + ".dat";
              }
              else
              {
                infostream = "/levels/" + (index + 1 + 25) + ".dat";
              }

	      InputStream levelStream = this.getClass().getResourceAsStream(infostream);
	      
	      levelEnded = false;
	      quitRequested = false;
	      
	      // the board is always 8x8
	      
	      columns = 8;
	      rows = 8;
	      
	      // File layout: one byte of gem kinds, one byte of time units, then 64 cell-flag bytes.
	      gemKinds = levelStream.read();
	      // For example a time byte of 3 gives 2160 ticks, and 3600 once the 1440 bonus for worlds
	      // above 0 is added.
	      timeLimit = levelStream.read() * 720;

              // later worlds get extra time
              
              if (world > 0) timeLimit += 1440;

              // board start position
	      
	      int boardWideRaw = columns * cellSize;
	      int boardHighRaw = rows * cellSize;
	      
	      int boardWide = boardWideRaw >> 1;
	      int boardHigh = boardHighRaw >> 1;
	      
	      // For example with 22-pixel cells the board is 176 pixels wide, so on a 176-pixel screen
	      // boardX becomes 0. The vertical centre is taken with 32 pixels reserved at the bottom
	      // for the bars.
	      if (wideLayout) 
		  {
		      boardX = (JewelQuestCanvas.screenWidth >> 1) - boardWide; 
		      boardY = ((JewelQuestCanvas.screenHeight - 32) >> 1) - boardHigh; 
		      
		      if (boardX < 0) boardX = 0;
		      if (boardY < 0) boardY = 0;
		  } 
	      
	      else 
		  {
		      //not wide; center
		      boardX = ((JewelQuestCanvas.screenWidth - 8) >> 1) - boardWide;
		      boardY = ((JewelQuestCanvas.screenHeight - JewelQuestCanvas.textFont.glyphHeight) >> 1) - boardHigh; 
		      
		      // Going off the top?
		      if (boardY < 0) boardY = 0;
		  }
		
	      // load the initial cell states
              // mask off special tiles in worlds 0 and 2
	      
	      for (int y = 0; y < rows; y++) 
		  {
		      for (int x = 0; x < columns; x++) 
			  {
			      byte nextCell;
                              // Bytes arrive row by row but are stored [x][y], column first, like
                              // every other grid.
                              nextCell = (byte) levelStream.read();
                              // Layer counts above 1 are flattened to plain cells in worlds 0 and
                              // 2.
                              if (nextCell > 1)
                              {
                                  if (world == 0 || world == 2) nextCell = 1;
                              }
			      cellFlags[x][y] = nextCell;
			      if (nextCell != 0) filledCount++;
			  }
		  }
	      
	      levelNumber = index;
	      levelStream.close();
	  } 
      
      catch (IOException exception) 
	  {
	      Log.printException(exception);
	  }
      
      // place the cursor on the first filled cell right of the centre
      int xx = columns >> 1;
      int yy = rows >> 1;
      
      // Starts at column 4, row 4 and steps right to the first existing cell; this needs such a
      // cell in that row at or right of the centre.
      while (cellFlags[xx][yy] == 0) 
	  {
	      xx++;
	  }
      
      setCursor(xx, yy);

      setCursor(xx, yy);

  }

  // called when new level started to fill grid
  public void generateBoard()
  {
      // Fills at most four times. A fill that leaves no legal move is thrown away and filled
      // again.
      int attempts = 0;
      markedCount = 0;

      fillBoard();
      
      boolean foundMove = findPossibleMove();
      
      while (!foundMove && attempts < 3) 
	  {
	      attempts++;
	      fillBoard();
	      foundMove = findPossibleMove();
	  }
      
      // After four fills without a legal move the level cannot start, and a RuntimeException ends
      // it.
      if (!foundMove) 
	  {
	      Log.error("Couldn't generate a non-losing level.");
	      throw new RuntimeException("Couldn't generate a non-losing level.");
	  }
      
      setState(GAME_STATE_RUNNING);

      clearScoreAnim();
      popFrames = 0;
      bannerTimer = 0;
      redrawAll = true;
      // Time starts full only once a board is accepted, and the board is saved right away.
      timeLeft = timeLimit;
      saveProgress();
  }

  /**
   * Runs one game tick. Time drains in play states, global keys are handled (quit, pause, sound),
   * then the current state either reacts to keys or advances its animation or resolve step. Most
   * branches return right after changing state, so each call makes at most one transition.
   */
  public void handleInput() 
  {
      // Every state from RUNNING up drains time, including the animation and resolve states.
      if (state >= GAME_STATE_RUNNING) 
	  {
          if (!timeFrozen)
          timeLeft--;
	  }

      int cursor_x = cursorCol;
      int cursor_y = cursorRow;
      
      // Quitting saves the board first whenever a board is in play.
      if (KeyStateTracker.testKeyMask(262144) != 0) 
	  {
	      quitRequested = true;
              if (state >= GAME_STATE_RUNNING) saveProgress();
	      return;
	  }

      // The toggle is queued and then handled just below in the same call.
      if (KeyStateTracker.testKeyMask(131072) != 0)
      {
          queuePauseToggle();
      }

      if (pauseRequested)
          {
              pauseRequested = false;

              if (state != GAME_STATE_PAUSED)
              {
                  pauseGame();
              }
              else
              {
                  resumeGame();
              }
          }
      
      // Sound is stored as option 1 in SaveData; turning it off also stops current playback, and
      // turning it on plays a confirmation sound.
      if (KeyStateTracker.testKeyMask(128) != 0) 
	  {
	      if (SaveData.hasOption(1)) 
		  {
		      SaveData.removeOption(1);
                      JewelQuestCanvas.player.stopPlayback();
                      JewelQuestCanvas.player.setEnabled(false);
		  } 
	      else 
		  {
		      SaveData.addOption(1);
                      JewelQuestCanvas.player.setEnabled(true);
                      JewelQuestCanvas.player.playSoundOnce(2);
		  }
	  }
      
      switch (state) 
	  {

      case GAME_STATE_INIT:
	  
	  // Advances through the intro text one page per key press. Once nextTextOffset is 0, banner
	  // 73 returns to the menu, no lives means quitting, and otherwise the level loads and play
	  // starts.
	  if ((KeyStateTracker.testKeyMask(16) != 0)) 
	  {
	      if (nextTextOffset == 0)
              {
                  if (bannerId == 73)
                  {
                      JewelQuestCanvas.resumeMenuPending = true;
                      quitRequested = true;
                      return;
                  }
                  if (lives <= 0)
                  {
                      quitRequested = true;
                      return;
                  }
		  loadLevel(levelNumber);
		  generateBoard();
		  return;
              }
              // Shows the next page, which showLevelIntro draws on the next render.
              textOffset = nextTextOffset;
              showingBanner = true;
              return;
	  }
	  break;
	  
      // After a loss the key press either quits (no saving, or no lives left, via banner 74), asks
      // for help after three straight losses, or retries the same level with a new board.
      case GAME_STATE_LEVELLOST:
          if (KeyStateTracker.testKeyMask(16) != 0)
          {
              if (noSave)
              {
                  quitRequested = true;
                  return;
              }
              if (lives <= 0)
              {
                  setState(GAME_STATE_INIT);
                  bannerId = 74;
                  return;
              }
              // Help is offered only with a spare life, and never for world 4 level index 9.
              if (failStreak >= 3 && lives >= 2 && (world != 4 || levelNumber != 9))
              {
                  JewelQuestCanvas.helpRequested = true;
                  quitRequested = true;
                  return;
              }
              loadLevel(levelNumber);
              generateBoard();
              return;
          }
          break;

      case GAME_STATE_START:
	  
	  if (KeyStateTracker.testKeyMask(16) != 0) 
          {
              // A pending banner is shown first through INIT; with bannerId -1 the next level
              // starts directly.
              if (bannerId != -1)
              {
                  setState(GAME_STATE_INIT);
                  return;
              }
              loadLevel(levelNumber);
              generateBoard();
              return;
          }
	  break;
	  
      // completeLevel has already advanced levelNumber, so START leads into the next level.
      case GAME_STATE_LEVELCOMPLETE:
	  
	  if ((KeyStateTracker.testKeyMask(16) != 0)) 
	      {
		  if (noSave)
                  {
                      quitRequested = true;
                      return;
                  }
                  setState(GAME_STATE_START);
                  return;
	      } 
	  break;
	  
      case GAME_STATE_PAUSED:
	  
	  if ((KeyStateTracker.testKeyMask(16) != 0)) 
	      {
		  resumeGame();
		  return;
              } 
	  break;
	  
      // Free play: check time, move the cursor, handle the optional cheat keys, then select a gem.
      case GAME_STATE_RUNNING:
	  
          if (timeLeft < 0)
          {
              // out of time
              loseLife(GAME_LOSE_TIMEUP);
              return;
          }

	  // The loop repeats the same step until it reaches an existing cell, wrapping at the edges.
	  // For example moving right from column 7 goes to column 0, and skips to column 2 if columns
	  // 0 and 1 have flags 0. With no direction key the position is unchanged, and since the
	  // cursor already sits on an existing cell the loop ends.
	  int bx = cursor_x;
	  int by = cursor_y;
	  
	  // move the cursor, skipping empty cells
	  do 
	      {	      
		  if (KeyStateTracker.testKeyMask(1) != 0) 
		      {
			  by--;
			  if (by < 0) 
			      by = rows - 1;
		      } 
		  else
		      if (KeyStateTracker.testKeyMask(2) != 0) 
		      {
			  by++;
			  if (by >= rows) by = 0;
		      } 
		  else
		      if (KeyStateTracker.testKeyMask(4) != 0) 
		      {
			  bx--;
			  if (bx < 0) bx = columns - 1;
		      } 
		  else
                      if (KeyStateTracker.testKeyMask(8) != 0) 
		      {
			  bx++;
			  if (bx >= columns) bx = 0;
		      }
	      } 
	  while (cellFlags[bx][by] == 0);
	  
          if (KeyStateTracker.testKeyMask(32) != 0)
          {
              if (JewelQuestdbi.cheatsEnabled)
              {
                  // cheat: complete the level
                  completeRequested = true;
                  setState(GAME_STATE_BREATHING);
                  return;
              }

          }
          
          if (KeyStateTracker.testKeyMask(65536) != 0)
              {
                  if (JewelQuestdbi.cheatsEnabled)
                  {
                      timeFrozen = ! timeFrozen;
                  }
              }

          if (KeyStateTracker.testKeyMask(64) != 0)
              {
                if (JewelQuestdbi.cheatsEnabled)
                {
                    // cheat: report no moves left
                    noMovesRequested = true;
                    setState(GAME_STATE_BREATHING);
                }
              }

	  if (bx != cursorCol || by != cursorRow) setCursor(bx, by);
	  
	  // Fire selects the gem under the cursor
	  if (((KeyStateTracker.testKeyMask(16) != 0) && (cellFlags[cursorCol][cursorRow] & 0x0f) == 1)) 
	      {
	          // Only a free cell (low nibble 1) holding a gem can be selected; covered or empty
	          // cells stay in RUNNING.
	          if (gemGrid[cursorCol][cursorRow] != 0)
                  {
		      setState(GAME_STATE_SELECTED);
		      return;
                  }
	      }
	  break;
	  
      // The first direction key swaps with that neighbour if it is on the board; the select key
      // cancels the selection.
      case GAME_STATE_SELECTED:
	  
          if (timeLeft < 0)
          {
              // out of time
              loseLife(GAME_LOSE_TIMEUP);
              return;
          }

	  // Swaps that would leave the board are ignored and the gem stays selected.
	  if ((KeyStateTracker.testKeyMask(1) != 0)) 
	      {
		  if (cursor_y > 0)
                  {
		      swapGems(cursor_x, cursor_y, cursor_x, cursor_y - 1);
		      return;
                  }
	      } 
	  else
	      if (KeyStateTracker.testKeyMask(2) != 0) 
	      {
		  if (cursor_y < rows - 1)
                  {
		      swapGems(cursor_x, cursor_y, cursor_x, cursor_y + 1);
		      return;
                  }
	      } 
	  else
	      if (KeyStateTracker.testKeyMask(4) != 0) 
	      {
		  if(cursor_x > 0)
                  {
		      swapGems(cursor_x, cursor_y, cursor_x - 1, cursor_y);
		      return;
                  }
	      } 
	  else
	      if (KeyStateTracker.testKeyMask(8) != 0) 
	      {
		  if(cursor_x < columns - 1)
                  {
		      swapGems(cursor_x, cursor_y, cursor_x + 1, cursor_y);
		      return;
                  }
	      } 
	  else
	      if (KeyStateTracker.testKeyMask(16) != 0) 
	      {
		  // Marks the cell dirty so the next render repaints over the selection outline.
		  setState(GAME_STATE_RUNNING);
		  dirtyCells[cursorCol][cursorRow] = true;
		  return;
	      }
	  break;
	  
      // Second half of a rejected swap: once the gems have swung back, the cursor returns and play
      // resumes.
      case GAME_STATE_ANIM_SWAPPING_NORMAL:

          animStep++;

	  if (animStep >= 3) 
	      {
		  advanceCursor();
		  setState(GAME_STATE_RUNNING);
		  return;
	      }

          break;

      // dropGems moves gems down one cell per call; once it reports no further falling, the board
      // is checked for matches.
      case GAME_STATE_FALLING:

          if (dropGems() == false)
          {
              setState(GAME_STATE_BREATHING);
              return;
          }

	  break;
	  
      // Settling point of the resolve loop. Matches lead to removal, otherwise the level is won,
      // play resumes if a move exists, or a life is lost.
      case GAME_STATE_BREATHING:
	  
	  if (removeMatches())
	      {
		  setState(GAME_STATE_REMOVING);
		  return;
	      }
	  
	  else 
	      {
		  if (allMatched()) 
		      {
			  completeLevel();
		      } 
		  
		  else if (findPossibleMove()) 
                  {
		      setState(GAME_STATE_RUNNING);
                  }
		  
		  else 
		      {
			  // Dead end
			  loseLife(GAME_LOSE_NOMOVES);
		      }
	      }
	  return;
	  
      // After three frames of removal animation the animation bits are cleared and gems fall into
      // the gaps.
      case GAME_STATE_REMOVING:
	  
	  animStep++;

	  if (animStep >= 3) 
	      {
		  clearFlags();
		  setState(GAME_STATE_FALLING);
		  return;
	      }
	  break;
	  
      // An accepted swap keeps the cursor on the gem it moved with, then goes straight to match
      // resolution.
      case GAME_STATE_ANIM_MOVING:
	  
	  animStep++;
	  
	  if (animStep >= 3) 
	      {
		  advanceCursor();
		  setState(GAME_STATE_BREATHING);
		  return;
	      }
	  
	  break;
	  
      // A rejected swap first animates the gems into the swapped places. The types are then
      // exchanged so the next state plays them back, and the cursor advances again there, ending
      // where it began.
      case GAME_STATE_ANIM_SWAPPING:
	  
	  animStep++;
	  
	  if (animStep >= 3) 
	      {
		  advanceCursor();	    
		  
		  int i = swapTypeA;
		  swapTypeA = swapTypeB;
		  swapTypeB = i;
		  
		  setState(GAME_STATE_ANIM_SWAPPING_NORMAL);
		  return;
	      }
	  break;
	  
        default:
          Log.error("Unknown state!");
          break;
	  }
  }

   /**
    * Formats into scoreText, so lastScoreDrawn is reset to make drawScoreBar format the score
    * again.
    */
   private void drawLives(int x, int y)
    {
        lastScoreDrawn = -1;

        JewelQuestCanvas.textFont.writeNumber(lives, scoreText, 0);
        JewelQuestCanvas.textFont.drawBytes(JewelQuestCanvas.screenGraphics, x, y, scoreText);
    }

  /**
   * Drawn only in the wide layout. Digits are reformatted only when the score changed. The area
   * cleared is the wider of the old and new text, so shrinking text leaves no stale digits.
   */
  private void drawScoreBar() 
  {
      if (wideLayout)
      {  
      if (lastScoreDrawn != score)
          { lastScoreDrawn = score;
          JewelQuestCanvas.numberFont.writeNumber(score, scoreText, 0);
        }
      
      int x = 4;
      int y = JewelQuestCanvas.screenHeight - JewelQuestCanvas.textFont.glyphHeight - JewelQuestCanvas.numberFont.glyphHeight;
      int textWid = JewelQuestCanvas.numberFont.measureBytes(scoreText);
      // For example going from a 40-pixel to a 32-pixel text still clears 40 pixels.
      int wid = (textWid > lastBarWidth) ? textWid : lastBarWidth;
      int hei = JewelQuestCanvas.screenHeight - y;

      JewelQuestCanvas.setClipRect(x, y, wid, hei);
      redrawRegion(x, y, wid, hei);

      lastBarWidth = textWid;

      JewelQuestCanvas.numberFont.drawBytes(JewelQuestCanvas.screenGraphics, x, y, scoreText);
      }
  }

  // Extra-life banner

  private void drawBanner()
  {      
      // Shows the extra-life text for 18 frames. It starts 18 pixels below centre and rises one
      // pixel per frame as bannerTimer counts down.
      if (bannerTimer > 0) 
	  {
	      bannerTimer--;
	      final int point = GameBoard.STRING_EXTRA_LIFE;
              int x = (JewelQuestCanvas.screenWidth - JewelQuestCanvas.textFont.measureIndex(point)) >> 1;
	      int y = ((JewelQuestCanvas.screenHeight - JewelQuestCanvas.textFont.glyphHeight) >> 1) + bannerTimer;
              int hei = JewelQuestCanvas.textFont.glyphHeight;
              int wid = JewelQuestCanvas.textFont.measureIndex(point);

              JewelQuestCanvas.setClipRect(0, 0, JewelQuestCanvas.screenWidth, JewelQuestCanvas.screenHeight);
	      JewelQuestCanvas.textFont.drawIndexed(JewelQuestCanvas.screenGraphics, x, y, point);

              // Marks the top and bottom rows of grid cells under the text dirty, so the next
              // redrawDirty paints over it.
              int col0 = (x - boardX) / cellSize;
              int row0 = (y - boardY) / cellSize;
              
              int col1 = col0 + wid / cellSize + 1;
              int row1 = row0 + hei / cellSize + 1;
              
              for (int dx = col0; dx <= col1; dx++)
              {
                  dirtyCells[dx][row0] = true;
                  dirtyCells[dx][row1] = true;
              }
          }
  }

	/**
	 * For popFrames 5 down to 1, each non-empty popup is drawn centred on its cell and one pixel
	 * higher each frame. On the frame where popFrames reaches 0 the popups are reset to -1. Cells
	 * drawn over are marked dirty so the next frame erases the text.
	 */
	private void drawScorePops()
	{
            if (popFrames > 0)
		{
                    popFrames--;

                    JewelQuestCanvas.setClipRect(0, 0, JewelQuestCanvas.screenWidth, JewelQuestCanvas.screenHeight);

                    for (int i=0; i<columns; i++)
                    {
                          int pointX = boardX + (i * cellSize) + (cellSize >> 1);
                          int pointY = boardY;

                          for (int j=0; j<rows; j++)
                          {
                               byte points;
                               if ((points = scorePopups[i][j]) != -1)
                               {
                                 // Reformats only when the value differs from the one last
                                 // formatted, which saves work when several cells share a value.
                                 if (scorePopups[i][j] != lastMultiplierId)
                                 {
                                     lastMultiplierId = points;
                                     JewelQuestCanvas.numberFont.writeNumber(points, multiplierText, 0);
                                     multiplierWidth = JewelQuestCanvas.numberFont.measureBytes(multiplierText) >> 1;
                                 }

                                 JewelQuestCanvas.numberFont.drawBytes(JewelQuestCanvas.screenGraphics,
                                                                       pointX - multiplierWidth, pointY + popFrames, multiplierText);
                                 dirtyCells[i][j] = true;
                               }
                               
                               pointY += cellSize;

                               // Values below -1 still count as present here; only -1 is treated
                               // as empty.
                               if (popFrames == 0) scorePopups[i][j] = -1;
                           }
                    }
            }
	}

  /**
   * The back label is right-aligned at the bottom, with a resume or pause label at the bottom left
   * depending on state.
   */
  private void drawHud()
  {
      JewelQuestCanvas.setClipRect(0, 0, JewelQuestCanvas.screenWidth, JewelQuestCanvas.screenHeight);

      int x = (JewelQuestCanvas.screenWidth - 4) - JewelQuestCanvas.textFont.measureIndex(GAME_HUD_BACK_LABEL);
      int y = JewelQuestCanvas.screenHeight - JewelQuestCanvas.textFont.glyphHeight;
      JewelQuestCanvas.textFont.drawIndexed(JewelQuestCanvas.screenGraphics, x, y,
					       GAME_HUD_BACK_LABEL);
      
      if (state == GAME_STATE_PAUSED)
      {
          JewelQuestCanvas.textFont.drawIndexed(JewelQuestCanvas.screenGraphics, 4, y, GAME_HUD_RESUME_LABEL);
          return;
      }

      if (state >= GAME_STATE_RUNNING)
      {
          JewelQuestCanvas.textFont.drawIndexed(JewelQuestCanvas.screenGraphics, 4, y, 
          GAME_HUD_PAUSE_LABEL);
      }
  }

  /**
   * Clips to one cell, then draws the tile from the even-aligned corner so the cell shows its part
   * of the 2x2 pattern.
   */
  private void drawTile(int bx, int by) 
  {
      JewelQuestCanvas.setClipRect(boardX + (bx * cellSize), boardY + (by * cellSize), cellSize, cellSize);
      
      bx = bx & (~1);
      by = by & (~1);
      
      int x = boardX + bx * cellSize; 
      int y = boardY + by * cellSize;
      
      JewelQuestCanvas.drawImage(gridTile, x, y);
  }

  /**
   * Draws one frame of a swap. It erases the old cursor, repaints both cells' tiles and overlays,
   * then draws each gem moved by a third of a cell per step and clipped to a one-cell box. The
   * cursor is drawn on the gem it started with.
   */
  private void drawSwapAnimation() 
  {
      // Erases the cursor image left from its previous position; prevCursor is then updated so the
      // next frame erases this one.
      drawCursorCells();
      
      prevCursorCol = cursorCol;
      prevCursorRow = cursorRow;
      
      int xx = boardX + swapCol * cellSize;
      int yy = boardY + swapRow * cellSize;
      
      drawTile(swapCol, swapRow);
      
      if ((cellFlags[swapCol][swapRow] & 0x80) != 0) 
	  {
	      JewelQuestCanvas.drawImage(matchOverlay, xx, yy);
	  } 
      
      else if ((cellFlags[swapCol][swapRow] & 0x20) != 0) 
	  {
	      JewelQuestCanvas.drawImage(flagOverlay, xx, yy);
	  }
      
      if (swapHorizontal) 
	  {
	      drawTile(swapCol + 1, swapRow);
	      
	      if ((cellFlags[swapCol + 1][swapRow] & 0x80) != 0) 
		  JewelQuestCanvas.drawImage(matchOverlay, xx + cellSize, yy);
	      
	      else if ((cellFlags[swapCol + 1][swapRow]&  0x20) != 0)
		  JewelQuestCanvas.drawImage(flagOverlay, xx + cellSize, yy);
	      
	  } 

      else 
	  {
	      drawTile(swapCol, swapRow + 1);
	      
	      if ((cellFlags[swapCol][swapRow + 1] & 0x80) != 0)
		  JewelQuestCanvas.drawImage(matchOverlay, xx, yy + cellSize);
	      
	      else if ((cellFlags[swapCol][swapRow + 1] & 0x20) != 0)
		  JewelQuestCanvas.drawImage(flagOverlay, xx, yy + cellSize);
	      
	  }
	  
      // For example with 22-pixel cells, steps 0, 1 and 2 offset the gems by 0, 7 and 14 pixels.
      int animAdjustment = cellSize * animStep / 3;
      
      int x;
      int y;
      int oldX;
      int oldY;
      
      if (swapHorizontal) 
	  {
	      x = xx + animAdjustment;
	      oldX = xx + cellSize - animAdjustment;
	      oldY = y = yy;
	      dirtyCells[swapCol + 1][swapRow] = true;
	  } 
      
      else 
	  {
	      oldX = x = xx;
	      y = yy + animAdjustment;
	      oldY = yy + cellSize - animAdjustment;
	      dirtyCells[swapCol][swapRow + 1] = true;
	  }
      
      dirtyCells[swapCol][swapRow] = true;
      
      // Both moving gems are drawn clipped to their own cells
      
      JewelQuestCanvas.setClipRect(oldX, oldY, cellSize, cellSize);
      JewelQuestCanvas.drawImage(gemImages[swapTypeB], oldX, oldY);
      
      JewelQuestCanvas.setClipRect(x, y, cellSize, cellSize);
      JewelQuestCanvas.drawImage(gemImages[swapTypeA], x, y);
      
      JewelQuestCanvas.setClipRect(0, 0, JewelQuestCanvas.screenWidth, JewelQuestCanvas.screenHeight);
      
      // the cursor follows the gem it was on
      
      if (this.cursorCol == swapCol && this.cursorRow == swapRow) 
	  {
	      // The cursor rides the gem that started in the top-left cell, otherwise the one that
	      // started in the partner cell.
	      JewelQuestCanvas.drawImage(cursorImage, x + halfCell, y + halfCell);
	      return;
	  } 
      
      JewelQuestCanvas.drawImage(cursorImage, oldX+ halfCell, oldY + halfCell);
  }

  /**
   * Draws the time bar: horizontal along the bottom in the wide layout, vertical at the right edge
   * otherwise. Fill length is proportional to timeLeft over timeLimit, and the empty part blinks
   * red when time is low.
   */
  private void drawTimeBar() 
  {
      // blink the bar when time is running low
      boolean isQuiverOn = false;
      
      // Below 120 ticks in play the blink toggles every 2 ticks (bit 1 of timeLeft); otherwise
      // below 360 ticks it toggles every 8 (bit 3).
      if (timeLeft < 120 && state >= GAME_STATE_RUNNING) 
	  {
	      if ((timeLeft >> 1 & 1) != 0) 
		  {
		      isQuiverOn = true;
		  }
	  } 
      
      else 
	  {
	      if (timeLeft < 360) 
		  {
		      if ((timeLeft >> 3 & 1) != 0) 
			  {
			      isQuiverOn = true;
			  }
		  }
	  }
      
      if (wideLayout) 
	  {
	      Image dial = ImageCache.getTimerHead();
	      Image fillEnd = ImageCache.getTimerEnd();
	      
	      int y = JewelQuestCanvas.screenHeight - 2 - (dial.getHeight() >> 1);
	      // The fill starts at half the dial width to the right of x 36, so the dial image covers
	      // the bar's left end.
	      int progress = 36 + (dial.getWidth() >> 1);    // left boundary of fill
	      int availableDelta = JewelQuestCanvas.screenWidth - 36 - 10 - (dial.getWidth() >> 1) - fillEnd.getWidth();
	      // For example 100 pixels of track with 900 of 3600 ticks left gives a 25-pixel fill.
	      int delta = availableDelta * timeLeft / timeLimit;
              
	      Graphics g = JewelQuestCanvas.screenGraphics;
	      g.setClip(36, y - (dial.getHeight() >> 1), 
			dial.getWidth() + fillEnd.getWidth() + availableDelta, dial.getHeight());
              
              redrawRegion(36, y - (dial.getHeight() >> 1), 
			dial.getWidth() + fillEnd.getWidth() + availableDelta, dial.getHeight());
	      
	      // Color of unfilled region
	      
	      if (isQuiverOn) 
		  {
		      g.setColor(0xff, 0, 0);
	      }
	      else 
              {
		      g.setColor(0x71, 0x6C, 0x6C);
	      }
	      // Three one-pixel rows in different shades form the groove; the fill is then drawn over
	      // them in three shades of its own.
	      g.fillRect(progress, y, availableDelta, 1);
	      
	      if (isQuiverOn) 
		  {
		      g.setColor(0xff, 0x00, 0x00);
		  }
	      else 
              {
		      g.setColor(128, 124, 124);
	      }
	      g.fillRect(progress, y + 1, availableDelta, 1);
	      
	      if (isQuiverOn) 
		  {
		      g.setColor(0x80, 0, 0);
		  }
	      else 
              {
		      g.setColor(75, 73, 73);
	      }
	      g.fillRect(progress, y + 2, availableDelta, 1);
	      
	      // Changing fill
	      
	      g.setColor(0xf1, 0xc7, 0x43);
	      g.fillRect(progress, y, delta, 1);
	      
	      g.setColor(0xb0, 0x58, 0x0f);
	      g.fillRect(progress, y + 1, delta, 1);
	      
	      g.setColor(0, 0, 0);
	      g.fillRect(progress, y + 2, delta, 1);
	      
	      // Draw the end
              
	      g.drawImage(fillEnd, progress + delta, y + 1, Graphics.VCENTER | Graphics.LEFT);
	      
	      // The dial is drawn last so it covers the fill's left end.
	      g.drawImage(dial, 36, y, Graphics.VCENTER | Graphics.LEFT);
	      return;
	  } 

      // Vertical orientation (narrow screen)
      Image dial = ImageCache.getTimerHead();
      Image fillEnd = ImageCache.getTimerEnd();
      int halfGlyph = JewelQuestCanvas.textFont.glyphHeight >> 1;

      // Vertical bar near the right edge. It fills from the bottom, so the unfilled length mDelta
      // is measured from the top.
      int xx = JewelQuestCanvas.screenWidth - 2 - (dial.getWidth() >> 1);
      int availableDelta = JewelQuestCanvas.screenHeight - 4 - dial.getHeight() - halfGlyph;
      int delta = availableDelta * timeLeft / timeLimit;
      // For example 150 pixels of track with half the time left gives delta 75 and mDelta 75, so
      // the fill starts halfway down.
      int mDelta = availableDelta - delta;
      int progress = 4 + fillEnd.getHeight() - halfGlyph;    // top of the bar

      Graphics g = JewelQuestCanvas.screenGraphics;
      g.setClip(JewelQuestCanvas.screenWidth - dial.getWidth(), 0, JewelQuestCanvas.screenWidth, JewelQuestCanvas.screenHeight);
      redrawRegion(JewelQuestCanvas.screenWidth - dial.getWidth(), 0, JewelQuestCanvas.screenWidth, JewelQuestCanvas.screenHeight);

      // Color of unfilled region
	      
      if (isQuiverOn) 
      {
	      g.setColor(0xff, 0, 0);
      }
      else 
      {
	      g.setColor(0x71, 0x6C, 0x6C);
      }

      g.fillRect(xx + 1, progress, 2, availableDelta);
	      
      if (isQuiverOn) 
      {	      
	      g.setColor(0xff, 0x00, 0x00);

      }
      else 
      {
	      g.setColor(128, 124, 124);
      }

      g.fillRect(xx + 1, progress + 2, 1, availableDelta);
	      
      // Changing fill
	      
      g.setColor(0xf1, 0xc7, 0x43);
      g.fillRect(xx + 1, progress + mDelta, 1, delta);
	      
      g.setColor(0xb0, 0x58, 0x0f);
      g.fillRect(xx + 1 + 1, progress + mDelta, 1, delta);
	      
      g.setColor(0, 0, 0);
      g.fillRect(xx + 1 + 2, progress + mDelta, 1, delta);
	      
      // last thing to draw is the end
              
      g.drawImage(fillEnd, JewelQuestCanvas.screenWidth - (fillEnd.getWidth() >> 1), progress + mDelta, Graphics.HCENTER | Graphics.VCENTER);
              
      g.drawImage(dial, JewelQuestCanvas.screenWidth - (fillEnd.getWidth() >> 1),
                  JewelQuestCanvas.screenHeight - 4 - halfGlyph, Graphics.HCENTER | Graphics.BOTTOM);
  }

    /**
     * Plays a ten-frame hint over both hint cells while animTimer runs from 0 to -9, then restarts
     * the idle countdown at 120. Each cell shows a one-cell-wide slice of hintImage chosen by the
     * frame, and the second cell runs three frames behind the first.
     */
    private void drawHintAnimation()
    {
        //10 iterations
        if (animTimer <= -10)
        {
            animTimer = 120;
            return;
        }

        // For example animTimer -5 shows slice 5 in the first cell and slice 2 in the second; at
        // animTimer 0 the second slice lies outside the clip, so that cell shows nothing yet.
        int anim1 = -(animTimer + 0) * cellSize;
        int anim2 = -(animTimer + 3) * cellSize;

        int bx1 = boardX + cellSize * hintCol;
        int by1 = boardY + cellSize * hintRow;

        JewelQuestCanvas.setClipRect(bx1, by1, cellSize, cellSize);
        JewelQuestCanvas.drawImage(hintImage, bx1 - anim1, by1);
        dirtyCells[hintCol][hintRow] = true;

        int bx2 = boardX + cellSize * hintCol2;
        int by2 = boardY + cellSize * hintRow2;

        JewelQuestCanvas.setClipRect(bx2, by2, cellSize, cellSize);
        JewelQuestCanvas.drawImage(hintImage, bx2 - anim2, by2);
        dirtyCells[hintCol2][hintRow2] = true;
    }

  // State flipper
  private void setState(int state2) 
  {
      // Notifies the canvas when play starts and when a non-pause screen is entered. Non-pause
      // screens also force a full repaint. Then state-specific setup runs.
      int oldState = this.state;
      
      this.state = state2;
      
      // Fires only on the change from a screen state into play, not between play states.
      if (oldState < 0 && this.state >= 0) 
	  {
	      JewelQuestCanvas.instance.onStateChange(true, false);
	  }

      if (this.state < 0)
      {
          if (this.state != GAME_STATE_PAUSED)
          {
              JewelQuestCanvas.instance.onStateChange(false, false);
              redrawAll = true;
          }
      }
      
      switch (this.state) 
	  {
          case GAME_STATE_INIT:
              
              textOffset = 0;
              nextTextOffset = 0;
              showingBanner = true;
	      
              return;

          case GAME_STATE_PAUSED:
            
              JewelQuestCanvas.instance.onStateChange(true, true);
	      redrawAll = true;
	      break;
              
          case GAME_STATE_RUNNING:
	      animTimer = 120;
	      return;
	      
          // REMOVING plays its sound and then falls through, so all three animation states start
          // at step 0.
          case GAME_STATE_REMOVING:
	      JewelQuestCanvas.player.playSoundOnce(2);
	      
          case GAME_STATE_ANIM_MOVING:
	  
          case GAME_STATE_ANIM_SWAPPING:
              
	      animStep = 0;
	      return;
	      
          case GAME_STATE_ANIM_SWAPPING_NORMAL:
	      
              JewelQuestCanvas.player.playSoundOnce(4);
	      animStep = 0;
	      return;
	      
          case GAME_STATE_SELECTED:
              
	      showCursorFlag = true;
	      return;
	      
          default:
	      break;
	  }
  }

  /**
   * Keeps the old position so drawCursorCells can erase the cursor there.
   */
  private void setCursor(int col, int row) 
  {
      cursorMoved = true;
      
      prevCursorRow = this.cursorRow;
      prevCursorCol = this.cursorCol;
      
      this.cursorRow = row;
      this.cursorCol = col;
  }

  /**
   * Every gem change goes through here so the cell is marked for repaint.
   */
  private void markCell(int col, int row, int next) 
  {
      dirtyCells[col][row] = true;
      gemGrid[col][row] = (byte) next;
  }

  /**
   * The level is done when every existing cell carries 0x80; cells with flags 0 are ignored.
   */
  private boolean allMatched() 
  {

      // cheat: force level completion
      if (completeRequested == true)
      {
          completeRequested = false;
          return true;
      }

      for (int y = 0; y < rows; y++) 
	  {
	      for (int x = 0; x < columns; x++) 
		  {
		      if (((cellFlags[x][y] & 0x80) == 0) && (cellFlags[x][y]!= 0)) 
			  {
			      return false;
			  }
		  }
	  }
      
      return true;
  }

  /**
   * Moves every gem above a gap down one cell per call. Scanning from the bottom means a whole
   * column segment above a gap shifts in one pass. Only free cells (low nibble 1) take part, so
   * covered or absent cells stop a fall. Empty free cells in the top row then get new random gems.
   * Returns true only when this pass both moved an empty cell down and moved or spawned a gem.
   */
  private boolean dropGems() 
  {
      boolean movedTile = false;
      boolean movedGem = false;
      
      for (int y = rows - 1 ; y >= 1; y--) 
	  {
	      for (int x = columns - 1; x >= 0; x--) 
		  {
		      // Both the cell and the one above must be free; a gem never falls into or out of a
		      // covered cell.
		      if (gemGrid[x][y] == 0 && (cellFlags[x][y] & 0x0f) == 1 && (cellFlags[x][y - 1] & 0x0f) == 1) 
			  {
			      byte type;
			      if ((type = gemGrid[x][y - 1]) == 0) 
				  movedTile = true;
			      else 
				  movedGem = true;
			  
			      markCell(x, y, type);
			      markCell(x, y - 1, 0);
			  }
		  }
	  }
      
      for (int x = columns - 1; x >= 0; x--) 
	  {
	      if ((cellFlags[x][0] & 0x0f) == 1 && gemGrid[x][0] == 0) 
		  {
		      markCell(x, 0, randomGemType());
		      movedGem = true;
		  }
	  }
      
      if (movedTile == false || movedGem == false) 
	  return false;
      
      return true;
  }

  private final byte randomGemType() 
  {
      // world 2 - chance of getting the special gem
      
      if (world == 2 && markedCount > 25 && JewelQuestCanvas.random.nextInt() >>> 25 < 8) 
	  {
	      // In world 2, once more than 25 cells are marked, 8 of the 128 values of nextInt()>>>25
	      // give type 10, a 1 in 16 chance.
	      return 10;
	  }

      // The top 16 bits of nextInt give 0 to 65535, then the modulo maps them to 1..gemKinds; for
      // example 5 kinds gives 1 to 5.
      int type = JewelQuestCanvas.random.nextInt();
      type = type >>> 16;
      type = type % gemKinds;
      type += 1;

      return (byte) type;
  }

  /**
   * The grid is swapped first so isPartOfMatch checks the board after the move. If neither cell
   * then matches, the grid is swapped back and the rejected-swap animation runs. Otherwise the
   * accepted-swap animation runs and the change stays.
   */
  private void swapGems(int x1, int y1, int x2, int y2) 
  {
      // Swaps into empty or covered cells are refused with the state returned to RUNNING, so no
      // animation starts.
      if (gemGrid[x2][y2] == 0) 
	  {
	      Log.error("Can't match an empty square!");
	      dirtyCells[x1][y1] = true;
	      setState(GAME_STATE_RUNNING);
	      return;
	  }
      
      if ((cellFlags[x2][y2] & 0x0f) != 1) 
	  {
	      Log.error("Can't switch buried object!");
	      dirtyCells[x1][y1] = true;
	      setState(GAME_STATE_RUNNING);
	      return;
	  }
      
      byte type1 = gemGrid[x1][y1];
      
      markCell(x1, y1, gemGrid[x2][y2]);
      markCell(x2, y2, type1);
      
      // Setup the swap animation - determine co-ordinates of first tile
      
      swapCol = x1 < x2 ? x1 : x2;
      swapRow = y1 < y2 ? y1 : y2;
      
      // After the swap, type B is the gem now in the top-left cell and type A the one now in its
      // partner; drawSwapAnimation slides each from where it came from.
      swapTypeB = gemGrid[swapCol][swapRow];
      
      if (y1 == y2) 
	  {
	      swapTypeA = gemGrid[swapCol + 1][swapRow];
	      swapHorizontal = true;
	  }
      
      else 
	  {
	      swapTypeA = gemGrid[swapCol][swapRow + 1];
	      swapHorizontal = false;
	  }
      
      // A swap is accepted if either cell now lies in a run of three or more.
      if (!isPartOfMatch(x1, y1) && !isPartOfMatch(x2, y2))
	  {
	      // no match - swap back
	      byte type2 = gemGrid[x1][y1];
      
	      markCell(x1, y1, gemGrid[x2][y2]);
	      markCell(x2, y2, type2);

	      setState(GAME_STATE_ANIM_SWAPPING);
              return;
	  }
      
      setState(GAME_STATE_ANIM_MOVING);
  }

  /**
   * Moves the cursor to the other cell of the swapped pair: across for a horizontal pair,
   * otherwise up or down.
   */
  private void advanceCursor() 
  {
      if (swapHorizontal) 
	  {
	      if (cursorCol == swapCol) 
		  {
		      setCursor(cursorCol + 1, cursorRow);
		      return;
		  } 
	      
	      setCursor(cursorCol - 1, cursorRow);
	      return;
	  } 

      if (cursorRow == swapRow) 
	  {
	      setCursor(cursorCol, cursorRow + 1);
	      return;
	  } 
	      
      setCursor(cursorCol, cursorRow - 1);
  }

  /**
   * Erases the old cursor by repainting the old cell and the right and lower neighbours its image
   * overhangs. Below the last row or right of the last column lies background only, so the
   * background is restored there.
   */
  private void drawCursorCells() 
  {
      // Below the last row there is only background to restore.
      
      if (prevCursorRow == rows - 1) 
	  {
	      int x = boardX + prevCursorCol * cellSize;
	      int y = boardY + (prevCursorRow + 1) * cellSize;
	      
	      JewelQuestCanvas.setClipRect(x, y, cellSize * 2, halfCell);
              redrawRegion(x, y, cellSize * 2, halfCell);
	  }
      
      if (prevCursorCol == columns - 1) 
	  {
	      int x = boardX + (prevCursorCol + 1) * cellSize;
	      int y = boardY + (prevCursorRow) * cellSize;
	      
	      JewelQuestCanvas.setClipRect(x, y, cellSize, (cellSize * 2));
              redrawRegion(x, y, cellSize, (cellSize * 2));
	  } 
      
      else 
	  {
	      drawColumnRange(prevCursorCol + 1, prevCursorRow, nextIndex(prevCursorRow, rows));
	  }
      
      // Redraws the old cursor column from its row through the row below, clamped to the last row.
      drawColumnRange(prevCursorCol, prevCursorRow, nextIndex(prevCursorRow, rows));
  }

  /**
   * Per column, redraws one span from the first to the last dirty row, including clean rows
   * between them, so each column needs a single clip. For example dirty rows 2 and 5 redraw rows 2
   * to 5.
   */
  private void redrawDirty() 
  {
      if (redrawAll) 
	  {

	      // A full repaint redraws every column from top to bottom.
	      for (int col = 0; col < columns; col++) 
              {
                  drawColumnRange(col, 0, rows - 1);
              }
          return;
	  }

      for (int col = 0; col < columns; col++) 
	  {
          int firstDirty = -1;
          
          for (int row = 0; row < rows; row++)
          {
	      if (dirtyCells[col][row]) 
	      {
		  firstDirty = row;
                  break;
	      }
          }

          if (firstDirty != -1)
	  {
              int lastDirty = firstDirty;

              for (int row = firstDirty + 1; row < rows; row++)
              {
	          if (dirtyCells[col][row]) 
	          {
		      lastDirty = row;
	          }
              }

              drawColumnRange(col, firstDirty, lastDirty);
              
	  }
      }
  }

  /**
   * Paints rows rowStart to rowEnd of one column. It lays down the checker tiles, then for each
   * row draws its overlay, background for absent cells, the gem (or the removed gem while
   * REMOVING), and the layer image. Every painted cell is marked clean unless something animated
   * was drawn into it.
   */
  private void drawColumnRange(int column, int rowStart, int rowEnd) 
  {
      int x = boardX + column * cellSize;
      int y = boardY + rowStart * cellSize;
      
      int clipX = x;
      int clipY = y;
      int clipWidth = cellSize;
      int clipHeight = (rowEnd - rowStart + 1) * cellSize;
      
      JewelQuestCanvas.setClipRect(clipX, clipY, clipWidth, clipHeight);
      
      // Clear to background checkered pattern
      
      int bgX = x;
      
      // Odd columns draw the 2x2 tile one cell to the left so they show its right half.
      if ((column & 1) != 0) {
	  bgX -= cellSize;
      }
      
      // Tiles start at an even row so the pattern lines up with drawTile.
      int rowIndex = rowStart & (~1);
      int bgY = boardY + rowIndex * cellSize;
      
      for (int row = rowIndex; row <= rowEnd; row += 2) 
	  {
              JewelQuestCanvas.drawImage(gridTile, bgX, bgY);
	  
              bgY += (cellSize << 1);
	  }
    
      // The offset picks a one-cell slice of a strip image for animStep; for example step 0 picks
      // the slice one cell in from the left.
      int swayX = x - (animStep + 1) * cellSize;

      // Draw cell
      
      for (int row = rowStart; row <= rowEnd; row++) 
	  {
	      // Cleared before drawing; the animated branches below set it again so the next frame
	      // continues the animation.
	      dirtyCells[column][row] = false;
	  
	      if ((cellFlags[column][row] & 0x80) != 0) 
		  {
		      JewelQuestCanvas.drawImage(matchOverlay, x, y);
		  } 
	  
	      else if((cellFlags[column][row] & 32) != 0) 
		  {
		      JewelQuestCanvas.drawImage(flagOverlay, x, y);
		  }

	      // Absent cells show the screen background, then the column clip is put back for the rows
	      // below.
	      if (cellFlags[column][row] == 0) 
		  {
		      JewelQuestCanvas.setClipRect(x, y, cellSize, cellSize);
		      redrawRegion(x, y, cellSize, cellSize);
		      JewelQuestCanvas.setClipRect(clipX, clipY, clipWidth, clipHeight);
		  }

              else
              {
              if (gemGrid[column][row] == 0) 
		  {
		      // During removal a gem kept in nextGrid is drawn from its strip, or the spark strip
		      // if 0x10 is set, and the cell stays dirty so every step repaints.
		      if (state == GAME_STATE_REMOVING) 
			      {
			          if (nextGrid[column][row] != 0) 
				      {
				          if ((cellFlags[column][row] & 0x10) != 0) 
                          {
					      JewelQuestCanvas.drawImage(sparkImage, swayX + cellSize, y);
                                              dirtyCells[column][row] = true;
					  } 
				          else 
					      {
                                                  JewelQuestCanvas.drawImage(gemImages[nextGrid[column][row]], swayX, y);
						  dirtyCells[column][row] = true;
					      }
				      }
			      }
		  }
              
		  else 
                  {
                  
                  // Gems are hidden while paused.
                  if (state != GAME_STATE_PAUSED)
		      JewelQuestCanvas.drawImage(gemImages[gemGrid[column][row]], x, y);
                  }
              }
              
	  // A covered cell that just lost a layer (0x40) animates its layer image by step, ending at
	  // the cell position at step 3.
	  if (((cellFlags[column][row] & 0x40) != 0) && ((cellFlags[column][row] & 0x0f) > 1)) 
	      {
              
		  int lX;
		  
		  if (animStep == 2) 
		      lX = x - cellSize;
		  
		  else if (animStep == 3) 
		      lX= x;
		  
		  else
		      lX= swayX;
		  
                  JewelQuestCanvas.drawImage(lockImage, lX, y);
		  dirtyCells[column][row] = true;
	      } 
	  
	  else if ((cellFlags[column][row] & 0x40) != 0) 
	      {
                  JewelQuestCanvas.drawImage(lockImage, swayX, y);
		  dirtyCells[column][row] = true;
	      } 
	  
	  else if ((cellFlags[column][row] & 0x0f) > 1) 
	      {
                  // Covered cells without animation show the layer image at rest.
                  JewelQuestCanvas.drawImage(lockImage, x, y); // static while other gems move in anim
	      }
	  
	  y += cellSize;
	  }
  }

  /**
   * Returns index plus one, clamped to extent minus one; for example with extent 5, 3 gives 4 and
   * 4 stays 4.
   */
  private final static int nextIndex(final int index, int extent) 
  {
      if (index >= extent - 1) return extent - 1;
      return index + 1;
  }

  /**
   * Removes the 0x40 and 0x10 animation bits from every cell once the removal animation has
   * finished.
   */
  private void clearFlags()
  {
      for (int y = 0; y < rows; y++) 
	  {
	      for (int x = 0; x < columns; x++) 
		  {
                      byte flag = cellFlags[x][y];
		      cellFlags[x][y] = (byte) (flag & (~0x50));
		  }
	  }
  }

  /**
   * Sets 0x80 and 0x20 together and counts the cell only the first time.
   */
  private void markGold(int col, int row)
  {
      if ((cellFlags[col][row] & 0x80) == 0) 
	  {
	      markedCount++;
	      cellFlags[col][row] |= 0xa0;
	  }
  }

  private void markSilver(int col, int row)
  {
      cellFlags[col][row] |= 0x20;
  }

  /**
   * Clears both bits, lowering markedCount only if 0x80 was set.
   */
  private void unmarkGold(int col, int row)
  {
      if ((cellFlags[col][row] & 0x80) != 0)
      {
          markedCount--;
      }
      cellFlags[col][row] &= ~0xa0;
  }

  private void markSpark(int col, int row)
  {
      cellFlags[col][row] |= 0x10;
  }
	
  private void markLocked(int col, int row)
  {
      cellFlags[col][row] |= 0x40;
  }

  /**
   * Makes one resolve pass. nextGrid is built from gemGrid: matched free cells become empty and
   * are marked, while matched covered cells keep their gem but lose one layer. The grids are then
   * swapped, the combo is updated, popups are set and points are added. Returns whether anything
   * matched.
   */
  private boolean removeMatches() 
  {
      int matchTotal = 0, matchCount = 0, pointTotal = 0;

      for (int row = 0; row < rows; row++) 
	  {
	      for (int col = 0; col < columns; col++) 
		  {

		      byte type = gemGrid[col][row];
		      
		      // Every cell is tested against the board before removal, so crossing runs and long
		      // runs count each gem once.
		      if (type != 0 && isPartOfMatch(col, row))
			  {
                              if ((cellFlags[col][row] & 0x0f) == 1)
                              {
			          nextGrid[col][row] = 0;
                                  scorePopups[col][row] = 0;

                                  // Type 10 on the first pass of a chain costs 75 points. Its
                                  // popup stays negative, so it gets no combo bonus but is still
                                  // drawn.
                                  if (gemGrid[col][row] == 10 && comboCount == 0)
                                  {
				      scorePopups[col][row] -= 75;
				      pointTotal -= 75;
                                      
                                      // The cell is marked only if nothing exists above it;
                                      // otherwise its mark is removed and it gets the spark bit.
                                      if (row > 0 && cellFlags[col][row-1] == 0)
                                      {
                                          markGold(col, row);
                                      } else
                                      {
                                          unmarkGold(col, row);
                                          markSpark(col, row);
                                      }
                                  } else
                                  {

				      // Marked cells score only the combo part.
				      if ((cellFlags[col][row] & 0x80) == 0)
					  {
                                          // In world 3 a first match on a cell with an existing
                                          // cell above gives 0x20 and 25 points; a second match,
                                          // or an open cell above, gives the full mark.
                                          if ((world == 3) && ((cellFlags[col][row] & 0x20) == 0))
					  {
                                              if (row > 0 && cellFlags[col][row-1] == 0)
                                              {
                                                  markGold(col, row);
                                                  pointTotal += 50;
                                                  
                                                  scorePopups[col][row] += 50;
                                              } else
                                              {
                                                  markSilver(col, row);
                                                  pointTotal += 25;
                                                  
                                                  scorePopups[col][row] += 25;
                                              }
                                          } else
                                          {                                                                                  
                                              markGold(col, row);
					      pointTotal += 50;
					      
                                              scorePopups[col][row] += 50;
                                          }
					  }
                                  }

				      matchTotal++;
                                  matchCount++;
                                  
				      dirtyCells[col][row] = true;
                              } else
                              {
                                  // buried tile: peel off one layer
                                  nextGrid[col][row] = gemGrid[col][row];
                                  // Lowers the layer count by one; the gem stays, so the cell is
                                  // not emptied until its last layer is gone.
                                  cellFlags[col][row]--;
                                  markLocked(col, row);
                                  
				  dirtyCells[col][row] = true;

                                  matchTotal++;

                              }
			  } 

		      else 
			  {
			      // Unmatched cells are copied, so nextGrid becomes a full picture of the board
			      // after this pass.
			      nextGrid[col][row] = gemGrid[col][row];
			  }
		  }
	  }

      // After the swap gemGrid is the new board and nextGrid keeps the old one for the removal
      // animation.
      byte[][] temp = nextGrid;
      nextGrid = gemGrid;
      gemGrid = temp;
      
      if (matchTotal == 0)
	  {
	      comboCount = 0;
	      return false;
	  }
      
      // Adds matches minus 2: a run of three adds 1 and a run of four adds 2, capped at 10. For
      // example a first run of three plain unmarked gems gives 3 times 50 plus 3 times 1, so 153
      // points, with each popup showing 51.
      comboCount += (matchTotal - 3) + 1;
      if (comboCount > 10)
          comboCount = 10;
      
      if (popFrames > 0) 
	  Log.error("Internal Error: score frame over flow.");
      
      popFrames = 5;
      
      for (int i=0; i<columns; i++)
          {
              for (int j=0; j<rows; j++)
              {                       
                      // Only non-negative popups get the combo, so -1 stays empty and penalties
                      // stay as they are.
                      if (scorePopups[i][j] >= 0) scorePopups[i][j] += comboCount;
              }
          }
          
      addScore(pointTotal + matchCount * comboCount);
      
      return true;
  }

    /**
     * At most one extra life per call, since the threshold moves up only once; for example a jump
     * from 49000 to 101000 passes both 50000 and 100000 but grants one life and sets the next
     * threshold to 100000.
     */
    private void addScore(int val)
    {
        score += val;
        // The test is strictly greater, so reaching 50000 exactly does not yet give a life.
        if (score > nextBonusScore)
        {
            // extra life, show banner
            lives++;
            bannerTimer = 18;
            redrawAll = true;
            nextBonusScore += 50000;
        }
    }

    private void resetScore()
    {
        score = 0;
        nextBonusScore = 50000;
    }

  /**
   * Resets every popup to -1 so nothing is shown.
   */
  private void clearScoreAnim() 
  {
      for (int i=0; i<rows; i++)
          {
	      for (int j=0; j<columns; j++)
              {
	          scorePopups[j][i] = -1;
	      }
      }
  }

  /**
   * Counts the run of equal types through the cell, the cell included, first along the row and
   * then along the column; three or more either way is a match. For example types 2,2,2 in columns
   * 3 to 5 make column 4 match. Type 0 runs also count, so callers check for empty cells
   * themselves.
   */
  private boolean isPartOfMatch(int col, int row) 
  {
      byte type = gemGrid[col][row];
      
      int count = 0;
      
      for (int y = col; y >= 0; y--) 
	  {
	      if (gemGrid[y][row] != type) break;
	      
	      count++;
	  }
      
      for (int y = col + 1; y < columns; y++) 
	  {
	      if (gemGrid[y][row] != type) break;
	      
	      count++;
	  }
      
      if (count >= 3) 
	  return true;
      
      count = 0;
      
      for (int y = row; y >= 0; y--) 
	  {
	      if (gemGrid[col][y] != type) break;
	      
	      count++;
	  }
      
      for (int y = row + 1; y < rows; y++) 
	  {
	      if (gemGrid[col][y] != type) break;
	      
	      count++;
	  }
      
      if (count >= 3)
	  return true;
      
      return false;
  }

  /**
   * Gives every existing cell a random gem, picking again while the two cells to the left, or the
   * two above, already hold that type. This way no run of three is ever placed; absent cells are
   * set to 0.
   */
  private void fillBoard() 
  {
      for (int y = 0; y < rows; y++) 
	  {
	      for (int x = 0; x < columns; x++) 
		  {
                      dirtyCells[x][y] = true;
		      if (cellFlags[x][y] != 0) 
			  {
			  	  while (true)
			  	  {
					  byte gem2 = randomGemType();
					  
					  if (x >= 2) 
					      {
						  int z = 0;
						  
						  // Counts equal gems directly to the left; since no run of three was
						  // placed, exactly 2 means this gem would complete one.
						  for (int i = x - 1; i >= 0 && gemGrid[i][y] == gem2; i--) 
						      z++;
						  
						  if (z == 2) continue;
					      }
					  
					  if (y >= 2) 
					      {
						  int z = 0;
						  
						  for (int i = y - 1; i >= 0 && gemGrid[x][i] == gem2; i--) 
						      z++;
						  
						  if (z == 2) continue;
					      }
					  
					  gemGrid[x][y] = gem2;
					  
					  break;
				      }
			  }
			  
			else 
			    {
			      gemGrid[x][y] = 0;
			    }
		    
            	}
		
	    }
  }

  /**
   * Searches from the bottom row up, left to right, trying each pattern as given and transposed.
   * On the first hit the two swap cells are stored as the hint and true is returned. A hit needs
   * both swap cells free and holding gems, and both match cells equal to the first swap cell's
   * type.
   */
  private boolean findPossibleMove() 
  {
      // cheat: report no moves left
      if (noMovesRequested == true)
      {
          noMovesRequested = false;
          return false;
      }

      // From the bottom row up, each pattern as given and transposed
      
      for (int y = rows - 1; y >= 0; y--) 
	  {
	      for (int x = 0; x < columns; x++) 
		  {
		      for (int i = 0; i < 8; i++) 
			  {
			      // Each pattern takes ten bytes, so pattern i starts at i*10.
			      int index = i * 10;
			  
			      if (x + matchPatterns[index] < columns && y + matchPatterns[index + 1] < rows) 
				  {
				      int col1 = x + matchPatterns[index + 2];
				      int row1 = y + matchPatterns[index + 3];
				      int col2 = x + matchPatterns[index + 4];
				      int row2 = y + matchPatterns[index + 5];
				      int col3 = x + matchPatterns[index + 6];
				      int row3 = y + matchPatterns[index + 7];
				      int col4 = x + matchPatterns[index + 8];
				      int row4 = y + matchPatterns[index + 9];
				      byte hintGemType = gemGrid[col1][row1];
				    
				      if ((cellFlags[col1][row1] & 0x0f) == 1 && gemGrid[col1][row1] != 0
					  && gemGrid[col2][row2] != 0 && (cellFlags[col2][row2] & 0x0f) == 1
					  && hintGemType == gemGrid[col3][row3] && hintGemType == gemGrid[col4][row4])
				      {
					  hintCol = col1;
					  hintRow = row1;
					  hintCol2 = col2;
					  hintRow2 = row2;
					  return true;
				      }
				  }
			  

			      // The transposed check reads each pair as (row, column); the first pattern then
			      // becomes a vertical move down rows 0 to 3 of column x.
			      if (x + matchPatterns[index + 1] < columns && y + matchPatterns[index] < rows) 
				  {
				      // The pattern coords, transposed
				      
				      int col1 = x + matchPatterns[index + 3];
				      int row1 = y + matchPatterns[index + 2];
				      int col2 = x + matchPatterns[index + 5];
				      int row2 = y + matchPatterns[index + 4];
				      int col3 = x + matchPatterns[index + 7];
				      int row3 = y + matchPatterns[index + 6];
				      int col4 = x + matchPatterns[index + 9];
				      int row4 = y + matchPatterns[index + 8];
				      byte hintGemType = gemGrid[col1][row1];
				    
				      if ((cellFlags[col1][row1] & 0x0f) == 1 && (cellFlags[col2][row2] & 0x0f) == 1
					  && gemGrid[col1][row1] != 0 && gemGrid[col2][row2] != 0
					  && hintGemType == gemGrid[col3][row3] && hintGemType == gemGrid[col4][row4])
				      {
					  hintCol = col1;
					  hintRow = row1;
					  hintCol2 = col2;
					  hintRow2 = row2;
					  return true;
				      }
				  }
			  }
		  }
	  }
      
      return false;
  }

  /**
   * Checks the cursor cell and the cells to its right and diagonally below-right, where the offset
   * cursor image is drawn.
   */
  private boolean isCursorDirty() 
  {
      if (dirtyCells[cursorCol][cursorRow]) return true;
      if (cursorCol < columns - 1 && dirtyCells[cursorCol + 1][cursorRow]) return true;
      if (cursorRow < rows - 1 && dirtyCells[cursorCol][cursorRow]) return true;
      if (cursorCol < columns - 1 && cursorRow < rows - 1 && dirtyCells[cursorCol + 1][cursorRow + 1]) return true;
      
      return false;
  }

  private final static int GAME_LOSE_TIMEUP = 0;
  private final static int GAME_LOSE_NOMOVES = 1;

  /**
   * Costs a life and adds to the fail streak. With no lives left in a saving session the saved
   * game is reset; otherwise the status is saved. Then the cause's image is chosen and LEVELLOST
   * is entered.
   */
  private void loseLife(int cause) 
  {
      lives--;
      failStreak++;

      JewelQuestCanvas.setClipRect(0, 0, JewelQuestCanvas.screenWidth, JewelQuestCanvas.screenHeight);

      if ((lives <= 0) && (!noSave))
      {
          JewelQuestCanvas.resumeMenuPending = true;
          SaveData.resetState(false);
          SaveData.saveProfile();
      }
      else
      {
            saveLevelState();
      }

      switch (cause) 
      {
      case GAME_LOSE_TIMEUP:
          currentLossImage = timeUpImage;
          lossCause = 1;
	  break;
	  
      case GAME_LOSE_NOMOVES:
          currentLossImage = noMovesImage;
	  lossCause = 2;
	  break;

      default:
          Log.error("Unknown loss cause!");
          break;
      }
      
      levelEnded = true;
      
      setState(GAME_STATE_LEVELLOST);
  }

  /**
   * Records the level, advances the level index and adds a time bonus. Finishing a world sets the
   * world banner and resets the level to 0. After world 4 in a saving session the game state is
   * reset instead of moving on; otherwise the world advances, the status is saved, and
   * LEVELCOMPLETE follows.
   */
  private void completeLevel() 
  {
      SaveData.recordLevel(world, levelNumber);
      levelNumber++;
      failStreak = 0;
      
      // For example 1800 of 3600 ticks left gives a 5000-point bonus; negative time is clamped to
      // 0.
      timeBonus = 10000 * timeLeft / timeLimit;

      if (timeBonus < 0) 
	  timeBonus = 0;

      addScore(timeBonus);

      // A world ends after index 24, or after index 9 in world 4, which makes levelNumber 25 or 10
      // here.
      if ((levelNumber != 25) && (world != 4 || levelNumber != 10))
      {
          bannerId = -1;
      }
      else
      {
          //We just beat a world
          JewelQuestCanvas.player.playSoundOnce(5);
          bannerId = 69 + world;
          levelEnded = true;
          levelNumber = 0; //set level back
          
	  if (!noSave && (world == 4))
          {
              JewelQuestCanvas.resumeMenuPending = true;
              SaveData.resetState(false);
              SaveData.saveProfile();
              
              setState(GAME_STATE_LEVELCOMPLETE);
              return;
          }

	  // Advances the world, clamped so world 4 stays the last.
	  world = GameBoard.nextIndex(world, 5);
      }

      saveLevelState();

      setState(GAME_STATE_LEVELCOMPLETE);
  }
    
    /**
     * Costs a life and moves to the next level's start screen. After the last level of a world,
     * the world banner is set and the world advances.
     */
    public void skipLevel()
    {
        failStreak = 0;

        lives--;
        levelNumber++;

        if (levelNumber == 25)
        {
            bannerId = 69 + world;
            levelEnded = true;
            levelNumber = 0;
            world = GameBoard.nextIndex(world, 5);
            setState(GAME_STATE_START);
            saveLevelState();
            return;
        }

        bannerId = -1;
        setState(GAME_STATE_START);
        saveLevelState();
    }

    public void queuePauseToggle()
    {
        pauseRequested = true;
    }

    /**
     * Sends the board to the intro-text screen with banner 67; a key press there reloads the
     * current level.
     */
    public void interrupt()
    {
        setState(GAME_STATE_INIT);
        bannerId = 67;
    }

    /**
     * Only play states can pause; the state is kept so resumeGame can return to it, even
     * mid-animation.
     */
    public void pauseGame()
    {
        if (state >= GAME_STATE_RUNNING)
        {
            savedState = state;
            setState(GAME_STATE_PAUSED);
        }
    }

    /**
     * Forces a full repaint because the pause screen drew over the board.
     */
    private void resumeGame()
    {
        if (state != GAME_STATE_PAUSED)
            return;
        redrawAll = true;
        setState(savedState);
    }


    // Text indices
    
    private final static int GAME_HUD_RESUME_LABEL = 79;
    private final static int GAME_HUD_PAUSE_LABEL = 78;
    private final static int GAME_HUD_BACK_LABEL = 20;
    private final static int STRING_EXTRA_LIFE = 84; // extra-life banner

}
