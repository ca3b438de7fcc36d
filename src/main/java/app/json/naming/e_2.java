package app.json.naming;

import java.lang.reflect.Type;

/**
 * The same mapper as {@link JsonParser}, with the short names some callers use.
 */
public class e_2 extends JsonParser {

    public String a(Object src) {
        return toJson(src);
    }

    public <T> T a(String json, Class<T> classOfT) {
        return fromJson(json, classOfT);
    }

    public <T> T a(String json, Type typeOfT) {
        return fromJson(json, typeOfT);
    }
}
