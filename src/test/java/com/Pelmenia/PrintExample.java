/*
 * Runs one manual printing session. It pairs the devices named in the paired property and connects
 * to the one named in printer. For each comma-separated text it sends the text, reads the line off
 * the socket's sink and echoes it back through the feeder, playing the printer. It then waits for
 * the last echo to reach dataEnviada, closes, and prints the log.
 */
package com.Pelmenia;

import static org.robolectric.Shadows.shadowOf;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The host app's part, run under Robolectric:
 * mvn -q test -Dtest=PrintExample -Dpaired=Printer,Other -Dprinter=Printer -Dtext=uno,dos
 */
@RunWith(RobolectricTestRunner.class)
public class PrintExample {

	@Test
	public void print() throws Exception {
		TalleRixTest.pair(true, System.getProperty("paired", "").split(","));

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
				// Blocks until the newline that sendData appends arrives.
				got = printerIn.readLine();
				System.out.println("Printer got: " + got);
				// The newline is added back because the listener delivers only ended lines.
				printerOut.write((got + "\n").getBytes());
				printerOut.flush();
			}
			TalleRixTest.received(talleRix, got);
			System.out.println("dataEnviada: " + talleRix.dataEnviada);
			talleRix.closeBT();
		}
		System.out.print(new String(Files.readAllBytes(TalleRixTest.logFile().toPath())));
	}
}
