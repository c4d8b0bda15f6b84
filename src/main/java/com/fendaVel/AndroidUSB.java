/*
 * Finds a reader among the attached USB devices by a fixed vendor/product ID pair, opens it,
 * claims an interface and runs an initial setup call. Frames are sent and received as HID feature
 * reports through control transfers on endpoint 0. A send is SET_REPORT in 254-byte payload
 * chunks, each prefixed by report ID 6. A receive is GET_REPORT, polled every 100 ms, with the
 * frame length taken from the header of the first report. hc_exit releases the claimed interface
 * and closes the connection, after which exchanges return HC_ERROR_NOTEXIST.
 */
package com.fendaVel;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

public class AndroidUSB extends Reader{
	private String  TAG = AndroidUSB.class.getSimpleName();
	/**
	 * These are the standard HID class-request codes; in the value 0x0306, the high byte 3 selects
	 * a feature report and the low byte is report ID 6, which matches byte 0 of each buffer.
	 */
	private final int HID_GETREPORT_TYPE = 0xa1, HID_SETREPORT_TYPE = 0x21;
	private final int HID_GETREPORT_REQUEST = 0x01, HID_SETREPORT_REQUEST = 0x09;
    private final int HID_GETREPORT_VALUE = 0x0306, HID_SETREPORT_VALUE = 0x0306;
    private byte[] readerRecvData = new byte[2048];
    byte[] revdata = new byte[128];
	private UsbManager manager = null;
	private UsbInterface usbInterface = null;
	private UsbDeviceConnection mDeviceConnection;
	/**
	 * Each report buffer is 255 bytes: one report-ID byte followed by up to 254 payload bytes.
	 */
	private final int HID_REPORT_SIZE_254 = 254;
	private final byte STX_HEAD =0x55;
	private byte[] bArraySend = new byte[255],bArrayReceive = new byte[255];

    public AndroidUSB(Context context, UsbManager umanager) {
        super(context);
		manager = umanager;
    }

