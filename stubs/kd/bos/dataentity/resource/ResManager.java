/*
 * Stand-in for the platform: resource texts. The given text is used as it is, with {0}, {1}... and %s filled in.
 */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        String result = text;
        for (int i = 0; i < args.length; i++) {
            String arg = String.valueOf(args[i]);
            if (result.contains("{" + i + "}")) {
                result = result.replace("{" + i + "}", arg);
            } else if (result.contains("%s")) {
                result = result.replaceFirst("%s", java.util.regex.Matcher.quoteReplacement(arg));
            }
        }
        return result;
    }
}
