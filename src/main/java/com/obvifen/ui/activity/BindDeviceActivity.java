/*
 * Lets the user pick a nearby BLE patch to bind or unbind. findDevice gates scanning: it first
 * asks to enable Bluetooth, then checks location service and runtime permissions, and only then
 * calls scanDevice, which swaps each batch of scan results into list_device and refreshes
 * ListAdapter. Tapping a row reads its label to choose between bind and unbind. Binding stores the
 * device name and address through DeviceUtils, starts a connection, and records the attempt in
 * isBinding and bindBeginTime. ConnectStateReceiver then settles the attempt: it saves a
 * DBFitPatch record on success, or clears the stored name and address once more than 5000 ms pass
 * without a connection.
 */
package com.obvifen.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvifen.R;
import com.obvifen.ble2.BleDevice;
import com.obvifen.ble2.BleManager;
import com.obvifen.ble2.ScanCallback2;
import com.obvifen.localdb.action.FitpatchDaoOpe;
import com.obvifen.localdb.model.DBFitPatch;
import com.obvifen.ui.dialog.CommonDialog;
import com.obvifen.utils.DeviceUtils;
import com.obvifen.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles clicks on the back icon and the find-device button itself; the M annotation matches the
 * checkSelfPermission and requestPermissions calls in findDevice.
 */
