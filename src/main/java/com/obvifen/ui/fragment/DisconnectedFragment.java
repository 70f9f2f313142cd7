/*
 * Shown when no device is connected, with a button that opens BindDeviceActivity. The view is
 * inflated in onCreateView, where only the connect button gets this fragment as its click
 * listener.
 */
package com.obvifen.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.obvifen.R;
import com.obvifen.ui.activity.BindDeviceActivity;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link DisconnectedFragment#newInstance(String, String)} factory method to
 * create an instance of this fragment.
 */
public class DisconnectedFragment extends Fragment implements View.OnClickListener {
    private View mView;
    private Button bt_connect;
    private TextView tv_buy;




    public DisconnectedFragment() {
        // Required empty public constructor
    }

    /**
     * Returns a plain new fragment; no arguments bundle is built from the parameters.
     */
    public static DisconnectedFragment newInstance(String param1, String param2) {
        DisconnectedFragment fragment = new DisconnectedFragment();

        return fragment;
    }

    @Override
    public void onClick(View view) {
        // Only the connect button leads anywhere, starting BindDeviceActivity from the host
        // activity; the tv_buy branch performs no action.
        int id =view.getId();
        if(id == R.id.bt_connect){
            startActivity(new Intent(getActivity(), BindDeviceActivity.class));
        }else if(id ==R.id.tv_buy){

        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mView = inflater.inflate(R.layout.fragment_disconnected, container, false);
        bt_connect = (Button) mView.findViewById(R.id.bt_connect);
        tv_buy = (TextView) mView.findViewById(R.id.tv_buy);
        bt_connect.setOnClickListener(this);
        return mView;
    }
}
