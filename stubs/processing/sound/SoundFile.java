/*
 * Stand-in for the Processing Sound library's SoundFile. No registry serves that
 * library and these machines have no audio device, so nothing is played aloud:
 * it reads the MP3 through the sketch, takes its length from the MP3 frames, and
 * reports playing on the sketch's clock until that length has passed (play) or
 * until pause() (loop).
 */
package processing.sound;

import java.io.InputStream;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Header;
import processing.core.PApplet;

public class SoundFile {

  private final PApplet parent;
  private float lengthMillis;
  private boolean looping;
  private boolean playing;
  private int startMillis;

  public SoundFile(PApplet parent, String path) {
    this.parent = parent;
    InputStream input = parent.createInput(path);
    if (input == null) {
      System.err.println("The file \"" + path + "\" is missing or inaccessible.");
      return;
    }
    Bitstream bitstream = new Bitstream(input);
    try {
      Header header;
      while ((header = bitstream.readFrame()) != null) {
        lengthMillis += header.ms_per_frame();
        bitstream.closeFrame();
      }
      bitstream.close();
    } catch (Exception e) {
      System.err.println("Could not read the sound file \"" + path + "\": " + e);
    }
  }

  /**
   * Always restarts the clock. The library's play() after pause() resumes from where it paused,
   * but here it runs the whole length again.
   */
  public void play() {
    playing = true;
    looping = false;
    startMillis = parent.millis();
  }

  public void loop() {
    playing = true;
    looping = true;
  }

  public void pause() {
    playing = false;
    looping = false;
  }

  public boolean isPlaying() {
    if (playing && !looping && parent.millis() - startMillis >= lengthMillis) {
      playing = false;
    }
    return playing;
  }
}
