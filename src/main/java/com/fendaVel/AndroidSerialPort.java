/*
 * Opens a serial device file and exchanges length-prefixed frames with the reader over it. If the
 * device is not readable and writable, it first runs su to chmod it. The opened descriptor is
 * wrapped in an input and an output stream, and a background thread is started to receive data.
 * Sender and receiver work together through volatile flags: after a write, writeEnd tells the
 * thread to start reading, and readEnd tells the polling sender that a frame or an error code is
 * ready. hc_exit closes the streams and clears thStatus so the thread can stop.
 */
package com.fendaVel;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class AndroidSerialPort extends Reader{
	private FileDescriptor mFd;
	private FileInputStream  mFileInputStream;
	private FileOutputStream mFileOutputStream;
	private volatile boolean thStatus = false;
	/**
	 * writeEnd is raised by the sender after writing and lowered by the reader thread; readEnd is
	 * raised by the reader thread once a full frame or an error is in.
	 */
	private volatile boolean writeEnd = false;
	private volatile boolean readEnd = false;
	/**
	 * receiveLen is 0 while the frame length is unknown, positive once it holds the expected frame
	 * size, and negative when it holds an error code; iTotal counts the bytes collected so far.
	 */
	private volatile int receiveLen = 0,iTotal = 0;
	private final byte STX_HEAD =0x55;
	private byte[] bArrayReceive = new byte[512],bArrayRead = new byte[512];
	private static final String TAG = "SerialPort";

	public AndroidSerialPort(Context context) {
		super(context);
    }

    @Override
    public short OpenReader(String devPath , int baudrate){
        File device = new File(devPath);
        // 权限设置
        if (!device.canRead() || !device.canWrite()) {
            try {
                // 获取ROOT权限
                Process su = Runtime.getRuntime().exec("/system/xbin/su");
                // The path is quoted so the shell treats it as a single word even if it contains
                // spaces or quotes.
                String cmd = "chmod 666 " + shellQuote(device.getAbsolutePath()) + "\n"
                        + "exit\n";
                su.getOutputStream().write(cmd.getBytes());
                su.getOutputStream().close();
                if ((su.waitFor() != 0)
                        || !device.canRead()
                        || !device.canWrite()) {
                    return HC_ERROR_NOPERMISS;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return HC_ERROR_SYSTEM;
            }
        }
        mFd = openSerialPort(device.getAbsolutePath(), baudrate,0);
        if (mFd == null) {
            Log.e(TAG, "native open returns null");
            return HC_ERROR_INIT;
        }
        mFileInputStream = new FileInputStream(mFd);
        mFileOutputStream = new FileOutputStream(mFd);
        // The flags are reset before the reader thread starts, so state left from an earlier
        // session cannot end the first exchange early.
        writeEnd = false;
        readEnd = false;
        thStatus = true;
        new Thread(new ReadSerialPort()).start();
        short iRet = dv_set_c((short) 1);
        Log.i(TAG, "dv_set_c: " + iRet);
        // A failed setup call closes the port again before reporting the error.
        if(iRet < 0){
            hc_exit();
            return HC_ERROR_COMMUNICATE;
        }
        prototype = 0;
        return 0;
    }

	/**
	 * Wraps the string in single quotes and turns each embedded quote into close-escape-reopen, so
	 * a'b becomes 'a'\''b'.
	 */
	private static String shellQuote(String s) {
		return "'" + s.replace("'", "'\\''") + "'";
	}

	@Override
	public short hc_exit( ) {
		try {
			mFileInputStream.close();
			mFileOutputStream.close();
			// Clearing the flag lets the reader loop leave on its next 100 ms check.
			thStatus = false;
			return closeSerialPort();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return HC_ERROR_COMMUNICATE;
	}

	private int sendReadSerialPort(byte[] sendbytes, byte[] receiveData,int timeout){
		try{
			if(mFileOutputStream !=null && mFileInputStream !=null){
				// The counters and buffer are cleared before the write so the reader thread stores
				// the new frame from offset 0.
				receiveLen = 0;iTotal =0;
				Arrays.fill(bArrayReceive, (byte) 0);
				Log.i(TAG,"Send " + sendbytes.length + ": " + Utils.bytesToHexString(sendbytes, 0, sendbytes.length));
				mFileOutputStream.write(sendbytes);
				// readEnd is cleared before writeEnd is raised, so the reader cannot signal
				// completion for this exchange before it has been armed.
				readEnd = false;
				writeEnd = true;
				long systemTime=System.currentTimeMillis();
				// Polls every 100 ms, measuring the timeout from the end of the write; a negative
				// receiveLen set by the reader is returned unchanged as the error code.
				while(true){
					Thread.sleep(100);
					if(readEnd){
						if(receiveLen < 0) return receiveLen;
						System.arraycopy(bArrayReceive, 0,receiveData, 0,receiveLen);
						Log.i(TAG,"Receive " + receiveLen + ": " + Utils.bytesToHexString(bArrayReceive, 0, receiveLen));
						return receiveLen;
					}else if(System.currentTimeMillis()-systemTime>timeout){
						Log.e(TAG,"接收超时");
						receiveLen = HC_ERROR_TIMEOUT;
						return receiveLen;
					}
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return HC_ERROR_COMMUNICATE;
	}

	private class ReadSerialPort implements Runnable {
		@Override
		public void run() {
			while(thStatus){
				try {
					Thread.sleep(100);
					if(writeEnd){//recv
						// The read blocks until bytes arrive, and the chunk is appended at iTotal.
						int size = mFileInputStream.read(bArrayRead);
						System.arraycopy(bArrayRead, 0,bArrayReceive, iTotal, size);
						iTotal +=size;
						// Once 4 bytes are in, byte 0 must be 0x55, and bytes 2–3 give a
						// big-endian length plus 6; for example, 0x00 0x0A gives 16.
						if(receiveLen ==0 ){
							if(iTotal >= 4){
								if(bArrayReceive[0] != STX_HEAD)receiveLen = HC_ERROR_DATAFORMAT;
								else receiveLen = (toUnsigned(bArrayReceive[2])*256 + toUnsigned(bArrayReceive[3])) + 6;
							}
						}
						// A negative error code also satisfies iTotal >= receiveLen, so a bad
						// header ends the exchange immediately.
						if(receiveLen != 0 && iTotal >= receiveLen){
							readEnd = true;
							writeEnd = false;
						}
					}
				} catch (Exception e) {
					// Any exception is reported as HC_ERROR_COMMUNICATE and ends the current
					// exchange.
					e.printStackTrace();
					Log.e(TAG, "接收数据异常");
					receiveLen = HC_ERROR_COMMUNICATE;
					readEnd = true;
					writeEnd = false;
				}
			}
		}
	}
}
