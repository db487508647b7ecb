/*
 * Keeps a list of Bluetooth LE devices for a list view and draws each one as a row showing its
 * name and MAC address. addDevice accepts a device only if its reported name matches one of two
 * fixed names and it is not already in the list. updateList replaces the whole list and drops
 * duplicates, but it does not filter by name. Every method that changes the list calls
 * notifyDataSetChanged so the attached view redraws. getView reuses rows through a ViewHolder kept
 * in each view's tag.
 */
package it.bradavel.mysilcaremote.adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import it.bradavel.mysilcaremote.R;

import java.util.ArrayList;

public class LeDeviceAdapter extends BaseAdapter {

    private Context mContext = null;
    private static final String DEVICE_AD_ONE = "AD ONE";
    private static final String DEVICE_BRADAVEL_SRP = "BRADAVEL SRP";

    public ArrayList<BluetoothDevice> mLeDevices ;

    public LeDeviceAdapter(Context context) {
        super();
        // Only the application context is kept, so the adapter holds no reference to the context
        // passed in.
        mContext = context.getApplicationContext();
        mLeDevices = new ArrayList<BluetoothDevice>();
    }

    public void addDevice(BluetoothDevice device) {
        // BluetoothDevice equality compares hardware addresses, so a device found again in a later
        // scan is not added twice.
        if(!mLeDevices.contains(device)) {
            // getName can return null. Calling equals on the constant with a null name gives
            // false, so unnamed devices are left out.
            String deviceName = device.getName();
            if (DEVICE_AD_ONE.equals(deviceName) || DEVICE_BRADAVEL_SRP.equals(deviceName)) {
                mLeDevices.add(device);
            }
        }
        // This is called even when nothing was added.
        notifyDataSetChanged();
    }

    public void removeDevice(BluetoothDevice device) {
        if(mLeDevices.contains(device))
            mLeDevices.remove(device);
        notifyDataSetChanged();
    }

    public BluetoothDevice getDevice(int position) {
        // A position outside 0..getCount()-1 throws IndexOutOfBoundsException.
        return mLeDevices.get(position);
    }

    public void updateList(ArrayList<BluetoothDevice> listDevices) {
        // A null argument leaves the current list unchanged and sends no notification.
        if(listDevices == null) return;
        mLeDevices.clear();
        for (BluetoothDevice device : listDevices){
            // Duplicates are removed by a linear search, so an input of [A, B, A] becomes [A, B].
            if(!mLeDevices.contains(device)){
                mLeDevices.add(device);
            }
        }
        notifyDataSetChanged();
    }

    public void clear() {
        mLeDevices.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mLeDevices.size();
    }

    @Override
    public BluetoothDevice getItem(int position) {
        return mLeDevices.get(position);
    }

    @Override
    public long getItemId(int i) {
        // The position is used as the id, so ids change whenever entries are added or removed.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        // General ListView optimization code.
        if (view == null) {
            // Passing the parent with attachToRoot false applies the row's layout parameters
            // without attaching it to the parent twice.
            view = LayoutInflater.from(mContext).inflate(R.layout.listview_ble_devices_item_row,viewGroup,false);
            viewHolder = new ViewHolder();
            viewHolder.macAddress = view.findViewById(R.id.txt_mac_address);
            viewHolder.deviceName = view.findViewById(R.id.txt_device_name);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        if (mLeDevices != null && mLeDevices.size()>=1) {
            BluetoothDevice device = mLeDevices.get(i);
            final String deviceName = device.getName();
            // A null or empty name shows the unknown_device string in its place.
            if (deviceName != null && deviceName.length() > 0)
                viewHolder.deviceName.setText(deviceName);
            else
                viewHolder.deviceName.setText(R.string.unknown_device);
            viewHolder.macAddress.setText(device.getAddress());
        }
        return view;
    }


    public class ViewHolder {
        public TextView macAddress;
        public TextView deviceName;
    }
}
