/*
 * Maps atlas region names to their regions for one TextureAtlas at a time. loadAtlas disposes the
 * textures behind the current entries, empties the map, then fills it from the new atlas. dispose
 * releases and clears in the same way without loading anything.
 */
package com.jalvavio.core.resources;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.utils.Disposable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class TextureCache implements Disposable {

    private final HashMap<String, TextureRegion> textures = new HashMap<>();

    /**
     * An unknown key throws NullPointerException instead of returning null.
     */
    public final TextureRegion getTexture(String key) {
        TextureRegion value = textures.get(key);
        if (value == null) {
            throw new NullPointerException();
        }
        return value;
    }

    /**
     * Textures are released through each region's getTexture, and the map is cleared before the
     * new atlas is read.
     */
    public final void loadAtlas(FileHandle fileHandle) {
        for (Map.Entry<String, TextureRegion> entry : this.textures.entrySet()) {
            entry.getValue().getTexture().dispose();
        }
        this.textures.clear();
        TextureAtlas atlas = new TextureAtlas(fileHandle);
        Iterator<TextureAtlas.AtlasRegion> it = atlas.getRegions().iterator();
        while (it.hasNext()) {
            TextureAtlas.AtlasRegion region = it.next();
            // If two regions share a name, the later one replaces the earlier in the map.
            this.textures.put(region.name, region);
        }
    }

    @Override
    public void dispose() {
        for (Map.Entry<String, TextureRegion> entry : this.textures.entrySet()) {
            entry.getValue().getTexture().dispose();
        }
        this.textures.clear();
    }
}
