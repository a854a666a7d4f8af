// Stand-in for the kd.bos platform's ResManager: no translations, the text is given back.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String key, String project) {
        return text;
    }
}
