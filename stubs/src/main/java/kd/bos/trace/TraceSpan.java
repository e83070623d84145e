// Stand-in for the platform that loads these plug-ins (README, "Stand-ins").
package kd.bos.trace;

/**
 * Stand-in for the platform's trace span: nothing is traced here.
 */
public class TraceSpan implements AutoCloseable {
    @Override
    public void close() {
    }
}
