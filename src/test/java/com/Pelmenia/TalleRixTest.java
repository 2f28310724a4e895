/*
 * Tests TalleRix against Robolectric's shadowed Bluetooth. pair sets the default adapter's state
 * and bonded devices, and connected builds an initialized instance. answer writes bytes for the
 * listener to read, and received polls dataEnviada while idling the main looper so posted results
 * run. The cases cover name matching, outgoing framing, line splitting with Latin-1 decoding,
 * close and reopen, and the log.
 */
package com.Pelmenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class TalleRixTest {

	/** Turns Bluetooth on or off and pairs one stand-in device per name. */
	static void pair(boolean enabled, String... names) {
		// A LinkedHashSet keeps pairing order, so in connectsToThePairedPrinterByName Other is
		// listed ahead of Printer.
		Set<BluetoothDevice> devices = new LinkedHashSet<>();
		for (int i = 0; i < names.length; i++) {
			BluetoothDevice device = ShadowBluetoothDevice
					.newInstance(String.format("00:11:22:33:44:%02X", i));
			shadowOf(device).setName(names[i]);
			devices.add(device);
		}
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(enabled);
		shadowOf(adapter).setBondedDevices(devices);
	}

	/**
	 * Asserts the connection so a failing setup stops the test here rather than in a later step.
	 */
	private static TalleRix connected() {
		pair(true, "Printer");
		TalleRix talleRix = new TalleRix();
		assertTrue(talleRix.Inicializar("Printer"));
		return talleRix;
	}

	/** What the printer sends back, fed to the connected socket. */
	private static void answer(TalleRix talleRix, byte... bytes) throws Exception {
		OutputStream printer = shadowOf(talleRix.mmSocket).getInputStreamFeeder();
		printer.write(bytes);
		printer.flush();
	}

	/** Waits for the listener to post, running the main looper between tries. */
	static String received(TalleRix talleRix, String expected) throws Exception {
		// Up to 200 tries of 10 ms, about two seconds, ending early on a match; expected is the
		// receiver of equals, so a still-null dataEnviada is fine.
		for (int i = 0; i < 200 && !expected.equals(talleRix.dataEnviada); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return talleRix.dataEnviada;
	}

	static File logFile() {
		return new File(Environment.getExternalStorageDirectory(), "ImpresionLog.txt");
	}

	@Test
	public void connectsToThePairedPrinterByName() {
		pair(true, "Other", "Printer");
		TalleRix talleRix = new TalleRix();
		assertTrue(talleRix.Inicializar("Printer"));
		assertEquals("Printer", talleRix.mmDevice.getName());
		assertTrue(talleRix.mmSocket.isConnected());
	}

	@Test
	public void findsOnlyTheTrimmedExactNameWithBluetoothOn() {
		pair(false, "Printer");
		assertFalse(new TalleRix().Inicializar("Printer"));
		pair(true, "Printer");
		assertFalse(new TalleRix().Inicializar("Missing"));
		assertFalse(new TalleRix().Inicializar("printer"));
		// Surrounding spaces in the bonded name are trimmed before matching.
		pair(true, "  Printer ");
		assertTrue(new TalleRix().Inicializar("Printer"));
	}

	@Test
	public void sendsTheTextAndANewline() throws Exception {
		TalleRix talleRix = connected();
		assertTrue(talleRix.sendData("hola"));
		InputStream sink = shadowOf(talleRix.mmSocket).getOutputStreamSink();
		// available counts every byte sendData has written so far, so the whole message is read at
		// once.
		byte[] got = new byte[sink.available()];
		sink.read(got);
		assertEquals("hola\n", new String(got));
	}

	@Test
	public void sendFailsWhenNotConnected() {
		TalleRix talleRix = new TalleRix();
		assertFalse(talleRix.sendData("hola"));
		talleRix = connected();
		// Closing an open connection reports true, and afterwards sending is refused.
		assertTrue(talleRix.closeBT());
		assertFalse(talleRix.sendData("hola"));
	}

	@Test
	public void keepsTheLastWholeLineThePrinterAnswers() throws Exception {
		TalleRix talleRix = connected();
		answer(talleRix, "uno\ndos\n".getBytes());
		assertEquals("dos", received(talleRix, "dos"));
	}

	@Test
	public void deliversOnlyEndedLinesDecodedAsIsoLatin1() throws Exception {
		TalleRix talleRix = connected();
		answer(talleRix, (byte) 'a', (byte) 0xD1);
		// The never-matching expectation makes received wait its full time, showing nothing is
		// delivered before a newline.
		assertNull(received(talleRix, "never"));
		answer(talleRix, (byte) 10);
		// Byte 0xD1 decoded as ISO-8859-1 is U+00D1, and byte 10 ends the line.
		assertEquals("a\u00D1", received(talleRix, "a\u00D1"));
	}

	@Test
	public void closesAndListensAgainAfterReopening() throws Exception {
		// Closing an instance that never connected reports false.
		assertFalse(new TalleRix().closeBT());
		TalleRix talleRix = connected();
		assertTrue(talleRix.closeBT());
		assertFalse(talleRix.mmSocket.isConnected());
		// Gives the listener thread up to two seconds to exit after the close.
		talleRix.workerThread.join(2000);
		assertFalse(talleRix.workerThread.isAlive());
		// Reopening starts a new listener, as the answer that follows shows.
		assertTrue(talleRix.openBT());
		answer(talleRix, "otra\n".getBytes());
		assertEquals("otra", received(talleRix, "otra"));
	}

	@Test
	public void logsEachStepToAFreshLog() throws Exception {
		// Seeds the log with an earlier run so the startsWith check proves Inicializar starts the
		// file afresh.
		FileWriter old = new FileWriter(logFile());
		old.write("old run\n");
		old.close();
		TalleRix talleRix = connected();
		talleRix.closeBT();
		String log = new String(Files.readAllBytes(logFile().toPath()));
		assertTrue(log, log.startsWith("Empieza metodo Inicializar\n"));
		assertTrue(log, log.contains("Encontro el dispositivo\nInicializa metodo openBT\n"));
		assertTrue(log, log.endsWith("Inicializa metodo closeBT\nTermina metodo closeBT\n"));
	}
}
