/*
 * Wraps a native card-reader library loaded through JNI: most public methods pass their arguments
 * straight to a private native method and return its short status, where a negative value is an
 * error code that GetErrMessage turns into a Chinese message. A few methods chain native calls
 * instead: rf_card runs request, anticollision and select, rf_card_7uid adds a second
 * anticollision and select, and the CpuCard methods send slot 0 to the contactless CPU-card calls
 * and any other slot to SAM slot number slot minus one. Two fields carry state between calls:
 * prototype, set by rf_select_protocal, picks the Type A or Type B path in CpuCardReset, and bsend
 * keeps a per-slot header flag that CpuCardReset sets and CpuCardSendCmd flips. The ID-card,
 * magnetic-card and social-security readers join native output into '|'-separated strings and
 * report failure by throwing Exception. The static initializer loads the native library when the
 * class is initialized, before any native method can be called.
 */
package com.fendaVel;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import java.io.FileDescriptor;

public class Reader {
	private String TAG = Reader.class.getSimpleName() ;
	private Context mContext;
	/**
	 * Absolute path of the app's private files directory, worked out once in the constructor;
	 * hc_ID_Read writes id.wlt and id.bmp under it.
	 */
	private String appPath;
	/**
	 * Tracks each SAM slot's next frame header value. Only CpuCardReset for slots above 0 sets it,
	 * and only a successful SAM send on that slot toggles it.
	 */
	private boolean[] bsend = new boolean[256] ;
	/**
	 * Negative status codes returned by the Java side itself; they use the same numbering as the
	 * native codes, so GetErrMessage turns them into messages too (for example HC_ERROR_PARAM,
	 * -10, gives "参数错误.").
	 */
	protected final short HC_ERROR_INIT = -1 ;
	protected final short HC_ERROR_NODEVICE = -5 ;
	protected final short HC_ERROR_NOTEXIST = -6 ;
	protected final short HC_ERROR_COMMUNICATE = -8 ;
	protected final short HC_ERROR_DATAFORMAT = -9 ;
	protected final short HC_ERROR_PARAM = -10 ;
	protected final short HC_ERROR_TIMEOUT = -14 ;
	protected final short HC_ERROR_SYSTEM = -40 ;
	protected final short HC_ERROR_NOPERMISS = -44 ;
	
	/**
	 * CpuCardReset also accepts 2, which returns 0 without touching a card, and answers any other
	 * value with HC_ERROR_PARAM; the default 0 means the Type A path is used until a selection
	 * succeeds.
	 */
	protected int prototype = 0;	// 当前非接触卡类型 0:Type A 1:Type B
	
	/**
	 * Needs a non-null context, because appPath is resolved here from the application context and
	 * later used as the folder for the ID photo files.
	 */
	public Reader(Context context){
		mContext = context;
		appPath = mContext.getApplicationContext().getFilesDir().getAbsolutePath() ;
	}
	
	/**
	 * Maps each code from -1 to -44 to its message; every other value, including 0 and any
	 * positive status, falls to the default "未知错误.". For example -14 gives "操作超时.". The string
	 * readers use it to build their exception messages.
	 */
	public String GetErrMessage(short errCode) {
		String strMsg = "" ;
		switch(errCode) {
		case -1 :
			strMsg = "初始化通信端口失败." ;
			break ;
		case -2 :
			strMsg = "关闭通信端口失败." ;
			break ;
		case -3 :
			strMsg = "串口被占用." ;
			break ;
		case -4 :
			strMsg = "不支持的串口波特率." ;
			break ;
		case -5 :
			strMsg = "没有发现读写器." ;
			break ;
		case -6 :
			strMsg = "设备未连接." ;
			break ;
		case -7 :
			strMsg = "无效的句柄." ;
			break ;
		case -8 :
			strMsg = "通讯发生错误." ;
			break ;
		case -9 :
			strMsg = "通讯数据格式错误." ;
			break ;
		case -10 :
			strMsg = "参数错误." ;
			break ;
		case -11 :
			strMsg = "数据长度错误." ;
			break ;
		case -12 :
			strMsg = "地址越界." ;
			break ;
		case -13 :
			strMsg = "缓冲区溢出." ;
			break ;
		case -14 :
			strMsg = "操作超时." ;
			break ;
		case -15 :
			strMsg = "写(卡片)错误." ;
			break ;
		case -16 :
			strMsg = "读(卡片)错误." ;
			break ;
		case -17 :
			strMsg = "BCC校验和错误." ;
			break ;
		case -18 :
			strMsg = "不支持的卡座编号." ;
			break ;
		case -19 :
			strMsg = "卡片类型错误." ;
			break ;
		case -20 :
			strMsg = "卡座有卡未上电." ;
			break ;
		case -21 :
			strMsg = "未检测到卡片." ;
			break ;
		case -22 :
			strMsg = "非法卡." ;
			break ;
		case -23 :
			strMsg = "装载密码出错." ;
			break ;
		case -24 :
			strMsg = "获取读卡器密码错误." ;
			break ;
		case -25 :
			strMsg = "读卡器未知错误." ;
			break ;
		case -26 :
			strMsg = "请求失败." ;
			break ;
		case -27 :
			strMsg = "防冲突失败." ;
			break ;
		case -28 :
			strMsg = "选卡失败." ;
			break ;
		case -29 :
			strMsg = "认证错误." ;
			break ;
		case -30 :
			strMsg = "非值存储区域." ;
			break ;
		case -31 :
			strMsg = "值溢出错误." ;
			break ;
		case -32 :
			strMsg = "restore错误." ;
			break ;
		case -33 :
			strMsg = "transfer错误." ;
			break ;
		case -34 :
			strMsg = "增值错误." ;
			break ;
		case -35 :
			strMsg = "减值错误." ;
			break ;
		case -36 :
			strMsg = "值操作失败." ;
			break ;
		case -37 :
			strMsg = "磁条卡数据错误." ;
			break ;
		case -38 :
			strMsg = "CPU卡APDU失败." ;
			break ;
		case -39 :
			strMsg = "读卡器命令不支持." ;
			break ;
		case -40 :
			strMsg = "系统操作出错." ;
			break ;
		case -41 :
			strMsg = "密码错误." ;
			break ;
		case -42 :
			strMsg = "加载动态库失败." ;
			break ;
		case -43 :
			strMsg = "获取身份证图片信息失败." ;
			break ;
		case -44 :
			strMsg = "设备没有权限." ;
			break ;
		default :
			strMsg = "未知错误." ;
			break ;
		}
		return strMsg ;
	}
	
