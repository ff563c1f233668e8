import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements CommandListener {
    public static int level;

    private GameCanvas() {
    }

    public final synchronized void commandAction(Command command, Displayable displayable) {
        try {
            if (command == ResourceUtil.getFirstCommand()) {
                startLevel(ResourceUtil.loopLimit);
            } else if (command == ResourceUtil.getSecondCommand()) {
                startLevel(ResourceUtil.defaultVolume);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void startLevel(int newLevel) {
        if (ResourceUtil.musicOn) {
            try {
                String platform;
                if ((platform = System.getProperty("microedition.platform")) != null && (platform.equals("GX25") || platform.equals("GX15"))) {
                    ResourceUtil.soundEnabled = false;
                }
            } catch (Throwable e) {
            }

            ResourceUtil.musicOn = false;
        }

        if (ResourceUtil.soundEnabled) {
            level = newLevel;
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
