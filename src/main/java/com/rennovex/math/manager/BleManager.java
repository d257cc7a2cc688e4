/*
 * Connects the app to a Bluetooth LE peripheral and relays its data to the Unity scene named by
 * MainName through UnityPlayer.UnitySendMessage. The single instance must have mainActivity set
 * before startBle, which registers a broadcast receiver and binds BleService. StartScanBLE scans
 * for devices and connectPad connects to one by name. When services are discovered, either login
 * starts a two-step challenge–response handshake or, if DFU was requested, a firmware package is
 * downloaded and flashed. Incoming notification chunks are joined into frames by dealString and
 * dispatched by their third byte. Connection, handshake and mode flags in the singleton are shared
 * across all these callbacks.
 */
package com.rennovex.math.manager;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.widget.Toast;

import com.rennovex.math.AES;
import com.rennovex.math.BleListener;
import com.rennovex.math.BleService;
import com.rennovex.math.DfuService;
import com.rennovex.math.FileCacheUtil;
import com.rennovex.math.FileUtil;
import com.rennovex.math.HttpDownloader;
import com.rennovex.math.MainActivity;
import com.tencent.bugly.crashreport.CrashReport;
import com.unity3d.player.UnityPlayer;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only one instance exists, reached through getInstance; every callback below reads and writes the
 * same flags, so the handshake state survives across service, broadcast and handler callbacks.
 */
public class BleManager {

    /**
     * Set to the arrival time of each notification in onCharacteristicChanged.
     */
    private long curr_tm = System.currentTimeMillis();  //当前时间
    /**
     * Becomes true only after the device answers the second login step with a 0x08 frame; every
     * command method except login checks it before writing.
     */
    private boolean canOpenIdentification = false;             //是否已经连接
    /**
     * Set when a command is asked for before the handshake finishes, and cleared once the
     * connection is confirmed; the request itself is not replayed.
     */
    private boolean beforeRunning = false;             //连接完成前是否已有识别请求
    /**
     * Holds the frame dealString is assembling as lowercase hex; it is read only when finished is
     * true.
     */
    private String currText = "";  //当前积累的字符串
    private Boolean finished = false;   //判断是不是已经接收完整的字符串
    /**
     * Reset to false before every new scan.
     */
    private Boolean scanOnce = false;   //只走一次逻辑
    /**
     * Makes StartScanBLE show the GPS prompt only on its first call in the process.
     */
    private Boolean gps_check = false;  //GPS检测

    /**
     * While true, stop() returns at once, so Unity cannot drop the link; Disconnect() does not
     * check it.
     */
    private Boolean bidAutoDisconnect = false;  //大赛模式下，禁止被动断开连接

    /**
     * Not used by the permission request below, which uses request code 100.
     */
    public static final int REQUEST_CODE_ACCESS_COARSE_LOCATION = 1;
    private boolean mIsBind;
    public BleService mBleService = null;
    private String curr_read_label_id = "";
    private boolean stopScanFlag = false;

    /**
     * Set from the GATT on ACTION_GATT_SERVICES_DISCOVERED; a null value makes the command methods
     * do nothing.
     */
    public BluetoothGattService current_service;                // 使用的服务
    private List<BluetoothGattService> services;                //服务列表


    //对外接口声明
    public MainActivity mainActivity = null;

    /**
     * Version_Start is raised by getVersion and cleared when a 0x17 reply arrives; stop() sets
     * Version_Ended, and a GATT disconnect clears both.
     */
    public boolean Version_Start = false;                       //开启版本
    public boolean Version_Ended = false;                       //版本结束
    /**
     * Login_* track the first handshake step (login), Logined_* the second (logined); each *_Start
     * stays true until its reply arrives, which drives the one-second retries.
     */
    public boolean Login_Start = false;                         //开启登录
    public boolean Login_Ended = false;                         //登录结束
    public boolean Logined_Start = false;                        //开启登录2
    public boolean Logined_Ended = false;                        //登录结束2
    //画版块JSON
    private JSONObject mapObject;


    /**
     * Set true only by openIdentification100 and false by the other identification and battery
     * commands.
     */
    public boolean jmp_check = false;
    /**
     * When true, discovered services trigger a firmware download and flash instead of the login
     * handshake.
     */
    public boolean dfu_running = false;

    Map<String, String> nameMap = new HashMap<String, String>();

    /**
     * Maps advertised device name to address for the current scan; the first address seen for a
     * name is kept and the map is cleared when a scan ends or restarts.
     */
    Map<String, String> allMap = new HashMap<String, String>();
    /**
     * Reused buffer of distinct "id-value" strings built from the latest label frame.
     */
    private ArrayList<String> label_array = new ArrayList<String>();

    /**
     * Holds at most one remembered device name, loaded from preferences in fileStart and replaced
     * in connectPad.
     */
    private ArrayList<String> memory_devices = new ArrayList<String>();


