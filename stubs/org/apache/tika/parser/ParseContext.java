// Stand-in for the host framework: only what this project's parsers use.
package org.apache.tika.parser;

import java.util.HashMap;
import java.util.Map;

/** Objects that a parse uses, keyed by their class. */
public class ParseContext {

    private final Map<Class<?>, Object> objects = new HashMap<>();

    public <T> void set(Class<T> key, T value) {
        objects.put(key, value);
    }

    public <T> T get(Class<T> key) {
        return key.cast(objects.get(key));
    }
}
