/*
 * Screen that asks the server to email a password reset for an address the user types. The confirm
 * button runs onConfirm, which checks the text with Util.isEmail and then starts
 * UserAction.resetPass with a progress indicator. The answer arrives later through onEvent, which
 * ends the progress and shows a toast. getMonitorEvent names UserGetCode so that the base activity
 * routes that event here.
 */
package com.melbevia.act;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.melbevia.business.UserAction;
import com.melbevia.demo.R;
import com.melbevia.net.NetResp;
import com.melbevia.net.Resp;
import com.melbevia.util.Util;

public class ResetPassAct extends  BaseActivity{

    /**
     * Account field that onConfirm reads. It is bound in onCreate, so onConfirm must not run
     * before onCreate.
     */
    EditText mAccount;

    @Override
    protected String[] getMonitorEvent() {
        // resetPass asks for a reset code, so its answer comes as user.getcode.
        return new String[]{UserGetCode};
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_editnick);
        Toolbar toolbar = (Toolbar) findViewById(R.id.add_pic);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mAccount = (EditText) findViewById(R.id.refer);
        Button btConfirm = (Button) findViewById(R.id.drawerLeft);
        btConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onConfirm();
            }
        });

    }
    /**
     * Invalid input only shows a toast and returns, so no request is sent and no progress is
     * shown. The progress is shown only after the request has been sent, and the UserGetCode
     * branch of onEvent dismisses it.
     */
    void onConfirm(){
        String account = mAccount.getText().toString();
        if(!Util.isEmail(account)){
            showToast("请填写正确的邮箱地址");
            return;
        }
        UserAction.getInstance().resetPass(account);
        showProgress("");
    }

    @Override
    public void onEvent(String event, boolean ret, Object[] params) {
        // The base handling runs first for every event. Only UserGetCode is handled here.
        super.onEvent(event, ret, params);
        if (UserGetCode.equals(event)) {
            dismissProgress();
            // The response is read before ret is checked, so the event must carry a NetResp in
            // params[0] even when it succeeds.
            Resp resp = ((NetResp) params[0]).resp;
            if (ret) {
                showToast("重置邮件已发送");
            } else if (!TextUtils.isEmpty(resp.Err)) {
                showToast(resp.Err);
            } else {
                showToast(getString(R.string.common_error));
            }
        }
    }
}
