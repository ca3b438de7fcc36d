package app.json.naming;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.internal.Streams;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Type;

/**
 * Object mapping to and from JSON: fields by their Java names, nulls left out, unknown names
 * ignored. Malformed JSON throws JsonParseException.
 */
public class JsonParser {
    private final Gson gson;

    public JsonParser() {
        gson = new GsonBuilder().registerTypeAdapter(i.class, new RawValueAdapter()).create();
    }

    public String toJson(Object src) {
        return gson.toJson(src);
    }

    public <T> T fromJson(String json, Class<T> classOfT) throws JsonParseException {
        return gson.fromJson(json, classOfT);
    }

    public <T> T fromJson(String json, Type typeOfT) throws JsonParseException {
        return gson.fromJson(json, typeOfT);
    }

    public <T> T fromJson(Reader json, Class<T> classOfT) throws JsonParseException {
        return gson.fromJson(json, classOfT);
    }

    public <T> T fromJson(Reader json, Type typeOfT) throws JsonParseException {
        return gson.fromJson(json, typeOfT);
    }

    public <T> T parse(String json, Type typeOfT) throws JsonParseException {
        return fromJson(json, typeOfT);
    }

    /** Reads and writes {@link i} as the JSON value itself. */
    private static final class RawValueAdapter extends TypeAdapter<i> {
        @Override
        public void write(JsonWriter out, i value) throws IOException {
            if (value == null || value.get() == null) {
                out.nullValue();
            } else {
                Streams.write(value.get(), out);
            }
        }

        @Override
        public i read(JsonReader in) throws IOException {
            JsonElement e = Streams.parse(in);
            return e.isJsonNull() ? null : new i(e);
        }
    }
}
