package app.json.naming.util;

import java.lang.reflect.Field;

/**
 * Prepares fields for reflective reading and writing.
 */
public final class FieldAccessor {
    private FieldAccessor() {
    }

    /** Checks the field is given and makes it accessible. */
    public static void validate(Field f) {
        if (f == null) {
            throw new IllegalArgumentException("field is null");
        }
        f.setAccessible(true);
    }
}