	public UsbDevice GetUsbReader() {
		return null ;
	}
	
	public short OpenReader(UsbDevice usbDevice) {
		return HC_ERROR_INIT ;
	}
	
	public short OpenReader(String portName, int iBaudrate) {
		return HC_ERROR_INIT ;
	}
	
	public short hc_exit() {
		return 0 ;
	}
	
	// if return < 0 fail or return >= 0 successful
	public short dv_beep(short delay) {
		return dv_beep_c(delay) ;
	}
	
	// if return < 0 fail or return >= 0 successful
	public short srd_ver(byte[] versionData) {
		// 18 is the length passed to the native call, so versionData should hold at least 18
		// bytes.
		return srd_ver_c((short)18, versionData) ;
	}
	
	public short srd_snr(byte[] snrData) {
		// 16 is passed to the native call as the length, so snrData should hold at least 16 bytes.
		return srd_snr_c((short)16, snrData) ;
	}
	
	public short swr_eeprom(short addr, short length, byte[] writeData) {
		return swr_eeprom_c(addr,  length, writeData) ;
	}
	
	public short srd_eeprom(short addr, short length, byte[] readData){
		return srd_eeprom_c(addr, length, readData) ;
	}
	
	public byte[] hexStringToBytes(String hexString) {
		return Utils.hexStringToBytes(hexString) ;
	}
	
	public String bytesToHexString(byte[] src, int start, int count) {
		return Utils.bytesToHexString(src, start, count) ;
	}
	
	// unit : ms
	public short rf_reset(short delaytime) {
		return rf_reset_c(delaytime) ;
	}
	
	/* 0 selects Type A cards, 1 selects Type B cards.
	 * The selected type is remembered for CpuCardReset on success.
	 */
	public short rf_select_protocal(byte type) {
		// The byte is stored in the int field with sign extension; a failed native switch leaves
		// the earlier type in place, so CpuCardReset keeps using the last protocol that was
		// selected successfully.
		short st = rf_select_protocal_c(type);
		if(st >= 0) {
			prototype = type;
		}
		return st ;
	}
	
	public short rf_request(byte mode) {
		return rf_request_c(mode) ;
	}
	
	public short rf_anticoll(byte[] snr) {
		// The native call always gets 0 as its first argument; the caller's buffer receives the
		// serial number.
		return rf_anticoll_c((byte)0, snr) ;
	}
	
	public short rf_select(byte[] seldata) {
		return rf_select_c(seldata) ;
	}
	
	/**
	 * Stops at the first negative status from request, anticollision or select and returns it
	 * unchanged; only after all three succeed is the 4-byte serial copied into snr, and the result
	 * is then the fixed length 4 rather than the native status, so snr needs at least 4 bytes.
	 */
	public short rf_card(byte mode, byte[] snr) {
		short st = rf_request_c(mode);
		if(st < 0)
			return st;
		// A local buffer collects the serial so the caller's array is left unchanged when
		// anticollision or select fails.
		byte[] SN = new byte[4] ;
		st = rf_anticoll_c((byte)0, SN) ;
		if(st < 0)
			return st ;
		st = rf_select_c(SN) ;
		if(st < 0)
			return st ;
		System.arraycopy(SN, 0, snr, 0, 4) ;
		return 4 ;
	}
	
