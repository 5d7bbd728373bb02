package com.jalvavio.core.resources;

import a.d.b.i;

import com.badlogic.gdx.b.a_2;
import com.badlogic.gdx.b.b;
import com.badlogic.gdx.g;
import com.badlogic.gdx.utils.b_2;

import java.util.HashMap;
import java.util.Map;

/**
 * Sound keys name files under audio/sfx. c() releases and clears both maps.
 */
public final class SoundManager implements b_2 {
    private final HashMap<String, b> sounds = new HashMap();
    private final HashMap<String, a_2> music = new HashMap();
    private boolean enabled = true;
    private float volume = 1.0f;

    /**
     * The value is not clamped and goes unchanged to each play call.
     */
    public final void setVolume(float volume) {
        this.volume = volume;
    }

    /**
     * For example, key "click" loads audio/sfx/click.ogg. Loading the same key again replaces the
     * map entry.
     */
    public final void load(String key) {
        i.b(key, "key");
        b sound = g.c.a(g.e.b("audio/sfx/" + key + ".ogg"));
        i.a((Object) sound, "Gdx.audio.newSound(Gdx.f\u2026al(\"audio/sfx/$key.ogg\"))");
        this.sounds.put(key, sound);
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Returns -1 when no sound started, either because enabled is true or because the key was
     * never loaded.
     */
    public final long play(String key) {
        i.b(key, "key");
        long id = -1;
        // sounds only play while the flag is cleared
        if (!this.enabled) {
            b sound = this.sounds.get(key);
            if (sound != null) {
                id = sound.a(this.volume);
            }
        }
        return id;
    }

    @Override
    public void c() {
        for (Map.Entry entry : this.sounds.entrySet()) {
            ((b) entry.getValue()).c();
        }
        for (Map.Entry entry2 : this.music.entrySet()) {
            ((a_2) entry2.getValue()).c();
        }
        this.sounds.clear();
        this.music.clear();
    }
}
