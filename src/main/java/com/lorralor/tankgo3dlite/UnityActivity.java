package com.lorralor.tankgo3dlite;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.UUID;

public class UnityActivity extends UnityPlayerActivity {
	
	private final static int FLAG_REQUEST_ENABLE_BT = 1;
	/**
	 * This shares the value 1 with FLAG_REQUEST_ENABLE_BT. One is a Handler message code and the
	 * other an activity request code, so the two never meet.
	 */
	private final static int FLAG_BTEVENT_START_SEARCH = FLAG_REQUEST_ENABLE_BT;// 启动搜索事件
	
    private BluetoothAdapter mBluetoothAdapter = null;
    private BluetoothReceiver mBluetoothReceiver = null; 
	/**
	 * This holds the most recently created instance. The handler calls through it rather than
	 * through its enclosing instance.
	 */
	private static UnityActivity mBluetoothActivity = null;
	private Handler mCommandHandler = null;
	/**
	 * Positions here are the indices that ClientConnect receives. Devices are added in the same
	 * order their names go to Unity through addBTDevice.
	 */
	private ArrayList<BluetoothDevice> Devices;
	
    private AcceptThread mAcceptThread=null;
    private ConnectThread mConnectThread=null;
    private ConnectedThread mConnectedThread=null;
    private UUID MY_UUID;
    private String MY_DeviceName=null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {		
    	mBluetoothActivity = this;
    	Devices = new ArrayList<BluetoothDevice>();
    	// Client and server sockets both use this UUID, so peers connect only when both sides
    	// build the same value.
    	MY_UUID=new UUID(20110915,20110915);
        /**
         * 初始化与主线程通讯的Handler
         */
    	mCommandHandler = new Handler() {
    		public void handleMessage(Message msg) {
    		    switch(msg.what) {
    			
    			case FLAG_BTEVENT_START_SEARCH: //启动搜索设备
    				mBluetoothActivity.checkBluetoothInternal();
    				break;
    		    }
    		}
    	};
        super.onCreate(savedInstanceState);
    }	

