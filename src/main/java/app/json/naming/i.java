package app.json.naming;

import com.google.gson.JsonElement;

/**
 * Any JSON value kept as it was parsed (an object, array or primitive), for fields whose shape
 * varies.
 */
public final class i {
    private final JsonElement value;

    public i(JsonElement value) {
        this.value = value;
    }

    public JsonElement get() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
