/*
 * Debug panel for editing server, site and remote-URL overrides and viewing the log text. Each
 * checkbox is paired with an input field. The checkbox only enables or disables its field. Values
 * are written through Settings.saveDebugSetting only when Save is pressed. After saving, a dialog
 * offers to exit the game, because the message tells the player to reopen it manually. The log
 * text is reloaded whenever the fragment is shown again.
 */
package com.xm4399.ytzg.modules.login;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.xm4399.ytzg.LogMgr;
import com.xm4399.ytzg.MyApplication;
import com.xm4399.ytzg.R;
import com.xm4399.ytzg.Settings;
import com.xm4399.ytzg.plat.PlatMgr;
import com.xm4399.ytzg.utils.TipUtil;

public class DebugFragment extends Fragment {

    private CheckBox cbUseTestServer;
    private EditText inputHost;
    private CheckBox cbUseDebugSite;
    private EditText inputSite;
    private CheckBox cbUseRemoteURL;
    private EditText inputRemoteURL;
    /**
     * Root view kept so onHiddenChanged can find the log field after onCreateView.
     */
    private View view;

    public DebugFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_debug, container, false);
        cbUseTestServer = view.findViewById(R.id.cbUseTestServer);
        // setChecked runs before the listener is attached, so the listener does not fire for the
        // initial state; updateView at the end covers that.
        cbUseTestServer.setChecked(Settings.useDebugServer);
        cbUseTestServer.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateView();
            }
        });

        inputHost = view.findViewById(R.id.inputHost);
        inputHost.setText(Settings.debugServer);

        cbUseDebugSite = view.findViewById(R.id.cbUseDebugSite);
        cbUseDebugSite.setChecked(Settings.useDebugSite);
        cbUseDebugSite.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateView();
            }
        });
        inputSite = view.findViewById(R.id.inputSite);
        inputSite.setText(Settings.debugSite);

        cbUseRemoteURL = view.findViewById(R.id.cbUseRemoteURL);
        cbUseRemoteURL.setChecked(Settings.useRemoteURL);
        cbUseRemoteURL.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateView();
            }
        });
        inputRemoteURL = view.findViewById(R.id.inputRemoteURL);
        inputRemoteURL.setText(Settings.remoteURL);

        View btnSave = view.findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All six values are saved together, including text in disabled fields, so an
                // unchecked option keeps its last typed value.
                Settings.saveDebugSetting(MyApplication.context,

                        cbUseTestServer.isChecked(),
                        inputHost.getText().toString(),

                        cbUseDebugSite.isChecked(),
                        inputSite.getText().toString(),

                        cbUseRemoteURL.isChecked(),
                        inputRemoteURL.getText().toString()
                );
                // Confirm exits through PlatMgr.exit with the application context. Cancel has a
                // null listener and only dismisses, leaving the saved settings pending until the
                // next launch.
                TipUtil.showDialog("", "点击确定退出游戏后，重新手动打开游戏", "确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PlatMgr.exit(MyApplication.context);
                    }}, "取消", null);
            }
        });
        View btnCancel = view.findViewById(R.id.btnCancel);
        // Cancel casts the host activity to LoginActivity, so this fragment must be attached to
        // one, or the click throws ClassCastException.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((LoginActivity) getActivity()).displayUnlogined();
            }
        });

        TextView infoField = view.findViewById(R.id.infoField);
        // This is a snapshot of the log text; it is refreshed only when onHiddenChanged reports
        // the fragment visible again.
        infoField.setText(LogMgr.getInst().getLogText());

        updateView();
        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            TextView infoField = view.findViewById(R.id.infoField);
            infoField.setText(LogMgr.getInst().getLogText());
        }
    }

    /**
     * Requires onCreateView to have assigned all six views; each field is editable only while its
     * checkbox is checked.
     */
    private void updateView() {
        inputHost.setEnabled(cbUseTestServer.isChecked());
        inputSite.setEnabled(cbUseDebugSite.isChecked());
        inputRemoteURL.setEnabled(cbUseRemoteURL.isChecked());
    }
}
