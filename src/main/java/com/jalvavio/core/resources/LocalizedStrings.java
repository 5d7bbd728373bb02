package com.jalvavio.core.resources;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.ObjectMap;
import com.badlogic.gdx.utils.PropertiesUtils;
import com.badlogic.gdx.utils.StreamUtils;

import java.io.IOException;
import java.io.Reader;

/**
 * Maps string keys to the texts of a key=value file. A key with no text localizes to itself, so
 * widgets can be built before load runs.
 */
public final class LocalizedStrings {

    private final ObjectMap<String, String> strings = new ObjectMap<>();

    public final String getLoadPath() {
        return "strings/strings.properties";
    }

    public final void load(FileHandle file) {
        Reader reader = file.reader("UTF-8");
        try {
            PropertiesUtils.load(this.strings, reader);
        } catch (IOException e) {
            throw new GdxRuntimeException("Error reading " + file, e);
        } finally {
            StreamUtils.closeQuietly(reader);
        }
    }

    public final String localize(String key) {
        return this.strings.get(key, key);
    }
}
