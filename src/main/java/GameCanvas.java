/*
 * Canvas that turns command selections into soft-key presses. commandAction maps ResourceUtil's
 * first command to the right soft key and its second to the left, and pressSoftKey stores the key
 * in softKey and starts a KeyPulse on a new thread. Painting does nothing.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements CommandListener {
    public static int softKey;

    private GameCanvas() {
    }

    public final synchronized void commandAction(Command command, Displayable displayable) {
        try {
            if (command == ResourceUtil.getFirstCommand()) {
                pressSoftKey(ResourceUtil.rightSoftKey);
            } else if (command == ResourceUtil.getSecondCommand()) {
                pressSoftKey(ResourceUtil.leftSoftKey);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void pressSoftKey(int key) {
        // Checked only once: on either of the two listed platform names, key pulses are turned off
        // for the rest of the run, so later presses start no thread.
        if (ResourceUtil.checkPlatform) {
            try {
                String platform;
                if ((platform = System.getProperty("microedition.platform")) != null && (platform.equals("GX25") || platform.equals("GX15"))) {
                    ResourceUtil.keyPulseEnabled = false;
                }
            } catch (Throwable e) {
            }

            ResourceUtil.checkPlatform = false;
        }

        if (ResourceUtil.keyPulseEnabled) {
            softKey = key;
            KeyPulse pulse = new KeyPulse(this);
            (new Thread(pulse)).start();
        }

    }

    public final void paint(Graphics g) {
    }

    public GameCanvas(ThreadTimerTask timerTask) {
        this();
    }
}
