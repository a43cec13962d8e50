package javax.microedition.media.control;

import java.io.IOException;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

/**
 * Stand-in for the JSR-135 recording control, which the host lacks: the members the sound
 * recorder calls. The capture player of the stand-in Manager implements it.
 */
public interface RecordControl extends Control {
   void setRecordLocation(String locator) throws IOException, MediaException;

   void startRecord();

   void stopRecord();

   void commit() throws IOException;
}