	/**
	 * @category 读取7字节uid
	 * @param mode 
	 * 				寻卡模式
	 * @param uid
	 * 				缓冲区
	 * @return 成功:uid的长度   失败:错误码
	 */
	public short rf_card_7uid(byte mode, byte[] uid){
		// Runs the full first-level rf_card, then the second-level anticollision and select; the
		// first-level serial's byte 0 is dropped and its bytes 1 to 3 are joined with all four
		// second-level bytes. For example snr_1 = {a,b,c,d} and snr_2 = {e,f,g,h} give uid =
		// {b,c,d,e,f,g,h}, so uid needs at least 7 bytes and is untouched on failure.
		byte[] snr_1 = new byte[4];
		byte[] snr_2 = new byte[4];
		
		short ret = rf_card(mode, snr_1);
		if(ret < 0) {
			return ret;
		}
		ret = rf_anticoll2_c((byte)0, snr_2);
		if(ret < 0) {
			return ret;
		}
		
		ret = rf_select2_c(snr_2);
		if(ret < 0) {
			return ret;
		}
		System.arraycopy(snr_1, 1, uid, 0, 3);
		System.arraycopy(snr_2, 0, uid, 3, 4);
		return 7;
	}
	
	// the sector number is converted to its first block number
	public short rf_authentication(byte mode, byte secno, byte[] password) {
		// For example sector 3 gives block 12. The product is cast back to byte, so sectors from
		// 32 upward wrap (32 * 4 = 128 becomes -128).
		return rf_authentication_key_c(mode, (byte)(secno * 4), password) ;
	}
	
	public short rf_read(byte blockno, byte[] blockdata) {
		return rf_read_c(blockno, blockdata) ;
	}

	public short rf_write(byte blockno, byte[] blockdata) {
		return rf_write_c(blockno, blockdata) ;
	}
	
	public short rf_initVal(byte blockno, long data) {
		return rf_initval_c(blockno, data) ;
	}
	
	public long rf_readVal(byte blockno) {
		return rf_readval_c(blockno) ;
	}
	
	public short rf_increment(byte blockno, long data) {
		return rf_increment_c(blockno, data) ;
	}
	
	public short rf_decrement(byte blockno, long data) {
		return rf_decrement_c(blockno, data) ;
	}

	public short rf_halt() {
		return rf_halt_c() ;
	}
	
	/**
	 * Slot 0 resets a contactless CPU card the way prototype selects: Type A runs rf_card in mode
	 * 1 and then the native reset, which fills data; Type B runs request B and attrib and copies
	 * the 4 serial bytes into data only when attrib succeeds, returning attrib's status. Any other
	 * slot resets SAM slot slot - 1, so slot 2 reaches native slot 1.
	 */
	public short CpuCardReset(byte slot, byte[] data) {
		if(slot == 0) {
			byte[] SN = new byte[4] ;
			if(prototype == 0) {
				short st = rf_card((byte)1, SN) ;
				if(st < 0) return st ;
				return rf_pro_reset_c(data) ;
			} else if(prototype == 1) {
				short st = rf_request_b_c((byte)0, (byte)0, SN) ;
				if(st < 0) return st ;
				st = rf_attrib_c(SN, (byte)0, (byte)0, (byte)0) ;
				if(st >= 0)
					System.arraycopy(SN, 0, data, 0, 4) ;
				return st ;
			} else if(prototype == 2) {
				return 0 ;
			} else {
				return HC_ERROR_PARAM ;
			}
		} 
		// Masking with 0xFF maps negative byte slots to 128 to 255, so every byte value has an
		// entry. The flag is set before the native reset and stays set even when the reset fails,
		// so the next send on this slot starts with header byte 0.
		bsend[slot & 0xFF] = true ;
		return sam_slt_reset_c((byte)(slot - 1), data) ;
	}
	
