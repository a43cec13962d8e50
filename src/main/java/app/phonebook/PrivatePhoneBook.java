/*
 * Runs the application lifecycle. The first start shows a splash screen leading to a password
 * prompt, and the entered password names the record store that the phone book canvas loads.
 * Pausing remembers the current screen so resuming shows it again. Quitting goes through
 * destroyApp, which saves the contacts first. The static images are shared with the canvas for
 * drawing rows.
 */
package app.phonebook;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import lib.Display;
import lib.MIDlet;
import com.zalvafen.ui.InputForm;
import com.zalvafen.ui.ResultListener;
import com.zalvafen.ui.SplashCanvas;

public class PrivatePhoneBook extends MIDlet implements ResultListener
{

	public Display display = null;
	private Displayable pausedScreen = null;
	private PhoneBookCanvas phoneBookCanvas = new PhoneBookCanvas(this);

	public static Image typeImage;
	public static Sprite typeSprite;
	public static Image manImage;

	static
	{
		// Registers id 0 so Static can dispatch cinitclones and clears to this class.
		Static.regClass(0);
		cinitclone();
	}

	public PrivatePhoneBook()
	{
		this.display = Display.getDisplay(this);
		try
		{
			this.typeImage = Image.createImage("/type.png");
			this.typeSprite = new Sprite(this.typeImage, 16, 16);
			this.manImage = Image.createImage("/man.png");
		}
		catch (Exception e)
		{
		}
	}

	public final void startApp()
	{
		if (this.pausedScreen == null)
		{
			SplashCanvas splash = new SplashCanvas(this.display, new InputForm(0, this.display, this, "Password", "", 66, true));
			splash.dismissOnKey = true;
			splash.delayMillis = 2500;
			splash.imagePath = "/splash.png";
			splash.topLines = new String[]
			{
				"Private Phone Book",
				"Версия 2.0"
			};
			splash.bottomLines = new String[]
			{
				"Северодвинск, 2005"
			};
			splash.show();
		}
		else
		{
			this.display.setCurrent(this.pausedScreen);
		}
	}

	public final void pauseApp()
	{
		this.pausedScreen = this.display.getCurrent();
	}

	public final void destroyApp(boolean unconditional)
	{
		this.phoneBookCanvas.saveToStore();
		this.display.setCurrent(null);
	}

	public final void quit()
	{
		destroyApp(false);
		notifyDestroyed();
	}

	public final void callNumber(String number)
	{
		String url = "tel:" + number;
		try
		{
			System.out.println("try platformRequest: " + url);
			// A failure of the tel: request is only printed.
			platformRequest(url);
		}
		catch (Exception ex)
		{
			System.out.println("platformRequest fail: " + ex.getMessage());
		}
	}

	public final void onResult(int dialogID, int status, String text)
	{
		if (status == 1)
		{
			// An empty password is replaced by a fixed string so the record store name is never
			// empty.
			if (text.equals(""))
			{
				text += "passwordisnull";
			}
			this.phoneBookCanvas.password = text;
			this.phoneBookCanvas.loadFromStore();
			this.display.setCurrent(this.phoneBookCanvas);
		}
		else if (status == 2)
		{
			this.quit();
		}
	}

	public static void cinitclone() 
	{
	}

	public static void clears() 
	{
		typeImage = null;
		typeSprite = null;
		manImage = null;
	}
}