    @Override
    protected void onDestroy() {
        if (mBluetoothReceiver != null) {
            unregisterReceiver(mBluetoothReceiver);
        }
        super.onDestroy();
    }
	
    
    /**
     * 当接通蓝牙的Activity结束时的回调
     * Activity 回调
	 * 当系统预备好之后返回onActivityResult回调
	 * 当用户点击Enable/Yes的时候resultCode == RESULT_OK,否则为RESULT_CANCELED	 
     */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// For a discoverable request, RESULT_CANCELED means the user declined. Any other result
		// code is accepted here as success.
		if (requestCode == FLAG_REQUEST_ENABLE_BT) {
		    // 未打开蓝牙或用户取消操作
		    if (resultCode == RESULT_CANCELED) { 
		    	UnityPlayer.UnitySendMessage("BlueToothUnit", "ReceiveJavaMessage", "DeviceDisabled");
		    }
		    else 
		    {
		        // 获得本地蓝牙适配器信息
		        getLocalInformation();
			    UnityPlayer.UnitySendMessage("BlueToothUnit", "BluetoothMessage", "Searching Device...");
		    }	   
		}
	}
	
	/**
	 * 检查设备是否支持蓝牙操作，若支持则开启其蓝牙功能
	 * @desp 向主线程发出消息
	 */
	public void checkBluetooth() {
		// 向主线程发出启动搜索设备的命令
		mCommandHandler.sendMessage(Message.obtain(mCommandHandler, FLAG_BTEVENT_START_SEARCH, null));
	}
	
	/**
	 * 监听某个蓝牙设备，成为服务器端
	 */
	public void ServerAccept(){
		// Each call toggles the server. If a listener is running it is cancelled; otherwise a new
		// one is started.
		if(mAcceptThread != null && mAcceptThread.isAlive())
		{
			mAcceptThread.cancel();
			UnityPlayer.UnitySendMessage("BlueToothUnit", "ReceiveJavaMessage", "ServerAcceptCancel");
		}
		else
		{
			mAcceptThread=new AcceptThread();
			if(mAcceptThread.mmServerSocket == null)
			{
				// Listening could not start, for example because Bluetooth is off.
				UnityPlayer.UnitySendMessage("BlueToothUnit", "ReceiveJavaMessage", "ServerAcceptCancel");
				return;
			}
			mAcceptThread.start();
			UnityPlayer.UnitySendMessage("BlueToothUnit", "ReceiveJavaMessage", "ServerAcceptSuccess");
		}
		
	}
	
	/**
	 * 取消服务器的监听
	 */
	public void CancelServerAccept(boolean noRetrun)
	{
		// Passing true suppresses the Unity notification, and the listener is still cancelled.
		if(!noRetrun)
		{
			UnityPlayer.UnitySendMessage("BlueToothUnit", "ReceiveJavaMessage", "ServerAcceptCancel");
		}
		if(mAcceptThread != null && mAcceptThread.isAlive())
		{
			mAcceptThread.cancel();
		}
	}
	
	/**
	 * 连接服务器
	 */
	public void ClientConnect(int index)
	{
		// isRuning turns true only once run() begins, and cancel() or the end of run() clears it.
		// A call that finds it true cancels instead of connecting.
		if(mConnectThread != null && mConnectThread.isRuning)
		{
			mConnectThread.cancel();
			UnityPlayer.UnitySendMessage("BlueToothUnit", "ReceiveJavaMessage", "ClientConnectCancel");
		}
		else
		{
			// When the index is past the end, the list size and the index go to Unity and nothing
			// connects. For example, with 2 devices and index 2, Unity receives "2 2".
			if(Devices.size()-1<index)
			{
			    UnityPlayer.UnitySendMessage("BlueToothUnit", "BluetoothMessage", Devices.size()+" "+index);
				return;
			}			
			BluetoothDevice remoteDevice=Devices.get(index);
			mConnectThread=new ConnectThread(remoteDevice);
			mConnectThread.start();
			UnityPlayer.UnitySendMessage("BlueToothUnit", "ReceiveJavaMessage", "ClientConnectSuccess");
		}
	}

	/**
	 * 取消客户端的连接
	 */
	public void CancelClientConnect(boolean noRetrun)
	{
		if(!noRetrun)
		{
			UnityPlayer.UnitySendMessage("BlueToothUnit", "ReceiveJavaMessage", "ClientConnectCancel");
		}
		if(mConnectThread != null && mConnectThread.isRuning)
		{
			mConnectThread.cancel();
		}
	}
	/**
	 * 取消连接
	 */
	public void CancelConnected(boolean noRetrun)
	{
		if(!noRetrun)
		{
			UnityPlayer.UnitySendMessage("BlueToothUnit", "ReceiveJavaMessage", "CancelConnected");
		}
		if(mConnectedThread != null && mConnectedThread.isAlive())
		{
			mConnectedThread.cancel();
		}
	}
	/**
	 * 发送消息
	 * 
	 */
	public void Sendmessage(byte[] byteData)
	{
		// This writes the raw bytes unchanged. It relies on an earlier server accept or client
		// connect having created mConnectedThread.
		mConnectedThread.write(byteData); 
	}
	
	/**
	 * 检测蓝牙操作模块是否正常
	 */
	private void checkBluetoothInternal() {
		//获得默认的蓝牙适配器
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		//　检测设备是否支持蓝牙功能
		if(mBluetoothAdapter == null) {
			UnityPlayer.UnitySendMessage("BlueToothUnit", "BluetoothMessage", "BT Device Status: Not Supported.");
		}else {
			// The adapter name is kept because AcceptThread uses it as the service record name.
			this.MY_DeviceName=mBluetoothAdapter.getName();
			UnityPlayer.UnitySendMessage("BlueToothUnit", "BluetoothMessage", "BT Device Status: " +  this.MY_DeviceName);
			//设备支持 Bluetooth功能，并打开设备的蓝牙功能
			Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
			// Discoverability lasts 120 seconds. Asking for it also prompts the user to turn
			// Bluetooth on when it is off.
			discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 120);
			//提示开启蓝牙
			startActivityForResult(discoverableIntent, FLAG_REQUEST_ENABLE_BT);	
		}		
	}

	/**
	 * 取得当前蓝牙适配器的相关信息
	 */
	private void getLocalInformation() {
		// Display our own BT device (device running this application)status.
		UnityPlayer.UnitySendMessage("BlueToothUnit", "BluetoothMessage", "Checking own BT device scan mode... "+ mBluetoothAdapter.getName());
		
		/*
		 * Log current scan mode of our own device. This shows: - Is
		 * device visible to others? - Is device invisible, but still accepting
		 * connections, - Is device neither visible, nor accepting connections
		 */
		switch (mBluetoothAdapter.getScanMode()) {
		case BluetoothAdapter.SCAN_MODE_CONNECTABLE:
			Log.d("BLUETOOTH", "SCAN_MODE_CONNECTABLE");
			break;
		case BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE:
			Log.d("BLUETOOTH", "SCAN_MODE_CONNECTABLE_DISCOVERABLE");
			break;
		case BluetoothAdapter.SCAN_MODE_NONE:
			Log.d("BLUETOOTH", "SCAN_MODE_NONE");
			break;
		default:
			break;
		} // end of switch (mBluetoothAdapter.getScanMode())

		/*
		 * Check Bluetooth adapter's own state and log it. Following
		 * states can be checked: - bluetooth disabled - in process of disabling
		 * bluetooth - in process of enabling bluetooth - bluetooth enabled
		 */
		switch (mBluetoothAdapter.getState()) {
		case BluetoothAdapter.STATE_TURNING_OFF:
			Log.d("BLUETOOTH", "STATE_TURNING_OFF");
			break;
		case BluetoothAdapter.STATE_OFF:
			Log.d("BLUETOOTH", "STATE_OFF");
			break;

		case BluetoothAdapter.STATE_TURNING_ON:
			Log.d("BLUETOOTH", "STATE_TURNING_ON");
			break;
		case BluetoothAdapter.STATE_ON:
			Log.d("BLUETOOTH", "STATE_ON");
			break;

		default:

			break;
		} // end of switch (mBluetoothAdapter.getState())
		// start to discover devices
		discoverDevices();
	}

	private void discoverDevices() {
		// Display on screen info about current state of the application
		// we are discovering now
		Devices.clear();
		UnityPlayer.UnitySendMessage("BlueToothUnit", "BluetoothMessage","Searching Bluetooth devices...");

		// register receiver for getting information when new device is found, in place of the
		// previous search's receiver
		if (mBluetoothReceiver != null) {
			unregisterReceiver(mBluetoothReceiver);
		}
		mBluetoothReceiver = new BluetoothReceiver();
		// Each device found during discovery arrives as an ACTION_FOUND broadcast to this
		// receiver.
		registerReceiver(mBluetoothReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
		// start device discovery
		mBluetoothAdapter.startDiscovery();
	}
	
    /**
     * 
     * 服务器线程<br>
     * 
     */
    private class AcceptThread extends Thread { 
 
        private final BluetoothServerSocket mmServerSocket; 
                 
        public AcceptThread() { 
        	BluetoothServerSocket tmp = null; 
                // Use a temporary object that is later assigned to mmServerSocket, 
                // because mmServerSocket is final 
                try { 
                    // This expects checkBluetoothInternal to have set mBluetoothAdapter and
                    // MY_DeviceName. The UUID must match what ConnectThread uses.
                    tmp = mBluetoothAdapter.listenUsingRfcommWithServiceRecord(MY_DeviceName, MY_UUID); 
                } catch (IOException e) { } 
                mmServerSocket = tmp; 
        } 
     
        @Override
		public void run() { 
            // An ongoing discovery slows connection setup, so it is stopped before listening.
            mBluetoothAdapter.cancelDiscovery();
			UnityPlayer.UnitySendMessage("BlueToothUnit", "BluetoothMessage", "Waitting for connect");
            BluetoothSocket socket = null; 
            // Keep listening until exception occurs or a socket is returned 
            while (true) { 
                try { 
                	// accept() blocks until a client connects. cancel() closes the server socket,
                	// which makes accept() throw and ends the loop.
                	socket = mmServerSocket.accept();
                } catch (IOException e) {
                    break; 
                } 
                // If a connection was accepted 
                if (socket != null) { 
                    // Do work to manage the connection (in a separate thread) 
                	mConnectedThread=new ConnectedThread(socket);
                	mConnectedThread.start();
                	UnityPlayer.UnitySendMessage("BlueToothUnit", "ReceiveJavaMessage", "ServerConnected");
                    try {
                    	// Closing the listener after the first client limits the server to one
                    	// peer. The accepted socket stays open for ConnectedThread.
                    	mmServerSocket.close();
					} catch (IOException e) {
					}
                	break;
                } 
            }                       
        } 
     
        /** Will cancel the listening socket, and cause the thread to finish */ 
        public void cancel() { 
            try { 
            	mmServerSocket.close(); 
            } catch (IOException e) { } 
        } 
    } 

    /**
     * 客户端线程<br>
     * 
     */
    private class ConnectThread extends Thread { 
        private final BluetoothSocket mmSocket; 
        private final BluetoothDevice mmDevice; 
        /**
         * This is written by both this thread and the caller of cancel(). It is true while a
         * connect is in progress. ClientConnect reads it to decide whether to cancel or start.
         */
        public boolean isRuning=false;
     
        public ConnectThread(BluetoothDevice device) { 
                // Use a temporary object that is later assigned to mmSocket, 
                // because mmSocket is final 
                BluetoothSocket tmp = null; 
                mmDevice = device;                 
                // Get a BluetoothSocket to connect with the given BluetoothDevice 
                try { 
                    // MY_UUID is also used by the server code 
                    tmp = device.createRfcommSocketToServiceRecord(MY_UUID); 
                } catch (IOException e) { } 
                isRuning=false;
                mmSocket = tmp; 
        } 
     
        @Override
		public void run() { 
                // Cancel discovery because it will slow down the connection 
                mBluetoothAdapter.cancelDiscovery(); 
                // Without a socket nothing can connect; this ends like a failed connect.
                if (mmSocket == null) {
                    return;
                }
                isRuning=true;
    			UnityPlayer.UnitySendMessage("BlueToothUnit", "BluetoothMessage", "Connect to device...");
                try { 
                    // Connect the device through the socket. This will block 
                    // until it succeeds or throws an exception 
                    mmSocket.connect();
                } catch (IOException connectException) { 
                    // Unable to connect; close the socket and get out 
                    try { 
                        // A failed connect closes the socket. Unity gets no ClientConnected
                        // message in that case.
                        mmSocket.close();
                    } catch (IOException closeException) { }
                    isRuning=false;
                    return; 
                } 
                isRuning=false;
                // Do work to manage the connection (in a separate thread) 
            	mConnectedThread=new ConnectedThread(mmSocket);
            	mConnectedThread.start();
            	UnityPlayer.UnitySendMessage("BlueToothUnit", "ReceiveJavaMessage", "ClientConnected");
        } 
     
        /** Will cancel an in-progress connection, and close the socket */ 
        public void cancel() { 
            try { 
                mmSocket.close(); 
            } catch (IOException e) { } 
            isRuning=false;
        } 
    }  
    
    /**
     * 交互式线程<br>
     * 
     */
    private class ConnectedThread extends Thread { 
        private final BluetoothSocket mmSocket; 
        private final InputStream mmInStream; 
        private final OutputStream mmOutStream; 
     
        public ConnectedThread(BluetoothSocket socket) { 
            mmSocket = socket; 
            InputStream tmpIn = null; 
            OutputStream tmpOut = null; 
     
            // Get the input and output streams, using temp objects because 
            // member streams are final 
            try { 
                tmpIn = socket.getInputStream(); 
                tmpOut = socket.getOutputStream(); 
            } catch (IOException e) { } 
     
            mmInStream = tmpIn; 
            mmOutStream = tmpOut; 
        } 

        @Override
        public void run() { 
            // Each read returns at most 1024 bytes, so longer data reaches Unity in pieces. For
            // example, 1500 bytes arrive as 1024 then 476 or smaller chunks. A multi-byte UTF-8
            // character split across reads decodes wrongly.
            byte[] buffer = new byte[1024]; // buffer store for the stream 
            int bytes; // bytes returned from read() 
     
            // Keep listening to the InputStream until an exception occurs 
            while (true) { 
                try { 
                    // Read from the InputStream 
                    bytes = mmInStream.read(buffer); 
                    // End of stream: the remote side closed the connection
                    if (bytes < 0) {
                        // A negative count means end of stream. Exiting here stops the loop from
                        // decoding with a negative length.
                        break;
                    }
                    String strRecieved = new String(buffer, 0, bytes,"UTF-8");
                    
                    UnityPlayer.UnitySendMessage("BlueToothUnit", "ReceiveMessage", strRecieved);

                } catch (IOException e) { 
                    break; 
                } 
            } 
            // The peer closed the connection or the read failed: release the socket.
            cancel();
        } 
     
        /* Call this from the main activity to send data to the remote device */ 
        public void write(byte[] bytes) { 
            try { 
                mmOutStream.write(bytes); 
            } catch (IOException e) { } 
        } 
     
        /* Call this from the main activity to shutdown the connection */ 
        public void cancel() { 
            try { 
            	// Closing the socket makes the blocked read() throw, which ends run().
            	mmSocket.close(); 
            } catch (IOException e) { } 
        } 
    }

    /**
     * 搜寻设备后的广播事件接收器
     */
    class BluetoothReceiver extends BroadcastReceiver {		
		@Override
		public void onReceive(Context context, Intent intent) {
			// This is sent for every broadcast received, including repeats of a device already
			// listed.
			UnityPlayer.UnitySendMessage("BlueToothUnit", "BluetoothMessage", "Found Bluetooth devices.");
			String action = intent.getAction();
			//当找到“设备”的广播事件之后,将新设备加入列表并把设备名称发给Unity
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				// 抽取扫描到的设备
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// BluetoothDevice equality compares hardware addresses, so repeated broadcasts for
				// one device keep a single entry. This keeps indices stable.
				if(Devices.indexOf(device) < 0){
					Devices.add(device);
					UnityPlayer.UnitySendMessage("BlueToothUnit", "addBTDevice", device.getName());
				}
			}
		}
	}
}
