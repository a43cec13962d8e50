/*
 * Both players keep their life cycle in Base's state field and tell listeners through fire.
 * Capture's reader thread is stopped by clearing the volatile recording flag. Wav's playing thread
 * is stopped by clearing the playing reference.
 */
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.media.control.RecordControl;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

/**
 * Stand-in for the phone's microphone and loudspeaker, in place of the host's Manager (whose
 * createPlayer(String) answers null and which knows no "audio/wav"). "capture://audio" gives a
 * player whose RecordControl records 8 kHz 16-bit mono sound from the machine's capture line, or
 * silence where there is none, and writes it as a WAV file to its record location on commit. A WAV
 * stream gives a player that plays it on the machine's sound line, or takes the stream's duration
 * where there is none, and then reports END_OF_MEDIA.
 */
public final class Manager {
   static final AudioFormat FORMAT = new AudioFormat(8000f, 16, 1, true, false);

   private Manager() {
   }

   public static Player createPlayer(String locator) throws IOException, MediaException {
      if("capture://audio".equals(locator)) {
         return new Capture();
      }

      throw new MediaException("unsupported locator: " + locator);
   }

   public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
      // A null type is taken as WAV here, whereas JSR-135 lets the implementation work out the
      // type from the stream itself.
      if(type == null || type.equals("audio/wav") || type.equals("audio/x-wav")) {
         return new Wav(stream);
      }

