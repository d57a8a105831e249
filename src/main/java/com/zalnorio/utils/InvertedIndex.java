/*
 * Maps lowercase words to the objects whose named fields contain them, reading the fields by
 * reflection, and answers prefix queries. search keeps one set of matches per query word and
 * appends these to the results of earlier searches, so the list it returns grows until reset is
 * called. add, search and reset all lock on the same instance.
 */
package com.zalnorio.utils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Indexes objects by the words of some of their fields. A search adds, for each word of the
 * query, the set of objects having a word that starts with it; reset() drops those results.
 */
public class InvertedIndex {

    private final Map<String, HashSet<Object>> index = new HashMap<String, HashSet<Object>>();
    private final List<Object> results = new ArrayList<Object>();

    public synchronized void add(Object object, String[] fieldNames)
            throws NoSuchFieldException, IllegalAccessException {
        for (String fieldName : fieldNames) {
            // Fields are looked up through the superclass chain; a missing name throws
            // NoSuchFieldException after the fields before it have already been indexed.
            Object value = field(object.getClass(), fieldName).get(object);
            if (value == null) {
                continue;
            }
            // The value is indexed through its toString, so numbers and other objects are indexed
            // as well as strings.
            for (String word : words(value.toString())) {
                HashSet<Object> set = index.get(word);
                if (set == null) {
                    set = new HashSet<Object>();
                    index.put(word, set);
                }
                set.add(object);
            }
        }
    }

    public synchronized List<Object> search(String query) {
        for (String word : words(query)) {
            HashSet<Object> matches = new HashSet<Object>();
            for (Map.Entry<String, HashSet<Object>> entry : index.entrySet()) {
                // Prefix match over every key: the query word "wor" finds objects indexed under
                // "world" and "word". Each query word costs one pass over the whole index.
                if (entry.getKey().startsWith(word)) {
                    matches.addAll(entry.getValue());
                }
            }
            // One set per query word, not intersected. Example: "red car" after a reset returns
            // two sets, the objects with a word starting with red and those with a word starting
            // with car.
            results.add(matches);
        }
        // A copy, so later searches and reset do not change a list already returned; the sets
        // inside it are shared.
        return new ArrayList<Object>(results);
    }

    public synchronized void reset() {
        results.clear();
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    private static List<String> words(String text) {
        List<String> words = new ArrayList<String>();
        // Splits on runs of anything but letters and digits: "Hello, World-2" gives hello, world
        // and 2. Locale.ROOT keeps lowercasing the same under every device locale.
        for (String word : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
            // A leading separator leaves an empty first piece, which is skipped.
            if (word.length() > 0) {
                words.add(word);
            }
        }
        return words;
    }
}
