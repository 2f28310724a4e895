/*
 * Connects to a paired Bluetooth device by name over an RFCOMM serial socket, sends
 * newline-terminated text and gathers newline-delimited replies on a background thread. Callers
 * run Inicializar, which calls findBT and then openBT, and openBT starts the listener. After that,
 * sendData and closeBT use the socket and streams that openBT stored. The worker thread and
 * closeBT share the stopWorker flag. Steps append progress and errors to a log file on external
 * storage, which the constructor clears.
 */
package com.Pelmenia;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Environment;
import android.os.Handler;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.UUID;

public class TalleRix {
	BluetoothAdapter mBluetoothAdapter;
	BluetoothSocket mmSocket;
	BluetoothDevice mmDevice;

	/**
	 * Standard Serial Port Profile UUID, used for serial links such as printers.
	 */
	private static final UUID SPP_UUID = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");

	// needed for communication to bluetooth device / network
	OutputStream mmOutputStream;
	InputStream mmInputStream;
	Thread workerThread;

	byte[] readBuffer;
	int readBufferPosition;
	int counter;
	/**
	 * Volatile so the worker thread sees the stop request written by closeBT on another thread.
	 */
	volatile boolean stopWorker;

	/**
	 * Holds the last complete line received, without its newline; it is written on the thread that
	 * created the Handler.
	 */
	String dataEnviada;
	String folder = Environment.getExternalStorageDirectory().getPath();
	File logPrint = new File(folder, "ImpresionLog.txt");

	public TalleRix() {
		// A non-empty log from an earlier instance is deleted, so each new instance starts a fresh
		// log.
		if (logPrint.length() > 0) {
			logPrint.delete();
		}
	}

