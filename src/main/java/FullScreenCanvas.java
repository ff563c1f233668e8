/*
 * Full-screen canvas that registers itself as ResourceUtil.canvas, lets other code inject key
 * presses and releases, and always reports a height of 204.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class FullScreenCanvas extends Canvas {
    public FullScreenCanvas() {
        setFullScreenMode(true);
        ResourceUtil.canvas = this;
    }

    public void paint(Graphics g) {
    }

    public void pressKey(int keyCode) {
        keyPressed(keyCode);
    }

    public void releaseKey(int keyCode) {
        keyReleased(keyCode);
    }

    public int getHeight() {
        return 204;
    }
}