    //升级相关
    Handler handler = new Handler() {
        // Gets the result posted by the download runnable and runs on the looper of the thread
        // that built the singleton; only the value "Success" starts flashing the cached zip to the
        // connected device.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (mainActivity != null) {
                //获得从子线程传过来的变量
                String msg_string = msg.getData().getString("value");
                //获取当前得到的参数值
                if (msg_string.equals("Success")) {
                    FileUtil f = new FileUtil();
                    if (f.isFileExist(mainActivity.getApplicationContext().getCacheDir().getPath() + "/dfu_ota_app.zip") == true) {
                        System.out.println("DEBUG:The File is Exist....");
                    }
                    // The DFU target is the device BleService is currently connected to, so the
                    // link must still be up when the download finishes.
                    startDFURun(mBleService.getConnectDevice(), true, false, true, 1, mainActivity.getApplicationContext().getCacheDir().getPath() + "/dfu_ota_app.zip");
                }
            }
        }
    };

    public static final String MainName = "GameMain";
    /**
     * Both UUIDs are 16-bit values in the Bluetooth base UUID form: NEED_SERVICE selects the GATT
     * service and CHARSET_UUID the characteristic used for writes and notifications.
     */
    private static final String NEED_SERVICE = "0000ffe0-0000-1000-8000-00805f9b34fb";
    private static final String CHARSET_UUID = "0000ffe1-0000-1000-8000-00805f9b34fb";

    /**
     * Lengths are counted in hex characters, two per byte; dealString uses the header and ender
     * values to find frame boundaries.
     */
    private static final int HEADER_LEN = 4;
    private static final String HEADER_STR = "a5a5";
    private static final int LABEL_NUMBER_LEN = 2;
    private static final int LABEL_ID_LEN = 16;
    private static final int INFO_ONE_LEN = 4;
    private static final int INFO_TWO_LEN = 4;
    private static final int KEY_LEN = 2;
    private static final int RSSI_LEN = 2;
    private static final int ENDER_LEN = 2;
    private static final String ENDER_STR = "55";

    private static final String TWOHUNDREDAUTO_CALLBACK = "";
    private static final String STOPAUTO_CALLBACK = "";

    // service bind flag
    public static final int SERVICE_BIND = 0x01;
    /**
     * No case acts on this value; it falls through to default.
     */
    public static final int SERVICE_SHOW = 0x02;

    /**
     * Holder class: the JVM creates the instance the first time getInstance touches this class,
     * and class initialization runs only once even across threads.
     */
    public static class BleInstance {
        private static final BleManager huaweiInstance = new BleManager();
    }

    private BleManager() {

    }

    public static BleManager getInstance() {
        return BleInstance.huaweiInstance;
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Stores the bound service and posts SERVICE_BIND so the data listener is installed on the
        // main looper; after initialize succeeds it either requests location permission (Bluetooth
        // on) or asks the user to enable Bluetooth with request code 1.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mBleService = ((BleService.LocalBinder) service)
                    .getService();
            if (mBleService != null) {
                mHandler.sendEmptyMessage(SERVICE_BIND);
            }

            if (mBleService.initialize()) {
                if (mBleService.isEnableBluetooth() == true) {
                    verifyIfRequestPermission();

                } else {
                    try {
                        // 弹框提示用户打开蓝牙
                        Intent enableBtIntent = new Intent(
                                BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        // Exceptions from starting the enable-Bluetooth activity are swallowed, so
                        // a failure here leaves Bluetooth off without any message.
                        getInstance().mainActivity.startActivityForResult(enableBtIntent,
                                1);
                    } catch (Exception e) {
                    }
                }
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing canOpenIdentification here makes every later command a no-op until a new
            // handshake completes.
            mBleService = null;
            mIsBind = false;
            canOpenIdentification = false;
        }

    };

    /**
     * Runs on the main looper so setBleServiceListener is called on the UI thread whatever thread
     * delivers the service connection.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SERVICE_BIND:
                    setBleServiceListener();
                    break;

                case SERVICE_SHOW:
                default:
                    break;
            }
        }
    };

    /**
     * Registered in startDFURun; each stage of the firmware update is forwarded as text to Unity's
     * configTag2 method, and onProgressChanged adds the percentage.
     */
    DfuProgressListener mDfuProgressListener = new DfuProgressListener() {
        @Override
        public void onDeviceConnecting(String deviceAddress) {
            UnityPlayer.UnitySendMessage(MainName, "configTag2", "DFU onDeviceConnecting...");
        }

        @Override
        public void onDeviceConnected(String deviceAddress) {
            UnityPlayer.UnitySendMessage(MainName, "configTag2", "DFU onDeviceConnected...");
        }

        @Override
        public void onDfuProcessStarting(String deviceAddress) {
            UnityPlayer.UnitySendMessage(MainName, "configTag2", "DFU onDeviceConnected...");
        }

        @Override
        public void onDfuProcessStarted(String deviceAddress) {
            UnityPlayer.UnitySendMessage(MainName, "configTag2", "DFU onDfuProcessStarted...");
        }

        @Override
        public void onEnablingDfuMode(String deviceAddress) {
            UnityPlayer.UnitySendMessage(MainName, "configTag2", "DFU onEnablingDfuMode...");
        }

        @Override
        public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {
            UnityPlayer.UnitySendMessage(MainName, "configTag2", "DFU onProgressChanged " + percent);
        }

        @Override
        public void onFirmwareValidating(String deviceAddress) {
            UnityPlayer.UnitySendMessage(MainName, "configTag2", "DFU onFirmwareValidating");
        }

        @Override
        public void onDeviceDisconnecting(String deviceAddress) {
            UnityPlayer.UnitySendMessage(MainName, "configTag2", "DFU onDeviceDisconnecting");
        }

        @Override
        public void onDeviceDisconnected(String deviceAddress) {
            UnityPlayer.UnitySendMessage(MainName, "configTag2", "");
        }

        @Override
        public void onDfuCompleted(String deviceAddress) {
            UnityPlayer.UnitySendMessage(MainName, "configTag2", "DFU 已经成功完成");
        }

        @Override
        public void onDfuAborted(String deviceAddress) {
            UnityPlayer.UnitySendMessage(MainName, "configTag2", "DFU 已经终止调用");
        }

        @Override
        public void onError(String deviceAddress, int error, int errorType, String message) {
            UnityPlayer.UnitySendMessage(MainName, "configTag2", "" + message);
        }

    };

    /**
     * Runs on a new thread started after services are discovered in DFU mode; it downloads the
     * firmware zip into the app cache directory and posts the outcome to handler as the string
     * "Success" or "Fail".
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            Looper.prepare();
            HttpDownloader httpDownloader = new HttpDownloader();
            String url = "http://firmware.example/download/dfu_ota_app.zip";
            String path = getInstance().mainActivity.getApplicationContext().getCacheDir().getPath() + "/";

            int result = httpDownloader.downloadFile(url, path, "dfu_ota_app.zip");
            // 利用message传值
            Message msg = new Message();
            Bundle data = new Bundle();
            // Only a download result of 0 counts as success; handler ignores "Fail", so a failed
            // download leaves the device waiting.
            data.putString("value", result == 0 ? "Success" : "Fail");
            msg.setData(data);

            handler.sendMessage(msg);
            Looper.myLooper().quitSafely();
            Looper.loop();
        }
    };

    /**
     * Only sets the flag; the update starts on the next ACTION_GATT_SERVICES_DISCOVERED, and the
     * 0x08 reply handler also calls StartScanBLE while it is set.
     */
    public void DFU() {
        dfu_running = true;
    }

    /**
     * Builds a Nordic DFU request for the device's address and name, passes the zip path as both
     * URI and path, registers the progress listener, then starts DfuService; the handler calls it
     * with bond kept, force off and a receipt after every packet.
     */
    private void startDFURun(BluetoothDevice bluetoothDevice, boolean keepBond, boolean force, boolean PacketsReceipt, int numberOfPackets, String filePath) {
        final DfuServiceInitiator starter = new DfuServiceInitiator(bluetoothDevice.getAddress())
                .setDeviceName(bluetoothDevice.getName())
                .setKeepBond(keepBond)
                .setForceDfu(force)
                .setPacketsReceiptNotificationsEnabled(PacketsReceipt)
                .setPacketsReceiptNotificationsValue(numberOfPackets);

        UnityPlayer.UnitySendMessage(MainName, "configTag2", "" + filePath);
        Uri uri = Uri.parse(filePath);
        starter.setZip(uri, filePath);

        DfuServiceListenerHelper.registerProgressListener(mainActivity, mDfuProgressListener);
        starter.start(mainActivity, DfuService.class);
    }

    /**
     * First handshake step: turns on notifications, writes the request after 200 ms, and checks
     * again after one second, calling itself while no 0x10 challenge reply has cleared
     * Login_Start.
     */
    public void login() {

        // Login_Ended is set when the challenge reply is handled, which stops both fresh calls and
        // pending retries.
        if (current_service == null || Login_Ended) {
            return;
        }

        // Uses the a5a5 header and 0x55 ending that dealString relies on to split replies.
        byte cmd[] = new byte[]{(byte) 0xa5, (byte) 0xa5, 0x06, 0x01, 0x07, 0x55};

        BluetoothGattCharacteristic charact_tmp = current_service.getCharacteristic(UUID.fromString(CHARSET_UUID));
        // Notifications are enabled before the delayed write so that the reply reaches
        // onCharacteristicChanged.
        mBleService.setCharacteristicNotification(charact_tmp, true);

        Login_Start = true;
        Login_Ended = false;
        //延时
        final Handler handler = new Handler(Looper.getMainLooper()); //延迟线程
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    mBleService.writeCharacteristic(current_service, CHARSET_UUID, cmd);
                    handler.removeCallbacks(this);
                } catch (Exception ex) {
                    CrashReport.postCatchedException(ex);
                }
            }
        }, 200);

        final Handler handler2 = new Handler(Looper.getMainLooper());
        // Each retry posts an empty Throwable to the crash reporter and schedules its own write
        // and check, so retries repeat about once a second until the reply arrives.
        handler2.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (Login_Start == true) {
                    CrashReport.postCatchedException(new Throwable(""));
                    login();
                }
                handler2.removeCallbacks(this);
            }
        }, 1000);
    }


    /**
     * Unlike the numbered variants, the check and write run after a 200 ms delay on the caller's
     * looper, so the state is read when the runnable runs rather than when it is called.
     */
    public void openIdentification() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                if (current_service != null) {
                    if (canOpenIdentification == true) {
                        byte cmd[] = new byte[]{(byte) 0xa5, (byte) 0xa5, 0x08, 0x05, 0x00, (byte) 0xc8, (byte) 0xc5, 0x55};
                        mBleService.writeCharacteristic(current_service, CHARSET_UUID, cmd);
                        BluetoothGattCharacteristic charact_tmp = current_service.getCharacteristic(UUID.fromString(CHARSET_UUID));
                        mBleService.setCharacteristicNotification(charact_tmp, true);
                        jmp_check = false;
                    } else {
                        // Marks that identification was requested too early; the connect path
                        // calls openIdentification itself, so this flag is only cleared, never
                        // replayed.
                        beforeRunning = true;
                    }
                }
            }
        }, 200);
    }

    /**
     * Writes at once, unlike openIdentification, and is the only command that sets jmp_check to
     * true.
     */
    public void openIdentification100() {
        if (current_service != null) {
            if (canOpenIdentification == true) {
                UnityPlayer.UnitySendMessage(MainName, "configTag2", "");
                byte cmd[] = new byte[]{(byte) 0xa5, (byte) 0xa5, 0x08, 0x05, 0x00, 0x64, 0x69, 0x55};
                mBleService.writeCharacteristic(current_service, CHARSET_UUID, cmd);
                BluetoothGattCharacteristic charact_tmp = current_service.getCharacteristic(UUID.fromString(CHARSET_UUID));
                mBleService.setCharacteristicNotification(charact_tmp, true);
                jmp_check = true;
            } else {
                beforeRunning = true;
            }
        }
    }

    /**
     * Same sequence as openIdentification100 with a different command frame, and it clears
     * jmp_check.
     */
    public void openIdentification300() {
        if (current_service != null) {
            if (canOpenIdentification == true) {
                UnityPlayer.UnitySendMessage(MainName, "configTag2", "");
                byte cmd[] = new byte[]{(byte) 0xa5, (byte) 0xa5, 0x08, 0x05, 0x01, 0x2c, 0x20, 0x55};
                mBleService.writeCharacteristic(current_service, CHARSET_UUID, cmd);
                BluetoothGattCharacteristic charact_tmp = current_service.getCharacteristic(UUID.fromString(CHARSET_UUID));
                mBleService.setCharacteristicNotification(charact_tmp, true);
                jmp_check = false;
            } else {
                beforeRunning = true;
            }
        }
    }

    /**
     * Same sequence as openIdentification300 with a different command frame.
     */
    public void openIdentification400() {
        if (current_service != null) {
            if (canOpenIdentification == true) {
                UnityPlayer.UnitySendMessage(MainName, "configTag2", "");
                byte cmd[] = new byte[]{(byte) 0xa5, (byte) 0xa5, 0x08, 0x05, 0x01, (byte) 0x90, (byte) 0x9c, 0x55};
                mBleService.writeCharacteristic(current_service, CHARSET_UUID, cmd);
                BluetoothGattCharacteristic charact_tmp = current_service.getCharacteristic(UUID.fromString(CHARSET_UUID));
                mBleService.setCharacteristicNotification(charact_tmp, true);
                jmp_check = false;
            } else {
                beforeRunning = true;
            }
        }
    }

    /**
     * Enables notifications at once and writes after 200 ms; the reply is decoded in the 0x09
     * branch of the notification handler.
     */
    public void getBattery() {
        if (current_service != null) {
            if (canOpenIdentification == true) {
                byte[] cmd = new byte[]{(byte) 0xa5, (byte) 0xa5, 0x06, 0x03, 0x05, 0x55};
                BluetoothGattCharacteristic charact_tmp = current_service.getCharacteristic(UUID.fromString(CHARSET_UUID));
                mBleService.setCharacteristicNotification(charact_tmp, true);
                //延时
                final Handler handler = new Handler(Looper.getMainLooper()); //延迟线程
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mBleService.writeCharacteristic(current_service, CHARSET_UUID, cmd);
                            jmp_check = false;
                            handler.removeCallbacks(this);
                        } catch (Exception ex) {
                            CrashReport.postCatchedException(ex);
                        }
                    }
                }, 200);
            } else {
                beforeRunning = true;
            }
        }
    }


    /**
     * Marks a version request as pending and writes after 200 ms; the 0x17 reply sends the whole
     * frame to Unity and clears Version_Start.
     */
    public void getVersion() {
        if (current_service == null || canOpenIdentification == false) {
            return;
        }
        byte[] cmd = new byte[]{(byte) 0xa5, (byte) 0xa5, 0x06, 0x04, 0x02, 0x55};
        BluetoothGattCharacteristic charact_tmp = current_service.getCharacteristic(UUID.fromString(CHARSET_UUID));
        mBleService.setCharacteristicNotification(charact_tmp, true);

        Version_Start = true;
        Version_Ended = false;
        //延时
        final Handler handler = new Handler(Looper.getMainLooper()); //延迟线程
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    mBleService.writeCharacteristic(current_service, CHARSET_UUID, cmd);
                    handler.removeCallbacks(this);
                } catch (Exception ex) {
                    CrashReport.postCatchedException(ex);
                }
            }
        }, 200);

        if (Version_Start) {

        }

    }


    /**
     * Sends the message to Unity whenever the handshake is done, but writes only if
     * current_service is also set.
     */
    public void singleQuery() {
        if (canOpenIdentification == true) {
            UnityPlayer.UnitySendMessage(MainName, "configTag2", "");
            if (current_service != null) {
                byte cmd[] = new byte[]{(byte) 0xa5, (byte) 0xa5, 0x06, 0x06, 0x00, 0x55};
                mBleService.writeCharacteristic(current_service, CHARSET_UUID, cmd);
                BluetoothGattCharacteristic charact_tmp = current_service.getCharacteristic(UUID.fromString(CHARSET_UUID));
                mBleService.setCharacteristicNotification(charact_tmp, true);
            }
        }
    }

    /**
     * 停止敏捷识别
     */
    public void closeIdentification() {
        // Same gating as singleQuery; the write happens only after the handshake has completed.
        if (canOpenIdentification == true) {
            UnityPlayer.UnitySendMessage(MainName, "configTag2", "");
            if (current_service != null) {
                byte cmd[] = new byte[]{(byte) 0xa5, (byte) 0xa5, 0x06, 0x07, 0x01, 0x55};
                mBleService.writeCharacteristic(current_service, CHARSET_UUID, cmd);
                BluetoothGattCharacteristic charact_tmp = current_service.getCharacteristic(UUID.fromString(CHARSET_UUID));
                mBleService.setCharacteristicNotification(charact_tmp, true);
            }
        }
    }


    /**
     * 开始升级
     */
    public void startDFU() {
        // Sends the command frame only; the update itself starts through DFU() and the next
        // service discovery.
        if (canOpenIdentification == true) {
            UnityPlayer.UnitySendMessage(MainName, "configTag2", "");
            if (current_service != null) {
                byte cmd[] = new byte[]{(byte) 0xa5, (byte) 0xa5, 0x06, 0x08, 0x0e, 0x55};
                mBleService.writeCharacteristic(current_service, CHARSET_UUID, cmd);
                BluetoothGattCharacteristic charact_tmp = current_service.getCharacteristic(UUID.fromString(CHARSET_UUID));
                mBleService.setCharacteristicNotification(charact_tmp, true);
            }
        }
    }

    /**
     * Safe to call before the service binds, because the null check makes it do nothing.
     */
    public void stopScan() {
        //停止扫描设备
        if (mBleService != null) {
            mBleService.scanLeDevice(false);
        }
    }

    /**
     * Stops scanning, then after 200 ms remembers name as the preferred device and connects to its
     * address; an unknown name or a failed connect reports ble_lostconnect and restarts scanning.
     */
    public void connectPad(final String name) {
        System.out.println("[BLE] CONNECTPAD " + name);
        // Read before the delay, so the address comes from the scan map as it stands at call time,
        // even if a finished scan clears the map meanwhile.
        final String tmpDevAddress = allMap.get(name);
        stopScan();
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mBleService != null) {
                    //storage the devicename
                    //如果有缓存,则先读出缓存,保存到list
                    SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getInstance().mainActivity);
                    String deviceName = mSharedPreferences.getString("deviceName", "");
                    //把新的名称缓存
                    if (deviceName.equals(name) == false) {
                        SharedPreferences.Editor mEditor = mSharedPreferences.edit();
                        mEditor.putString("deviceName", name);
                        mEditor.commit();
                        deviceName = name;
                    }

                    // memory_devices then holds just this name, so later scan results are narrowed
                    // to it in bleReceiver.
                    memory_devices.clear();
                    if (deviceName != "") memory_devices.add(deviceName);

                    if (tmpDevAddress != null) {
                        if (mBleService.connect(tmpDevAddress)) {
                            System.out.println("[BLE] CONNECTPAD " + name + " SUCCESS!!");
                        } else {
                            // On failure the old GATT is closed and the name map emptied before a
                            // new scan, so stale addresses are not reused.
                            canOpenIdentification = false;
                            UnityPlayer.UnitySendMessage(MainName, "okidPadCmd", "ble_lostconnect");    //连接失败
                            mBleService.close();
                            allMap.clear();
                            scanOnce = false;
                            mBleService.scanLeDevice(true);
                        }
                    } else {
                        canOpenIdentification = false;
                        mBleService.close();
                        UnityPlayer.UnitySendMessage(MainName, "okidPadCmd", "ble_lostconnect");    //找不到
                        allMap.clear();
                        scanOnce = false;
                        mBleService.scanLeDevice(true);
                    }
                }
            }
        }, 200);
    }


    /**
     * Turns each byte into two uppercase hex digits, high nibble first; for example 0x3C gives
     * "3C" and -1 gives "FF".
     */
    public static String byte2String(byte[] b) {
        //Use byte[] to build a hex String
        char[] result = new char[b.length * 2];
        for (int i = 0; i < b.length; i++) {
            // The mask with 0xF0 and shift isolates the high nibble; values 10–15 map to 'A'–'F'.
            char temp = (char) (((b[i] & 0xF0) >> 4) & 0xF);
            result[i * 2] = (char) (temp > 9 ? temp + 'A' - 10 : temp + '0');
            temp = (char) (b[i] & 0xF);
            result[i * 2 + 1] = (char) (temp > 9 ? temp + 'A' - 10 : temp + '0');
        }
        return new String(result);
    }


    /**
     * Reads two hex digits per byte, high nibble first; "3c01" gives {0x3C, 0x01}.
     */
    public static byte[] string2Byte(String s) {
        byte[] result = new byte[s.length() / 2];
        for (int i = 0, j = 0; i < (s.length() + 1) / 2; i++) {
            result[i] = char2Byte(s.charAt(j++));
            result[i] = (byte) ((result[i] << 4) + char2Byte(s.charAt(j++)));
        }
        return result;
    }

    /**
     * Accepts either letter case; for example 'b' and 'B' both give 11.
     */
    public static byte char2Byte(char c) {
        if ('a' <= c && c <= 'f') // a-f
            return (byte) (c - 'a' + 10);
        if ('A' <= c && c <= 'F') // A-F
            return (byte) (c - 'A' + 10);
        if ('0' <= c && c <= '9') // 0-9
            return (byte) (c - '0');
        // Any other character gives -1, which string2Byte then shifts into its result without
        // checking.
        return -1;
    }

    /**
     * 将字节数组转换为String
     *
     * @param b byte[]
     * @return String
     */
    public static String bytes2HexString(byte[] b) {
        // Same output as byte2String but built with Integer.toHexString; a byte 0x0A gives "a",
        // which is padded to "0A".
        String ret = "";
        for (int i = 0; i < b.length; i++) {
            String hex = Integer.toHexString(b[i] & 0xFF);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            ret += hex.toUpperCase();
        }
        return ret;
    }


    private void TomYuanLog(String data) {
        System.out.println(data);
    }

    private void checkPermission() {
    }


    /**
     * 判断是否开启GPS定位功能
     *
     * @return
     */
    private boolean checkGPSIsOpen() {
        // Only the network location provider is checked; a GPS-only setting still counts as off.
        LocationManager lm = (LocationManager) getInstance().mainActivity.getSystemService(Context.LOCATION_SERVICE);
        return lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public void showToast(String info) {
        Toast.makeText(getInstance().mainActivity, info, Toast.LENGTH_LONG).show();
    }

    private void openGPSSettings() {
        // The prompt appears only on API 23 or later and only while that provider is off; the
        // settings screen is opened with request code 1315.
        if (checkGPSIsOpen() == false && Build.VERSION.SDK_INT >= 23) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(getInstance().mainActivity);
            dialog.setTitle("");
            dialog.setMessage("优学猫蓝牙功能需要开启您的GPS功能");
            dialog.setPositiveButton("", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    // 转到手机设置界面，用户设置GPS
                    try {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        getInstance().mainActivity.startActivityForResult(intent, 1315); // 设置完成后返回到原来的界面
                    } catch (Exception e) {
                    }
                }

            });
            dialog.setNegativeButton("", null);
            dialog.create().show();
        }

    }


    /**
     * The request code 100 is the one onRequestPermissionsResult handles itself.
     */
    private void verifyIfRequestPermission() {
        if (mainActivity.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            mainActivity.requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 100);
        }
    }

    /**
     * Installs the notification parser on the bound service; called through mHandler after the
     * service binds, so it replaces any earlier listener.
     */
    private void setBleServiceListener() {
        if (mBleService != null) {
            mBleService
                    .setOnDataAvailableListener(new BleListener.OnDataAvailableListener() {
                        @Override
                        public void onCharacteristicRead(BluetoothGatt gatt,
                                                         BluetoothGattCharacteristic characteristic, int status) {
                        }

                        @Override
                        public void onCharacteristicChanged(BluetoothGatt gatt,
                                                            BluetoothGattCharacteristic characteristic) {
                            byte[] bytes = characteristic.getValue();
                            // Notification bytes become lowercase hex, so every comparison below
                            // uses lowercase strings.
                            String dat = bytes2HexString(bytes);  //当前终端发送的字符
                            dat = dat.toLowerCase();
                            long new_tm = System.currentTimeMillis();
                            // Each raw chunk is echoed to Unity with its arrival time before being
                            // joined into a frame.
                            UnityPlayer.UnitySendMessage(MainName, "configTag2", "OUT[ " + new_tm + "" + dat);
                            curr_tm = new_tm;
                            if (dat.equals("") || dat.equals("")) return;
                            try {
                                System.out.println("Label:" + getInstance().currText);
                                UnityPlayer.UnitySendMessage(MainName, "configTag2", "CURRTEXT:" + getInstance().currText);

                                // dealString either starts, continues or completes currText;
                                // nothing below runs until it reports a finished frame.
                                getInstance().dealString(dat);
                                if (getInstance().finished == true) {
                                    // The first six hex characters are the two header bytes plus
                                    // the third byte, which selects the branch; characters 6–10
                                    // are read as a status field.
                                    String len_header = getInstance().currText.substring(0, 6);
                                    String Status = getInstance().currText.substring(6, 10);
                                    System.out.println("Status:" + Status);
                                    System.out.println("len_header:" + len_header);

                                    // This frame is compared as a whole and, unlike the checks
                                    // below, is not part of the else-if chain.
                                    if (getInstance().currText.equals("a5a50700010655")) {
                                        UnityPlayer.UnitySendMessage(MainName, "okidPadCmd", "chargingCode");
                                    }
                                    if (getInstance().currText.equals("a5a50700020555")) {
                                        UnityPlayer.UnitySendMessage(MainName, "okidPadCmd", "clear");
                                    } else if (len_header.equals("a5a510")) {
                                        // Characters 12–28 are eight bytes of the challenge; they
                                        // are padded with eight zero bytes to one 16-byte AES
                                        // block.
                                        String rnd_code = getInstance().currText.substring(12, 28);
                                        byte [] bit = string2Byte(rnd_code + "0000000000000000");
                                        byte [] en_bit = AES.encrypt(bit);
                                        String password_str =  byte2String(en_bit);
                                        // Only the first 32 hex characters of the encrypted output
                                        // are kept; logined sends the first 16 of them.
                                        password_str = password_str.substring(0, 32);

                                        logined(password_str);

                                        // Clearing Login_Start here stops login's pending retry.
                                        Login_Start = false;
                                        Login_Ended = true;
                                    } else if (len_header.equals("a5a508")) {
                                        // Only the first 0x08 reply after connecting runs this;
                                        // both status outcomes open identification, but only
                                        // "0000" also reports ble_connected, completes the second
                                        // step and asks for the version.
                                        if (canOpenIdentification == false) {
                                            if (Status.equals("0000")) {
                                                System.out.println("");
                                                Logined_Start = false;
                                                Logined_Ended = true;
                                                UnityPlayer.UnitySendMessage(MainName, "okidPadCmd", "ble_connected");
                                                UnityPlayer.UnitySendMessage(MainName, "configTag2", "蓝牙连接成功！");
                                                canOpenIdentification = true;
                                                openIdentification();
                                                if (beforeRunning == true) {
                                                    beforeRunning = false;
                                                }
                                                getVersion();
                                            } else {
                                                // A non-zero status still unblocks commands, but
                                                // Logined_Start stays true, so logined keeps
                                                // resending every second.
                                                canOpenIdentification = true;
                                                openIdentification();
                                            }
                                        }

                                        // In DFU mode, a scan is restarted one second after the
                                        // 0x08 reply.
                                        if (getInstance().dfu_running == true) {
                                            //延时
                                            final Handler handler = new Handler(); //延迟线程
                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    StartScanBLE();
                                                }
                                            }, 1000);
                                        }

                                    } else if (len_header.equals("a5a509")) {
                                        // Only "01", "02" and "03" are forwarded; any other value
                                        // sends nothing.
                                        String battery = getInstance().currText.substring(12, 14);  //先把电量解码
                                        if (battery.equals("01")) {
                                            UnityPlayer.UnitySendMessage(MainName, "okidPadCmd", "electricity_01");
                                        } else if (battery.equals("02")) {
                                            UnityPlayer.UnitySendMessage(MainName, "okidPadCmd", "electricity_02");
                                        } else if (battery.equals("03")) {
                                            UnityPlayer.UnitySendMessage(MainName, "okidPadCmd", "electricity_03");
                                        }
                                    } else if (len_header.equals("a5a517")) {
                                        String macId = getInstance().currText.substring(28, 40); //取得全部的MacId

                                        // The whole assembled frame goes to Unity, not just the
                                        // substring taken on the previous line.
                                        UnityPlayer.UnitySendMessage(MainName, "MacId", getInstance().currText);
                                        getInstance().Version_Start = false;
                                        getInstance().Version_Ended = true;
                                    } else if (getInstance().currText.length() > 20) {
                                        //label数量
                                        String number = getInstance().currText.substring(12, 14);
                                        //转换数量
                                        int label_num = Integer.parseInt(number, 10);

                                        // Two record layouts are accepted, told apart by frame
                                        // length: 26 or 32 hex characters per label after a
                                        // 14-character prefix and before 4 trailing characters;
                                        // for 2 labels that is 70 or 82.
                                        int total_len1 = 14 + label_num * 26 + 4;
                                        int total_len2 = 14 + label_num * 32 + 4;

                                        // A frame matching neither length is ignored without any
                                        // message.
                                        if (total_len1 == getInstance().currText.length()) {
                                            label_array.clear();
                                            // The cap is applied after the length check, so at
                                            // most six labels are reported even when the frame
                                            // holds more.
                                            if (label_num > 6) label_num = 6;
                                            int current_start_position = 14;
                                            for (int j = 0; j < label_num; ++j) {
                                                // In this layout the 16-character id and the
                                                // 8-character value are separated by one byte, which
                                                // is skipped.
                                                String tagId = getInstance().currText.substring(current_start_position, current_start_position + 16);
                                                String tagValue = getInstance().currText.substring(current_start_position + 18, current_start_position + 26);

                                                current_start_position += 26; //每次启示对照要往后面挪一个起始位置
                                                String currentString = tagId + "-" + tagValue;

                                                // Repeated id-value pairs in one frame are reported
                                                // once, in first-seen order.
                                                if (label_array.indexOf(currentString) == -1) {
                                                    label_array.add(currentString);
                                                }
                                            }
                                            String str_last = "";
                                            for (int j = 0; j < label_array.size(); ++j) {
                                                str_last += label_array.get(j) + ",";
                                            }
                                            if (str_last.equals("") == false) {
                                                //在后台走一次剪切
                                                str_last = trim(str_last, ",");
                                                // Unity gets a comma-separated list such as
                                                // "id1-val1,id2-val2".
                                                UnityPlayer.UnitySendMessage(MainName, "configTag", str_last);
                                            }
                                        } else if (total_len2 == getInstance().currText.length()) {
                                            // In the 32-character layout the value directly
                                            // follows the id, and the remaining 8 characters of
                                            // each record are skipped.
                                            label_array.clear();
                                            if (label_num > 6) label_num = 6;
                                            int current_start_position = 14;
                                            for (int j = 0; j < label_num; ++j) {
                                                String tagId = getInstance().currText.substring(current_start_position, current_start_position + 16);
                                                String tagValue = getInstance().currText.substring(current_start_position + 16, current_start_position + 24);
                                                current_start_position += 32; //每次启示对照要往后面挪一个起始位置
                                                String currentString = tagId + "-" + tagValue;
                                                if (label_array.indexOf(currentString) == -1) {
                                                    label_array.add(currentString);
                                                }
                                            }
                                            String str_last = "";
                                            for (int j = 0; j < label_array.size(); ++j) {
                                                str_last += label_array.get(j) + ",";
                                            }

                                            if (str_last.equals("") == false) {
                                                //在后台走一次剪切
                                                str_last = trim(str_last, ",");
                                                UnityPlayer.UnitySendMessage(MainName, "configTag2", "LAST:" + getInstance().currText);
                                                UnityPlayer.UnitySendMessage(MainName, "configTag", str_last);
                                            }
                                        }

                                    }
                                }
                            } catch (StringIndexOutOfBoundsException e) {
                                // Frames shorter than the offsets read above end up here; the
                                // frame is dropped and an empty string goes to Unity.
                                UnityPlayer.UnitySendMessage(MainName, "configTag2", "");
                            }

                        }

                        @Override
                        public void onDescriptorRead(BluetoothGatt gatt,
                                                     BluetoothGattDescriptor descriptor, int status) {
                        }
                    });
        }

    }

    /**
     * BIND_AUTO_CREATE starts BleService if needed; serviceConnection is called once the binding
     * is ready.
     */
    private void doBindService() {
        Intent serviceIntent = new Intent(getInstance().mainActivity, BleService.class);
        getInstance().mainActivity.bindService(serviceIntent, serviceConnection,
                Context.BIND_AUTO_CREATE);
    }

    /**
     * Lists every BleService broadcast that bleReceiver handles.
     */
    private static IntentFilter makeIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BleService.ACTION_BLUETOOTH_DEVICE);
        intentFilter.addAction(BleService.ACTION_GATT_CONNECTED);
        intentFilter.addAction(BleService.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(BleService.ACTION_SCAN_FINISHED);
        intentFilter.addAction(BleService.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(BleService.ACTION_UNFIND_DEVICE);
        intentFilter.addAction(BleService.ACTION_UNMAC_ADDRESS);
        return intentFilter;
    }

    /**
     * 广播接收器，用于获取BLE通信中的各种状态
     */
    private BroadcastReceiver bleReceiver = new BroadcastReceiver() {
        // Keeps the scan map, the handshake flags and Unity informed of scan results and link
        // changes reported by BleService.
        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BleService.ACTION_BLUETOOTH_DEVICE)) {     //找到了蓝牙设备

                System.out.println("[BLE] ACTION_BLUETOOTH_DEVICE " + intent.getStringExtra(BleService.BLUETOOTH_DEVICE_NAME));
                String tmpDevName = intent.getStringExtra(BleService.BLUETOOTH_DEVICE_NAME);
                String tmpDevAddress = intent.getStringExtra(BleService.BLUETOOTH_DEVICE_ADDRESS);
                // A name seen again keeps its first address; results are keyed by name, so two
                // devices sharing a name appear once.
                if (!allMap.containsKey(tmpDevName)) {
                    allMap.put(tmpDevName, tmpDevAddress);
                }

                if (allMap.size() > 0) {
                    String PadNames = "";
                    Set<String> keys=allMap.keySet();
                    boolean exist=false;

                    // If a remembered name is among the results, the map is cut down to that
                    // single entry, so Unity is offered only that device.
                    for (int i=0;i<getInstance().memory_devices.size();i++ ) {
                        if (keys.contains(memory_devices.get(i))) {
                            String tmpAddress = allMap.get(memory_devices.get(i));
                            allMap.clear(); //只连接最后一个连接成功的
                            allMap.put(memory_devices.get(i), tmpAddress);
                            exist = true;
                        }
                    }
                    // Both branches build the same comma-joined list of names; only the contents
                    // of allMap differ.
                    if (exist) {
                        for (Map.Entry<String, String> entry : allMap.entrySet()) {
                            String key = entry.getKey();
                            if (!PadNames.equals("")){
                                PadNames +=  ("," + key);
                            }else{
                                PadNames =  key;
                            }
                        }
                        UnityPlayer.UnitySendMessage(MainName, "okidsPadString", PadNames);
                    }else {
                        for (Map.Entry<String, String> entry : allMap.entrySet()) {
                            String key = entry.getKey();
                            if (!PadNames.equals("")){
                                PadNames +=  ("," + key);
                            }else{
                                PadNames =  key;
                            }
                        }
                        UnityPlayer.UnitySendMessage(MainName, "okidsPadString", PadNames);
                    }

                }
            } else if (intent.getAction().equals(BleService.ACTION_GATT_CONNECTED)) {
                System.out.println("[BLE] ACTION_GATT_CONNECTED");
            } else if (intent.getAction().equals(BleService.ACTION_GATT_DISCONNECTED)) {
                // Resetting every handshake flag makes the next connection repeat login and
                // logined from the start.
                Login_Ended = false;
                Login_Start = false;
                Logined_Ended = false;
                Logined_Start = false;
                Version_Ended = false;
                Version_Start = false;
                if (mBleService != null) {
                    canOpenIdentification = false;
                    mBleService.close();
                    UnityPlayer.UnitySendMessage(MainName, "okidPadCmd", "ble_disconnect");
                    getInstance().canOpenIdentification = false;
                }
                System.out.println("");
            } else if (intent.getAction().equals(BleService.ACTION_SCAN_FINISHED)) {
                try {
                    // Each finished scan tells Unity and empties the name map, so connectPad needs
                    // a fresh scan result.
                    UnityPlayer.UnitySendMessage(MainName, "okidPadCmd", "scanOnce");
                    allMap.clear();
                } catch (Exception ex) {
                }

            } else if (intent.getAction().equals(BleService.ACTION_GATT_SERVICES_DISCOVERED)) {  //发现服务之后
                System.out.println("[BLE] ACTION_GATT_SERVICES_DISCOVERED");
                if (null != mBleService) {
                    BluetoothGatt gatt = mBleService.getGatt();
                    if (null != gatt) {
                        // The service is null if the device lacks NEED_SERVICE; login then returns
                        // at once and nothing is sent.
                        current_service = gatt.getService(UUID.fromString(NEED_SERVICE));

                        // In DFU mode the firmware is downloaded on a separate thread after 200 ms
                        // instead of logging in.
                        if (getInstance().dfu_running == true) {
                            final Handler mHandle = new Handler(Looper.getMainLooper());
                            //延时
                            mHandle.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    new Thread(runnable).start();  //下载升级包
                                }
                            }, 200);
                        } else {
                            System.out.println("[BLE] LOGIN");
                            // Starts the handshake that ends with canOpenIdentification set true.
                            getInstance().login();
                        }
                    }
                }
            } else if (intent.getAction().equals(BleService.ACTION_UNFIND_DEVICE)) {
                // Both lookup failures close the connection through the BleService singleton and
                // report ble_lostconnect.
                canOpenIdentification = false;
                BleService.getInstance().close();
                UnityPlayer.UnitySendMessage(MainName, "okidPadCmd", "ble_lostconnect");

            } else if (intent.getAction().equals(BleService.ACTION_UNMAC_ADDRESS)) {
                canOpenIdentification = false;
                BleService.getInstance().close();
                UnityPlayer.UnitySendMessage(MainName, "okidPadCmd", "ble_lostconnect");

            }
        }
    };


    //使用异或操作计算BCC校验和
    public String bcc(String str) {
        // XORs the byte values of a hex string; "0e02" gives 0x0e ^ 0x02 = 0x0c, returned as "c"
        // without a leading zero.
        int bccNum = 0;
        for (int i = 0; i < str.length(); i += 2) {
            String num = str.substring(i, i + 2);
            int cNum = Integer.parseInt(num, 16);
            bccNum = bccNum ^ cNum;
        }
        return Integer.toHexString(bccNum);
    }

    /**
     * 如果数据里面分段包括报文头或者报文尾的需要整体拼接
     **/
    public void dealString(String current) {
        // Frame boundaries are found in the hex text: a frame starts with "a5a5" and ends with
        // "55".
        int exist_header = current.indexOf(HEADER_STR);
        int exist_ended = current.indexOf(ENDER_STR);

        if (exist_ended != -1) {
            // "55" counts as an ending only as the chunk's last two characters; "55" inside the
            // data is ignored.
            if (!current.substring(current.length() - ENDER_LEN, current.length()).equals(ENDER_STR)) exist_ended = -1;
        }
        if (exist_header != -1) {
            // A header counts only at the chunk start and only when the next byte is not 00; since
            // it is then at index 0, the ordering test below always passes when both are found.
            if (!current.substring(0, HEADER_LEN).equals(HEADER_STR) || current.substring(4, 6).equals("00")) exist_header = -1;
        }

        // A chunk holding only a header starts a new frame and drops any unfinished text.
        if (exist_header != -1 && exist_ended == -1) {        //包含报文头,但是没有报文尾,则直接拼接,因为默认一直是包头-包尾结构的
            currText = current;
            finished = false;
        } else if (exist_header != -1 && exist_ended != -1 && exist_header < exist_ended) {  //一条完整的数据包
            currText = current;
            finished = true;
        } else if (exist_header == -1 && exist_ended != -1) {        //会有一段完整的数据,那么直接累加字符串,设置为end
            // A chunk that only ends a frame is appended; for example "a5a510…" then "…55" yields
            // one finished frame.
            currText = currText + current;
            finished = true;
        } else if (exist_header == -1 && exist_ended == -1) {        //既没有报文头也没有报文尾,继续拼接
            // Chunks with neither marker are appended while finished stays false.
            currText = currText + current;
            finished = false;
        }
    }

    /**
     * 去掉首尾各一个分隔符
     **/
    public String trim(String str, String seperator) {

        // Trims whitespace, then drops one separator from each end; "a-b,c-d," gives "a-b,c-d".
        if (str == null) {
            return "";
        }
        str = str.trim();

        if (str.isEmpty()) {
            return "";
        }
        String beginChar = str.substring(0, 1);
        if (beginChar.equalsIgnoreCase(seperator)) {
            str = str.substring(1, str.length());
            beginChar = str.substring(0, 1);
        }
        String endChar = str.substring(str.length() - 1, str.length());
        if (endChar.equalsIgnoreCase(seperator)) {
            str = str.substring(0, str.length() - 1);
            endChar = str.substring(str.length() - 1, str.length());
        }
        return str;
    }

    /**
     * Second handshake step: sends the first 16 hex characters of the encrypted challenge in a
     * framed command, then retries every second while the 0x08 reply has not yet cleared
     * Logined_Start.
     */
    public void logined(final String password) {

        if (current_service == null || Logined_Ended) {
            return;
        }

        // The retry below passes these same 16 characters back in, so each resend builds the same
        // frame.
        String first_part = password.substring(0, 16);
        String bcc_str = "0e02" + first_part;
        // The checksum covers the two bytes after the header plus the password; a one-digit result
        // such as "c" is padded to "0c".
        String bcc_byte = bcc(bcc_str);
        if (bcc_byte.length() == 1) bcc_byte = "0" + bcc_byte;
        String last_str = "a5a50e02" + first_part + bcc_byte + "55";

        UnityPlayer.UnitySendMessage(MainName, "configTag2", "send login:" + last_str);
        // The hex frame is turned into bytes before being written.
        final byte cmd[] = AES.parseHexStr2Byte(last_str);

        BluetoothGattCharacteristic charact_tmp = current_service.getCharacteristic(UUID.fromString(CHARSET_UUID));
        mBleService.setCharacteristicNotification(charact_tmp, true);

        System.out.println("[BLE] LOGINED");

        // Logined_Start is cleared by the 0x08 reply with status "0000", which ends the retries.
        Logined_Start = true;
        Logined_Ended = false;
        //延时
        final Handler handler = new Handler(Looper.getMainLooper()); //延迟线程
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    mBleService.writeCharacteristic(current_service, CHARSET_UUID, cmd);
                    handler.removeCallbacks(this);
                } catch (Exception ex) {
                    CrashReport.postCatchedException(ex);
                }
            }
        }, 200);


        final Handler handler2 = new Handler(Looper.getMainLooper());
        // Works like login's retry: an empty Throwable is posted to the crash reporter and logined
        // runs again.
        handler2.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (Logined_Start == true) {
                    CrashReport.postCatchedException(new Throwable(""));
                    logined(first_part);
                }
                handler2.removeCallbacks(this);
            }
        }, 1000);


    }

    /**
     * mainActivity must be set first; the receiver is registered before binding so no service
     * broadcast is missed.
     */
    public void startBle() {
        //注册一个广播接收器
        getInstance().mainActivity.registerReceiver(bleReceiver, makeIntentFilter());
        //绑定服务
        doBindService();
    }

    /**
     * Undoes startBle; calling it without a prior startBle makes Android throw, as the receiver
     * and binding are not registered.
     */
    public void stopBle() {
        //注销广播接收器
        getInstance().mainActivity.unregisterReceiver(bleReceiver);
        //解绑服务
        getInstance().mainActivity.unbindService(serviceConnection);
    }

    /**
     * Handles only request code 100 from verifyIfRequestPermission; any other code is passed back
     * to mainActivity.
     */
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        //用户点击权限申请授权之后的回调方法
        //在这里跳转逻辑

        if (requestCode == 100) {
            // An empty result array means the request was cancelled, and nothing is shown.
            if (grantResults.length == 0) return;
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                //用户已经申请通过
                Toast.makeText(getInstance().mainActivity, "", Toast.LENGTH_SHORT).show();
            } else if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                //第二种：用户拒绝申请权限
                Toast.makeText(getInstance().mainActivity, "", Toast.LENGTH_SHORT).show();
            }
        } else {
            // Forwarding to mainActivity means mainActivity should not call back here for other
            // codes, or the two would keep calling each other.
            getInstance().mainActivity.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * 开始BLE扫描模块
     */
    public void StartScanBLE() {

            System.out.println("");
            // The GPS prompt appears at most once per process, even if the user declines it.
            if (gps_check == false) {
                openGPSSettings();//GPS of check
                gps_check = true;
            }

            // Scanning starts only when the link is neither connected nor connecting; both
            // branches clear the name map and scan, and differ only in what Unity is told about
            // the Bluetooth banner.
            if (mBleService != null) {
                // 2: 已连接, 1: 连接中
                if (mBleService.mConnState != BluetoothProfile.STATE_CONNECTED && mBleService.mConnState != BluetoothProfile.STATE_CONNECTING) {

                    if (mBleService.isEnableBluetooth() == true) {
                        allMap.clear();
                        scanOnce = false;
                        mBleService.scanLeDevice(true);
                        UnityPlayer.UnitySendMessage(MainName, "okidPadCmd", "closeBluetoothBanner");
                    } else {
                        UnityPlayer.UnitySendMessage(MainName, "okidPadCmd", "PopBlueTooth");
                        allMap.clear();
                        scanOnce = false;
                        mBleService.scanLeDevice(true);
                    }
                }
            }
        }

    /**
     * 计算字符串的摘要并转为十六进制
     */
    public static String stringToMD5(String string) {
        // Hashes the UTF-8 bytes of the string and returns 32 lowercase hex characters, or null if
        // MD5 or UTF-8 is unavailable.
        byte[] hash;
        try {
            hash = MessageDigest.getInstance("MD5").digest(string.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
        StringBuilder hex = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            // Bytes below 0x10 get a leading zero, so 0x05 becomes "05" and the output length
            // stays fixed.
            if ((b & 0xFF) < 0x10)
                hex.append("0");
            hex.append(Integer.toHexString(b & 0xFF));
        }
        return hex.toString();
    }

    //大赛模式下,禁止被动断开连接
    public void BidAutoDisconnect() {
        // Blocks only stop(); an explicit Disconnect() still drops the link.
        bidAutoDisconnect = true;
    }

    /**
     * Allows stop() to disconnect again.
     */
    public void startAutoDisconnect() {
        bidAutoDisconnect = false;
    }

    /**
     * Disconnects and resets the handshake flags unless blocked by BidAutoDisconnect; unlike a
     * GATT disconnect broadcast it leaves Version_Ended true and reports ble_disconnect2.
     */
    public void stop() {
        if (bidAutoDisconnect == true) return;

        Disconnect();
        if (mBleService != null) {
            canOpenIdentification = false;
            UnityPlayer.UnitySendMessage(MainName, "okidPadCmd", "ble_disconnect2");
            canOpenIdentification = false;
            Version_Start = false;
            Version_Ended = true;
            Login_Ended = false;
            Login_Start = false;
            Logined_Ended = false;
            Logined_Start = false;
            System.out.println("");
        }
    }

    /**
     * Asks the service to disconnect; the ACTION_GATT_DISCONNECTED broadcast that may follow
     * resets the handshake flags.
     */
    public void Disconnect() {
        if (mBleService != null) {
            mBleService.disconnect();
            canOpenIdentification = false;
        }
        System.out.println("");
    }

    /**
     * Sends Unity the same banner messages that StartScanBLE uses, without scanning.
     */
    public void checkBLE() {
        if (mBleService != null) {
            UnityPlayer.UnitySendMessage(MainName, "okidPadCmd", mBleService.isEnableBluetooth() ? "closeBluetoothBanner" : "PopBlueTooth");
        }
    }

    /**
     * 地图相关
     */
    public void fileStart() {
        // On first run, writes "{}" to the map cache and records that in preferences, so a later
        // read always finds a file.
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getInstance().mainActivity);
        Boolean file_exist = mSharedPreferences.getBoolean("FileExist", false);
        if (file_exist == false) {
            FileCacheUtil.setCache("{}", getInstance().mainActivity, "mapCache.cache", 8);
            mSharedPreferences.edit().putBoolean("FileExist", true).apply();
        }
        //读取JSON文件
        String dat = FileCacheUtil.getCache(getInstance().mainActivity, "mapCache.cache");

        //读到Map
        try {
            // If the cache is not valid JSON, mapObject keeps its previous value, which is null
            // before the first success.
            mapObject = new JSONObject(dat);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //如果有缓存,则先读出缓存,保存到list
        memory_devices.clear();
        // Loads the remembered device name so scan results can be narrowed to it before connectPad
        // is called.
        String deviceName = mSharedPreferences.getString("deviceName", "");
        if (deviceName != "") memory_devices.add(deviceName);
    }
}
