package com.jalvavio.core.resources;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.utils.Disposable;

import java.util.HashMap;
import java.util.Map;

/**
 * Sound keys name files under audio/sfx. dispose() releases and clears both maps.
 */
public final class SoundManager implements Disposable {
    private final HashMap<String, Sound> sounds = new HashMap<>();
    private final HashMap<String, Music> music = new HashMap<>();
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
     * map entry and disposes the sound it held.
     */
    public final void load(String key) {
        Sound sound = Gdx.audio.newSound(Gdx.files.internal("audio/sfx/" + key + ".ogg"));
        Sound old = this.sounds.put(key, sound);
        if (old != null) {
            old.dispose();
        }
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Returns -1 when no sound started, either because enabled is false or because the key was
     * never loaded.
     */
    public final long play(String key) {
        long id = -1;
        // sounds only play while the flag is set
        if (this.enabled) {
            Sound sound = this.sounds.get(key);
            if (sound != null) {
                id = sound.play(this.volume);
            }
        }
        return id;
    }

    @Override
    public void dispose() {
        for (Map.Entry<String, Sound> entry : this.sounds.entrySet()) {
            entry.getValue().dispose();
        }
        for (Map.Entry<String, Music> entry : this.music.entrySet()) {
            entry.getValue().dispose();
        }
        this.sounds.clear();
        this.music.clear();
    }
}
