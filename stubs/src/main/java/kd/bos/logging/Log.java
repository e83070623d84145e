// Stand-in for the platform that loads these plug-ins (README, "Stand-ins").
package kd.bos.logging;

/**
 * Stand-in for the platform's log: writes to standard error.
 */
public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String message) {
        System.err.println("INFO  " + name + " - " + message);
    }

    public void error(String message) {
        System.err.println("ERROR " + name + " - " + message);
    }

    public void error(String message, Throwable e) {
        // Only the throwable's text is appended here, with no stack trace, unlike the platform's
        // log.
        error(message + e);
    }
}