      throw new MediaException("unsupported type: " + type);
   }

   /** The life cycle and the listeners that both players share. */
   private abstract static class Base implements Player {
      int state = UNREALIZED;
      private final Vector listeners = new Vector();

      void fire(String event, Object data) {
         for(int i = 0; i < this.listeners.size(); ++i) {
            ((PlayerListener)this.listeners.elementAt(i)).playerUpdate(this, event, data);
         }
      }

      public void realize() throws MediaException {
         if(this.state == CLOSED) {
            throw new IllegalStateException("closed");
         }

         if(this.state == UNREALIZED) {
            this.state = REALIZED;
         }
      }

      public void prefetch() throws MediaException {
         this.realize();
         if(this.state == REALIZED) {
            this.state = PREFETCHED;
         }
      }

      public void start() throws MediaException {
         this.prefetch();
         if(this.state == PREFETCHED) {
            this.state = STARTED;
            this.fire(PlayerListener.STARTED, new Long(this.getMediaTime()));
         }
      }

      public void stop() throws MediaException {
         if(this.state == STARTED) {
            this.state = PREFETCHED;
            this.fire(PlayerListener.STOPPED, new Long(this.getMediaTime()));
         }
      }

      /**
       * JSR-135 has deallocate on a STARTED player call stop first; this one leaves a STARTED
       * player unchanged.
       */
      public void deallocate() {
         if(this.state == PREFETCHED) {
            this.state = REALIZED;
         }
      }

      public void close() {
         if(this.state != CLOSED) {
            try {
               this.stop();
            } catch (MediaException e) {
            }
            this.state = CLOSED;
            this.fire(PlayerListener.CLOSED, null);
         }
      }

      public long setMediaTime(long now) throws MediaException {
         throw new MediaException("not seekable");
      }

      public int getState() {
         return this.state;
      }

      /**
       * The count is ignored, so media plays once; JSR-135 uses it to repeat playback.
       */
      public void setLoopCount(int count) {
      }

      public void addPlayerListener(PlayerListener listener) {
         this.listeners.addElement(listener);
      }

      public void removePlayerListener(PlayerListener listener) {
         this.listeners.removeElement(listener);
      }

      public Control[] getControls() {
         return new Control[0];
      }

      /**
       * Gives null for any type, null included, where JSR-135 throws IllegalArgumentException for
       * a null type.
       */
      public Control getControl(String type) {
         return null;
      }
   }

   /** The microphone: records while it is started and recording, and writes the WAV file on commit. */
   private static final class Capture extends Base implements RecordControl, Runnable {
      private final ByteArrayOutputStream samples = new ByteArrayOutputStream();
      private String locator;
      private volatile boolean recording;
      private long startedAt;
      private TargetDataLine line;
      private Thread reader;

      public Control getControl(String type) {
         return type.equals("RecordControl") || type.equals("javax.microedition.media.control.RecordControl") ? this : null;
      }

      public Control[] getControls() {
         return new Control[]{this};
      }

      public long getMediaTime() {
         return this.recording ? (System.currentTimeMillis() - this.startedAt) * 1000L : 0L;
      }

      public long getDuration() {
         return TIME_UNKNOWN;
      }

      public String getContentType() {
         return "audio/wav";
      }

      public void setRecordLocation(String locator) throws IOException, MediaException {
         if(this.recording) {
            throw new IllegalStateException("recording");
         }

         this.locator = locator;
      }

      /**
       * Capture begins whether or not the player is STARTED, and no RECORD_STARTED event is fired;
       * JSR-135 records only while the player is started and reports record events to its
       * listeners.
       */
      public void startRecord() {
         if(this.recording) {
            return;
         }

         this.samples.reset();
         this.startedAt = System.currentTimeMillis();
         this.recording = true;
         try {
            this.line = AudioSystem.getTargetDataLine(FORMAT);
            this.line.open(FORMAT);
            this.line.start();
            this.reader = new Thread(this);
            this.reader.start();
         } catch (Exception e) {
            this.line = null;
         }
      }

      public void run() {
         byte[] buffer = new byte[1600];
         while(this.recording) {
            int read = this.line.read(buffer, 0, buffer.length);
            this.samples.write(buffer, 0, read);
         }
      }

      public void stopRecord() {
         if(!this.recording) {
            return;
         }

         this.recording = false;
         if(this.line != null) {
            this.line.stop();
            this.line.close();
            try {
               this.reader.join();
            } catch (InterruptedException e) {
            }
         } else {
            int silence = (int)(System.currentTimeMillis() - this.startedAt) * 16;
            this.samples.write(new byte[silence], 0, silence);
         }
      }

      public void commit() throws IOException {
         this.stopRecord();
         FileConnection file = (FileConnection)Connector.open(this.locator, Connector.READ_WRITE);
         try {
            if(file.exists()) {
               file.truncate(0L);
            } else {
               file.create();
            }

            OutputStream out = file.openOutputStream();
            byte[] data = this.samples.toByteArray();
            out.write(Wav.header(data.length));
            out.write(data);
            out.close();
         } finally {
            file.close();
         }
      }
   }

   /** The loudspeaker: plays one WAV stream. */
   private static final class Wav extends Base implements Runnable {
      private final byte[] data;
      private final AudioFormat format;
      private final long duration;
      private long startedAt;
      private Thread playing;

      Wav(InputStream stream) throws IOException, MediaException {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         byte[] buffer = new byte[4096];
         for(int read; (read = stream.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, read);
         }

         byte[] wav = bytes.toByteArray();
         if(wav.length < 12 || !new String(wav, 0, 4, "US-ASCII").equals("RIFF") || !new String(wav, 8, 4, "US-ASCII").equals("WAVE")) {
            throw new MediaException("not a WAV stream");
         }

         AudioFormat format = null;
         byte[] data = null;
         for(int pos = 12; pos + 8 <= wav.length; ) {
            String id = new String(wav, pos, 4, "US-ASCII");
            int size = Math.min(le(wav, pos + 4, 4), wav.length - pos - 8);
            if(id.equals("fmt ")) {
               format = new AudioFormat((float)le(wav, pos + 12, 4), le(wav, pos + 22, 2), le(wav, pos + 10, 2), true, false);
            } else if(id.equals("data")) {
               data = new byte[size];
               System.arraycopy(wav, pos + 8, data, 0, size);
            }

            pos += 8 + size + (size & 1);
         }

         if(format == null || data == null) {
            throw new MediaException("not a WAV stream");
         }

         this.format = format;
         this.data = data;
         this.duration = data.length * 1000000L / Math.max(1, format.getFrameSize() * (long)format.getSampleRate());
      }

      private static int le(byte[] bytes, int pos, int count) {
         int value = 0;
         for(int i = count - 1; i >= 0; --i) {
            value = value << 8 | bytes[pos + i] & 255;
         }

         return value;
      }

      /** The 44-byte header of an 8 kHz 16-bit mono PCM WAV file with this much data. */
      static byte[] header(int length) {
         byte[] header = new byte[44];
         int[] fields = {0x46464952, 36 + length, 0x45564157, 0x20746d66, 16, 0x10001, 8000, 16000, 0x100002, 0x61746164, length};
         for(int i = 0; i < fields.length; ++i) {
            for(int b = 0; b < 4; ++b) {
               header[i * 4 + b] = (byte)(fields[i] >> b * 8);
            }
         }

         return header;
      }

      public long getMediaTime() {
         return this.state == STARTED ? Math.min(this.duration, (System.currentTimeMillis() - this.startedAt) * 1000L) : 0L;
      }

      public long getDuration() {
         return this.duration;
      }

      public String getContentType() {
         return "audio/wav";
      }

      public void start() throws MediaException {
         boolean starting = this.state != STARTED;
         super.start();
         if(starting) {
            this.startedAt = System.currentTimeMillis();
            this.playing = new Thread(this);
            this.playing.start();
         }
      }

      public void stop() throws MediaException {
         Thread playing = this.playing;
         this.playing = null;
         if(playing != null && playing != Thread.currentThread()) {
            playing.interrupt();
         }

         super.stop();
      }

      public void run() {
         Thread self = Thread.currentThread();
         try {
            SourceDataLine line = AudioSystem.getSourceDataLine(this.format);
            line.open(this.format);
            line.start();
            for(int pos = 0; pos < this.data.length && this.playing == self; pos += 4000) {
               line.write(this.data, pos, Math.min(4000, this.data.length - pos));
            }
            line.drain();
            line.close();
         } catch (Exception e) {
            try {
               Thread.sleep(this.duration / 1000L);
            } catch (InterruptedException stopped) {
            }
         }

         if(this.playing == self) {
            this.playing = null;
            this.state = PREFETCHED;
            this.fire(PlayerListener.END_OF_MEDIA, new Long(this.duration));
         }
      }
   }
}
