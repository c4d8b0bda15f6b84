// Stand-in for the reader's USB HID side: a Robolectric shadow of UsbDeviceConnection. SET_REPORT
// (report id 6, then up to 254 frame bytes, zero padded) passes the frame's own bytes to the reader
// program at the port named by the UsbDevice's name; GET_REPORT hands its reply back, 254 bytes a
// report, or a negative count when no reply comes within the timeout.
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;

@Implements(UsbDeviceConnection.class)
public class UsbHidShadow extends ShadowUsbDeviceConnection {
	@RealObject private UsbDeviceConnection realConnection;
	private final ByteArrayOutputStream request = new ByteArrayOutputStream();
	private int requestLength;
	private byte[] reply;
	private int replied;

	@Implementation
	@Override
	protected int controlTransfer(int requestType, int req, int value, int index, byte[] buffer, int length, int timeout) {
		String port = ReflectionHelpers.<UsbDevice>getField(realConnection, "mDevice").getDeviceName();
		try {
			// Only SET_REPORT and GET_REPORT with value 0x0306 are served, and index is ignored;
			// any other request returns -1 here, where Android sends it to the device.
			if (requestType == 0x21 && req == 0x09 && value == 0x0306) {
				if (request.size() == 0) requestLength = ((buffer[3] & 0xFF) << 8 | (buffer[4] & 0xFF)) + 6;
				request.write(buffer, 1, Math.min(254, requestLength - request.size()));
				if (request.size() == requestLength) {
					try (OutputStream out = Files.newOutputStream(Paths.get(port), StandardOpenOption.WRITE)) {
						out.write(request.toByteArray());
					} finally {
						request.reset();
					}
				}
				return length;
			}
			if (requestType == 0xA1 && req == 0x01 && value == 0x0306) {
				if (reply == null) {
					try (FileInputStream in = new FileInputStream(port)) {
						long end = System.currentTimeMillis() + timeout;
						while (in.available() < 4) {
							if (System.currentTimeMillis() > end) return -1;
							Thread.sleep(10);
						}
						byte[] head = new byte[4];
						in.readNBytes(head, 0, 4);
						reply = Arrays.copyOf(head, ((head[2] & 0xFF) << 8 | (head[3] & 0xFF)) + 6);
						in.readNBytes(reply, 4, reply.length - 4);
						replied = 0;
					}
				}
				int count = Math.min(254, reply.length - replied);
				System.arraycopy(reply, replied, buffer, 1, count);
				replied += count;
				if (replied == reply.length) reply = null;
				return count + 1;
			}
		} catch (Exception e) {
			return -1;
		}
		return -1;
	}
}
