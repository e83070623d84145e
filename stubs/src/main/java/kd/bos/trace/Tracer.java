// Stand-in for the platform that loads these plug-ins (README, "Stand-ins").
package kd.bos.trace;

/**
 * Stand-in for the platform's tracer.
 */
public class Tracer {
    public static TraceSpan create(String type, String name) {
        return new TraceSpan();
    }
}
