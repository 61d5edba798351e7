/*
 * Java front end for a native library. Loading the class loads the library. The constructor hands
 * the local and destination address and port to native init. Most public methods forward straight
 * to private native methods for adding and removing tunnels, sending commands, logging and status.
 * Two status getters decode the native integer bit fields, one into JSON text and one into a small
 * code.
 */
package tw.drasazo.libpdvp2prtpclient;

import android.util.Log;

public class pdvp2prtpclient {
	private String LOG_TAG = "PdvP2pRTPClient";

    static {
        // Runs once at class initialization, so the library is loaded before the constructor or
        // any native method can run.
        System.loadLibrary("pdvp2prtpclient");
    }

	public pdvp2prtpclient(String ip, int port, String destip, int destport) {
		// Native setup must come first, because the other public methods forward to native code.
		nativeInit(ip, port, destip, destport);
		init_proc();
	}

	public void setPhoneID(String phoneid)
	{
		setphoneid(phoneid);
	}
	
	public void stop() {
		nativeStop();
	}
	
	private void init_proc() {
	}

	public int setSipcmdtm(int flg) {
		nativeSetsipcmdtm(flg);
		return 0;
	}

	private static String verN2Str(long nVer) {
		return String.format("%d.%d.%d.%d", (nVer >> 24) & 0xFF,
		                                      (nVer >> 16) & 0xFF,
		                                      (nVer >> 8) & 0xFF,
		                                      nVer & 0xFF);

	}
	public int JP2PTunnelAgent_PortMapping(int SID, int localPort, int remotePort) {
		int index = 12;
		Log.i(LOG_TAG, "SID:" + SID + ", " + localPort + ", " + remotePort);
		return index;
	}

	public void JP2PTunnelAgent_StopPortMapping(int index) {
		Log.i(LOG_TAG, "index:" + index);
	}

	public void addtutkcmdtunnel() {
		nativeaddtutkcmd();
	}

	public void deltutkcmdtunnel() {
		nativedeltutkcmd();
	}

	public void addsipcmdtunnel() {
		nativeaddsipcmd();
	}

	public void delsipcmdtunnel()
	{
		nativedelsipcmd();
	}

	public void addsipavtunnel() {
		nativeaddsipav();
	}

	public void delsipavtunnel()
	{
		nativedelsipav();
	}
	
	public void sendtutkdisconnect()
	{
		nativesendtutkdisconnect();
	}

	public void sendstopUDPCmdPortp() {
		nativestopUDPCmdPortp();
	}

	public void sendpdv4100cmd(String msg)
	{
		nativePdv4100Cmd(msg);
	}

	public int checktutkalive()
	{
		return nativeCheckAlive();
	}

	// * Screen   (0:S Screen, 1:U Screen)
	// * SipTalk  (0:disable, 1 : Enable)
	// * DoorStat (0 : open, 1 : close)
	// * DIStat   (bit0=>DI1  bit1=>DI2)
	// * DOStat   (bit0=>DO1  bit1=>DO2  bit2=>S_speaker)
	public String getPDV410XStatus()
	{
		// Bits 0–2 give Screen, SipTalk and DoorStat, bits 3–4 form DIStat and bits 5–7 form
		// DOStat. For stat 0xE5 the result is Screen 1, SipTalk 0, DoorStat 1, DIStat 0 and DOStat
		// 1|2|4 = 7.
		int stat = nativeGetPDV410XStatus();
		int screen = ((stat & 0x01) == 0) ? 0 : 1;
		int siptalk = ((stat & 0x02) == 0) ? 0 : 1;
		int doorstat = ((stat & 0x04) == 0) ? 0 : 1;
		int distat = ((stat & 0x08) == 0) ? 0 : 1;
		if((stat & 0x10) != 0)distat |= 0x02;
		int dostat = ((stat & 0x20) == 0) ? 0 : 1;
		if((stat & 0x40) != 0)dostat |= 0x02;
		if((stat & 0x80) != 0)dostat |= 0x04;
		// All five values go into the JSON as quoted strings, not as numbers.
		return "{\"action\":\"PDV410XStatus\",\"data\":{\"Screen\":\"" + screen + "\",\"SipTalk\":\"" + siptalk + "\",\"DoorStat\":\"" + doorstat + "\",\"DOStat\":\"" + dostat + "\",\"DIStat\":\"" + distat + "\"}}";
	}

	public int getSipInviteStatus(int num)	//帶入使用中Id
	{
		// The int result is widened to long with sign extension, so the 0x80000000L test sees the
		// int's sign bit.
		long stat = nativeGetSipStatus();
		if((stat & 0x80000000L) == 0L)		//是否在使用中
		{
			// num counts from 1, so num 3 tests bit 2 (mask 0x4) and gives 1 when it is set and 0
			// when it is clear. When bit 31 is set, -1 is returned instead, whatever num is.
			if((stat &(1L << (num-1))) == 0L)
				return 0;
			else
				return 1;
		}
		else
			return -1;
	}

	public void sendSyslog(String message)
	{
		nativeSendSyslog(message);
	}

	public void set_protocol_ver(int ver, int ch)
	{
		nativesetprotocolver(ver, ch);
	}

	public int parser_IOTC_data(byte[] data, int len)
	{
		// The native return value is not passed on, and this method returns 0 in every case.
		nativeParserIotcData(data, len);
		return 0;
	}

	public int set_native_log_path(String path)
	{
		nativeLogPath(path);
		return 0;
	}

	private native int nativeCheckAlive();

	private native void nativeInit(String ip, int port, String destip, int destport);
	private native void nativeStop();
	private native int nativeSetsipcmdtm(int sflg);
	private native int nativeSendSyslog(String message);

	private native  void nativeaddtutkcmd();
	private native  void nativedeltutkcmd();

	private native void nativeaddsipcmd();
	private native void nativedelsipcmd();

	private native void nativeaddsipav();
	private native void nativedelsipav();

	private native void nativesendtutkdisconnect();

	private native void nativestopUDPCmdPortp();
	private native void nativePdv4100Cmd(String msg);

	private native int nativeGetPDV410XStatus();	//讀取目前410x狀態

	private native int nativeGetSipStatus();

	private native void setphoneid(String msg);

	private native void nativesetprotocolver(int ver, int ch);

	private native int nativeParserIotcData(byte[] data, int len);
	private native void nativeLogPath(String path);
}
