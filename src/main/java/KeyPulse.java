/**
 * Simulates a soft-key tap on the shared canvas. If GameCanvas.softKey is 1, it presses key -6 and
 * releases it 200 ms later; if softKey is 2, it does the same with key -7; otherwise it does
 * nothing.
 */
public final class KeyPulse implements Runnable
{
	public KeyPulse(GameCanvas gameCanvas)
	{
	}

	public final void run()
	{
		FullScreenCanvas canvas = ResourceUtil.getCanvas();
		if (GameCanvas.softKey == 1) {
			canvas.pressKey(-6);
			try { Thread.sleep(200L); } catch (InterruptedException ie) { ie.printStackTrace(); }
			canvas.releaseKey(-6);
		} else if (GameCanvas.softKey == 2) {
			canvas.pressKey(-7);
			try { Thread.sleep(200L); } catch (InterruptedException ie) { ie.printStackTrace(); }
			canvas.releaseKey(-7);
		}
	}
}
