// Stand-in for the host framework: only what this project's parsers use.
package org.apache.tika.metadata;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.tika.parser.ParseContext;

/** Names to values; a name may hold several values. */
public class Metadata {

    private final Map<String, List<String>> values = new LinkedHashMap<>();

    public static Metadata newInstance(ParseContext context) {
        return new Metadata();
    }

    public void set(String name, String value) {
        // A null value throws here, whereas Tika's set removes the name instead.
        values.put(name, new ArrayList<>(List.of(value)));
    }

    public void add(String name, String value) {
        values.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
    }

    /** The first value under the name, or null. */
    public String get(String name) {
        List<String> v = values.get(name);
        return v == null ? null : v.get(0);
    }

    public String[] getValues(String name) {
        return values.getOrDefault(name, List.of()).toArray(new String[0]);
    }
}
