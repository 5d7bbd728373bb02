package com.jalvavio.core.resources;

import a.d.b.i;

import com.badlogic.gdx.graphics.g2d.j;
import com.badlogic.gdx.utils.b_2;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Maps region names to the regions of the atlas loaded last. Only one atlas is held at a time.
 */
public final class TextureCache implements b_2 {

    private final HashMap<String, j> textures = new HashMap<>();

    public final j getTexture(String key) {
        i.b(key, "key");
        Object value = textures.get(key);
        if (value == null) {
            i.a();
        }
        return (j) value;
    }

    /**
     * The old regions are released and the map is emptied before the new atlas fills it. If two
     * regions share a name, the later one replaces the earlier.
     */
    public final void loadAtlas(com.badlogic.gdx.c.a_2 fileHandle) {
        i.b(fileHandle, "fileHandle");
        for (Map.Entry entry : this.textures.entrySet()) {
            ((j) entry.getValue()).h().c();
        }
        this.textures.clear();
        com.badlogic.gdx.graphics.g2d.i useAtlas = new com.badlogic.gdx.graphics.g2d.i(fileHandle);
        Iterator it = useAtlas.a().iterator();
        while (it.hasNext()) {
            com.badlogic.gdx.graphics.g2d.i.a_2 region = (com.badlogic.gdx.graphics.g2d.i.a_2) it.next();
            HashMap hashMap = this.textures;
            String str = region.b;
            i.a((Object) str, "a.name");
            i.a((Object) region, "a");
            hashMap.put(str, region);
        }
    }

    /**
     * This releases regions the same way loadAtlas does. The map is then empty, so a second call
     * does nothing.
     */
    @Override
    public void c() {
        for (Map.Entry entry : this.textures.entrySet()) {
            ((j) entry.getValue()).h().c();
        }
        this.textures.clear();
    }
}
