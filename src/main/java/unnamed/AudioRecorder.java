/*
 * Records microphone audio into a file chosen by path, using one capture Player and its
 * RecordControl created at construction. start() creates the file, points the RecordControl at it
 * and spawns a thread running run(), which starts the player and recording and then waits on this
 * object's monitor. stop() sets stopRequested and notifies, joins that thread, then stops and
 * commits the recording before stopping the player. The state string is written by both the
 * caller's thread and the recording thread, and failures are passed to the application's
 * showError.
 */
package unnamed;

import com.velvavan.media.RecordApplication;

import java.io.IOException;

import javax.microedition.io.file.FileConnection;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.RecordControl;

import lib.Connector;

public final class AudioRecorder implements Runnable {

	/**
	 * Holds "Stopped" or "Recording"; stop() only finishes a recording when it reads "Recording".
	 */
	public String state;
	
	private Thread recordingThread;
	private Player player;
	private RecordControl recordControl;
	private RecordApplication application;
	/* Set by stop(), so a stop that comes before run() waits is not lost */
	private boolean stopRequested;
	

	/**
	 * Realizes the capture player once, so the same player and RecordControl serve every
	 * start/stop cycle.
	 */
	public AudioRecorder(RecordApplication app) throws IOException,
                                                           MediaException {
		this.state = "Stopped";
		this.application = app;
		this.player = Manager.createPlayer("capture://audio");
		this.player.realize();
		this.recordControl = (RecordControl)this.player.getControl("RecordControl");
	}

	/**
	 * Returns false without starting a thread when prepareFile fails; the error has already been
	 * shown to the user.
	 */
	public final boolean start(String path) {
		if (prepareFile(path)) {
			this.stopRequested = false;
			this.recordingThread = new Thread(this);
			this.recordingThread.start();
			this.state = "Recording";
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The file is created and its connection closed before the path is handed to the RecordControl
	 * as the record location; any IO or media failure is reported with the path and yields false.
	 */
	private boolean prepareFile(String path) {
		try {
			FileConnection file = (FileConnection) Connector.open(path);
			try {
				file.create();
			} finally {
				file.close();
			}
			this.recordControl.setRecordLocation(path);
			return true;
		} catch (MediaException e) {
			this.application.showError(path + ": " + e.getMessage());
		} catch (IOException e) {
			this.application.showError(path + ": " + e.getMessage());
		}
		return false;
	}

	/**
	 * The join comes first so the recording thread has left its wait before stopRecord and commit
	 * finish the file; if not recording, only the state is reset.
	 */
	public final void stop() {
		if (this.state.equals("Recording")) {
			synchronized (this) {
				this.stopRequested = true;
				this.notifyAll();
			}
			try {
				this.recordingThread.join();
				this.recordControl.stopRecord();
				this.recordControl.commit();
				this.player.stop();
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (IOException e) {
				this.application.showError(e.getMessage());
			} catch (MediaException e) {
				this.application.showError(e.getMessage());
			}
		}
		this.state = "Stopped";
	}

	public final void run() {
		try {
			this.player.start();
			this.recordControl.startRecord();
			// Same value start() has already set on the caller's thread.
			this.state = "Recording";
			// Keep recording until stop() wakes this thread
			synchronized (this) {
				try {
					while (!this.stopRequested) {
						this.wait();
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			this.state = "Stopped";
		} catch (MediaException e) {
			this.application.showError(e.getMessage());
		}
	}

}
