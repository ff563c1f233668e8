/**
 * Logging helpers: info goes to standard output, errors to standard error, exceptions via
 * printStackTrace.
 */
public class Log {
    public static final void info(String message) {
        System.out.println(message);
    }

    public static final void error(String message) {
        System.err.println(message);
    }

    public static final void printException(Exception e) {
        e.printStackTrace();
    }
}
