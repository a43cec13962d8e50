/*
 * Displays the recorder's screen: a status gauge, a path field and commands that the state methods
 * swap as recording or playback starts and stops. The application calls these methods on each
 * transition. startRecording launches a Ticker on its own thread, which rewrites the title with
 * the elapsed time once a second. stopping and saving clear the ticker's running flag, so its loop
 * exits after its current sleep and the title keeps the last time shown.
 */
package unnamed;

import com.velvavan.media.RecordApplication;

import java.util.Date;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.TextField;

import lib.Form;

public final class RecorderForm extends Form {

	private TextField pathField;
	private Command exitCommand;
	private Command recordCommand;
	private Command stopCommand;
	private Command playCommand;
	private Command stopPlayCommand;
	private Gauge statusGauge;
	/**
	 * Shared with the ticker thread; its volatile running flag is how this form stops that thread.
	 */
	public Ticker timer;

	/**
	 * Only reached through this(...) from the public constructor.
	 */
	private RecorderForm(String title) {
		super(title);
	}

	public final void updateTitle(String time) {
		this.setTitle("Sound Recorder[" + time + "]");
	}

	public RecorderForm(RecordApplication app) {
		this("Sound Recorder");
		this.pathField = new TextField("", "", 100, TextField.ANY);
		this.exitCommand = new Command("Выход", Command.EXIT, 1);
		this.recordCommand = new Command("Запись", Command.SCREEN, 1);
		this.stopCommand = new Command("Стоп", Command.SCREEN, 1);
		this.playCommand = new Command("Воспр", Command.SCREEN, 1);
		this.stopPlayCommand = new Command("Остановка", Command.SCREEN, 1);
		// Indefinite gauge: continuous running while recording or playing, continuous idle otherwise.
		this.statusGauge = new Gauge("Stopped", false, Gauge.INDEFINITE, Gauge.CONTINUOUS_IDLE);
		this.addCommand(this.exitCommand);
		this.addCommand(this.recordCommand);
		this.append(this.statusGauge);
		this.append(this.pathField);
		this.timer = new Ticker();
	}

	public final void setPathText(String path) {
		this.pathField.setString(path);
	}

	/**
	 * Swaps record and play for stop, and stamps a new start time before starting a fresh ticker
	 * thread for this recording.
	 */
	public final void startRecording() {
		this.statusGauge.setLabel("Recording");
		this.removeCommand(this.recordCommand);
		this.removeCommand(this.playCommand);
		this.addCommand(this.stopCommand);
		this.statusGauge.setValue(Gauge.CONTINUOUS_RUNNING);
		this.timer.startTime = new Date().getTime();
		this.timer.running = true;
		new Thread(this.timer).start();
	}

	/**
	 * Clearing running ends the ticker within about a second; stopping and saving differ only in
	 * the label they show.
	 */
	public final void stopping() {
		this.statusGauge.setLabel("Stopping");
		this.timer.running = false;
	}

	/**
	 * Unlike showStoppedPlayback, this removes the recording stop command.
	 */
	public final void showStopped() {
		this.statusGauge.setLabel("Stopped");
		this.removeCommand(this.stopCommand);
		this.addCommand(this.recordCommand);
		this.addCommand(this.playCommand);
		this.statusGauge.setValue(Gauge.CONTINUOUS_IDLE);
	}

	public final void saving() {
		this.statusGauge.setLabel("Saving");
		this.timer.running = false;
	}

	public final void showPlaying() {
		this.statusGauge.setLabel("Playing");
		this.removeCommand(this.recordCommand);
		this.removeCommand(this.playCommand);
		this.addCommand(this.stopPlayCommand);
		this.statusGauge.setValue(Gauge.CONTINUOUS_RUNNING);
	}

	/**
	 * Removes the playback stop command and restores record and play.
	 */
	public final void showStoppedPlayback() {
		this.statusGauge.setLabel("Stopped");
		this.removeCommand(this.stopPlayCommand);
		this.addCommand(this.recordCommand);
		this.addCommand(this.playCommand);
		this.statusGauge.setValue(Gauge.CONTINUOUS_IDLE);
	}

	public final void removeRecordCommand() {
		this.removeCommand(this.recordCommand);
	}

	// Shows the elapsed time in the form title once a second while running
	public class Ticker implements Runnable {

		public long startTime = 0L;
		public volatile boolean running = false;

		public final void run() {
			while (this.running) {
				// Elapsed milliseconds since startRecording; e.g. 125000 ms becomes 125 s, giving
				// min 2 and sec 5 and the title "Sound Recorder[2:5]", with no zero padding.
				int time = (int)(new Date().getTime() - this.startTime);
				int min = (time /= 1000) / 60;
				int sec = time % 60;
				RecorderForm.this.updateTitle(min + ":" + sec);
				try {
					Thread.sleep(1000L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// Leaves the flag false whichever way the loop ended.
			this.running = false;
		}

	}

}
