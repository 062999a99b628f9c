/*
 * Java side of a native packet handler for a VpnService tunnel. init creates two pipes, stores the
 * service and tunnel descriptor, hands the tunnel to native code and returns one end of each pipe
 * to the caller. The class also offers hooks for native errors, app lookups by uid and socket
 * protection through the service. Usage totals come back as Feed arrays, and collection and close
 * share one static lock so they never overlap. init must run before close, because close uses the
 * descriptors that only init stores.
 */
package com.meltario.freewaysdk.android;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.d.a.a.FileLogger;
import com.d.a.a.LogTags;
import com.meltario.freewaysdk.android.utils.AppInfo;

import java.io.IOException;
import java.nio.ByteBuffer;

public class NativeDataSink {
  public static final int MTU_SIZE = 1500;
  public static final String NonSponsoredCollectFileName =
          "/data/data/com.meltario.vpn/collect_nonsponsored_data.txt";
  private static final String TAG = LogTags.formatMessage(LogTags.LogModule.SDK_LIB, "NativeDataSink");
  /**
   * Static, so one callback serves every instance; getAppInfo returns null while none is
   * registered.
   */
  private static AppInfoCallback mAppInfoCallback;
  /**
   * Static and shared by all instances, so a collection and a close still exclude each other even
   * when they run on different instances.
   */
  private static Object mLock = new Object();
  private NativeErrorCallback mNativeErroCallback;
  private VpnService mService;
  private ParcelFileDescriptor mTunFd;
  private ParcelFileDescriptor[] mTunRx;
  private ParcelFileDescriptor[] mTunTx;

  public void registerNativeErrorCallback(NativeErrorCallback nativeErrorCallback) {
    this.mNativeErroCallback = nativeErrorCallback;
  }

  public void unRegisterNativeErroCallback() {
    this.mNativeErroCallback = null;
  }

  /**
   * Logs whether a callback is registered before forwarding, so an error that reaches no callback
   * still shows in the log.
   */
  private void nativeError() {
    FileLogger.logInfo(TAG,
            "nativeError=> native error received so sending call to disconnect vpn. "
                    + "mNativeErroCallback is null: " + (this.mNativeErroCallback == null));
    if (this.mNativeErroCallback != null) {
      this.mNativeErroCallback.onNativeError();
    }
  }

  public static void registerAppInfoCallback(AppInfoCallback appInfoCallback) {
    NativeDataSink.mAppInfoCallback = appInfoCallback;
  }

  public static void unRegisterAppInfoCallback() {
    NativeDataSink.mAppInfoCallback = null;
  }

  public static AppInfo getAppInfo(int uid) {
    return mAppInfoCallback != null ? mAppInfoCallback.lookupAppInfo(uid) : null;
  }

  private static native void nativeInit();

  public native void init(int rx_fd, int tx_fd, int mtu, String file, int app_type,
                          boolean sponsored);

  private native void nativeClose();

  /**
   * Delegates to VpnService.protect, which keeps this descriptor's traffic out of the VPN; it
   * needs mService, which is set only by init.
   */
  private boolean protect(int fd) {
    return this.mService.protect(fd);
  }

  public static native void nativeSetAlwaysAllowedUids(int[] uids);

  public static native void nativeSetSponsoredUids(int[] uids);

  public native void setNetworkInfo(boolean isWwan, boolean isRoaming, int mcc, int mnc);

  public static native void nativeBlockNotAllowedTraffic(boolean isBlocked);

  public static native Feed[] collectUsage();

  /**
   * Runs the native collection under mLock, so it cannot overlap close while the native side is
   * being torn down.
   */
  public static Feed[] collectData() {
    Feed[] data;
    synchronized (mLock) {
      data = NativeDataSink.collectUsage();
    }
    return data;
  }

  public native void passData(int uid, int proto, ByteBuffer data, int len, boolean isLocal);

  /**
   * The native side is closed first, then the tunnel and all four pipe ends; each of these fields
   * is set only in init.
   */
  public void close() throws IOException {
    synchronized (mLock) {
      this.nativeClose();
      this.mTunFd.close();
      this.mTunRx[0].close();
      this.mTunRx[1].close();
      this.mTunTx[0].close();
      this.mTunTx[1].close();
    }
  }

  public ParcelFileDescriptor[] init(VpnService service, ParcelFileDescriptor tun, int mtu,
                                     int app_type, boolean is_sponsored) throws IOException {
    // Each createPipe result holds the read end at index 0 and the write end at index 1.
    this.mTunRx = ParcelFileDescriptor.createPipe();
    this.mTunTx = ParcelFileDescriptor.createPipe();

    this.mService = service;
    this.mTunFd = tun;

    // The same tunnel descriptor is passed as both the receive and the transmit descriptor; the
    // pipes are not passed to native code here.
    this.init(this.mTunFd.getFd(), this.mTunFd.getFd(), mtu, "/data/data/com.meltario.vpn/collect_nonsponsored_data.txt",
            app_type, is_sponsored);

    // The caller gets the read end of the transmit pipe and the write end of the receive pipe; the
    // other two ends stay in this object until close.
    ParcelFileDescriptor read_tun = this.mTunTx[0];
    ParcelFileDescriptor write_tun = this.mTunRx[1];

    ParcelFileDescriptor[] return_tun = new ParcelFileDescriptor[2];

    return_tun[0] = read_tun;
    return_tun[1] = write_tun;

    return return_tun;
  }

  /**
   * Per-uid usage record as returned by collectUsage, with public mutable fields set only by the
   * constructor.
   */
  public static class Feed {
    public int uid;
    public int tbytes;
    public int rbytes;
    public boolean m_bIsWwan;
    public boolean m_bIsRoaming;
    public int m_nMcc;
    public int m_nMnc;

    public Feed(int uid, int tbytes, int rbytes, boolean isWwan, boolean isRoaming, int mcc,
                int mnc) {
      this.uid = uid;
      this.tbytes = tbytes;
      this.rbytes = rbytes;
      this.m_bIsWwan = isWwan;
      this.m_bIsRoaming = isRoaming;
      this.m_nMcc = mcc;
      this.m_nMnc = mnc;
    }
  }

  public interface NativeErrorCallback {
    void onNativeError();
  }

  public interface AppInfoCallback {
    AppInfo lookupAppInfo(int uid);
  }
}
