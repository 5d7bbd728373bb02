/*
 * Checks the two resource loaders against shipped assets. SoundManager should create its sounds
 * through Gdx.audio, play them at the set volume only while enabled, and dispose a sound that is
 * replaced. LocalizedStrings should return every text in the shipped properties file, and the key
 * itself when the key is unknown. The sound test swaps Gdx.audio for a mock and restores it in
 * finally, so later tests get the fixture's audio back.
 */
package com.jalvavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.badlogic.gdx.Audio;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.files.FileHandle;
import com.jalvavio.core.resources.LocalizedStrings;
import com.jalvavio.core.resources.SoundManager;

import java.io.Reader;
import java.util.Properties;

import org.junit.Test;
import org.mockito.ArgumentCaptor;

public class SoundAndStringsTest {

    @Test
    public void soundManagerLoadsAndPlaysAShippedSound() {
        EngineFixture.start();
        Audio audio = Gdx.audio;
        Sound sound = mock(Sound.class), reloaded = mock(Sound.class);
        try {
            Gdx.audio = mock(Audio.class);
            // The first newSound call returns sound and the second returns reloaded, so the reload
            // below can be told apart.
            when(Gdx.audio.newSound(any())).thenReturn(sound, reloaded);
            SoundManager sounds = new SoundManager();
            sounds.load("uiclick");
            ArgumentCaptor<FileHandle> file = ArgumentCaptor.forClass(FileHandle.class);
            verify(Gdx.audio).newSound(file.capture());
            assertEquals("audio/sfx/uiclick.ogg", file.getValue().path());
            // The captured path must name a file that exists among the assets, not just match the
            // expected string.
            assertTrue(file.getValue().exists());

            // Sounds play while enabled, as they are at first, and not once disabled.
            sounds.setVolume(0.3f);
            sounds.play("uiclick");
            verify(sound).play(0.3f);
            sounds.setEnabled(false);
            assertEquals(-1, sounds.play("uiclick"));
            // There is still only one play call in total: the disabled play returned -1 without
            // reaching the sound.
            verify(sound).play(0.3f);

            // Loading a key again releases the sound it replaces.
            sounds.load("uiclick");
            verify(sound).dispose();
        } finally {
            Gdx.audio = audio;
        }
    }

    @Test
    public void localizedStringsReturnTheShippedTexts() throws Exception {
        EngineFixture.start();
        LocalizedStrings strings = new LocalizedStrings();
        FileHandle file = Gdx.files.internal(strings.getLoadPath());
        strings.load(file);
        Properties expected = new Properties();
        // Reads the same file separately, as UTF-8 Properties, to get the expected pairs.
        try (Reader reader = file.reader("UTF-8")) {
            expected.load(reader);
        }
        assertTrue(expected.containsKey("title"));
        for (String key : expected.stringPropertyNames())
            assertEquals(expected.getProperty(key), strings.localize(key));
        // An unknown key comes back unchanged.
        assertEquals("no_such_key", strings.localize("no_such_key"));
    }
}