	/**
	 * Slot 0 frames the command as sndLen + 4 bytes and strips a 4-byte prefix from the reply; SAM
	 * slots use a 3-byte header and strip 3 bytes. For example slot 0 with sndLen 5 sends 9 bytes
	 * with cmd[3] = 5 and the payload in cmd[4..8]; a native result of 11 copies recbuffer[4..10]
	 * into rcvData and returns 7. Negative native results are returned unchanged and rcvData is
	 * not written.
	 */
	public short CpuCardSendCmd(byte slot, byte sndLen, byte[] sndData, byte[] rcvData) {
		// A fresh 1024-byte receive buffer for each call; only the part after the header is copied
		// into the caller's rcvData.
		byte[] recbuffer = new byte[1024] ;
		short rlen ;
		if(slot == 0) {
			byte[] cmd = new byte[sndLen + 4] ;
			// Bytes 0 to 2 stay zero from array creation; only the length byte and the payload are
			// filled in.
			cmd[3] = sndLen ;
			System.arraycopy(sndData, 0, cmd, 4, sndLen) ;
			rlen = rf_pro_trn_c((sndLen + 4), cmd, recbuffer) ;
			if(rlen >= 0) {
				System.arraycopy(recbuffer, 4, rcvData, 0, (rlen - 4)) ;
				return (short)(rlen - 4) ;
			}
			return rlen ;
		} else {
			byte[] cmd = new byte[sndLen + 3] ;
			// A slot that has never been reset has its flag false, so its first send uses 64
			// rather than 0.
			if(bsend[slot & 0xFF])
				cmd[1] = 0 ;
			else
				cmd[1] = 64 ;
			cmd[2] = sndLen ;
			// cmd[0] stays zero; the payload follows the flag byte and the length byte.
			System.arraycopy(sndData, 0, cmd, 3, sndLen) ;
			rlen = sam_slt_protocol_c((byte)(slot - 1), (sndLen + 3), cmd, recbuffer) ;
			if(rlen >= 0) {
				// The flag flips only after a successful exchange, so cmd[1] alternates 0, 64, 0,
				// ... across the slot's calls; a failed call leaves it unchanged and the next send
				// repeats the same value.
				bsend[slot & 0xFF] = !bsend[slot & 0xFF] ;
				System.arraycopy(recbuffer, 3, rcvData, 0, (rlen - 3)) ;
				return (short)(rlen - 3) ;
			}
			return rlen ;
		}
	}
	
	/**
	 * Slot 0 halts the contactless CPU card and any other slot powers down SAM slot slot - 1. The
	 * slot's bsend flag is left as it is; the next CpuCardReset sets it again.
	 */
	public short CpuCardClose(byte slot) {
		if(slot == 0)
			return rf_pro_halt_c() ;
		return sam_slt_power_down_c((byte)(slot-1)) ;
	}
	
	public short srd_24cCard(int cardType, int addr, short length, byte[] data_buffer) {
		return srd_24c_c(cardType, addr, length, data_buffer) ;
	}
	
	public short swr_24cCard(int cardType, int addr, short length, byte[] data_buffer) {
		return swr_24c_c(cardType, addr, length, data_buffer) ;
	}
	
	public short chk_4442() {
		return chk_4442_c() ;
	}
	
	public short srd_4442(short offset, short length, byte[] data_buffer) {
		return srd_4442_c(offset, length, data_buffer) ;
	}
	
	public short swr_4442(short offset, short length, byte[] data_buffer) {
		return swr_4442_c(offset, length, data_buffer) ;
	}

	public short prd_4442(byte[] data_buffer) {
		// The native call gets the fixed length 4.
		return prd_4442_c((short)4, data_buffer) ;
	}
	
	public short pwr_4442(short offset, short length, byte[] data_buffer) {
		return pwr_4442_c(offset, length, data_buffer) ;
	}
	
	public short csc_4442(byte[] data_buffer) {
		// The 4442 security-code calls all pass the fixed length 3.
		return csc_4442_c((short)3, data_buffer) ;
	}
	
	public short wsc_4442(byte[] data_buffer) {
		return wsc_4442_c((short)3, data_buffer) ;
	}
	
	/**
	 * Reads through a private 5-byte buffer, drops its byte 0 and copies bytes 1 to 3 to the
	 * caller, so on success data_buffer gets exactly 3 bytes and the result is 3 rather than the
	 * native status.
	 */
	public short rsc_4442(byte[] data_buffer) {
		byte[] rsc = new byte[5] ;
		short st = rsc_4442_c((short)3, rsc) ;
		if(st >= 0) {
			System.arraycopy(rsc, 1, data_buffer, 0, 3) ;
			return 3 ;
		}
		return st ;
	}
	
	public short rsct_4442() {
		return rsct_4442_c() ;
	}
	
	public short chk_4428() {
		return chk_4428_c() ;
	}
	
	public short srd_4428(short offset, short length, byte[] data_buffer) {
		return srd_4428_c(offset, length, data_buffer) ;
	}
	
	public short swr_4428(short offset, short length, byte[] data_buffer) {
		return swr_4428_c(offset, length, data_buffer) ;
	}

	public short rdwpb_4428(short offset, short length, byte[] data_buffer) {
		return rdwpb_4428_c(offset, length, data_buffer) ;
	}

	public short wrwpb_4428(short offset, short length, byte[] data_buffer) {
		return wrwpb_4428_c(offset, length, data_buffer) ;
	}

