/*
 * Scans for nearby BLE beacons through the shared BLEController singleton and lists them with the
 * strongest signal first. Tapping a row returns that beacon as the "selectedBeacon" extra with
 * RESULT_OK and closes the screen. onCreate starts the scan right away and also checks
 * permissions; once permission is granted, checkBleDevice turns Bluetooth on and restarts the scan
 * after a delay. Each scan callback re-sorts the results and refreshes the adapter.
 * Pull-to-refresh empties both the controller and the adapter, and onDestroy cancels pending
 * restarts, detaches the listener, stops scanning and clears the beacons.
 */
package com.midaza.dottoolclient.view.impl;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.midaza.dottoolclient.R;
import com.midaza.dottoolclient.base.BaseActivity;
import com.midaza.dottoolclient.utils.BLEController;
import com.midaza.dottoolclient.view.adapter.BeaconInfoAdapter;
import com.midaza.dottoolclient.view.widget.SwipeListView;
import com.midaza.dottoolclient.view.widget.TitleBarView;
import com.midaza.model.BeaconInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class ShowBeaconInfoActivity extends BaseActivity {
    /**
     * Passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_ACCESS_COARSE_LOCATION = 1;
    private BluetoothAdapter mBluetoothAdapter;
    private SwipeListView mListView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private BeaconInfoAdapter mAdapter;
    private Intent mIntent;
    /**
     * Item clicks index into this list by row position, so its order has to match the rows the
     * adapter shows.
     */
    private ArrayList<BeaconInfo> beacons;
    /**
     * SwipeListView calls these to turn the pull-to-refresh gesture on or off.
     */
    private SwipeListView.OnSwipeIsValid mOnSwipeIsValid = new SwipeListView.OnSwipeIsValid() {
        @Override
        public void setSwipeEnabledTrue() {
            swipeRefreshLayout.setEnabled(true);
        }

        @Override
        public void setSwipeEnabledFalse() {
            swipeRefreshLayout.setEnabled(false);
        }
    };
    private SwipeRefreshLayout.OnRefreshListener mOnRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // Both the controller's store and the adapter's rows are emptied. Nothing is reloaded
            // here, so the spinner is stopped at once and the list refills from later scan
            // callbacks.
            BLEController.getInstance().clearBeacons();
            mAdapter.clearAll();
            swipeRefreshLayout.setRefreshing(false);
        }
    };
    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The position indexes beacons directly; the selected BeaconInfo goes back to the
            // caller as the "selectedBeacon" extra.
            setResult(Activity.RESULT_OK, mIntent.putExtra("selectedBeacon", beacons.get(position)));
            finish();
        }
    };
    private BLEController.OnScanBeaconNumberListener mOnScanBeaconNumberListener = new BLEController.OnScanBeaconNumberListener() {
        @Override
        public void scanResult(List<BeaconInfo> listInfo) {
            Collections.sort(listInfo, new Comparator<BeaconInfo>() {
                @Override
                public int compare(BeaconInfo o1, BeaconInfo o2) {
                    // Sorts by descending rssi. For rssi -50 and -70, compare gives -70 - (-50) =
                    // -20, which is negative, so the -50 beacon comes first.
                    return o2.rssi - o1.rssi;
                }
            });
            // The cast requires the controller to pass an ArrayList; any other List type throws
            // ClassCastException here.
            beacons = (ArrayList<BeaconInfo>) listInfo;
            mAdapter.notifyDataSetChanged();
        }
    };
    /**
     * Created while the activity is being built on the main thread, so its delayed tasks run on
     * the main looper.
     */
    private Handler mHandler=new Handler();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_beacon_info);
        // The permission request is asynchronous. The scan started a few lines below begins
        // whatever the grant result turns out to be.
        checkPermissions();
        initTitleBar();
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.refreshLayout);
        swipeRefreshLayout.setOnRefreshListener(mOnRefreshListener);
        mListView = (SwipeListView) findViewById(R.id.beacon_list_view);
        BLEController.getInstance().setBeaconDistance(0.5f);
        BLEController.getInstance().setOnScanBeaconNumberListener(mOnScanBeaconNumberListener);
        BLEController.getInstance().start();
        // Takes the controller's current beacons; they are sorted before the adapter receives
        // them.
        beacons = BLEController.getInstance().getBeacons();
        // The empty placeholder is attached only after 1000 ms, so an empty list shows nothing
        // during the first second of scanning.
        mListView.postDelayed(new Runnable() {
            @Override
            public void run() {
                mListView.setEmptyView(findViewById(R.id.emptyView));
            }
        },1000);
        mListView.setOnSwipeIsValid(mOnSwipeIsValid);
        Collections.sort(beacons, new Comparator<BeaconInfo>() {
            @Override
            public int compare(BeaconInfo o1, BeaconInfo o2) {
                return o2.rssi - o1.rssi;
            }
        });
        mAdapter = new BeaconInfoAdapter(this, beacons);
        mIntent = new Intent();
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(mOnItemClickListener);
        // Tapping the empty placeholder starts the scan again.
        findViewById(R.id.emptyView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BLEController.getInstance().start();
            }
        });
    }

    private void checkPermissions() {
        // Only coarse location is checked, but the two Bluetooth permissions are requested
        // together with it.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.BLUETOOTH,
                    Manifest.permission.BLUETOOTH_ADMIN

            }, REQUEST_CODE_ACCESS_COARSE_LOCATION);
        } else {
            checkBleDevice();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_CODE_ACCESS_COARSE_LOCATION:
                // Only the first result, coarse location, decides whether Bluetooth setup
                // continues.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    checkBleDevice();
                } else {
                    Toast.makeText(this, "请打开蓝牙使用权限", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

    private void checkBleDevice() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            mBluetoothAdapter = bluetoothManager.getAdapter();
            // If Bluetooth is already on, nothing happens here and the scan started in onCreate
            // keeps running.
            if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
                // BluetoothAdapter.enable() only begins turning the radio on, so a true result is
                // followed by a 2000 ms wait before the scan restarts.
                if (!mBluetoothAdapter.enable()) {
                    Toast.makeText(this, "蓝牙打开失败", Toast.LENGTH_SHORT).show();
                } else {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            BLEController.getInstance().start();
                        }
                    },2000);
                }
            }
        }
    }

    private void initTitleBar() {
        TitleBarView titleBarView = (TitleBarView) findViewById(R.id.titleBar);
        if (null == titleBarView) {
            // A layout without a titleBar view is tolerated; the title and back handling are then
            // skipped.
            return;
        }
        titleBarView.setTitle("请选择蓝牙");
        titleBarView.setOnGoBackClick(new Function1<View, Unit>() {
            @Override
            public Unit invoke(View view) {
                onBackPressed();
                return null;
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The listener is removed before stopping so late results cannot reach the destroyed
        // activity; clearing the beacons leaves the shared controller empty for the next screen.
        // A pending restart of the scan is dropped first.
        mHandler.removeCallbacksAndMessages(null);
        BLEController.getInstance().setOnScanBeaconNumberListener(null);
        BLEController.getInstance().stop();
        BLEController.getInstance().clearBeacons();
    }
}
