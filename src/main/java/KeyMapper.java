import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class KeyMapper
{
	public static boolean useNativeKeys;
	
	static 
	{
		useNativeKeys = false;
	}
	
	/**
	 * Gets the display for the given MIDlet.
	 * 
	 * @param midletInstance
	 */
	public static final void initDisplay(MIDlet midletInstance)
	{
		Display.getDisplay(midletInstance);
	}
	
	/**
	 * Accepts a single keycode and returns the mapped game action,
	 * using a fixed table before falling back to the canvas.
	 * 
	 * @param c		The canvas object calling this
	 * @param keyCode	The key passed to keyPressed and/or keyReleased
	 * 
	 * @return		The game key mapping as defined by the Canvas class, or 999
	 */
	public static final int toGameAction(Canvas c, int keyCode)
	{
		// When true, the fixed table below is bypassed. Failures still return 999.
		if (useNativeKeys) {
			try {
				return c.getGameAction(keyCode);
			} catch (Exception e) {
				System.out.println("invalid getGameAction key");
				return 999;
			}
		}
		
		// The first matching row wins. A result of 0 for keys 1, 3 and 0 means no game action.
		// Both -6 and -3 give LEFT, and both -5 and -10 give FIRE.
		int[][] keys = {
			{ -1, Canvas.UP },
			{ -4, Canvas.RIGHT },
			{ -2, Canvas.DOWN },
			{ -3, Canvas.LEFT },
			{ -6, Canvas.LEFT },
			{ -7, Canvas.RIGHT },
			{ -5, Canvas.FIRE },
			{ -10, Canvas.FIRE },
			{ Canvas.KEY_NUM1, 0 },
			{ Canvas.KEY_NUM2, Canvas.UP },
			{ Canvas.KEY_NUM3, 0 },
			{ Canvas.KEY_NUM4, Canvas.LEFT },
			{ Canvas.KEY_NUM5, Canvas.FIRE },
			{ Canvas.KEY_NUM6, Canvas.RIGHT },
			{ Canvas.KEY_NUM7, Canvas.GAME_A },
			{ Canvas.KEY_NUM8, Canvas.DOWN },
			{ Canvas.KEY_NUM9, Canvas.GAME_B },
			{ Canvas.KEY_NUM0, 0 },
			{ Canvas.KEY_STAR, Canvas.GAME_C },
			{ Canvas.KEY_POUND, Canvas.GAME_D }
		};
		
		for (int i = 0;i < keys.length;i++) {
			if (keys[i][0] == keyCode) {
				return keys[i][1];
			}
		}
		
		// 999 matches no Canvas game action. It is returned when getGameAction throws for an
		// unknown code.
		int result = 999; // error occured, set a key value that won't test against anything
		try {
			result = c.getGameAction(keyCode);
		} catch (Exception e) {
			
		}
		
		return result;
	}
}
