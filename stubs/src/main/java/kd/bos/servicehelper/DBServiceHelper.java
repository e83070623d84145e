// Stand-in for the platform that loads these plug-ins (README, "Stand-ins").
package kd.bos.servicehelper;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the platform's id generator: ids counted up from a start far above hand-written ids.
 */
public class DBServiceHelper {
    private static final AtomicLong NEXT = new AtomicLong(1_000_000_000_000L);

    public static long genGlobalLongId() {
        return NEXT.incrementAndGet();
    }
}