	@Override
	public UsbDevice GetUsbReader(){
		UsbDevice device;
		try {
			// Returns the first supported device in the map's iteration order, or null if there is
			// none or an exception occurs.
			HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
			if (deviceList.size() == 0) {
				Log.e(TAG, "No USB device found.");
				return null;
			}
			Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
			while (deviceIterator.hasNext()) {
				device = deviceIterator.next();
				if (isSupported(device)) return device;
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
		return null;
	}

	@Override
	public short OpenReader(UsbDevice device) {
        int iRet;
		try {
			if(manager !=null && device !=null){
                // Permission must already be granted; otherwise it returns without opening
                // anything.
                if(!manager.hasPermission(device)) return HC_ERROR_NOPERMISS;
                // 获取HID接口
                int count = device.getInterfaceCount();
                Log.w(TAG, "接口个数: " + count);
                if (count <= 0) return HC_ERROR_COMMUNICATE;
                // 打开连接
                mDeviceConnection = manager.openDevice(device);
                if (mDeviceConnection == null) return HC_ERROR_INIT;
                // Tries the interfaces in order and uses the first one that can be claimed with
                // force, keeping it in usbInterface so hc_exit can release it.
                for(int iX=0;iX<count;iX++){
                    usbInterface = device.getInterface(iX);
                    if (mDeviceConnection.claimInterface(usbInterface, true)) {
                        iRet = dv_set_c((short) 0);
                        Log.i(TAG, "dv_set_c: " + iRet);
                        if(iRet < 0){
                            hc_exit();
                            return HC_ERROR_COMMUNICATE;
                        }
                        prototype = 0;
                        return 0;
                    }
                }
                // No interface could be claimed, so the connection is closed.
                hc_exit();
                return HC_ERROR_COMMUNICATE;
			}
            return HC_ERROR_NODEVICE;
		} catch (Exception e) {
            hc_exit();
            Log.e(TAG, e.getMessage());
		}
		return HC_ERROR_SYSTEM;
	}

	@Override
	public short hc_exit() {
        // When no connection is open, including on a second call, it returns HC_ERROR_NOTEXIST.
        short iRet = HC_ERROR_NOTEXIST;
		try {
			if (mDeviceConnection != null) {
                if (usbInterface != null)mDeviceConnection.releaseInterface(usbInterface);
                mDeviceConnection.close();
                mDeviceConnection = null;
				iRet = 0;
			}
		} catch (Exception e) {
			Log.w(TAG,e.getMessage());
		}
		return iRet;
	}

	/**
	 * 判断是否为支持的读卡器设备
	 */
	private boolean isSupported(UsbDevice device) {
		// Only one fixed vendor/product pair is accepted.
		int iVID = device.getVendorId();
		int iPID = device.getProductId();
		if (iVID == 0x10C4 && iPID == 0x0210 ) return true;
		return false;
	}

	/**
	 * 发送、接收数据包
	 * @param sendbytes 报文信息
	 * @param receiveData 返回信息
	 * @param timeout 超时时间(毫秒)
	 * @return 接收长度或错误码
	 */
	private int sendReadUsb(byte[] sendbytes, byte[] receiveData,int timeout) {
		try {
			int iLen,iX,iY;
			if(mDeviceConnection == null) return HC_ERROR_NOTEXIST;
			iLen = sendbytes.length;iX=0;iY=0;
			// For example, a 300-byte message is sent as 254 bytes, leaving iLen at 46 and iY at
			// 254, then as 46 bytes, which ends the loop; an empty message sends one report
			// containing only the ID.
			do {
				Arrays.fill(bArraySend, (byte) 0);
				bArraySend[0] = 6;
				if(iLen <= HID_REPORT_SIZE_254){
					System.arraycopy(sendbytes, iY,bArraySend,1, iLen);
					iLen= 0;
				}else{
					System.arraycopy(sendbytes, iY,bArraySend,1,HID_REPORT_SIZE_254);
					iLen= iLen - HID_REPORT_SIZE_254;
					iY = iY + HID_REPORT_SIZE_254;
				}
				// The full 255-byte buffer is always sent, with unused bytes left as zero.
				iX=mDeviceConnection.controlTransfer(HID_SETREPORT_TYPE,HID_SETREPORT_REQUEST, HID_SETREPORT_VALUE, 0, bArraySend, bArraySend.length, timeout);
				if(iX < 0){
					Log.w(TAG, "发送数据失败");
					return HC_ERROR_COMMUNICATE;
				}
			} while (iLen != 0);
			Log.i(TAG,"Send " + sendbytes.length + ": " + Utils.bytesToHexString(sendbytes, 0, sendbytes.length));

			iLen =0;iX=0;iY=0;
			Arrays.fill(readerRecvData, (byte) 0);
			// 总接收长度,iLen为剩余长度
			int iRecvLen = 0;
			long systemTime=System.currentTimeMillis();
			// Only failed transfers can end in HC_ERROR_TIMEOUT, once more than timeout
			// milliseconds have passed since sending finished; successful reports keep the loop
			// going until the frame is complete.
			while(true){
				Thread.sleep(100);
				Arrays.fill(bArrayReceive, (byte) 0);
				bArrayReceive[0] = 6;
				iX = mDeviceConnection.controlTransfer(HID_GETREPORT_TYPE,HID_GETREPORT_REQUEST, HID_GETREPORT_VALUE, 0, bArrayReceive, bArrayReceive.length, timeout);
				if(iX < 0){
					if(System.currentTimeMillis()-systemTime > timeout){
						Log.e(TAG,"接收超时");
						return HC_ERROR_TIMEOUT;
					}
				}else{
					// On the first successful report, byte 0 is the report ID, so the header is at
					// index 1 and the length at indexes 3–4; for example, 0x01 0x2C gives 300 + 6
					// = 306.
					if(iRecvLen <= 0){
						if( bArrayReceive[1] != STX_HEAD) return HC_ERROR_DATAFORMAT;
						iLen = (toUnsigned(bArrayReceive[3])*256 + toUnsigned(bArrayReceive[4])) + 6;
						iRecvLen = iLen;
					}
					// For a 306-byte frame, the first report copies 254 bytes and leaves iLen at
					// 52, and the next copies 52 bytes at offset 254 and returns 306.
					if(iLen <= HID_REPORT_SIZE_254){
						System.arraycopy(bArrayReceive, 1,receiveData, iY,  iLen);
						Log.i(TAG,"Receive " + iRecvLen + ": " + Utils.bytesToHexString(receiveData, 0, iRecvLen));
						return iRecvLen;
					}else{
						System.arraycopy(bArrayReceive, 1, receiveData, iY, HID_REPORT_SIZE_254);
						iY = iY + HID_REPORT_SIZE_254;
						iLen = iLen - HID_REPORT_SIZE_254;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.w(TAG, e.getMessage());
			return HC_ERROR_COMMUNICATE;
		}
	}
}
