/*
 * Gson FieldNamingStrategy constants that turn a Java field name into its JSON key. Each constant
 * calls the private helpers: separateWords inserts a separator before uppercase letters, and
 * capitalizeFirstLetter uppercases the first letter after any leading non-letters. The underscore
 * and dash forms lowercase the result afterward.
 */
package app.json.naming;

import com.google.gson.FieldNamingStrategy;

import java.lang.reflect.Field;

public enum FieldNamingPolicy implements FieldNamingStrategy
{
    IDENTITY
        {
            @Override
            public String translateName(Field field)
            {
                return field.getName();
            }
		},
    UPPER_CAMEL_CASE
        {
            @Override
            public String translateName(Field field)
            {
                return FieldNamingPolicy.capitalizeFirstLetter(field.getName());
            }
		},
    UPPER_CAMEL_CASE_WITH_SPACES
        {
            @Override
            public String translateName(Field field)
            {
                return FieldNamingPolicy.capitalizeFirstLetter(FieldNamingPolicy.separateWords(field.getName(), " "));
            }
		},
    LOWER_CASE_WITH_UNDERSCORES
        {
            @Override
            public String translateName(Field field)
            {
                return FieldNamingPolicy.separateWords(field.getName(), "_").toLowerCase();
            }
		},
    LOWER_CASE_WITH_DASHES
        {
            @Override
            public String translateName(Field field)
            {
                return FieldNamingPolicy.separateWords(field.getName(), "-").toLowerCase();
            }
		};

    private static String separateWords(String name, String space)
    {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < name.length(); ++i)
        {
            char ch = name.charAt(i);
            // The length check keeps a leading uppercase letter from getting a separator, e.g.
            // someFieldName with _ gives some_Field_Name before lowercasing.
            if (Character.isUpperCase(ch) && b.length() != 0)
                b.append(space);
            b.append(ch);
        }
        return b.toString();
    }

    private static String joinCharAndTail(char ch, String name, int start)
    {
        if (start < name.length())
            return ch + name.substring(start);
        return String.valueOf(ch);
    }

    private static String capitalizeFirstLetter(String name)
    {
        char firstChar;
        StringBuilder b = new StringBuilder();
        firstChar = name.charAt(0);
        int i = 0;
        // Copies leading non-letters, e.g. _value keeps _ and capitalizes v to give _Value; an
        // empty name throws at charAt(0).
        while (i < name.length() - 1 && !Character.isLetter(firstChar))
        {
            b.append(firstChar);
            firstChar = name.charAt(++i);
        }
        if (i == name.length())
            return b.toString();
        // An already uppercase or all-non-letter name is returned unchanged.
        if (!Character.isUpperCase(firstChar))
            name = b.append(FieldNamingPolicy.joinCharAndTail(Character.toUpperCase(firstChar), name, i + 1)).toString();
        return name;
    }
}
