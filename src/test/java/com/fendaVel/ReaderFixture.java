/*
 * Gives each test its reader. startReader writes the card lines to a file, starts target/reader on
 * that file and a port path, and waits for the port to appear. usbReader registers a USB device
 * named by that port, while serialReader opens the port directly. Each reader these helpers open
 * and each process started is recorded, so stopReaders can close and end them after every test.
 */
package com.fendaVel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Starts the reader program on a card file that a test writes, and opens readers on it as an app does. */
@RunWith(RobolectricTestRunner.class)
public abstract class ReaderFixture {
	/**
	 * Static, so card files get distinct names across all fixture instances in one run.
	 */
	private static int readerCount;
	private final List<Process> processes = new ArrayList<>();
	private final List<Reader> opened = new ArrayList<>();
	protected final Context context = RuntimeEnvironment.getApplication();
	protected final UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

	/** Starts the reader program on a card file of these lines; returns the port that it links. */
	protected String startReader(String... card) throws Exception {
		File cardFile = new File("target", "reader" + ++readerCount + ".txt");
		Files.write(cardFile.toPath(), String.join("\n", card).getBytes(StandardCharsets.UTF_8));
		return startReader(cardFile);
	}

	protected String startReader(File cardFile) throws Exception {
		File port = new File("target", cardFile.getName().replace(".txt", ".port"));
		// Deleting any old port file lets the wait below see only the new program's port.
		port.delete();
		processes.add(new ProcessBuilder("target/reader", port.getPath(), cardFile.getPath()).inheritIO().start());
		// Waits at most 500 × 10 ms = 5 s. The path is returned even if the port never appears,
		// which leaves the failure to OpenReader.
		for (int i = 0; i < 500 && !port.exists(); i++) Thread.sleep(10);
		return port.getPath();
	}

	/** A USB device named by the port, with one configuration holding one interface, added to UsbManager. */
	protected UsbDevice addUsbDevice(String port, int vendorId, boolean granted) {
		UsbConfiguration configuration = new UsbConfiguration(1, "HID", 0x80, 50);
		configuration.setInterfaces(new Parcelable[] {new UsbInterface(0, 0, "HID", 3, 0, 0)});
		// The device name is the port path, which UsbHidShadow reads to reach the program.
		UsbDevice device = new UsbDevice.Builder(port, vendorId, 0x0210, 0, 0, 0, "maker", "reader", "1.0",
				new UsbConfiguration[] {configuration}, "1", false, false, false, false, false).build(new IUsbSerialReader.Default());
		shadowOf(usbManager).addOrUpdateUsbDevice(device, granted);
		return device;
	}

	protected Reader usbReader(String... card) throws Exception {
		AndroidUSB reader = new AndroidUSB(context, usbManager);
		// Vendor 0x10C4 with permission granted is what GetUsbReader finds and OpenReader accepts.
		addUsbDevice(startReader(card), 0x10C4, true);
		assertEquals(0, reader.OpenReader(reader.GetUsbReader()));
		opened.add(reader);
		return reader;
	}

	protected Reader serialReader(String... card) throws Exception {
		AndroidSerialPort reader = new AndroidSerialPort(context);
		assertEquals(0, reader.OpenReader(startReader(card), 115200));
		opened.add(reader);
		return reader;
	}

	@After
	public void stopReaders() {
		// Readers are closed before their programs are killed.
		for (Reader reader : opened) reader.hc_exit();
		for (Process process : processes) process.destroy();
	}
}
