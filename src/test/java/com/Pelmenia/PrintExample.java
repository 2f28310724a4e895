package com.Pelmenia;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Environment;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * The host app's part, run under Robolectric:
 * mvn -q test -Dtest=PrintExample -Dpaired=Printer,Other -Dprinter=Printer -Dtext=uno,dos
 */
@RunWith(RobolectricTestRunner.class)
public class PrintExample {

	@Test
	public void print() throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		Set<BluetoothDevice> paired = new HashSet<>();
		int address = 0;
		for (String name : System.getProperty("paired", "").split(",")) {
			BluetoothDevice device = ShadowBluetoothDevice
					.newInstance(String.format("00:11:22:33:44:%02X", address++));
			shadowOf(device).setName(name);
			paired.add(device);
		}
		shadowOf(adapter).setEnabled(true);
		shadowOf(adapter).setBondedDevices(paired);

		TalleRix talleRix = new TalleRix();
		boolean connected = talleRix.Inicializar(System.getProperty("printer", ""));
		System.out.println("Inicializar: " + connected);
		if (connected) {
			BufferedReader printerIn = new BufferedReader(new InputStreamReader(
					shadowOf(talleRix.mmSocket).getOutputStreamSink()));
			OutputStream printerOut = shadowOf(talleRix.mmSocket).getInputStreamFeeder();
			String got = null;
			for (String line : System.getProperty("text", "").split(",")) {
				talleRix.sendData(line);
				got = printerIn.readLine();
				System.out.println("Printer got: " + got);
				printerOut.write((got + "\n").getBytes());
				printerOut.flush();
			}
			for (int i = 0; i < 200 && !got.equals(talleRix.dataEnviada); i++) {
				Thread.sleep(10);
				shadowOf(Looper.getMainLooper()).idle();
			}
			System.out.println("dataEnviada: " + talleRix.dataEnviada);
			talleRix.closeBT();
		}
		System.out.print(new String(Files.readAllBytes(new File(
				Environment.getExternalStorageDirectory(), "ImpresionLog.txt").toPath())));
	}
}
