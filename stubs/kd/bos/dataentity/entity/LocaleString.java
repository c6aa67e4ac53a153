/*
 * Stand-in for the platform: a text in several languages, keyed by language ("zh_CN").
 */
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Map;

public class LocaleString {

    private final Map<String, Object> values = new LinkedHashMap<>();

    public static LocaleString fromMap(Map<String, Object> map) {
        LocaleString text = new LocaleString();
        if (map != null) {
            text.values.putAll(map);
        }
        return text;
    }

    /** The text in the current language (zh_CN), else the first one given. */
    public String getLocaleValue() {
        Object v = values.get("zh_CN");
        if (v == null && !values.isEmpty()) {
            v = values.values().iterator().next();
        }
        return v == null ? null : v.toString();
    }
}
