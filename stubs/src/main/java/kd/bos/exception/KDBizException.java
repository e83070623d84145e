// Stand-in for the platform that loads these plug-ins (README, "Stand-ins").
package kd.bos.exception;

/**
 * Stand-in for the platform's business exception.
 */
public class KDBizException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(message);
    }
}
