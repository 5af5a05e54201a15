/*
 * Lets the user change their nickname. A confirm tap puts the typed text into the user object from
 * UserAction, sends it through updateInfo and shows a progress indicator. The UserUpdateInfo event
 * that comes back later closes the screen on success or shows a toast on failure. The progress
 * shown in onConfirm is dismissed only in onEvent, so the two must stay paired.
 */
package com.melbevia.act.act.setting;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.melbevia.act.BaseActivity;
import com.melbevia.business.CmdEnum;
import com.melbevia.business.UserAction;
import com.melbevia.demo.R;
import com.melbevia.model.User;

public class EditNickAct extends BaseActivity {
    EditText mEditNick;

    @Override
    protected String[] getMonitorEvent() {
        return new String[] { CmdEnum.UserUpdateInfo};
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_editnick);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mEditNick = (EditText)findViewById(R.id.nick);

        Button btConfirm = (Button)findViewById(R.id.confirm);
        btConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onConfirm();
            }
        });
    }

    /**
     * An empty field does nothing at all: no request, no progress and no message, so the screen
     * stays open.
     */
    void onConfirm() {
        User user = UserAction.getInstance().cloneUser();
        String nick = mEditNick.getText().toString();
        if(!TextUtils.isEmpty(nick)) {
            user.nick = nick;
            UserAction.getInstance().updateInfo(user);
            showProgress("");
        }
    }

    @Override
    public void onEvent(String eventName, boolean success, Object[] data) {
        super.onEvent(eventName, success, data);
        if(eventName.equals(CmdEnum.UserUpdateInfo)) {
            dismissProgress();
            if(success) {
                finish();
            } else {
                showToast("fail");
            }
        }
    }
}
