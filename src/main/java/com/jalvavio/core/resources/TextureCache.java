package com.jalvavio.core.resources;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.utils.Disposable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Maps region names to the regions of the atlas loaded last. Only one atlas is held at a time.
 */
public final class TextureCache implements Disposable {

    private final HashMap<String, TextureRegion> textures = new HashMap<>();

    public final TextureRegion getTexture(String key) {
        Object value = textures.get(key);
        if (value == null) {
            throw new NullPointerException();
        }
        return (TextureRegion) value;
    }

    /**
     * The old regions are released and the map is emptied before the new atlas fills it. If two
     * regions share a name, the later one replaces the earlier.
     */
    public final void loadAtlas(FileHandle fileHandle) {
        for (Map.Entry entry : this.textures.entrySet()) {
            ((TextureRegion) entry.getValue()).getTexture().dispose();
        }
        this.textures.clear();
        TextureAtlas useAtlas = new TextureAtlas(fileHandle);
        Iterator it = useAtlas.getRegions().iterator();
        while (it.hasNext()) {
            TextureAtlas.AtlasRegion region = (TextureAtlas.AtlasRegion) it.next();
            HashMap hashMap = this.textures;
            String str = region.name;
            hashMap.put(str, region);
        }
    }

    /**
     * This releases regions the same way loadAtlas does. The map is then empty, so a second call
     * does nothing.
     */
    @Override
    public void dispose() {
        for (Map.Entry entry : this.textures.entrySet()) {
            ((TextureRegion) entry.getValue()).getTexture().dispose();
        }
        this.textures.clear();
    }
}