	private void EscribirLog(String msj) {
		try {
			// Append mode; the file is opened and closed for every message.
			FileWriter flwriter = new FileWriter(logPrint, true);
			flwriter.write(msj + "\n");
			flwriter.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Incializa la clase y trata de encontrar el dispositivo y solicitar el
	 * acceso al mismo
	 */
	public boolean Inicializar(String nameBluetooth) {
		EscribirLog("Empieza metodo Inicializar");
		boolean retorno = findBT(nameBluetooth);
		if (retorno) {
			retorno = openBT();
		}
		EscribirLog("Resultado Inicializar " + retorno);
		return retorno;
	}

	/**
	 * Encuentra el dispositivo bluetooth elegido
	 */
	public boolean findBT(String nameBluetooth) {
		try {
			EscribirLog("Empieza metodo findBT");

			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

			if (mBluetoothAdapter == null) {
				return false;
			}

			if (!mBluetoothAdapter.isEnabled()) {
				return false;
			}

			Set<BluetoothDevice> pairedDevices = mBluetoothAdapter
					.getBondedDevices();

			if (pairedDevices.size() > 0) {
				for (BluetoothDevice device : pairedDevices) {
					String name = device.getName();
					// Devices with no name are skipped; names are trimmed and then matched exactly
					// and case-sensitively, and the first match is kept.
					if (name != null && name.trim().equals(nameBluetooth)) {
						mmDevice = device;
						EscribirLog("Encontro el dispositivo");
						return true;
					}
				}
			}
			EscribirLog("No Encontro el dispositivo");
			return false;
		} catch (NullPointerException e) {
			EscribirLog("findBT Error " + e.getMessage());
			return false;
		} catch (Exception e) {
			EscribirLog("findBT Error " + e.getMessage());
			return false;
		}
	}

	/**
	 * Inicializa variables para el envio de informacion por bluetooth
	 */
	public boolean openBT() {
		try {
			EscribirLog("Inicializa metodo openBT");

			EscribirLog("Escribe UUID " + SPP_UUID);
			mmSocket = mmDevice.createRfcommSocketToServiceRecord(SPP_UUID);
			// The socket built just above is replaced by one from the reflective
			// createRfcommSocket call, which targets RFCOMM channel 1 directly.
			Method m = mmDevice.getClass().getMethod("createRfcommSocket",
					int.class);
			mmSocket = (BluetoothSocket) m.invoke(mmDevice, 1);

			// Clears a stop left by closeBT so a reconnect gets a running listener.
			if (stopWorker) {
				stopWorker = false;
			}
			mmSocket.connect();
			mmOutputStream = mmSocket.getOutputStream();
			mmInputStream = mmSocket.getInputStream();

			EscribirLog("Inicializa metodo beginListenForData");
			beginListenForData();

			return true;
		} catch (NullPointerException e) {
			EscribirLog("openBT Error " + e.getMessage());
			return false;
		} catch (Exception e) {
			EscribirLog("openBT Error " + e.getMessage());
			// A failed connect leaves the socket open; close it so it is not leaked.
			try {
				mmSocket.close();
			} catch (Exception ex) {

			}
			return false;
		}
	}

	/**
	 * Se queda esperado la variable de entreda o llegada de datos por bluetooth
	 */
	public void beginListenForData() {
		try {
			// new Handler() needs a Looper on the calling thread; without one it throws, the catch
			// below logs it, and openBT still returns true.
			final Handler handler = new Handler();

			final byte delimiter = 10; // This is the ASCII code for a newline
										// character

			if (stopWorker) {
				stopWorker = false;
			}

			readBufferPosition = 0;
			// Lines are capped at 1024 bytes; the else-if drops any excess. A 1500-byte line
			// therefore yields only its first 1024 bytes.
			readBuffer = new byte[1024];
			workerThread = new Thread(new Runnable() {
				public void run() {
					while (!Thread.currentThread().isInterrupted()
							&& !stopWorker) {
						try {
							// Polls available() in a tight loop with no sleep until the stream
							// fails or stopWorker is set.
							int bytesAvailable = mmInputStream.available();
							if (bytesAvailable > 0) {
								byte[] packetBytes = new byte[bytesAvailable];
								mmInputStream.read(packetBytes);
								for (int i = 0; i < bytesAvailable; i++) {
									byte b = packetBytes[i];
									if (b == delimiter) {
										byte[] encodedBytes = new byte[readBufferPosition];
										System.arraycopy(readBuffer, 0,
												encodedBytes, 0,
												encodedBytes.length);
										// ISO-8859-1 maps each byte to one char; a carriage return
										// before the newline stays in the string.
										final String data = new String(
												encodedBytes, "ISO8859_1");
										readBufferPosition = 0;
										handler.post(new Runnable() {
											public void run() {
												dataEnviada = data;
											}
										});
									} else if (readBufferPosition < readBuffer.length) {
										readBuffer[readBufferPosition++] = b;
									}
								}
							}
						} catch (IOException ex) {
							// Any read failure, including the stream being closed by closeBT, ends
							// the loop.
							stopWorker = true;
						}
					}
				}
			});
			workerThread.start();
			EscribirLog("Termina metodo beginListenForData");
		} catch (NullPointerException e) {
			EscribirLog("beginListenForData Error " + e.getMessage());
		} catch (Exception e) {
			EscribirLog("beginListenForData Error " + e.getMessage());
		}
	}

	/**
	 * Envia el mensaje por bluetooth
	 */
	public boolean sendData(String texto) {
		try {
			// The text is encoded with the platform default charset, and one newline is appended
			// as the line terminator.
			mmOutputStream.write((texto + "\n").getBytes());
			return true;
		} catch (NullPointerException e) {
			EscribirLog("sendData Error " + e.getMessage());
			return false;
		} catch (Exception e) {
			EscribirLog("sendData Error " + e.getMessage());
			return false;
		}
	}

	/**
	 * Cierra las conexiones por bluetooth
	 */
	public boolean closeBT() {
		try {
			EscribirLog("Inicializa metodo closeBT");
			// The flag is set before closing so the worker exits; closing the socket has its own
			// catch so the streams are still closed if it fails.
			stopWorker = true;
			try {
				mmSocket.close();
			} catch (Exception e) {

			}
			mmOutputStream.close();
			mmInputStream.close();
			EscribirLog("Termina metodo closeBT");
			return true;
		} catch (NullPointerException e) {
			EscribirLog("closeBT Error " + e.getMessage());
			return false;
		} catch (Exception e) {
			EscribirLog("closeBT Error " + e.getMessage());
			return false;
		}
	}

}
