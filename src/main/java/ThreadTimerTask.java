import java.util.TimerTask;

public final class ThreadTimerTask extends TimerTask {
    private Thread thread;

    public final void run() {
        thread.run();
    }
}
