import javax.microedition.lcdui.Canvas;

/**
 * This class translates incoming key codes into key masks
 * which can be used by the various update functions to
 * determine which keys are being pressed.
 *
 */
public class KeyStateTracker
{
	/**
	 * Both fields are static, so all trackers share one canvas and one mask; the latest
	 * constructor's canvas wins.
	 */
	private static JewelQuestCanvas canvas;
	private static int keyMask;
	
	/**
	 * Constructor for this KeyStateTracker
	 * 
	 * @param c The canvas on which key input will be tracked
	 */
	public KeyStateTracker(JewelQuestCanvas c)
	{
		canvas = c;
	}

	/**
	 * Records a key into this keystate tracker. Keys without a direct
	 * mask are recorded through their game action.
	 * 
	 * @param keyCode The key to record 
	 */
	public final void recordKey(int keyCode)
	{
		boolean keyRecorded = true;
		int gameAction = KeyMapper.toGameAction(canvas, keyCode);

		// Keys listed here set fixed bits. Number keys 2, 4, 5, 6 and 8 also set their direction
		// bit; for example, 0x0201 is the NUM2 bit 0x0200 plus the UP bit 0x0001.
		switch (keyCode) {
			case Canvas.KEY_NUM0:
			{
				keyMask |= 0x0040;
				break;
			}
			case Canvas.KEY_NUM1:
			{
				keyMask |= 0x0100;
				break;
			}
			case Canvas.KEY_NUM2:
			{
				keyMask |= 0x0201;
				break;
			}
			case Canvas.KEY_NUM3:
			{
				keyMask |= 0x0400;
				break;
			}
			case Canvas.KEY_NUM4:
			{
				keyMask |= 0x0804;
				break;
			}
			case Canvas.KEY_NUM5:
			{
				keyMask |= 0x1010;
				break;
			}
			case Canvas.KEY_NUM6:
			{
				keyMask |= 0x2008;
				break;
			}
			case Canvas.KEY_NUM7:
			{
				keyMask |= 0x4000;
				break;
			}
			case Canvas.KEY_NUM8:
			{
				keyMask |= 0x8002;
				break;
			}
			case Canvas.KEY_NUM9:
			{
				keyMask |= 0x10000;
				break;
			}
			case Canvas.KEY_STAR:
			{
				keyMask |= 0x0020;
				break;
			}
			case Canvas.KEY_POUND:
			{
				keyMask |= 0x0080;
				break;
			}
			case -6:
			{
				keyMask |= 0x20000;
				break;
			}
			case -7:
			{
				keyMask |= 0x40000;
				break;
			}
			case -10:
			{
				keyMask |= 0x20000000;
				break;
			}
			case -11:
			{
				keyMask |= 0x40000000;
				break;
			}
			default:
			{
				keyRecorded = false;
				break;
			}
		}
		
		// Keys not listed above are recorded through their game action.
		if (!keyRecorded) {
			switch (gameAction) {
				case Canvas.UP:
				{
					keyMask |= 0x0001;
					
					// The extra high bit marks a direction that came from a key other than the
					// number pad.
					if (keyCode != Canvas.KEY_NUM2) {
						keyMask |= 0x100000;
					}
					break;
				}
				case Canvas.LEFT:
				{
					keyMask |= 0x0004;
					
					if (keyCode != Canvas.KEY_NUM4) {
						keyMask |= 0x400000;
					}
					break;
				}
				case Canvas.DOWN:
				{
					keyMask |= 0x0002;
					if (keyCode != Canvas.KEY_NUM8) {
						keyMask |= 0x200000;
					}
					break;
				}
				case Canvas.RIGHT:
				{
					keyMask |= 0x0008;

					if (keyCode != Canvas.KEY_NUM6) {
						keyMask |= 0x800000;
					}
					break;
				}
				case Canvas.FIRE:
				{
					keyMask |= 0x0010;
					if (keyCode != Canvas.KEY_NUM5) {
						keyMask |= 0x10000000;
					}
					break;
				}
				case Canvas.GAME_A:
				{
					keyMask |= 0x1000000;
					break;
				}
				case Canvas.GAME_B:
				{
					keyMask |= 0x2000000;
					break;
				}
				case Canvas.GAME_C:
				{
					keyMask |= 0x4000000;
					break;
				}
				case Canvas.GAME_D:
				{
					keyMask |= 0x8000000;
					break;
				}
			}
		}
	}
	
	/**
	 * Clears all logged keys from this keystate tracker
	 */
	public final void clearKeys()
	{
		// recordKey only ever sets bits, so keys stay recorded until this is called.
		keyMask = 0;
	}
	
	/**
	 * Determines which of the given keys have been recorded on this keystate tracker.
	 * 
	 * @param testMask mask with bits representing the various keys to check
	 * @return the bitwise AND of the keystateTracker's keystate and the given testMask
	 */
	public static final int testKeyMask(int testMask)
	{
		// Static, so it reads the mask shared by all trackers.
		return (keyMask & testMask);
	}
}
