import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletThread;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.device.ui.EventDispatcher;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

/**
 * Runs a MIDlet inside MicroEmulator 2.0.4 with no window, in the test JVM.
 *
 * Each start() loads the MIDlet's classes afresh through MicroEmulator's MIDlet class loader
 * (which rewrites Class.getResourceAsStream, Thread and Timer as on a phone), so the game's
 * statics start from their initial values each time. The test's own view of a game class
 * (GameScreen.currentState written in a test) is a different class: read and write the
 * running game's statics with get/getInt/set.
 */
public class MidletHarness {

	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	/** Exceptions thrown in the MIDlet's threads or logged as errors by the emulator since the last start(). */
	public static final List<Throwable> errors = new CopyOnWriteArrayList<Throwable>();

	/** -Dharness.log=true prints everything the emulator logs, the MIDlet's System.out included. */
	private static final boolean VERBOSE = Boolean.getBoolean("harness.log");

	static {
		// The emulator logs at every class load; keep only errors and exceptions that end a thread.
		Logger.removeAllAppenders();
		Logger.addAppender(new LoggerAppender() {
			public void append(LoggingEvent event) {
				Throwable t = event.getThrowable();
				if (VERBOSE && t == null) {
					System.out.println(event.getMessage());
				}
				if (t instanceof ThreadDeath || (t == null && event.getLevel() < LoggingEvent.ERROR)) {
					return;
				}
				error(t != null ? t : new RuntimeException(event.getMessage()));
			}
		});
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread thread, Throwable t) {
				if (!(t instanceof ThreadDeath)) {
					error(t);
				}
			}
		});
	}

	private static void error(Throwable t) {
		errors.add(t);
		System.err.println("[midlet error]");
		t.printStackTrace();
	}

	private final String midletClass;
	private final Map<String, String> properties = new HashMap<String, String>();
	private int width = 128, height = 160;
	private EmulatorContext context;
	private RecordStoreManager records;
	private MIDlet midlet;
	private ClassLoader loader;
	private Set<Thread> threadsBefore;
	private volatile boolean destroyed;
	private volatile String platformRequest;
	/**
	 * While true, a daemon thread keeps GameScreen.lastMillis current, so that a stall of a busy test
	 * machine is not taken for an incoming call (the frame loop pauses after a 750 ms gap).
	 */
	public volatile boolean holdFrameClock = true;

	public MidletHarness() {
		this("GloftDCDL");
	}

	public MidletHarness(String midletClass) {
		this.midletClass = midletClass;
	}

	/** Sets a suite property (JAD/manifest attribute) that MIDlet.getAppProperty returns; call before start(). */
	public MidletHarness property(String key, String value) {
		properties.put(key, value);
		return this;
	}

	/** Screen size of the emulated device (default 128x160); call before start(). */
	public MidletHarness screen(int w, int h) {
		width = w;
		height = h;
		return this;
	}

	/** Starts a fresh copy of the MIDlet (startApp has run when this returns). */
	public MidletHarness start() {
		if (midlet != null) {
			stop();
		}
		destroyed = false;
		errors.clear();
		platformRequest = null;
		threadsBefore = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		context = new EmulatorContext() {
			private final DisplayComponent displayComponent = new NoUiDisplayComponent();
			private final InputMethod inputMethod = new J2SEInputMethod();
			private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			private final FontManager fontManager = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() {
				return displayComponent;
			}

			public InputMethod getDeviceInputMethod() {
				return inputMethod;
			}

			public DeviceDisplay getDeviceDisplay() {
				return deviceDisplay;
			}

			public FontManager getDeviceFontManager() {
				return fontManager;
			}

			public InputStream getResourceAsStream(String name) {
				return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
			}

			public boolean platformRequest(String url) {
				platformRequest = url;
				return false;
			}
		};
		Common emulator = new Common(context) {
			public String getAppProperty(String key) {
				String value = properties.get(key);
				return value != null ? value : super.getAppProperty(key);
			}

			public void notifyDestroyed(MIDletContext midletContext) {
				destroyed = true;
				notifyImplementationMIDletDestroyed();
			}

			protected void startLauncher(MIDletContext midletContext) {
				// no launcher menu after the MIDlet ends
			}
		};
		DeviceEntry device = new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false);
		emulator.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--resizableDevice", "" + width,
				"" + height, midletClass)), device, J2SEDevice.class);
		// RMS lives in memory: kept across start() of this harness, empty in a new one
		if (records == null) {
			records = emulator.getRecordStoreManager();
		} else {
			emulator.setRecordStoreManager(records);
		}
		emulator.initMIDlet(true);
		midlet = MIDletBridge.getCurrentMIDlet();
		if (midlet == null || !midlet.getClass().getName().equals(midletClass)) {
			throw new IllegalStateException("MIDlet " + midletClass + " did not start: " + errors);
		}
		loader = midlet.getClass().getClassLoader();
		holdFrameClock();
		return this;
	}

	/** Ended by stop(), as the MIDlet's own threads are. */
	private void holdFrameClock() {
		Thread clock = new Thread("FrameClock") {
			public void run() {
				try {
					Field lastMillis = field("GameScreen", "lastMillis");
					while (true) {
						// held from the frame loop's first pass on (it starts at -1)
						if (holdFrameClock && lastMillis.getLong(null) > 0) {
							lastMillis.setLong(null, System.currentTimeMillis());
						}
						Thread.sleep(10);
					}
				} catch (Exception e) {
					// no game screen, or the harness stopped
				}
			}
		};
		clock.setDaemon(true);
		clock.start();
	}

	/** Destroys the MIDlet (destroyApp(true)) and ends the threads it started. */
	public void stop() {
		if (midlet == null) {
			return;
		}
		MIDletContext context = MIDletBridge.getMIDletContext(midlet);
		try {
			if (!destroyed) {
				MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
			}
		} catch (Exception e) {
			// the MIDlet is ended below all the same
		}
		if (context != null) {
			MIDletBridge.destroyMIDletContext(context);
		}
		midlet = null;
		List<Thread> started = new ArrayList<Thread>();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			String name = t.getName();
			if (!threadsBefore.contains(t) && t != Thread.currentThread() && (t instanceof MIDletThread
					|| name.equals(EventDispatcher.EVENT_DISPATCHER_NAME) || name.startsWith("Timer-")
					|| name.equals("InputMethodThread") || name.equals("InputKeyReleasedDelayTimer") || name.equals("FrameClock"))) {
				started.add(t);
				t.interrupt();
			}
		}
		stopThreads(started);
	}

	@SuppressWarnings("deprecation")
	private static void stopThreads(List<Thread> threads) {
		try {
			long end = System.currentTimeMillis() + 100;
			for (Thread t : threads) {
				t.join(Math.max(1, end - System.currentTimeMillis()));
				if (t.isAlive()) {
					t.stop(); // game loops ignore interrupts; Thread.stop works up to JDK 19
				}
			}
		} catch (Throwable e) {
			// left running
		}
	}

	public MIDlet midlet() {
		return midlet;
	}

	private DisplayAccess display() {
		MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);
		return access == null ? null : access.getDisplayAccess();
	}

	/** The Displayable the MIDlet shows now, or null. */
	public Displayable current() {
		DisplayAccess display = display();
		return display == null ? null : display.getCurrent();
	}

	/**
	 * Presses a key as a player does: holds it until the game's frame loop has taken the press
	 * (GameScreen.keyPressedFlag falls), releases it, then waits until the key lock (keyDelay) is
	 * over, so that the next press is not dropped.
	 */
	public void press(int keyCode) {
		DisplayAccess display = display();
		waitFor(() -> getInt("GameScreen", "keyDelay") <= 0, 3000);
		display.keyPressed(keyCode);
		sync();
		waitFor(() -> !(Boolean) get("GameScreen", "keyPressedFlag"), 3000);
		display.keyReleased(keyCode);
		sync();
		waitFor(() -> getInt("GameScreen", "keyDelay") <= 0, 3000);
	}

	/**
	 * Waits until the MIDlet's event queue has handled everything put in it so far. An exception in
	 * keyPressed or paint ends MicroEmulator's event thread, and then this throws.
	 */
	public void sync() {
		final CountDownLatch done = new CountDownLatch(1);
		display().getDisplay().callSerially(new Runnable() {
			public void run() {
				done.countDown();
			}
		});
		try {
			if (!done.await(5, TimeUnit.SECONDS)) {
				throw new IllegalStateException("event queue stuck: " + errors);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Polls the condition every 10 ms; true once it holds, false after ms milliseconds. */
	public boolean waitFor(BooleanSupplier condition, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (true) {
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	/** True once the MIDlet called notifyDestroyed. */
	public boolean destroyed() {
		return destroyed;
	}

	/** The URL of the last MIDlet.platformRequest, or null. */
	public String platformRequest() {
		return platformRequest;
	}

	/** The last started MIDlet's copy of a class (loaded by the MIDlet class loader); usable after stop(). */
	public Class<?> gameClass(String name) {
		try {
			return Class.forName(name, false, loader);
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException(name, e);
		}
	}

	private Field field(String className, String name) throws NoSuchFieldException {
		Field f = gameClass(className).getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** The object an instance member is read on: null for a static one, else the Displayable shown now. */
	private Object receiver(int modifiers) {
		return Modifier.isStatic(modifiers) ? null : current();
	}

	/** A field of the running game, e.g. get("GameScreen", "currentState"); an instance field of the Displayable shown now. */
	public Object get(String className, String name) {
		try {
			Field f = field(className, name);
			return f.get(receiver(f.getModifiers()));
		} catch (Exception e) {
			throw new IllegalArgumentException(className + "." + name, e);
		}
	}

	public int getInt(String className, String name) {
		return ((Number) get(className, name)).intValue();
	}

	public void set(String className, String name, Object value) {
		try {
			Field f = field(className, name);
			f.set(receiver(f.getModifiers()), value);
		} catch (Exception e) {
			throw new IllegalArgumentException(className + "." + name, e);
		}
	}

	/**
	 * Calls a method of the running game, an instance method on the Displayable shown now (through a
	 * method handle: plain reflective calls stop working after about 15 under the MIDlet class loader).
	 */
	public Object call(String className, String name, Object... args) {
		for (Method m : gameClass(className).getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				try {
					m.setAccessible(true);
					MethodHandle mh = MethodHandles.lookup().unreflect(m);
					return Modifier.isStatic(m.getModifiers()) ? mh.invokeWithArguments(args) : mh.bindTo(current()).invokeWithArguments(args);
				} catch (Throwable e) {
					throw new IllegalStateException(name, e);
				}
			}
		}
		throw new IllegalArgumentException(name);
	}

	/** The last frame painted (full screen), or null before the first paint. */
	public BufferedImage screenshot() {
		J2SEMutableImage image = (J2SEMutableImage) context.getDisplayComponent().getDisplayImage();
		return image == null ? null : (BufferedImage) image.getImage();
	}
}
