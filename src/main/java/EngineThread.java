/**
 * Thread body that puts TitleScreen in state 4 with return state 1 and scrolls it by the screen
 * height; on any exception it sets message 38 and state 5 instead.
 */
public class EngineThread extends Thread {
    private final TitleScreen game;

    public EngineThread(TitleScreen owner) {
        game = owner;
    }

    public final void run() {
        try {
            TitleScreen.setState(4);
            TitleScreen.returnState = 1;
            TitleScreen.setScrollY(game, JewelQuestCanvas.screenHeight);
        } catch (Exception e) {
            Log.printException(e);
            TitleScreen.messageId = 38;
            TitleScreen.setState(5);
            TitleScreen.returnState = 1;
        }
    }
}