	public short pwr_4428(short offset, short length, byte[] data_buffer) {
		return pwr_4428_c(offset, length, data_buffer) ;
	}
	
	public short csc_4428(byte[] data_buffer) {
		// The 4428 security-code calls pass the fixed length 2.
		return csc_4428_c((short)2, data_buffer) ;
	}
	
	public short wsc_4428(byte[] data_buffer) {
		return wsc_4428_c((short)2, data_buffer) ;
	}
	
	public short rsc_4428(byte[] data_buffer) {
		return rsc_4428_c((short)2, data_buffer) ;
	}
	public short rsct_4428() {
		return rsct_4428_c() ;
	}
	
	/**
	 * Steps run in order: native read, photo decoding into appPath, then eight field getters, each
	 * trimmed and joined as name|sex|nation|number|birthday|address|department|expiry. Any
	 * exception in the try block, including one made from a negative status, is printed and
	 * rethrown as a plain Exception that keeps only the message, so the caller cannot tell a
	 * reader error from any other.
	 */
	public String hc_ID_Read() throws Exception {
		String strData = "" ;
		try {
			short st = hc_ID_Read_c() ;
			if (st < 0) throw new Exception(GetErrMessage(st)) ;
			// Comes after a successful read; a negative status here ends the call before any text
			// field is read.
			st = hc_ID_GetPhoto_Bmp_c(appPath + "/id.wlt", appPath + "/id.bmp");
			if (st < 0) throw new Exception(GetErrMessage(st)) ;
			strData = hc_ID_GetName_c().trim() + "|" ;
			strData += hc_ID_GetSex_c().trim() + "|";
			strData += hc_ID_GetNation_c().trim() + "|";
			strData += hc_ID_GetNumber_c().trim() + "|";
			strData += hc_ID_GetBirthday_c().trim() + "|";
			strData += hc_ID_GetAddress_c().trim() + "|";
			strData += hc_ID_GetDepartment_c().trim() + "|";
			strData += hc_ID_GetExpiryDate_c().trim() ;
		} catch (Exception e) {
			e.printStackTrace();
			strData = "" ;
			throw new Exception(e.getMessage()) ;
		}
		return strData;
	}
	
	public short hc_GetSAMID(byte[] pSAMID) {
		return hc_GetSAMID_c(pSAMID);
	}
	
	/**
	 * The track buffers are 81, 41 and 108 bytes; each is decoded with the platform default
	 * charset and trimmed, which also strips trailing NUL bytes because trim removes every
	 * character up to U+0020. The result is "track1|track2|track3", and an empty track leaves an
	 * empty field between the separators.
	 */
	public String read_magnetic_card(byte timeout) throws Exception{
		String strData = "" ;
		try {
			byte[] chTrack1 = new byte[81] ;
			byte[] chTrack2 = new byte[41] ;
			byte[] chTrack3 = new byte[108] ;
			
			short st = read_magnetic_card_c(timeout, chTrack1, chTrack2, chTrack3) ;
			if (st < 0) throw new Exception(GetErrMessage(st)) ;
			
			strData = new String(chTrack1).trim() + "|" ;
			strData += new String(chTrack2).trim() + "|";
			strData += new String(chTrack3).trim() ;
		} catch (Exception e) {
			e.printStackTrace();
			strData = "" ;
			throw new Exception(e.getMessage()) ;
		}
		return strData;
	}
	
	/**
	 * Six 32-byte buffers are filled by one native call; name, sex and nation are decoded as
	 * GB2312 and the other three with the default charset, and each is trimmed before being joined
	 * with '|'. An unsupported-encoding error is caught and rethrown like any other failure.
	 */
	public String hcReadSSCardInfo() throws Exception{
		String strData = "" ;
		try {
			byte[] chMCardNo = new byte[32] ;
			byte[] chName = new byte[32] ;
			byte[] chSex = new byte[32] ;
			byte[] chNation = new byte[32] ;
			byte[] chID = new byte[32] ;
			byte[] chBirth = new byte[32] ;
			
			short st = hcReadSSCardInfo_c(chMCardNo, chName, chSex, chNation, chID, chBirth) ;
			if (st < 0) throw new Exception(GetErrMessage(st)) ;
			
			strData = new String(chMCardNo).trim() + "|" ;
			strData += new String(chName,"GB2312").trim() + "|";
			strData += new String(chSex,"GB2312").trim() + "|";
			strData += new String(chNation,"GB2312").trim() + "|";
			strData += new String(chID).trim() + "|";
			strData += new String(chBirth).trim() ;
		} catch (Exception e) {
			e.printStackTrace();
			strData = "" ;
			throw new Exception(e.getMessage()) ;
		}
		return strData;
	}
	
