// Stand-in for the platform that loads these plug-ins (README, "Stand-ins").
package kd.bos.dataentity.resource;

/**
 * Stand-in for the platform's resource texts: the given text is the text; {0}-style placeholders
 * are filled from the arguments.
 */
public class ResManager {
    /**
     * resourceId and systemType are ignored here, whereas the platform uses them to look up the
     * translated text.
     */
    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        String result = text;
        for (int i = 0; args != null && i < args.length; i++) {
            result = result.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return result;
    }
}
