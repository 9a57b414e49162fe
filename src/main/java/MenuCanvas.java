/*
 * Runs a two-item menu (language choice and a promotion launcher) on its own thread. The
 * constructor shows the canvas and starts run(), which loops updateMenu, repaint and
 * serviceRepaints until running is 0 or the promotion sets a platform request, then destroys the
 * MIDlet. Key events store one action code in pressedKey, and updateMenu clears it after each
 * pass, so a press acts once. loadResource and getResourceData read a packed file of a 2-byte
 * entry count and 4-byte offsets, either caching every entry or reopening the file for each
 * request.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuCanvas extends Canvas implements Runnable {
	
	
	public static MenuCanvas instance;

	/**
	 * Holds an action code from mapKeyToAction, or 0 when no action is waiting.
	 */
	public static int pressedKey = 0;

	/**
	 * Set at the start of paint so the static drawing helpers can use it.
	 */
	public static Graphics graphics;

	public static String[] languages = { "FR" };

	public static int languageIndex = 0;


	
	public static Image backBuffer;

	
	public static boolean initialized = false;

	/**
	 * Kept so getResourceData can reopen the pack when entries were not cached.
	 */
	public static String resourcePath;

	public static int entryCount;

	/**
	 * Entry i spans offsets[i] up to offsets[i + 1], counted from the end of the header, so the
	 * last offset only closes the entry before it.
	 */
	public static int[] offsets;

	public static byte[][] data;

	private static void sleep(int duration) {
		try {
			Thread.sleep(duration);
		} catch (Exception e) {
		}

	}

	/**
	 * Loop flag for run(): the exit action (26) or a pending platform request sets it to 0.
	 */
	public static int running = 1;

	public MenuCanvas() {
		super();

		setFullScreenMode(true);
		instance = this;

		Display.getDisplay(GloftDCDL.midlet).setCurrent(this);

		new Thread(this).start();
		
		backBuffer = Image.createImage(128, 160);
	}

	// 0 = preload, 1 = main menu, 2 = in-game promotion screen
	public static int menuState = 0;

	/**
	 * 0 is the language line and 1 is LAUNCH IGP, which can be reached only when the promotion is
	 * available.
	 */
	public static int selectedItem = 0;

	public final void run() {
		try {
			if (!initialized) {
				InGamePromotion.initialize();
				initialized =true;
			}
			while (running != 0) {
				updateMenu();
				instance.repaint();
				instance.serviceRepaints();
				// Stops the loop so that destroyApp runs next.
				if (InGamePromotion.urlPlatformRequest != null) {
					running = 0;
					break;
				}

			}

			GloftDCDL.midlet.destroyApp(true);

			System.gc();
			sleep(6);

		} catch (Exception e) {
		}
	}

	private static void updateMenu() {
		switch (menuState) {
		case 0:
			// The preload state moves to the main menu on the first pass.
			menuState = 1;
			break;
		case 1:
			switch (pressedKey) {
			case 3:
			case 21:
				if (InGamePromotion.igpAvailable) {
					selectedItem++;
					// Moving down wraps the selection: 1 + 1 = 2, and 2 % 2 = 0.
					selectedItem = Math.abs(selectedItem % 2);
				}
				break;
			case 5:
			case 23:
				if (selectedItem == 0) {
					languageIndex++;
				}
				// With the one-entry table, 0 + 1 = 1 and 1 % 1 = 0, so the index stays 0.
				languageIndex %= languages.length;
				break;
			case 6:
			case 25:
				if (InGamePromotion.igpAvailable
						&& selectedItem == 1) {
					menuState = 2;
					InGamePromotion.start("Loading "
							+ languages[languageIndex]);
				}
				break;
			case 7:
			case 24:
				if (selectedItem == 0) {
					languageIndex++;
				}
				languageIndex %= languages.length;
				break;
			case 9:
			case 32:
				if (InGamePromotion.igpAvailable) {
					// In Java, -1 % 2 is -1, and Math.abs turns it into 1, so moving up from item
					// 0 wraps to item 1.
					selectedItem--;
					selectedItem = Math.abs(selectedItem % 2);
				}
				break;
			case 26:
				running = 0;
				break;
			}
			if (InGamePromotion.languageForced) {
				// Overrides the player's choice every pass while the language is forced, with the
				// table's one language.
				languageIndex = 0;
			}
			break;
		case 2:

			// Pass the key on to the promotion screen
			int handlerKey = 0;
			switch (pressedKey) {
			case 21:
				handlerKey = 21;
				break;
			case 23:
				handlerKey = 23;
				break;
			case 24:
				handlerKey = 24;
				break;
			case 25:
				handlerKey = 25;
				break;
			case 26:
				handlerKey = 26;
				break;
			case 32:
				handlerKey = 32;
				break;
			default:
				// Passes on only action 11 and the digit actions 1 to 10; any other code becomes
				// 0.
				if (pressedKey == 11) {
					handlerKey = 11;
				} else if ((pressedKey >= 1)
						&& (pressedKey <= 10)) {
					handlerKey = pressedKey;
				}
				break;
			}
			// A true result from update returns the canvas to the main menu.
			if (InGamePromotion.update(handlerKey)) {
				menuState = 1;
			}

			break;
		}
		
		pressedKey = 0;
	}

	public final void paint(Graphics g) {
		graphics = g;
		// State 0 draws nothing, because its first update pass moves on at once.
		switch (menuState) {
		case 1:
			drawMainMenu();
			break;
		case 2:
			InGamePromotion.paint(g);
			break;
		}
	}

	private static void drawMainMenu() {
		// Works on a fixed 128 x 160 area instead of the canvas size.
		graphics.setClip(0, 0, 128, 160);
		graphics.setColor(0xFFFFFF);
		graphics.fillRect(0, 0, 128, 160);
		graphics.setColor(0);
		graphics.drawString("MAIN MENU", 64, 0, Graphics.HCENTER
				| Graphics.TOP);
		if (selectedItem == 0) {
			graphics.setColor(0xFF0000);
		} else {
			graphics.setColor(0);
		}
		graphics.drawString("LANG : ", 20, 40, 0);
		graphics.drawString(languages[languageIndex], 60, 40, 0);
		if (InGamePromotion.igpAvailable) {
			if (selectedItem == 1) {
				graphics.setColor(0xFF0000);
			} else {
				graphics.setColor(0);
			}
			graphics.drawString("LAUNCH IGP", 20, 80, 0);
		}
		drawSoftKeys("EXIT", "SELECT");
	}

	/**
	 * The first argument is drawn at the bottom right and the second at the bottom left, so
	 * drawMainMenu puts EXIT at the right and SELECT at the left.
	 */
	private static void drawSoftKeys(String right, String left) {
				graphics.setColor(0);
		graphics.drawString(left, 1, 159, Graphics.BOTTOM
				| Graphics.LEFT);
		graphics.drawString(right, 127, 159, Graphics.BOTTOM
				| Graphics.RIGHT);

	}

	public final void keyPressed(int key) {
		pressedKey = mapKeyToAction(key);
	}

	public final void keyReleased(int key) {
		int k = mapKeyToAction(key);
		// Clears the action only if it is the released key's, so a different key pressed since then
		// survives.
		if (pressedKey == k)
			pressedKey = 0;
	}

	/**
	 * The digit keys '0' to '9' (key codes 48 to 57) become actions 1 to 10, '*' and '#' become
	 * 11, and the negative codes become the action numbers that updateMenu handles. Any other key
	 * gives 0.
	 */
	private static int mapKeyToAction(int key) {
		switch (key) {
		case -7:
			return 26;
		case -6:
			return 25;
		case -5:
			return 25;
		case -4:
			return 24;
		case -3:
			return 23;
		case -2:
			return 32;
		case -1:
			return 21;
		case 35:
		case 42:
			return 11;
		case 48:
			return 1;
		case 49:
			return 2;
		case 50:
			return 3;
		case 51:
			return 4;
		case 52:
			return 5;
		case 53:
			return 6;
		case 54:
			return 7;
		case 55:
			return 8;
		case 56:
			return 9;
		case 57:
			return 10;
		}
		return 0;
	}

	/**
	 * Drops any pack already loaded, then reads the header. It returns false on any exception; a
	 * missing resource gives a null stream, which ends up in the catch.
	 */
	public static boolean loadResource(String resQuery, boolean mustKeepData) {
		unloadResource();
		resourcePath = resQuery;
		try {
			System.gc();
			InputStream is = "a".getClass().getResourceAsStream(resQuery);

			System.gc();

			// Header: 16-bit entry count, then one 32-bit offset per entry (little endian)
			entryCount = is.read() & 0xFF;
			// For example, the bytes 0x03 and 0x00 give an entryCount of 3.
			entryCount += (is.read() & 0xFF) << 8;

			offsets = new int[entryCount];

			for (int i = 0; i < entryCount; i++) {
				offsets[i] = is.read() & 0xFF;
				offsets[i] += (is.read() & 0xFF) << 8;
				offsets[i] += (is.read() & 0xFF) << 16;
				offsets[i] += (is.read() & 0xFF) << 24;
			}

			if (mustKeepData) {
				data = new byte[entryCount][];
				// Runs entryCount - 1 times because the last offset only marks where the previous
				// entry ends; the entries are read one after another from the stream.
				for (int i = 0; i < entryCount - 1; i++) {
					int len = offsets[i + 1] - offsets[i];
					// Empty entries stay null and read no bytes, so the stream stays lined up with
					// the next entry.
					if (len > 0) {
						data[i] = new byte[len];
						is.read(data[i]);
					}
				}
			}
			is.close();
			System.gc();
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	public static void unloadResource() {
		resourcePath = null;
		offsets = null;

		data = null;
		entryCount = 0;
		System.gc();
	}
	
	public static byte[] getResourceData(int index, boolean mustCopy) {

		// Valid indices run from 0 to entryCount - 2, and an empty entry returns null.
		if ((index < 0) || (index >= entryCount - 1)) {
			return null;
		}
		int len = offsets[index + 1] - offsets[index];
		if (len == 0) {
			return null;
		}

		if (data != null) {
			if (mustCopy) {
				byte[] resData = new byte[len];
				System.arraycopy(data[index], 0, resData, 0, len);
				return resData;
			}
			// Without mustCopy, the caller gets the cached array itself, so any change to it
			// alters the cache.
			return data[index];
		} else {
			byte[] resData = null;
			try {
				InputStream is = "a".getClass().getResourceAsStream(resourcePath);

				// Skips the header and then the entry's offset: with 3 entries and offsets[1] =
				// 10, toSkip is 2 + 12 + 10 = 24.
				int toSkip = 2 + 4 * entryCount + offsets[index];
				is.skip(toSkip);

				resData = new byte[len];
				is.read(resData);
				is.close();

			} catch (Exception ex) {
			}

			System.gc();
			return resData;
		}
	}

}
