/*
 * Records audio into a timestamped file on the file system and plays the latest recording back,
 * driven by the commands of a form screen. startApp builds the screen and recorder once, and
 * commandAction then dispatches on command labels. Recording sets filePath, which playback later
 * reads, so playback always opens the most recent recording of this session. startPlayback holds a
 * connection, stream and player in fields, and stopPlayback releases them, both on user request
 * and from playerUpdate at end of media.
 */
package com.velvavan.media;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;

import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import lib.Connector;
import lib.Display;
import lib.MIDlet;

import unnamed.AudioRecorder;
import unnamed.RecorderForm;

/***
 * RecordApplication sample class which extends Midlet
 */
public class RecordApplication extends MIDlet implements CommandListener, PlayerListener {

	private RecorderForm screen;
	public AudioRecorder recorder = null;
	private Player player;
	private String filePath;
	private FileConnection fileConnection;
	private InputStream inputStream;
	private String rootUrl;
	/**
	 * Set by pauseApp so that startApp after a resume skips initialize; only the first start
	 * builds the screen and recorder.
	 */
	private boolean paused = false;

	public RecordApplication() {
		super();
	}

	/**
	 * The fields are zero-padded to two digits, so January 5 2024 10:03:07 gives
	 * "Recording_20240105100307.amr" and different seconds give different names.
	 */
	private static String createFileName() {
		StringBuffer sb = new StringBuffer("Recording_");
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date());
		sb.append(calendar.get(Calendar.YEAR))
			.append(twoDigits(calendar.get(Calendar.MONTH) + 1))
			.append(twoDigits(calendar.get(Calendar.DAY_OF_MONTH)))
			.append(twoDigits(calendar.get(Calendar.HOUR_OF_DAY)))
			.append(twoDigits(calendar.get(Calendar.MINUTE)))
			.append(twoDigits(calendar.get(Calendar.SECOND)))
			.append(".amr");

		return sb.toString();
	}

	private static String twoDigits(int value) {
		return value < 10 ? "0" + value : String.valueOf(value);
	}

	private static String findRootUrl() {
		Enumeration roots = FileSystemRegistry.listRoots();
		String root = null;
		while (roots.hasMoreElements()) {
			root = (String)roots.nextElement();
		}
		return new StringBuffer("file:///").append(root).toString();
	}

	private boolean initialize() {
		try {
			screen = new RecorderForm(this);
			Display.getDisplay(this).setCurrent(screen);
			screen.setCommandListener(this);
			recorder = new AudioRecorder(this);

			rootUrl = findRootUrl();
		} catch (Exception e) {
			// On any setup failure the message replaces the path text and the record command is
			// removed, so recording cannot start without a recorder or root URL.
			screen.setPathText(e.getMessage());
			screen.removeRecordCommand();
			return false;
		}
		return true;
	}

	public void commandAction(Command c, Displayable d) {
		if (d == screen) {
			if (c.getCommandType() == Command.EXIT) {
				// An active recording is stopped, so it gets saved before the application quits.
				if (recorder != null && recorder.state.equals("Recording")) {
					screen.saving();
					recorder.stop();
				}

				if (player != null) {
					stopPlayback();
					player.close();
				}

				screen.stopping();
				exit();
				return;
			}

			// Record button pressed
			if (c.getLabel().equals("Запись")) {
				filePath = new StringBuffer().append(rootUrl).append(createFileName()).toString();
				// The screen switches to its recording state only when the recorder reports a
				// successful start.
				if (recorder.start(filePath)) {
					screen.startRecording();
				}
			} else if (c.getLabel().equals("Стоп")) {
				// Stop button Pressed
				screen.saving();
				recorder.stop();
				screen.showStopped();
			} else if (c.getLabel().equals("Воспр")) {
				// Play Button Pressed
				if (startPlayback()) {
					screen.showPlaying();
				}
			} else if (c.getLabel().equals("Остановка")) {
				// Stop Playback pressed
				screen.showStoppedPlayback();
				stopPlayback();
			}
		}
	}

	/**
	 * Each resource is closed in its own try block, so a failing player still lets the stream and
	 * connection close. The fields keep their references after closing.
	 */
	private void stopPlayback() {
		if (player != null) {
			try {
				player.stop();
				player.close();
			} catch (Exception e) {
				showError(e.getMessage());
			}
		}

		if (inputStream != null) {
			try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (fileConnection != null) {
			try {
				fileConnection.close();
			} catch (IOException e) {
				showError(e.getMessage());
			}
		}
	}

	private boolean startPlayback() {
		try {
			// Any earlier player is closed before a new one is opened on the same filePath.
			if (player != null) {
				player.close();
			}
			fileConnection = (FileConnection) Connector.open(filePath);
			inputStream = fileConnection.openInputStream();
			player = Manager.createPlayer(inputStream, "audio/wav");
			player.prefetch();
			// Registering this listener lets playerUpdate release resources when playback reaches
			// the end.
			player.addPlayerListener(this);
			player.start();
			return true;
		} catch (IOException e) {
			stopPlayback();
			showError(e.getMessage());
		} catch (Exception e) {
			stopPlayback();
			showError(e.getMessage());
		}
		return false;
	}

	public final void exit() {
		Display.getDisplay(this).setCurrent(null);
		destroyApp(true);
		notifyDestroyed();
	}

	public void startApp() {
		// A paused flag that is still false means a first start, so the screen and recorder are
		// built here. Resumes only clear the flag.
		if (!paused) {
			initialize();			
		}
		paused = false;
	}

	public void pauseApp() {
		paused = true;
	}

	public void destroyApp(boolean unconditional) {
	}

	public final void showError(String message) {
		screen.setPathText(message);
	}

  public void playerUpdate(Player player, String event, Object eventData) {
    // At end of media the same cleanup as the stop command runs, and the screen returns to its
    // stopped-playback state.
    if (PlayerListener.END_OF_MEDIA == event) {
      stopPlayback();
      screen.showStoppedPlayback();
    }
  }
}
