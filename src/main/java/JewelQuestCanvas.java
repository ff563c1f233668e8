import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class JewelQuestCanvas extends FullScreenCanvas implements Runnable
{
	public static int screenWidth, screenHeight;	//Screen dimensions (chosen by device)
	public static Graphics screenGraphics;	//Screen graphics object
	private static Image bufferImage;	//Image buffer used for drawing graphics
	                            		    //Screen state booleans and variables:
	private boolean shown = false;
	private boolean paused = false;
	private static boolean stopped = false;
	
	public static short bottomY;	//Screen coordinate of bottom of the screen
	
	public static byte sceneState;	//Current state of the scene (menu or game?)
	public static long lastTickTime;	//Time of last update

	public static Random random = new Random( System.currentTimeMillis() );	//Random() object used for generating random numbers
	public Thread gameThread;			//Main thread of execution
	public static JewelQuestdbi midlet;		//Our MIDlet
	public static BitmapFont textFont;	//Font for text
	public static BitmapFont numberFont;	//Font for numbers
	private boolean hidden = false;	//Have we been hidden?
	private boolean updatePending = false;	//Are we waiting for an update?
	private boolean destroyed = false;	//Should we destroy ourself soon?
	
	public static byte unusedPhase = 0;

	public static GameBoard gameScene;
	public static TitleScreen menuScene;	//Scene objects (Title screen and Gameboard)
	public static KeyStateTracker inputUpdater;
	public static JewelQuestCanvas instance;
	
	public static SoundBank player;	//Sound object

	public static boolean resumeMenuPending;
	public static boolean helpRequested;

	private boolean threadFinished = false;	//Has the game loop ended?
	
	public JewelQuestCanvas( JewelQuestdbi midlet )
	{
		screenWidth = getWidth();
		screenHeight = getHeight();
		// requestQuit() reaches the canvas through this static reference, so it needs the
		// constructor to have run.
		instance = this;
		resumeMenuPending = false;	//Start off with no pending menu activation
		bufferImage = Image.createImage( screenWidth, screenHeight );
		screenGraphics = bufferImage.getGraphics();	//Default screen graphics
		screenGraphics.setClip( 0, 0, screenWidth, screenHeight ); //Default clipping rectangle
		JewelQuestCanvas.midlet = midlet;
		
		textFont = new BitmapFont( "/pics/fnt1.png", "/fnt1.font", "/fnt1.def" );
		textFont.loadTextData( "/data/en.dat" );
		try
		{
			numberFont = new BitmapFont( "/pics/numbers.png", "/numbers.font", "/fnt1.def" );
			numberFont.shareTextData( textFont );
		}catch( Exception e ) { numberFont = textFont; }

		// Keeps one text line plus a 2 pixel margin above the bottom edge; with height 208 and
		// glyphHeight 12 it is 194.
		bottomY = (short)( screenHeight - textFont.glyphHeight - 2 );

		menuScene = new TitleScreen();
		menuScene.reset();
		setMenuState();
		gameThread = new Thread( this );

		inputUpdater = new KeyStateTracker( this );
		
		player = ImageCache.getSounds();	//Load our SoundBank

		// Saved option 1 decides whether sound starts enabled.
		if ( SaveData.hasOption( 1 ) )
			player.setEnabled( true ); //Enable player.
		else
			player.setEnabled( false );
		
		SaveData.selectProfile( -1 );
	}
	
	public static void initScene()
	{
		/*
		 * Reinitialize the scene (GameBoard)
		 */
		gameScene = new GameBoard();
	}
	
	//////////////////////////////////////////////////////Thread////////////////////////////////////////////////////////                     
	public void run()
	{
		/*
		 * Run our program.
		 * The run method.
		 */
		stopped = false;
		// Runs until destroyed is set by stop() or requestQuit(); the iteration that sees it still
		// finishes, then playback stops and the MIDlet is told it is destroyed.
		do
		{
			if ( !paused )	//Paused?
			{
				update();	//Process input
				render();	//Render graphics
				// Checked again because hideNotify() can pause from another thread while update()
				// and render() run, and a paused canvas is not repainted.
				if ( !paused )
				{
					repaint();
					serviceRepaints();	//Draw the front buffer.
				}
			}
			// Set by pause() and requestQuit(), so the game scene is interrupted and stale keys
			// are dropped once per pause or quit.
			if ( updatePending )
			{
				updatePending = false;

				if ( gameScene != null )
					gameScene.interrupt();

				inputUpdater.clearKeys();
			}

			if ( destroyed ) stopped = true; //Quit
			// The delay is measured from lastTickTime, which is set at the start of update(). If
			// the frame took 30 ms, it sleeps 53 ms; if it took over 83 ms, it does not sleep.
			throttle( 83 );	//Roughly 12 frames per second
		}while( !stopped );
		player.stopPlayback();
		threadFinished = true;
		midlet.notifyDestroyed();	//Exit the game
	}

	public synchronized void paintBuffer( Graphics g )
	{
		/*
		 * Paint the buffer onscreen
		 */
		if ( paused ) return;
		g.setClip( 0, 0, screenWidth, screenHeight );
		g.drawImage( bufferImage, 0, 0, Graphics.LEFT | Graphics.TOP );
	}

	public static void drawImage( Image i, int x, int y )
	{
		/*
		 * Draw an image onto the screen buffer.
		 */
		screenGraphics.drawImage( i, x, y, Graphics.LEFT | Graphics.TOP );
	}

	public static void setClipRect( int x, int y, int width, int height )
	{
		/*
		 * Set clipping rectangle used for drawing operations.
		 */
		screenGraphics.setClip( x, y, width, height );
	}

	public void hideNotify()
	{
		/*
		 * Called when we're hidden.
		 */
		hidden = true;
		if ( player != null ) player.stopPlayback();
		pause();
	}

	public void showNotify()
	{
		/*
		 * Called when we're unhidden.
		 */
		lastTickTime = System.currentTimeMillis();
		shown = true;
		paused = false;
	}

	public synchronized void handleKeyPress( int code )
	{
		/*
		 * Update our input registers when a key is
		 * pressed in the keyPressed() method.
		 */
		inputUpdater.recordKey( code );
	}

	public void handleKeyRelease( int code )
	{
		/*
		 * Called when a key is released in the
		 * keyReleased() method.
		 */
	}

	public void resume()
	{
		/*
		 * Initiate or resume the thread
		 */

		inputUpdater.clearKeys();
		// A Thread can be started only once, so the thread starts only while it is unpaused and
		// showNotify() has not yet run.
		if ( !paused && !shown )
			gameThread.start();
	}

	public final void pause()
	{
		/*
		 * Pause the thread
		 */
		if ( !paused )
		{
			paused = true;
			updatePending = true;
		}
	}

	public void stop()
	{
		/*
		 * Stop the thread
		 */
		pause();
		destroyed = true;
		while( !threadFinished ) Thread.yield(); //Wait for our thread to stop by itself
		gameThread = null;
	}

	public static void requestQuit()
	{
		instance.updatePending = true;
		instance.destroyed = true;
	}

	/**
	 * Shares the canvas lock with handleKeyPress(), so keys are not recorded in the middle of a
	 * tick.
	 */
	private synchronized void update()
	{
		/*
		 * Update state of the game and
		 * adjust game variables.
		 */
		lastTickTime = System.currentTimeMillis(); //Get system milliseconds.

		switch ( sceneState )
		{
		case 0:	//Menu
			if ( hidden )
			{
				hidden = false;
				TitleScreen.setState( 24 );
			}
			menuScene.update(); //Update menu.
			if ( menuScene.done )
			{
				menuScene.done = false; //Start the game
				// Menu sound is stopped before the game scene takes over.
				player.stopPlayback();
				setGameState();
			}
			break;
		case 1:
			gameScene.handleInput();	//Handle game input.
			if ( gameScene.quitRequested )	//Was a quit requested?
			{
				gameScene.quitRequested = false;	//Yeah, handle it.
				setMenuState();
				if ( hidden )
				{
					hidden = false;
					TitleScreen.setState( 1 );
					TitleScreen.setState( 24 );
				}else if ( helpRequested )
				{
					helpRequested = false;
					TitleScreen.setState( 22 );
				}else if ( resumeMenuPending )
				{
					resumeMenuPending = false;
					TitleScreen.setState( 1 );
					menuScene.addHighScore();
				}else
					TitleScreen.setState( 1 );
				// The game may have narrowed the clip, and the menu draws on the full screen.
				screenGraphics.setClip( 0, 0, screenWidth, screenHeight );
			}
			break;
		}
		// Every recorded key counts for exactly one tick.
		inputUpdater.clearKeys();	//Clear input registers.
	}

	private void throttle( int framePeriodMillis )
	{
		/*
		 * Hold game loop until a set amount of time has passed
		 */
		try
		{
			int delay = ( int )( framePeriodMillis - ( System.currentTimeMillis() - lastTickTime ) );
			if ( delay > 0 ) Thread.sleep( delay );
		}catch ( InterruptedException e )
		{ Log.printException( e ); }
	}

	private synchronized void render()
	{
		/*
		 * Draw graphics onscreen.
		 */
		switch ( sceneState )
		{
		case 0:
			menuScene.render();
			break;
		case 1:
			gameScene.render();
			break;
		}
	}

	public static void setGameState()
	{
		sceneState = 1;
	}

	public static void setMenuState()
	{
		sceneState = 0;
	}

	//Empty callbacks
	public void onEnter(){}
	public void onExit(){}
	public void onStateChange( boolean unpaused, boolean show ){}
	public void paint( Graphics g )
	{
        g.setClip( 0, 0, 176, 204 );
		paintBuffer( g );
	}

	public void keyPressed( int p_key )
	{
		// remapKeyCode runs first, so -20 becomes 53 and passes through mapKeyCode unchanged
		// instead of matching case 20.
		handleKeyPress( mapKeyCode( remapKeyCode( p_key ) ) );
	}

	public void keyReleased( int p_key )
	{
		handleKeyRelease( mapKeyCode( remapKeyCode( p_key ) ) );
	}

	public int mapKeyCode( int p_key )
	{
		// Math.abs lets both positive and negative device codes map to the same value. Unlisted
		// codes are returned unchanged.
		switch( Math.abs( p_key ) )
		{
		case 1:
			p_key = -1;
			break;
		case 2:
			p_key = -3;
			break;
		case 5:
			p_key = -4;
			break;
		case 6:
			p_key = -2;
			break;
		case 20:
            p_key = -10;
			break;
		case 21:
			p_key = -6;
			break;
		case 22:
			p_key = -7;
			break;
		}
		return p_key;
	}

	private int remapKeyCode( int p_key )
	{
		switch ( p_key )
		{
		case -20:
			return 53;	//Map key code -20 to the '5' key
		default:
			return p_key;
		}
	}

}
