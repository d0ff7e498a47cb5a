package org.torneren.catalogs;

import java.util.ArrayList;
import java.util.Hashtable;

import org.torneren.StackEntry;

/**
 * Maps values to their formatted form, e.g. "skt" to "Sanskrit".
 */
public class FormatInfo {

    public Hashtable<String, String> maps = new Hashtable<String, String>();

    /**
     * Gives the mapped form of value, or value unchanged when maps has none.
     */
    public String format(ArrayList<StackEntry> teiPath, String key, String value) {
        String mappedValue = maps.get(value);
        return mappedValue != null ? mappedValue : value;
    }
}
