package com.zalvafen.ui;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import lib.Canvas;
import lib.Display;

/**
 * Creates a simple splash screen.
 */
public final class SplashCanvas extends Canvas {

	/* Reference to the Display object */
	private Display display;

	/**
	 * Image used to design the splash screen. If it cannot be found, only the
	 * background color is shown.
	 */
	private Image splashImage;
	/* The next screen to be shown once the splash is dismissed. */
	private Displayable nextScreen;
	/* The timer to dismiss the splash screen and show next */
	private Timer timer = new Timer();
	/* Path to the splash image in the resources */
	public String imagePath = "/res/splash.png";
	/* Time in milliseconds before showing next */
	public int delayMillis = 2500;
	/* Whether a key press also dismisses the splash */
	public boolean dismissOnKey = false;
	/* Background color */
	public int backgroundColor = 0x00ffffff;
	/* Text color */
	public int textColor = 0x00000000;
	/* Text on the top */
	public String[] topLines = new String[0];
	/* Text on the bottom */
	public String[] bottomLines = new String[0];

	/**
	 * Creates a new splash screen.
	 * 
	 * @param display
	 *            The display object.
	 * @param next
	 *            The next screen to be shown.
	 */
	public SplashCanvas(Display display, Displayable next) {
		// Full-screen mode is set before the first paint, so the splash covers the whole display
		// and the bottom lines are laid out from the full height.
		super();
		setFullScreenMode(true);
		this.display = display;
		this.nextScreen = next;
	}

	/**
	 * Shows the splash screen.
	 */
	public final void show() {

		// load the image
		try {
			// A missing or unreadable image is not fatal; with a null image, onPaint draws only the
			// background and the text.
			splashImage = Image.createImage(imagePath);
		} catch (Exception e) {
			splashImage = null;
		}
		// set me as the current displayable
		display.setCurrent(this);
		// schedule a timeout
		timer.scheduleAtFixedRate(new TimerTask() {
			public final void run() {
				dismiss();
			}

		}, delayMillis, Integer.MAX_VALUE);
	}

	protected final void onPaint(Graphics g) {
		// paint the canvas
		g.setColor(backgroundColor);
		g.fillRect(0, 0, getWidth(), getHeight());

		if (splashImage != null) {
			g.drawImage(splashImage, getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
		}

		g.setColor(textColor);
		// This starts one font height above zero so that the pre-increment in the loop draws the
		// first top line at y = 0; with a height of 16, lines land at 0, 16, 32.
		int position = -g.getFont().getHeight();
		for (int i = 0; i < topLines.length; i++) {
			// Anchor 0 is the platform's top-left, so x centers the string by hand: (width -
			// stringWidth) / 2.
			g.drawString(topLines[i], (getWidth() - g.getFont().stringWidth(topLines[i])) / 2, position += g.getFont().getHeight(),
					0);
		}
		// Bottom lines are drawn from the last one upward, each placed one font height above the
		// previous, so the last line ends at the bottom edge.
		position = getHeight();
		for (int i = bottomLines.length - 1; i > -1; i--) {
			g.drawString(bottomLines[i], (getWidth() - g.getFont().stringWidth(bottomLines[i])) / 2,
					position -= g.getFont().getHeight(), 0);
		}
	}

	/**
	 * This can run on the timer thread or the key thread; cancelling first keeps the timer from
	 * firing again after the switch.
	 */
	protected final void dismiss() {
		timer.cancel();
		display.setCurrent(nextScreen);
	}

	protected final void onKeyReleased(int keyCode) {
		if (dismissOnKey)
			dismiss();
	}
}