@RequiresApi(api = Build.VERSION_CODES.M)
public class BindDeviceActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = "BindDeviceActivity";
	/**
	 * Sent with ACTION_REQUEST_ENABLE. onActivityResult matches it and rescans on RESULT_OK or
	 * closes the screen on RESULT_CANCELED.
	 */
	private static final int REQUEST_ENABLE_BT = 1;
	private TextView tv_title_name;
	private ImageView iv_left;
	private ImageView iv_right;
	private TextView tv_right;
	
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private ListView deviceListView;
    private TextView tv_empty;
    private Button findDeviceBtn;

    /**
     * Rows drawn by ListAdapter. Each scan result replaces this reference with the batch's list
     * rather than copying elements into it.
     */
    private List<BleDevice> list_device;
    private ListAdapter listAdapter;

	/**
	 * Device chosen by the last bind tap. bindBleDevice connects to it, ConnectStateReceiver
	 * builds the saved record from it, and unBindBleDevice sets it back to null.
	 */
	private BleDevice bindDevice=null;

    /**
     * Start of the current bind attempt; the receiver subtracts it from the current time to decide
     * the 5000 ms timeout.
     */
    private long bindBeginTime=System.currentTimeMillis();
	/**
	 * True from a bind tap until the receiver reports success or timeout, or until an unbind tap;
	 * connection broadcasts are ignored while it is false.
	 */
	private boolean isBinding=false;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bind_device_layout);
        initTitleBar();
        deviceListView = (ListView) findViewById(R.id.device_list);
        tv_empty = (TextView) findViewById(R.id.tv_empty);
        findDeviceBtn = (Button) findViewById(R.id.find_device_btn);
        findDeviceBtn.setOnClickListener(this);

        bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
		list_device=new ArrayList<>();
        listAdapter = new ListAdapter();
        deviceListView.setAdapter(listAdapter);
        deviceListView.setOnItemClickListener(new ListItemClickListener());
        deviceListView.setEmptyView(tv_empty);
		// Scanning starts right away on creation, though it may first pass through the
		// enable-Bluetooth or permission prompts.
		findDevice();

        // Listens for the app's connected-state broadcast and for adapter state changes; onDestroy
        // unregisters it.
        receiver=new ConnectStateReceiver();
		IntentFilter connectFilter=new IntentFilter();
		connectFilter.addAction("com.cunw.bleDevice.connectedState");
		connectFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		registerReceiver(receiver,connectFilter);
    }


	/**
	 * Each branch ends in one outcome. It can show an enable-Bluetooth prompt whose result returns
	 * through onActivityResult, or run the location-service flow in checkGPSState. It can show a
	 * consent dialog whose permission grant returns through permissionSuccess. Otherwise it calls
	 * scanDevice, when everything is already available.
	 */
	private void findDevice(){
		if (!bluetoothAdapter.isEnabled()) {
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
		}else {
			if(isGPSEnable()){
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					int hasBtPer=checkSelfPermission(Manifest.permission.BLUETOOTH);
					int hasBtAdPer=checkSelfPermission(Manifest.permission.BLUETOOTH_ADMIN);
					int hasLocPer=checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
					int hasflPer=checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
					// All four permissions must be granted; if any one is missing, the consent
					// dialog is shown instead of scanning.
					if (hasBtPer != PackageManager.PERMISSION_GRANTED ||
							hasBtAdPer != PackageManager.PERMISSION_GRANTED ||
							hasLocPer != PackageManager.PERMISSION_GRANTED ||
							hasflPer!= PackageManager.PERMISSION_GRANTED) {
						Log.i(TAG,"findDevice request permission");
						final CommonDialog confirmDialog = new CommonDialog(this, "提示",
								"为了绑定和搜索附件的心贴我们将申请开启蓝牙和位置权限","同意","拒绝");
						confirmDialog.show();
						confirmDialog.setClicklistener(new CommonDialog.ClickListenerInterface() {
							@Override
							public void doConfirm() {
								// Request code 1 matches the check in permissionSuccess, which
								// calls findDevice again after the grant.
								requestPermissions(new String[]{Manifest.permission.BLUETOOTH,
										Manifest.permission.BLUETOOTH_ADMIN,
										Manifest.permission.ACCESS_COARSE_LOCATION,
										Manifest.permission.ACCESS_FINE_LOCATION}, 1);
								if (confirmDialog != null) {
									confirmDialog.dismiss();
								}
							}
							@Override
							public void doCancel() {
								if (confirmDialog != null) {
									confirmDialog.dismiss();
								}
							}
						});
					} else {
						scanDevice();
					}
				}else {
					scanDevice();
				}
			}else {
				checkGPSState();
			}
        }
	}
    /**
     * Re-attaches the row click listener first, because a bind tap removes it. Each result from
     * BleManager then replaces the whole list.
     */
    private void scanDevice(){
        deviceListView.setOnItemClickListener(new ListItemClickListener());
        BleManager.getInstance().startScan(new ScanCallback2() {

            @Override
            public void onScanFailed(int errorCode) {

            }

            @Override
            public void onScanResult(List<BleDevice> bleDevices) {
                Log.i("ScanResult","onScanResult bleDevices "+bleDevices.size());
				// The old list is cleared and refreshed first, then the new batch is swapped in
				// and refreshed again. This drops stale rows and hides the list view when the new
				// batch is empty.
				list_device.clear();
				checkScanResult();
				list_device=bleDevices;
				checkScanResult();
            }
        });
    }

	
	/**
	 * Deletes the database record found by the stored address, clears the stored name and address,
	 * and disconnects. The refresh then redraws the rows against the emptied stored name, so the
	 * formerly bound row loses its unbind label.
	 */
	private void unBindBleDevice(){
		bindDevice=null;
		FitpatchDaoOpe.deleteData(BindDeviceActivity.this,FitpatchDaoOpe.queryForMac(BindDeviceActivity.this,
				DeviceUtils.getBleAddress(BindDeviceActivity.this)));
		DeviceUtils.setBleAddress(BindDeviceActivity.this,"");
		DeviceUtils.setBleName(BindDeviceActivity.this,"");
		BleManager.getInstance().disconnect();
		ToastUtils.showToast(BindDeviceActivity.this,getString(R.string.unbind_device_success));
        listAdapter.notifyDataSetChanged();
	}

	/**
	 * If a device is already stored and connected, it disconnects and waits 600 ms before
	 * connecting to the new one. The new name and address are stored before connecting, so
	 * ListAdapter marks that row as bound at once. The receiver clears them again if the attempt
	 * times out.
	 */
	private void bindBleDevice(){
		String boundMac = DeviceUtils.getBleAddress(BindDeviceActivity.this);
		if(!TextUtils.isEmpty(boundMac)&& BleManager.getInstance().isConnected()){
			Log.e(TAG,"已绑定且已连接--"+boundMac);
			BleManager.getInstance().disconnect();
			try {
				Thread.sleep(600);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if(bindDevice!=null){
			String deviceName = bindDevice.name;
			String address = bindDevice.address;
			Log.e(TAG,"连接设备--"+deviceName+",address="+address);
			DeviceUtils.setBleName(BindDeviceActivity.this,deviceName);
			DeviceUtils.setBleAddress(BindDeviceActivity.this,address);
			BleManager.getInstance().connectByAddress(address);
		}else {
			Log.e(TAG,"BleDevice is null,forbid connect ");
		}

	}

    private void initTitleBar(){
        iv_left = (ImageView) findViewById(R.id.iv_left);
        tv_title_name = (TextView) findViewById(R.id.tv_title_name);
        iv_right = (ImageView) findViewById(R.id.iv_right);
        tv_right = (TextView) findViewById(R.id.tv_right);

        tv_title_name.setText(R.string.fitpatch_bind);
        iv_left.setOnClickListener(this);
        iv_right.setVisibility(View.GONE);
    }

    /**
     * Shows the list view only when list_device is non-null and holds at least one device,
     * otherwise hides it, then redraws the rows.
     */
    private void checkScanResult(){
        if(list_device != null && list_device.size() != 0){
            deviceListView.setVisibility(View.VISIBLE);
        }else{
            deviceListView.setVisibility(View.GONE);
        }
        listAdapter.notifyDataSetChanged();
    }
    


    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.iv_left:
                finish();
                break;
            case R.id.find_device_btn:
				findDevice();
                break;
        
        }
    }

    /**
     * Chooses the action from the row's label text instead of stored state. The bind label starts
     * a bind, the unbind label unbinds, and an empty label does nothing.
     */
    private class ListItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // The tag is the ViewHolder attached in ListAdapter.getView.
            ViewHolder holder=(ViewHolder)(view.getTag());
            String  state=holder.deviceBindStateMsg.getText().toString();
            if(TextUtils.isEmpty(state)){return;}
            if(getString(R.string.bind_device).equals(state)){
				// Shows the in-progress label at once; the next adapter refresh overwrites it with
				// the bind or unbind label.
				holder.deviceBindStateMsg.setText(R.string.binding_device);
            	//确保蓝牙已启动
				if(!bluetoothAdapter.isEnabled()){
					// If the adapter is off, it is switched on directly and the thread waits 2000
					// ms before connecting.
					bluetoothAdapter.enable();
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
            	//进行绑定
				isBinding=true;
				bindBeginTime=System.currentTimeMillis();
				// position indexes list_device, the same list ListAdapter draws from.
				bindDevice=list_device.get(position);
				Log.i(TAG,"绑定设备");
				bindBleDevice();
				
				
				// Taps are disabled while binding. The receiver restores a listener on success or
				// timeout, and scanDevice does so on a new scan.
				deviceListView.setOnItemClickListener(null);
            }else if(getString(R.string.unbind_device).equals(state)){
				Log.i(TAG,"解绑设备");
				unBindBleDevice();
				
				// Ends any pending bind so later connection broadcasts are ignored.
				isBinding=false;
            }
        }
    }


    
    /**
     * Draws list_device. A row whose device name equals the stored bound name gets the unbind
     * label and color; any other row gets the bind label and color.
     */
    class ListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Returns 0 for a null list, so the adapter can be attached before any scan arrives.
            if(list_device != null && list_device.size() != 0){
                return list_device.size();
            }
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return list_device.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(BindDeviceActivity.this).inflate(R.layout.bind_device_item_layout, null);
                viewHolder.deviceNameMsg = (TextView) convertView.findViewById(R.id.device_name_msg);
                viewHolder.deviceBindStateMsg=(TextView)convertView.findViewById(R.id.device_bind_state_msg);
                viewHolder.serialnumber=(TextView) convertView.findViewById(R.id.serialnumber);
                // ListItemClickListener reads this tag back to get the row's label text.
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            BleDevice bleDevice=list_device.get(position);
            String deviceName=bleDevice.name;
            String boundName=DeviceUtils.getBleName(BindDeviceActivity.this);
            viewHolder.deviceNameMsg.setText(deviceName);

			if(deviceName.equals(boundName)){
				viewHolder.deviceBindStateMsg.setText(BindDeviceActivity.this.getString(R.string.unbind_device));
				viewHolder.deviceBindStateMsg.setTextColor(getResources().getColor(R.color.unbind_color));
			}else{
				viewHolder.deviceBindStateMsg.setText(BindDeviceActivity.this.getString(R.string.bind_device));
				viewHolder.deviceBindStateMsg.setTextColor(getResources().getColor(R.color.bind_color));
			}
            // The advertised serial number wins. When it is empty, the serial saved in the local
            // record for the device's address is used instead. For example, an empty scan value
            // with a stored value displays the stored one.
            String serialNumber = bleDevice.serialNumber;
			if(TextUtils.isEmpty(serialNumber)){
				DBFitPatch patch = FitpatchDaoOpe.queryByMac(bleDevice.address);
				if(patch!=null){
					if(!TextUtils.isEmpty(patch.serialNumber)){
						serialNumber=patch.serialNumber;
					}
				}
			}
			// Without a serial number the serial line is hidden and the name grows from 12 sp to
			// 14 sp to fill the row.
			if(TextUtils.isEmpty(serialNumber)){
				viewHolder.serialnumber.setVisibility(View.GONE);
                viewHolder.deviceNameMsg.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
			}else {
				viewHolder.serialnumber.setVisibility(View.VISIBLE);
                viewHolder.serialnumber.setText(serialNumber);
                viewHolder.deviceNameMsg.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
			}
            return convertView;
        }
    }
    
    private class ViewHolder{
        TextView deviceNameMsg;
        TextView deviceBindStateMsg;
        TextView serialnumber;
    }


	/**
	 * Checks both actions in one pass: connection broadcasts settle a pending bind, and adapter
	 * state changes clear the rows.
	 */
	class ConnectStateReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();
			if ("com.cunw.bleDevice.connectedState".equals(action)) {
				// Flag is only logged; the decision rests on BleManager.isConnected.
				int flag=intent.getIntExtra("Flag",0);
				Log.d(TAG,"Receive connected "+(BleManager.getInstance().isConnected())+",flag="+flag+",isBinding="+isBinding);
					if(isBinding ){
						// On success it saves a record with the bound name and address, restores
						// taps, refreshes the rows, and closes the screen 2000 ms later.
						if((BleManager.getInstance().isConnected())){
							Log.e(TAG,"成功连接蓝牙");
							String deviceName = bindDevice.name;
							String address = bindDevice.address;

							isBinding=false;
							DBFitPatch dbFitPatch=new DBFitPatch();
							dbFitPatch.setDeviceName(deviceName);
							dbFitPatch.setDeviceAdress(address);
							FitpatchDaoOpe.saveData(BindDeviceActivity.this,dbFitPatch);
							Log.e(TAG,"成功绑定设备--"+deviceName+",address="+address);
							deviceListView.setOnItemClickListener(new ListItemClickListener());

							listAdapter.notifyDataSetChanged();
							Handler handler=new Handler();
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									finish();
								}
							},2000);
							Toast.makeText(BindDeviceActivity.this,R.string.bind_device_success,Toast.LENGTH_SHORT).show();
						}else {
							// While still disconnected, a broadcast fails the bind only after more
							// than 5000 ms. For example, a broadcast 3000 ms after the tap is
							// ignored, while one at 6000 ms fails it.
							long differTime = System.currentTimeMillis() - bindBeginTime;
							Log.i(TAG,"绑定时长 "+differTime);
							if(differTime > 5000){
								Log.e(TAG,"绑定失败！");
								isBinding=false;
								// Clears the name and address written by bindBleDevice so no row
								// stays marked as bound.
								DeviceUtils.setBleAddress(BindDeviceActivity.this,"");
								DeviceUtils.setBleName(BindDeviceActivity.this,"");
								deviceListView.setOnItemClickListener(new ListItemClickListener());
								listAdapter.notifyDataSetChanged();
								Toast.makeText(BindDeviceActivity.this,R.string.bind_device_fail,Toast.LENGTH_SHORT).show();
							}
						}
					}
				
			}
			
			if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
						BluetoothAdapter.ERROR);

				// When Bluetooth turns off, the rows are dropped and the list view hidden.
				if(state == BluetoothAdapter.STATE_OFF){
					list_device.clear();
					checkScanResult();
				}
			}
		}
	}

	/**
	 * Created in onCreate; the null check in onDestroy guards the unregister call.
	 */
	private ConnectStateReceiver receiver;
    @Override
    protected void onDestroy() {
        super.onDestroy();
		if(receiver!=null)unregisterReceiver(receiver);

    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode==REQUEST_ENABLE_BT){
            if(resultCode==Activity.RESULT_OK){
				findDevice();
            }else if(resultCode==Activity.RESULT_CANCELED){
                finish();
            }
        }else if(requestCode==4){
			findDevice();
		}
    }

	@Override
	public void permissionSuccess(int requestCode) {
		super.permissionSuccess(requestCode);
		// Code 1 is the permission request made from the consent dialog in findDevice.
		if(requestCode==1){
			Log.i(TAG," request permission permissionSuccess ");
			findDevice();
		}
	}
}
