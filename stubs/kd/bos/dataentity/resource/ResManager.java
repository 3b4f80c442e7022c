// Stand-in of the host platform: localized texts. The stand-in has no language packs and gives
// the default text.
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return text;
    }
}