	/**
	 * The non-negative status is used as the number of valid bytes, so it must lie between 0 and
	 * 64; 0 yields an empty string. Failures are not caught here, unlike the other readers.
	 */
	public String hcReadBankCardNo() throws Exception {
		byte[] rbuffer = new byte[64] ;
		short st = hcReadBankCardNo_c(rbuffer) ;
		if (st < 0) throw new Exception(GetErrMessage(st)) ;
		return new String(rbuffer, 0, st) ;
	}
	
	/**
	 * Each native method is bound to the loaded library through JNI by package, class, name and
	 * signature, so renaming any of these breaks the binding at call time.
	 */
	private native short hc_init_c(short compno, long lParam) ;
	
	private native short hc_exit_c() ;
	
	protected native FileDescriptor openSerialPort(String path, int baudrate, int flags) ;
	
	protected native short closeSerialPort() ;
	
	protected native short dv_set_c(short mode) ;
	
	private native short srd_snr_c(short length, byte[] chSnr) ;
	
	private native short srd_ver_c(short length, byte[] chVer) ;
	
	private native short dv_beep_c(short delaytime) ;
	
	private native short swr_eeprom_c(short addr, short length, byte[] chWdata) ;
	
	private native short srd_eeprom_c(short addr, short length, byte[] chRdata) ;
	
	private native short get_status_c() ;
	
	private native short lcd_display_c(byte x, byte y, String text) ;
	
	private native short lcd_clear_c() ;
	
	private native short lcd_backlight_c(byte mode) ;
	
	private native short lcd_display_zk_c(byte font, byte y, byte x, String text) ;
	
	/**
	 * Receives the zero-based SAM slot; CpuCardReset passes slot - 1.
	 */
	private native short sam_slt_reset_c(byte slot, byte[] datapro) ;
	
	/**
	 * Gets the complete framed command, header included, and writes the reply with its 3-byte
	 * header into dataout.
	 */
	private native short sam_slt_protocol_c(byte slot, int len, byte[] datain, byte[] dataout) ;
	
	private native short sam_slt_power_down_c(byte slot) ;
	
	private native short set_card_baud_c(byte slot, byte baud) ;
	
	/*
	 * M1 Card
	 */
	private native short rf_reset_c(short delaytime) ;
	
	private native short rf_select_protocal_c(byte type) ;
	
	private native short rf_request_c(byte mode) ;
	
	private native short rf_anticoll_c(byte bcnt, byte[] chSnr) ;
	
	/**
	 * The second-level anticollision and select used by rf_card_7uid after the first-level
	 * rf_card.
	 */
	private native short rf_anticoll2_c(byte bcnt, byte[] chSnr) ;
	
	private native short rf_select_c(byte[] chSnr) ;
	
	private native short rf_select2_c(byte[] chSnr) ;
	
	private native short rf_card_c(byte mode, byte[] chSnr) ;
	//7byte
	private native short rf_card_7uid_c(byte mode, byte[] chSnr) ;
	
	private native short rf_halt_c() ;
	
	private native short rf_load_key_c(byte mode, byte secnr, byte[] chData_buffer) ;
	
	private native short rf_authentication_c(byte mode, byte secnr) ;
	
	private native short rf_authentication_2_c(byte mode, byte blocknr, byte keyindex) ;
	
	private native short rf_authentication_key_c(byte mode, byte blocknr, byte[]keycode) ;
	
	private native short rf_read_c(byte blocknr, byte[] chData_buffer) ;
	
	private native short rf_write_c(byte blocknr, byte[] chData_buffer) ;
	
	private native short rf_increment_c(byte blocknr, long value) ;
	
	private native short rf_decrement_c(byte blocknr, long value) ;
	
	private native short rf_initval_c(byte blocknr, long value) ;
	
	private native long rf_readval_c(byte blocknr) ;
	
	/*
	 * Type A CPU Card
	 */
	
	private native short rf_pro_reset_c(byte[] data) ;
	
	/**
	 * Gets the complete frame built by CpuCardSendCmd, including its 4-byte prefix, together with
	 * its length.
	 */
	private native short rf_pro_trn_c(int length_in, byte[] In_Buffer, byte[]Out_Buffer) ;
	
	private native short rf_pro_halt_c() ;
	
	/*
	 * Type B CPU Card
	 */
	
	private native short rf_request_b_c(byte req_code, byte AFI, byte[] chSnr) ;
	
	private native short rf_slotmarker_c(byte slotmarker, byte[] chSnr) ;
	
	/**
	 * CpuCardReset passes the serial from rf_request_b_c here with all three parameters set to 0.
	 */
	private native short rf_attrib_c(byte[] chSnr, byte param1, byte param2, byte param3) ;
	
	private native short rf_haltb_c(byte[] chSnr) ;
	
