// Stand-in of the host platform: the current language, the JVM's default locale; its toString()
// is the locale id (zh_CN, en_US).
package kd.bos.lang;

import java.util.Locale;

public class Lang {

    public static Locale get() {
        return Locale.getDefault();
    }
}
