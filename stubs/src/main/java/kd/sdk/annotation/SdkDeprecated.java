// Stand-in for the platform that loads these plug-ins (README, "Stand-ins").
package kd.sdk.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Stand-in for the platform SDK's marker of deprecated extension classes.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface SdkDeprecated {
}