	/*
	 * EM Card
	 */
	private native short Open_Mod_c() ;
	
	private native short Close_Mod_c() ;
	
	private native short E5557_Read_Free_c(short iaddr,byte[] data) ;
	
	private native short E5557_Write_Free_c(short oddlock,short blks_addr, short addr,byte[] data) ;
	
	private native short E5557_Write_Pwd_c(short blks_addr, short addr, short pat_len,byte[] pat_data, byte[] data) ;
	
	private native short E5557_Aor_c(byte[] data) ;
	
	private native short E5557_Direct_Read_c(short oddlock,short blks_addr, short addr,byte[] pat_data, byte[] data) ;
	
	private native short E5557_Select_Page_c(short mode) ;
	
	private native short E5557_Reset_Card_c() ;
	
	private native short Read_EM_Card_c(byte[] data) ;
	
	private native short Build_EM_Card_c(byte[] data) ;
	
	private native short Reset_EM_Card_c() ;
	
	private native short E5557_Set_Datarate_c(short mode) ;
	
	/*
	 * SSF
	 */
	private native short srd_ssf1101_c(short area, short addr, long password, byte[] readbuffer) ;
	
	private native short swr_ssf1101_c(short area, short addr, long password, byte[] writebuffer) ;
	
	private native short chk_ssf1101_c() ;
	
	private native short eral_ssf1101_c() ;
	
	/*
	 * Magnetic Card
	 */
	private native short read_magnetic_card_c(byte msec_time, byte[]chTrack_1, byte[] chTrack_2, byte[]chTrack_3) ;
	
	private native short hcReadBankCardNo_c(byte[] rbuffer) ;
	
	private native short hcReadSSCardInfo_c(byte[] chMCardNo, byte[] chName, byte[] chSex, byte[] chNation, byte[] chID, byte[] chBirth) ;
	
	/*
	 * 24C Card
	 */
	private native short swr_24c_c(int cardtype, int addr, short len, byte[] data) ;
	
	private native short srd_24c_c(int cardtype, int addr, short len, byte[] data) ;
	
	/*
	 * 4442 Card
	 */
	private native short srd_4442_c(short addr, short len, byte[] data) ;
	
	private native short swr_4442_c(short addr, short len, byte[] data) ;
	
	private native short prd_4442_c(short len, byte[] data) ;
	
	private native short pwr_4442_c(short addr, short len, byte[] data) ;
	
	private native short csc_4442_c(short len, byte[] data) ;
	
	private native short wsc_4442_c(short len, byte[] data) ;
	
	private native short rsc_4442_c(short len, byte[] data) ;
	
	private native short rsct_4442_c() ;
	
	private native short chk_4442_c() ;
	
	/*
	 * 4428 Card
	 */
	private native short srd_4428_c(short addr, short len, byte[] data) ;
	
	private native short swr_4428_c(short addr, short len, byte[] data) ;
	
	private native short rdwpb_4428_c(short addr, short len, byte[] data) ;
	
	private native short wrwpb_4428_c(short addr, short len, byte[] data) ;
	
	private native short pwr_4428_c(short addr, short len, byte[] data) ;
	
	private native short csc_4428_c(short len, byte[] data) ;
	
	private native short wsc_4428_c(short len, byte[] data) ;
	
	private native short rsc_4428_c(short len, byte[] data) ;
	
	private native short rsct_4428_c() ;
	
	private native short chk_4428_c() ;
	
	/*
	 * 102 Card
	 */
	private native short srd_102_c(short addr, short len, short mode, byte[] data) ;
	
	private native short swr_102_c(short addr, short len, short mode, byte[] data) ;
	
	private native short ser_102_c(short addr, short len, short offset) ;
	
	private native short csc_102_c(short len, byte[] data) ;
	
	private native short rsc_102_c(short len, byte[] data) ;
	
	private native short wsc_102_c(short len, byte[] data) ;
	
	private native short rsct_102_c() ;
	
	private native short cesc_102_c(short len, short element, byte[] data) ;
	
	private native short resc_102_c(short len, short element, byte[] data) ;
	
	private native short wesc_102_c(short len, short element, byte[] data) ;
	
	private native short resct_102_c(short len) ;
	
	private native short clrpr_102_c(short len) ;
	
	private native short clrrd_102_c(short len) ;
	
	private native short fakefus_102_c(short len) ;
	
	private native short psnl_102_c() ;
	
	private native short chk_102_c() ;
	
	/*
	 * 1604 Card
	 */
	private native short srd_1604_c(short addr, short len, short mode, byte[] data) ;
	
	private native short swr_1604_c(short addr, short len, short mode, byte[] data) ;
	
	private native short ser_1604_c(short addr, short len, short offset) ;
	
