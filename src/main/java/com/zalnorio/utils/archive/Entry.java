/*
 * Holds one archive entry name, which toString also returns so list adapters show the bare name.
 */
package com.zalnorio.utils.archive;

/**
 * One entry of an archive.
 */
public class Entry {

    private final String name;

    public Entry(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
