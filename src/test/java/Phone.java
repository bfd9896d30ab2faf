import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Test helper: runs the MIDlet Gamelet off-screen in MicroEmulator as the phone host would, presses
 * its keys and reads its state. The MIDlet's classes live in MicroEmulator's own class loader, so
 * they are reached by reflection.
 */
public class Phone {
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, LEFT = -3, RIGHT = -4, UP = -1, DOWN = -2;

	/**
	 * Starts the MIDlet with a fresh record store in memory, or with "--rms", "file" the host's file
	 * store under user.home, which lasts from one start to the next.
	 */
	static void start(String... hostOptions) {
		final MIDlet before = game;
		String[] args = new String[hostOptions.length + 4];
		System.arraycopy(hostOptions, 0, args, 0, hostOptions.length);
		args[hostOptions.length] = "--quiet";
		args[hostOptions.length + 1] = "--appclasspath";
		args[hostOptions.length + 2] = "target/classes";
		args[hostOptions.length + 3] = "Gamelet";
		Headless.main(args);
		waitFor("the MIDlet to start", new Check() {
			public boolean ok() {
				MIDlet m = MIDletBridge.getCurrentMIDlet();
				if (m != null && m != before && m.getClass().getName().equals("Gamelet")) {
					game = m;
				}
				return game != before && access().getDisplayAccess() != null
						&& access().getDisplayAccess().getCurrent() != null;
			}
		});
	}

	static MIDlet game;

	/** True once no game loop (GameCanvas.run) runs any more, as when the game ends itself. */
	static boolean ended() {
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement frame : stack) {
				if (frame.getClassName().equals("GameCanvas") && frame.getMethodName().equals("run")) {
					return false;
				}
			}
		}
		return true;
	}

	/** Starts the MIDlet, answers the sound question with the given key and goes on to the menu. */
	static void startToMenu(int soundAnswer, String... hostOptions) {
		start(hostOptions);
		press(soundAnswer);
		waitForMode(0);
		press(FIRE);
		waitForMode(2);
	}

	/** Moves the main menu to item and opens it. */
	static void openMenuItem(int item) {
		while ((Integer) get(screenObject(), "menuChoice") != item) {
			waitForMenuReady();
			press(RIGHT);
		}
		waitForMenuReady();
		press(FIRE);
	}

	static void waitForMenuReady() {
		waitFor("the menu's animation", new Check() {
			public boolean ok() {
				return (Integer) get("ModeScreen", "frameCounter") >= 5;
			}
		});
	}

	/** Ends the running MIDlet's game thread, as its own exit does. */
	static void stop() {
		if (game == null || ended()) {
			return;
		}
		call("GameCanvas", "requestStop");
		// Its thread ends after the host has shown its launcher, so the next start is not hidden.
		waitFor("the MIDlet to end", new Check() {
			public boolean ok() {
				return ended();
			}
		});
	}

	static MIDletAccess access() {
		return MIDletBridge.getMIDletAccess(game);
	}

	/**
	 * Presses and releases a key and returns once the game has run a frame with it. The host hands
	 * keys on by itself, so arrival is seen from GameCanvas.idleFrames, which a key sets to 0.
	 */
	static void press(int key) {
		DisplayAccess display = access().getDisplayAccess();
		boolean onCanvas = display.getCurrent().getClass().getName().equals("GameCanvas");
		if (!onCanvas || (Boolean) get("GameCanvas", "hidden")) {
			display.keyPressed(key);
			display.keyReleased(key);
			sleep(300);
			return;
		}
		waitForFrames(3);
		display.keyPressed(key);
		waitFor("the key to arrive", new Check() {
			public boolean ok() {
				return (Integer) get("GameCanvas", "idleFrames") < 3;
			}
		});
		display.keyReleased(key);
		waitForFrames(2);
	}

	static void waitForFrames(final int frames) {
		waitFor(frames + " frames", new Check() {
			public boolean ok() {
				return ended() || (Integer) get("GameCanvas", "idleFrames") >= frames;
			}
		});
	}

	static void pressKeys(int... keys) {
		for (int key : keys) {
			press(key);
		}
	}

	static BufferedImage screen() {
		java.awt.Image image = ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getImage();
		return (BufferedImage) image;
	}

	static Class<?> gameClass(String name) {
		try {
			return Class.forName(name, true, game.getClass().getClassLoader());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Reads a field along a path: "ModeScreen.currentMode" (static) or an object then names. */
	static Object get(Object target, String... names) {
		try {
			for (String name : names) {
				Class<?> type = target instanceof String ? gameClass((String) target) : target.getClass();
				Object owner = target instanceof String ? null : target;
				Field field = findField(type, name);
				target = field.get(owner);
			}
			return target;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static void set(Object target, String name, Object value) {
		try {
			Class<?> type = target instanceof String ? gameClass((String) target) : target.getClass();
			findField(type, name).set(target instanceof String ? null : target, value);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static Object call(Object target, String name, Object... args) {
		try {
			Class<?> type = target instanceof String ? gameClass((String) target) : target.getClass();
			for (Class<?> c = type; c != null; c = c.getSuperclass()) {
				for (Method m : c.getDeclaredMethods()) {
					if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
						m.setAccessible(true);
						return m.invoke(target instanceof String ? null : target, args);
					}
				}
			}
			throw new NoSuchMethodException(name);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static Field findField(Class<?> type, String name) throws NoSuchFieldException {
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** The game's ModeScreen. */
	static Object screenObject() {
		return get(game, "gCanvas", "screen");
	}

	static int mode() {
		return (Integer) get("ModeScreen", "currentMode");
	}

	interface Check {
		boolean ok();
	}

	static void waitFor(String what, Check check) {
		waitFor(what, 15000, check);
	}

	static void waitFor(String what, long millis, Check check) {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			try {
				if (check.ok()) {
					return;
				}
			} catch (RuntimeException e) {
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			sleep(50);
		}
	}

	static void waitForMode(final int mode) {
		waitFor("mode " + mode, new Check() {
			public boolean ok() {
				return mode() == mode;
			}
		});
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}
}