	private native short csc_1604_c(short len, short mode, byte[] data) ;
	
	private native short rsc_1604_c(short len, short mode, byte[] data) ;
	
	private native short wsc_1604_c(short len, short mode, byte[] data) ;
	
	private native short rsct_1604_c(short len) ;
	
	private native short cesc_1604_c(short len, short element,byte[] data) ;
	
	private native short resc_1604_c(short len, short element,byte[] data) ;
	
	private native short wesc_1604_c(short len, short element,byte[] data) ;
	
	private native short resct_1604_c(short len) ;
	
	private native short clrpr_1604_c(short len) ;
	
	private native short clrrd_1604_c(short len) ;
	
	private native short fakefus_1604_c(short len) ;
	
	private native short psnl_1604_c() ;
	
	private native short chk_1604_c() ;
	
	/*
	 * 1608 Card
	 */
	private native short reset_1608_c(short mode, byte[] data) ;
	
	private native short srd_1608_c(short addr, short len, short secscode, byte[] data) ;
	
	private native short srfus_1608_c(short mode, byte[] data) ;
	
	private native short swr_1608_c(short addr, short mode, short secscode, byte[] data) ;
	
	private native short csc_1608_c(short len, short elelen, short mode, byte[] data) ;
	
	private native short psnl_1608_c() ;
	
	private native short wsc_1608_c(short len, short elelen, short mode, byte[] data) ;
	
	private native short rsc_1608_c(short len, short elelen, short mode, byte[] data) ;
	
	private native short rsct_1608_c(short len, short elelen, short mode) ;
	
	private native short rac_1608_c(short addr, short secscode, byte[] accodes) ;
	
	private native short wac_1608_c(short addr, short secscode, byte[] accodes) ;
	
	private native short chk_1608_c() ;
	
	private native short srdconfig_1608_c(short len, short elelen, byte[] data) ;
	
	private native short swrconfig_1608_c(short len, short elelen, byte[] data) ;
	
	/*
	 * 153 Card
	 */
	private native short reset_153_c(short mode, byte[] data) ;
	
	private native short chk_153_c() ;
	
	private native short srd_153_c(short addr, short len, short secscode, byte[] data) ;
	
	private native short swr_153_c(short addr, short mode, short secscode, byte[] data) ;
	
	private native short srdconfig_153_c(short len, short elelen, byte[] data) ;
	
	private native short swrconfig_153_c(short len, short elelen, byte[] data) ;
	
	private native short rac_153_c(short addr, short secscode, byte[] accodes) ;
	
	private native short wac_153_c(short addr, short secscode, byte[] accodes) ;
	
	private native short rautht_153_c(short len, byte[] data) ;
	
	private native short rdcr_153_c(short addr, byte[] data) ;
	
	private native short wdcr_153_c(short addr, byte[] data) ;
	
	private native short csc_153_c(short len, short elelen, short mode, byte[] data) ;
	
	private native short rsc_153_c(short len, short elelen, short mode, byte[] data) ;
	
	private native short wsc_153_c(short len, short elelen, short mode, byte[] data) ; 
	
	private native short rsct_153_c(short len, short elelen, short mode, byte[] data) ;
	
	private native short srfus_153_c() ;
	
	private native short swfus_153_c(byte mode) ;
	
	private native short psnl_153_c() ;
	
	/*
	 * ID/IC Card
	 */
	private native short hc_ID_Read_c() ;
	
	private native String hc_ID_GetName_c() ;
	
	private native String hc_ID_GetSex_c() ;
	
	private native String hc_ID_GetNation_c() ;
	
	private native String hc_ID_GetBirthday_c() ;
	
	private native String hc_ID_GetAddress_c() ;
	
	private native String hc_ID_GetNumber_c() ;
	
	private native String hc_ID_GetDepartment_c() ;
	
	private native String hc_ID_GetExpiryDate_c() ;
	
	/**
	 * Gets the two file paths under appPath that hc_ID_Read builds; it is called only after
	 * hc_ID_Read_c succeeds.
	 */
	private native short hc_ID_GetPhoto_Bmp_c(String wltPath, String bmpPath) ;
	
	private native int hc_ID_GetFingerprint_c(byte[] chMbData) ;
	
	private native short hc_ID_ClearInfo_c() ;
	
	private native short hc_GetSAMID_c(byte[] chData) ;

	static {
		// Runs when the class is initialized, so every native method above can be resolved; if the
		// library cannot be loaded, class initialization fails with UnsatisfiedLinkError.
		System.loadLibrary("HC_ICRF") ;
	}

	/**
	 * Masks away sign extension so a byte reads as 0 to 255; for example (byte)0xF0, which is -16,
	 * becomes 240.
	 */
	protected int toUnsigned(byte s) {
		return s & 0xFF;
	}

}
