package app.json.naming;

import java.lang.reflect.Field;

/**
 * Turns a Java field into its name in JSON.
 */
public interface FieldNamingStrategy {
    String translateName(Field field);
}
