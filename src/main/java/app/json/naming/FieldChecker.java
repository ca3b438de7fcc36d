/*
 * Constructing it runs FieldAccessor.validate on the given field.
 */
package app.json.naming;

import java.lang.reflect.Field;

import app.json.naming.util.FieldAccessor;

public final class FieldChecker
{
    public FieldChecker(Field f)
    {
        FieldAccessor.validate(f);
    }
}
