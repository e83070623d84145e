// Stand-in for the platform that loads these plug-ins (README, "Stand-ins").
package kd.bos.servicehelper;

import java.util.Date;

/**
 * Stand-in for the platform's server clock: this machine's clock.
 */
public class TimeServiceHelper {
    public static Date now() {
        return new Date();
    }
}
