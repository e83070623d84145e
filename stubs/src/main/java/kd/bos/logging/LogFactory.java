// Stand-in for the platform that loads these plug-ins (README, "Stand-ins").
package kd.bos.logging;

/**
 * Stand-in for the platform's log factory.
 */
public class LogFactory {
    public static Log getLog(Class<?> type) {
        return new Log(type.getSimpleName());
    }
}
