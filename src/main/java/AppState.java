/*
 * Holds the running MIDlet and its trimmed UNITYLANGUAGE application property, or an empty string
 * when the property is absent; initialize must run before either is read.
 */
import javax.microedition.midlet.MIDlet;

public class AppState {
    public static MIDlet midlet;
    public static String language = "";

    public static final void initialize(MIDlet initialMIDlet) {
        AppState.midlet = initialMIDlet;
        language = AppState.midlet.getAppProperty("UNITYLANGUAGE");
        if (language != null) {
            language = language.trim();
        } else {
            language = "";
        }
    }
}
