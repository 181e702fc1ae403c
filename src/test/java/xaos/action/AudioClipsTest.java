/*
 * Reads audio.ini as a properties file, skips ids whose file name is blank, and decodes every
 * other file from the AUDIO_FOLDER setting.
 */
package xaos.action;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.newdawn.slick.openal.OggData;
import org.newdawn.slick.openal.OggDecoder;

import xaos.Towns;

/**
 * Every clip audio.ini names decodes with slick-util's OGG reader (the one AudioLoader uses, without
 * OpenAL): a clip it cannot read stops initAudio and ends the game when music or effects are on.
 */
class AudioClipsTest {

  @Test
  void everyClipOfAudioIniDecodes() throws Exception {
    Properties clips = new Properties();
    try (InputStream in = new FileInputStream("audio.ini")) {
      clips.load(in);
    }
    // An empty ini would let the loop pass without checking anything.
    assertFalse(clips.isEmpty());
    for (String id : clips.stringPropertyNames()) {
      String file = clips.getProperty(id).trim();
      if (file.isEmpty()) {
        continue;
      }
      // The folder setting is joined straight onto the file name, so it must end with its path
      // separator.
      try (InputStream in = new FileInputStream(Towns.getSetting("AUDIO_FOLDER") + file)) {
        OggData data = new OggDecoder().getData(in);
        // More than 1000 decoded bytes counts as real sound, which rejects clips that are nearly
        // empty.
        assertTrue(data.data.remaining() > 1000, id + " has sound");
      }
    }
  }
}
