/*
 * Acts as the MIDlet entry point. The constructor reads application properties into static flags,
 * initialises AppState only when the lobby property is present, and builds the canvas. startApp
 * then shows the canvas, and the pause and destroy calls are passed on to it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class JewelQuestdbi extends MIDlet
{
	private Display display;
	private JewelQuestCanvas canvas;
	
	public static boolean lobbyEnabled;
	public static boolean cheatsEnabled;
	public static String version;
	
	public JewelQuestdbi()
	{
		version = getAppProperty("MIDlet-Version");
		lobbyEnabled = getAppProperty("PCS-Game-Lobby-URI") != null;
		cheatsEnabled = getAppProperty("Cheats") != null;
		if (lobbyEnabled) { AppState.initialize(this); }
		
		display = Display.getDisplay(this);
		canvas = new JewelQuestCanvas(this);
	}

	public final void showCanvas() throws MIDletStateChangeException
	{
		canvas.resume();
	    display.setCurrent(canvas);
	    canvas.showNotify();
	}
	
	public final void pauseApp()
	{
		canvas.pause();
	}

	/**
	 * Stops the canvas and drops the reference; the null check makes repeated destroy calls do
	 * nothing.
	 */
	public final void destroyApp(boolean cond)
	{
		if (canvas != null) {
			canvas.stop();
			canvas = null;
		}
	}

	public final void startApp() throws MIDletStateChangeException
	{
		KeyMapper.initDisplay(this);
		showCanvas();
	}
}
