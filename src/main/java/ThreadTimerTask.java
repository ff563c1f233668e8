/*
 * Timer task that calls the wrapped thread's run method directly, on the timer's own thread.
 */
import java.util.TimerTask;

public final class ThreadTimerTask extends TimerTask {
    private Thread thread;

    public ThreadTimerTask(Thread thread) {
        this.thread = thread;
    }

    public final void run() {
        thread.run();
    }
}
