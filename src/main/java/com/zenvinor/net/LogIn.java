/*
 * Runs a background state machine that registers the device with a server over TCP and keeps the
 * certificate and cipher key from the answer. run polls the shared static Next_Action and performs
 * one step per state. GetPhoneInfo reads the device ID, IMSI and number, and the connect case
 * opens the socket. RequestBindInfo, BindConfirm and RequestCert each send an 8-byte frame header,
 * then a packet built from RtPacketHead, and read the reply. Each step sets the next state itself,
 * so outside code must set STATE_INIT to begin and STATE_RETURN to stop; a receive failure sends
 * the machine back to STATE_CONNECT.
 */
package com.zenvinor.net;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.zenvinor.cipher.Md5Cipher;
import com.zenvinor.utils.DataOp;

import java.io.EOFException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public class LogIn  implements Runnable {
	private Socket socket = null;
	private InputStream iStream = null;
	private OutputStream oStream = null;
	private static final String TAG = "RTLogin";
	public static final int STATE_START = 0;
	public static final int STATE_IDLE = 1;
	public static final int STATE_INIT = 2;
	public static final int STATE_CONNECT = 3;
	public static final int STATE_GET_BIND_INFO = 4;
	public static final int STATE_BIND_CONFIRM = 5;
	public static final int STATE_REQUEST_CERT = 6;
	public static final int STATE_CONNECTED = 7;
	public static final int STATE_LOGOUT = 8;
	public static final int STATE_RETURN = 21;
	/**
	 * Shared by every instance and other threads; volatile so a value written elsewhere, such as
	 * STATE_INIT or STATE_RETURN, is seen by the loop in run on its next pass.
	 */
	public static volatile int Next_Action = STATE_START;
	
	public static final int SG_CMD_HEARTBEAT = 0;/*心跳包*/
	public static final int SG_CMD_FATALERROR = (SG_CMD_HEARTBEAT+1);/*致命性错误*/
	public static final int SG_CMD_ERROR = (SG_CMD_FATALERROR+1);/*非致命性错误*/
	public static final int SG_CMD_REQUEST_BINDED_INFO = 0x10000;/*请求获取绑定*/
	public static final int SG_CMD_ANSWER_BINDED_INFO = (SG_CMD_REQUEST_BINDED_INFO+1);/*回应绑定命令,附带获取公钥*/
	public static final int SG_CMD_REQUEST_CERT_FILE = (SG_CMD_ANSWER_BINDED_INFO+1);/*请求获取证书文件*/
	public static final int SG_CMD_ANSWER_CERT_FILE = (SG_CMD_REQUEST_CERT_FILE+1);/*回应获取证书文件*/
	public static final int SG_CMD_REQUEST_BIND_CONFIRM = (SG_CMD_ANSWER_CERT_FILE+1);/*请求确认用户*/
	public static final int SG_CMD_ANSWER_BIND_CONFIRM = (SG_CMD_REQUEST_BIND_CONFIRM+1);/*回应确认用户*/
	public static final int SG_CMD_REQUEST_CREATE_USERBIND = (SG_CMD_ANSWER_BIND_CONFIRM+1);/*请求创建用户*/
	public static final int SG_CMD_ANSWER_CREATE_USERBIND = (SG_CMD_REQUEST_CREATE_USERBIND+1);/*回应创建用户*/

	public static final int SG_CMD_REQUEST_AUTH_LANGUAGE_INF = (SG_CMD_ANSWER_CREATE_USERBIND+1);/*请求网络协议支持*/
	public static final int SG_CMD_ANSWER_AUTH_LANGUAGE_INFO = (SG_CMD_REQUEST_AUTH_LANGUAGE_INF+1);/*回应网络协议支持*/

	public static final int SG_CMD_REQUEST_AUTH_INFO = 0x20000;/*请求请求认证*/
	public static final int SG_CMD_ANSWER_AUTH_INFO = (SG_CMD_REQUEST_AUTH_INFO+1);/*回应请求认证*/
	public static final int SG_CMD_REQUEST_AUTH_FINISH = (SG_CMD_ANSWER_AUTH_INFO+1);/*请求结束认证*/
	public static final int SG_CMD_ANSWER_AUTH_FINISH = (SG_CMD_REQUEST_AUTH_FINISH+1);/*回应结束认证*/
	public static final int SG_CMD_REQUEST_SESSION_INFO = (SG_CMD_ANSWER_AUTH_FINISH+1);/*请求获取会话信息*/
	public static final int SG_CMD_ANSWER_SESSION_INFO = (SG_CMD_REQUEST_SESSION_INFO+1);/*回应向会话信息*/
	public static final int SG_SS_DONE = 0;/*服务已经结束*/
	/**
	 * Written by SetPacketType into the first four bytes after the header of every packet.
	 */
	public static final int PACKET_DATA_TYPE = (('D' << 24) | ('M' << 16) | ('C'  << 8) | '.');
	private static final int KEY_SID_MD5_LEN = (128 / 8);
	private static final int PACKET_HEAD_LEN = 111;
	private static final int PACKET_RCV_LEN = 1024;
	private static final int PACKET_TRSPORT_LAYER_LEN = 8;
	private static final int RSA_KEY_LEN = (128 / 8);
	private static final int PACKET_GET_BIND_INFO_LEN = 540;
	/**
	 * 36 payload bytes: a 4-byte data type, the 16-byte MD5 of the phone ID and the 16-byte key
	 * from the bind answer, so the packet is 111 + 36 = 147 bytes.
	 */
	private static final int PACKET_CONFIRM_BIND_LEN = (4 + (KEY_SID_MD5_LEN + RSA_KEY_LEN));
	/**
	 * 20 payload bytes, the data type plus the 16-byte ID hash, giving a 131-byte packet.
	 */
	private static final int PACKET_REQUEST_CERT_LEN = (4 + (KEY_SID_MD5_LEN));

	/*****************包头***********************************/
	private byte[] RtPacketHead = new byte[PACKET_HEAD_LEN];/*包头*/
	/**
	 * Frame sent before each packet: the four ASCII bytes .DAT, then the packet length as a
	 * little-endian int.
	 */
	private byte[] Data = new byte[PACKET_TRSPORT_LAYER_LEN];
	/**
	 * Filled by RequestBindInfo and sent back by BindConfirm, so the two must run in that order.
	 */
	private byte[] RsaKey = new byte[RSA_KEY_LEN];
	public static String FspServer;

	/**
	 * Public and static so other code can read the key RequestCert copies in; only the first
	 * cipherKeyLen bytes are meaningful.
	 */
	public static byte[] cipherKey = new byte[128];
	public static int cipherKeyLen = 16;
	private Context context;
	private FileOutputStream OfCert = null;
	private static TelephonyManager telephonemanager;
	private static byte[] PhoneNumber;
	private static byte[] PhoneIMSI;
	/**
	 * GetPhoneInfo copies the device ID into the front; bytes it does not reach stay zero.
	 */
	private static byte[] PhoneId = new byte[16];

	public LogIn(Context Ctx, String NameCert) {
		context = Ctx;

		
		try {
			// Append mode, so each successful RequestCert adds to the file; if opening fails the
			// error is only logged and OfCert stays null.
			OfCert = Ctx.openFileOutput(NameCert, Context.MODE_APPEND);
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}

		// Template copied to the front of every packet: fixed bytes 0 to 6, 0xFFFFFFFF at offsets
		// 7, 28 and 99, zeros elsewhere until SetPacketType fills offset 32.
		Arrays.fill(RtPacketHead, (byte)(0));
		RtPacketHead[0] = 0x04;
		RtPacketHead[1] = 0x02;
		RtPacketHead[2] = 0x2E;
		RtPacketHead[3] = 0x48;
		RtPacketHead[4] = 0x44;
		RtPacketHead[5] = 0x52;
		RtPacketHead[6] = 0x6F;

		DataOp.intToByte((0xFFFFFFFF), RtPacketHead, 7);
		DataOp.intToByte((0xFFFFFFFF), RtPacketHead, 28);
		DataOp.intToByte((0xFFFFFFFF), RtPacketHead, 99);

	}

	/**
	 * Write errors are only logged and the result is true either way, so callers notice a lost
	 * connection only when the following ReceiveBuf fails.
	 */
	private boolean SendBuf(byte[] Buf) {

		try {
			oStream.write(Buf);
			Log.e(TAG, "发送成功");
		} catch (IOException e) {
			Log.e(TAG, "发送失败");
		}

		return true;
	}

	/** Reads until at least MinLen bytes of the answer are in Buf; a lost connection connects again. */
	private boolean ReceiveBuf(byte[] Buf, int MinLen) {
		boolean Ret = true;

		int Len = 0;
		try {
			while (Len < MinLen) {
				// read may return fewer bytes than asked, so the loop appends at Len; it may also
				// read past MinLen up to the end of Buf.
				int Read = iStream.read(Buf, Len, Buf.length - Len);
				if (Read < 0) {
					// Turning end of stream into an IOException sends it down the same reconnect
					// path as a socket error.
					throw new EOFException("连接已关闭");
				}
				Len += Read;
			}
			if (0 == Len) {
				Log.e(TAG, "接收长度为0");
			}
			Log.e(TAG, "接收成功");
		} catch (IOException e) {
			Log.e(TAG, "接收失败");
			// Makes run open a new socket after a 1.5 s pause, whatever step was running.
			Next_Action = STATE_CONNECT;
			MySleep(3);
			Ret = false;
		}

		return Ret;
	}

	private boolean SetPacketType(int PacketType, int DataType, byte[] Packet) {

		// Packet type goes at header offset 32 and the data type at offset 111, the first four
		// payload bytes, which is why each payload's fields start at PACKET_HEAD_LEN + 4.
		DataOp.intToByte(PacketType, Packet, 32);
		DataOp.intToByte(DataType, Packet, RtPacketHead.length);

		return true;
	}

	/**
	 * Sleeps HalfSeconds × 500 ms, e.g. MySleep(3) waits 1.5 s; an interrupt is logged and ends
	 * the wait early.
	 */
	public static void MySleep(int HalfSeconds) {
		try {
			Thread.sleep(HalfSeconds * 500);
		} catch (InterruptedException e) {
			Log.e(TAG, "延迟失败");
		}
	}

	private boolean RequestBindInfo() throws NoSuchAlgorithmException {
		// 651-byte packet: header, data type at 111, ID hash at 115, IMSI at 131 and phone number
		// at 391, each text field in a 260-byte zeroed slot.
		byte[] BufGetBindInfo = new byte[PACKET_HEAD_LEN + PACKET_GET_BIND_INFO_LEN];

		byte[] BufRet = new byte[PACKET_RCV_LEN];

		Arrays.fill(BufGetBindInfo, (byte)(0));
		System.arraycopy(RtPacketHead, 0, BufGetBindInfo, 0,
				RtPacketHead.length);
		byte[] PhoneIdMd5 = Md5Cipher.getMD5Byte(PhoneId);
		System.arraycopy(PhoneIdMd5, 0, BufGetBindInfo, (PACKET_HEAD_LEN + 4),
				KEY_SID_MD5_LEN);
		System.arraycopy(PhoneIMSI, 0, BufGetBindInfo, (PACKET_HEAD_LEN + 20),
				PhoneIMSI.length);
		System.arraycopy(PhoneNumber, 0, BufGetBindInfo,
				(PACKET_HEAD_LEN + 280), PhoneNumber.length);

		Arrays.fill(Data, (byte)(0));
		System.arraycopy(".DAT".getBytes(), 0, Data, 0, 4);
		DataOp.intToByte((PACKET_HEAD_LEN + PACKET_GET_BIND_INFO_LEN), Data, 4);

		SetPacketType(SG_CMD_REQUEST_BINDED_INFO, PACKET_DATA_TYPE,
				BufGetBindInfo);
		SendBuf(Data);
		SendBuf(BufGetBindInfo);
		Arrays.fill(BufRet, (byte)0);
		// Waits for at least the header plus the 16-byte key, 127 bytes.
		if (false == this.ReceiveBuf(BufRet, PACKET_HEAD_LEN + RSA_KEY_LEN)) {
			return false;
		} else {
			// Status is the last header int, at offset 107; nonzero keeps STATE_GET_BIND_INFO so
			// run retries after 1.5 s.
			int status = DataOp
					.byteToInt(BufRet, (PACKET_HEAD_LEN - 4));

			if (0 != status) {
				MySleep(3);
				Next_Action = STATE_GET_BIND_INFO;

				return true;
			} else {
				// The key follows directly after the 111-byte header.
				System.arraycopy(BufRet, PACKET_HEAD_LEN, this.RsaKey, 0, RSA_KEY_LEN);
				Next_Action = STATE_BIND_CONFIRM;
				return true;
			}

		}
	}

	private boolean BindConfirm() throws NoSuchAlgorithmException {
		byte[] BufBindConfirm = new byte[PACKET_HEAD_LEN + PACKET_CONFIRM_BIND_LEN];
		byte[] BufRet = new byte[PACKET_RCV_LEN];

		Arrays.fill(BufBindConfirm, (byte)0);
		System.arraycopy(RtPacketHead, 0, BufBindConfirm, 0,
				RtPacketHead.length);
		byte[] PhoneIdMd5 = Md5Cipher.getMD5Byte(PhoneId);
		System.arraycopy(PhoneIdMd5, 0, BufBindConfirm, (PACKET_HEAD_LEN + 4),
				KEY_SID_MD5_LEN);
		System.arraycopy(this.RsaKey, 0, BufBindConfirm,
				(PACKET_HEAD_LEN + 20), RSA_KEY_LEN);

		Arrays.fill(Data, (byte)0);
		System.arraycopy(".DAT".getBytes(), 0, Data, 0, 4);
		DataOp.intToByte((PACKET_HEAD_LEN + PACKET_CONFIRM_BIND_LEN), Data, 4);

		SetPacketType(SG_CMD_REQUEST_BIND_CONFIRM, PACKET_DATA_TYPE,
				BufBindConfirm);

		SendBuf(Data);
		SendBuf(BufBindConfirm);
		try {
			// Pauses 500 ms before reading the answer.
			Thread.sleep(500);
		} catch (InterruptedException e) {
			Log.e(TAG, "延迟失败");
		}

		Arrays.fill(BufRet, (byte)0);
		// Only requires a header-length answer; its status is not checked before moving on to the
		// certificate request.
		if (false == this.ReceiveBuf(BufRet, PACKET_HEAD_LEN)) {
			return false;
		} else {
			Next_Action = STATE_REQUEST_CERT;
		}

		return true;
	}

	private boolean RequestCert() throws Exception {
		byte[] Packet = new byte[PACKET_HEAD_LEN + PACKET_REQUEST_CERT_LEN];
		byte[] PackRet = new byte[4096];
		int Len;
		Arrays.fill(Packet, (byte)0);
		System.arraycopy(RtPacketHead, 0, Packet, 0, RtPacketHead.length);
		byte[] PhoneIdMd5 = Md5Cipher.getMD5Byte(PhoneId);
		System.arraycopy(PhoneIdMd5, 0, Packet, (PACKET_HEAD_LEN + 4), KEY_SID_MD5_LEN);

		Arrays.fill(Data, (byte)0);
		System.arraycopy(".DAT".getBytes(), 0, Data, 0, 4);
		DataOp.intToByte((PACKET_HEAD_LEN + PACKET_REQUEST_CERT_LEN), Data, 4);

		SetPacketType(SG_CMD_REQUEST_CERT_FILE, PACKET_DATA_TYPE, Packet);
		SendBuf(Data);
		SendBuf(Packet);

		Arrays.fill(PackRet, (byte)0);
		// all that is read from the answer lies within its first 1398 + 2 bytes, the key length last
		if (false == this.ReceiveBuf(PackRet, 1398 + 2)) {
			return false;
		} else {
			int status = DataOp.byteToInt(PackRet, (PACKET_HEAD_LEN - 4));
			// Nonzero status returns false without changing Next_Action, so run calls RequestCert
			// again after the 1.5 s pause.
			if (0 != status) {
				Log.e(TAG, "获取证书失败");
				MySleep(3);
				return false;
			}
			// key length sits after the 128-byte key block
			int offset = 1398;
			int keyLen = DataOp.byteToShort(PackRet, offset);
			// Certificate length is the int at offset 44; the certificate bytes start after the
			// header and an 8-byte block, at offset 119.
			Len = DataOp.byteToInt(PackRet, 44);
			int certOffset = PACKET_HEAD_LEN + PACKET_TRSPORT_LAYER_LEN;
			// Rejects a key longer than the 128-byte cipherKey and a certificate that would run
			// past the 4096-byte buffer, e.g. Len above 4096 - 119 = 3977.
			if (keyLen > cipherKey.length || Len < 0
					|| Len > PackRet.length - certOffset) {
				Log.e(TAG, "接收数据长度无效");
				return false;
			}
			cipherKeyLen = keyLen;
			// The key block is the 128 bytes ending at offset 1398, so it starts at 1270; only
			// keyLen of them are kept.
			System.arraycopy(PackRet, (offset - 128), cipherKey, 0, cipherKeyLen);
			try {
				OfCert.write(PackRet, certOffset, Len);
				Log.e(TAG, "写文件成功");
			} catch (IOException e) {
				Log.e(TAG, "写文件错误");
			}
		}
		// Sent after the write attempt even if writing the certificate failed.
		Intent intent = new Intent("SettingsActivity.handler.login.success");
		context.sendBroadcast(intent);
		Next_Action = STATE_CONNECTED;

		return true;
	}

	private boolean GetPhoneInfo() {

		telephonemanager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);

		// The device ID must fit the 16-byte PhoneId; a shorter ID leaves trailing zeros that go
		// into the MD5 hash.
		byte[] Id = telephonemanager.getDeviceId().getBytes();
		System.arraycopy(Id, 0, PhoneId, 0, Id.length);
		PhoneIMSI = telephonemanager.getSubscriberId().getBytes();
		String Num = telephonemanager.getLine1Number();

		// Without a line number the IMSI is sent in its place.
		if (null != Num) {
			PhoneNumber = Num.getBytes();
		} else {
			PhoneNumber = PhoneIMSI;
		}
		Next_Action = STATE_CONNECT;

		return true;
	}
	@Override
	public void run() {
		boolean RunFlag = true;
		try{
			while (true == RunFlag) {

				// Each pass handles one state; the steps change Next_Action themselves, and states
				// that need no work poll once a second.
				switch (Next_Action) {
				case STATE_IDLE:
				case STATE_START:
				case STATE_CONNECTED:
				case STATE_LOGOUT:
					Thread.sleep(1000);
					break;

				case STATE_INIT:
					GetPhoneInfo();

					break;

				case STATE_CONNECT:
					
						try {
							// FspServer must be set before this state is reached; a failed connect
							// keeps the state, so the loop retries every 1.5 s.
							socket = new Socket(FspServer, 23457);// FSP_DEFAULT_PORT
							
							iStream = socket.getInputStream();

							oStream = socket.getOutputStream();
							
							Log.i(TAG, "连接服务器成功");
							Next_Action = STATE_GET_BIND_INFO;
						} catch (Exception e) {
							Log.e(TAG, "连接服务器失败");
							MySleep(3);
						}

					break;

				case STATE_GET_BIND_INFO:

					RequestBindInfo();

					break;

				case STATE_BIND_CONFIRM:

					BindConfirm();

					break;

				case STATE_REQUEST_CERT:

					RequestCert();

					break;

				case STATE_RETURN:
					// The only state that ends the loop normally, closing the socket and the
					// certificate file.
					RunFlag = false;
					socket.close();
					OfCert.close();
					break;

				default:
					Log.i(TAG, "无效的状态码");
					// Unknown states fall back to idle, where the loop waits for outside code to
					// set a new state.
					Next_Action = STATE_IDLE;
					break;
				}
			}
	}catch(	Exception e	){
		// Exceptions from any step, such as NoSuchAlgorithmException from hashing, leave the loop
		// here, so the thread ends after closing whatever was opened.
		e.printStackTrace();
		try {
			if (null != socket) {
				socket.close();
			}
			if (null != OfCert) {
				OfCert.close();
			}
		} catch (IOException ce) {
			Log.e(TAG, "关闭失败");
		}
	}

	}
}
