import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Test helper: starts the real MahjonggDrop in MicroEmulator headless (record stores in memory,
 * MIDlet attributes from a JAD it writes) and drives it by key codes, as a phone does.
 */
public final class Phone {

	public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3,
			RIGHT = -4, FIRE = -5;

	private Phone() {
	}

	/** Starts the MIDlet with the given extra JAD attributes ("Name: value" lines). */
	public static MahjonggDrop start(String... attributes) throws IOException {
		File jad = File.createTempFile("MahjonggDrop", ".jad");
		jad.deleteOnExit();
		try (Writer w = new OutputStreamWriter(new FileOutputStream(jad), "UTF-8")) {
			w.write("MIDlet-1: MahjonggDrop, /logo.png, MahjonggDrop\n");
			w.write("MIDlet-Name: MahjonggDrop\nMIDlet-Vendor: MahjonggDrop\nMIDlet-Version: 1.0\n");
			w.write("MicroEdition-Profile: MIDP-2.0\nMicroEdition-Configuration: CLDC-1.1\n");
			for (String a : attributes) {
				w.write(a + "\n");
			}
		}
		Headless.main(new String[] { "--appclassloader", "system", "--propertiesjad",
				jad.getAbsolutePath(), "MahjonggDrop" });
		return (MahjonggDrop) MIDletBridge.getCurrentMIDlet();
	}

	private static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	public static Displayable current() {
		return display().getCurrent();
	}

	/** Presses and releases each key in turn, giving the game time to act on it. */
	public static void press(int... keys) throws InterruptedException {
		for (int key : keys) {
			display().keyPressed(key);
			display().keyReleased(key);
			Thread.sleep(150);
		}
	}

	/** Waits until the current screen is of the given class and returns it. */
	public static <T> T waitFor(Class<T> type, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			Displayable d = current();
			if (type.isInstance(d)) {
				return type.cast(d);
			}
			Thread.sleep(50);
		}
		throw new AssertionError("screen " + type.getName() + " not shown; current: " + current());
	}

	/** Chooses the current screen's command with that label, as its soft key does on the phone. */
	public static void choose(String label) throws InterruptedException {
		for (Object o : display().getCurrentUI().getCommandsUI()) {
			Command c = ((CommandUI) o).getCommand();
			if (c.getLabel().equals(label)) {
				display().commandAction(c, current());
				Thread.sleep(150);
				return;
			}
		}
		throw new AssertionError("no command " + label + " on " + current());
	}

	/** Waits until the condition holds. */
	public static void until(BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met in " + millis + " ms");
			}
			Thread.sleep(20);
		}
	}

	/** Record id of a record store, as the game writes its strings. */
	public static String record(String store, int id) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(store, true);
		try {
			byte[] b = rs.getRecord(id);
			return LicenseManager.decodeUtf(b, 0, b.length);
		} finally {
			rs.closeRecordStore();
		}
	}
}
