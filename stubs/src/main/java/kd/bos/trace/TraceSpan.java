package kd.bos.trace;

/**
 * Stand-in for the platform's trace span: nothing is traced here.
 */
public class TraceSpan implements AutoCloseable {
    @Override
    public void close() {
    }
}
