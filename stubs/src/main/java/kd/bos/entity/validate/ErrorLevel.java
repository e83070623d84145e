// Stand-in for the platform that loads these plug-ins (README, "Stand-ins").
package kd.bos.entity.validate;

/**
 * Stand-in for the platform's message level: an Error drops the bill from the operation.
 */
public enum ErrorLevel {
    /**
     * This stub has only Error, whereas the platform's ErrorLevel also has other levels such as
     * Warning.
     */
    Error
}
