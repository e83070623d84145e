// Stand-in for the platform that loads these plug-ins (README, "Stand-ins").
package kd.bos.dataentity.entity;

/**
 * Stand-in for the platform's multi-language text: one text only.
 */
public class LocaleString {
    private final String value;

    public LocaleString(String value) {
        this.value = value;
    }

    public String getLocaleValue() {
        return value;
    }
}
