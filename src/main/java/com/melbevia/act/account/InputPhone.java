/*
 * First step of registration or password reset: it checks the phone number with Util.isNum11 and
 * asks UserAction for a verification code. The Param_ResetPass extra chooses the layout, the title
 * and the purpose string ("reset" or "reg") sent with the request. When the UserGetCode event
 * arrives, onEvent opens ResetPassAct or RegisterActivity with the number saved in strAcc, or
 * shows the server error.
 */
package com.melbevia.act.account;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.melbevia.act.BaseActivity;
import com.melbevia.business.UserAction;
import com.melbevia.demo.R;
import com.melbevia.net.NetResp;
import com.melbevia.net.Resp;
import com.melbevia.util.Util;

public class InputPhone extends BaseActivity
{

    boolean resetPass = false;
    @Override
    protected String[] getMonitorEvent()
    {
        // The events named here are the ones onEvent handles; only UserGetCode is listed.
        return new String[]{  UserGetCode };
    }
    public static final String  Param_Account = "param_account";
    public static final String  Param_ResetPass = "param_reset_pass";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        resetPass = getIntent().getBooleanExtra(Param_ResetPass, false);
        // LoginActivity sends the account under RegisterActivity.Param_Account, which holds the
        // same key string as Param_Account here, so it pre-fills the field.
        String acc = getIntent().getStringExtra(Param_Account);

        if ( resetPass )
            setContentView(R.layout.act_reset_pass1);
        else
            setContentView(R.layout.act_input_phone);

        account = (EditText)findViewById(R.id.account);
        if ( !TextUtils.isEmpty(acc))
            account.setText(acc);
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_action_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                finish();
            }
        });
        if ( resetPass )
            getSupportActionBar().setTitle("设置密码(1/2)");

        findViewById(R.id.bt_get_code).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
              final   String strAccount = account.getEditableText().toString();

                if ( !Util.isNum11(strAccount) )
                {
                    showToast("电话不正确");
                    return;
                }
                // The number is saved when the request is sent because onEvent needs it later, and
                // the field may have been edited by then.
                strAcc = strAccount;

                String purpose = resetPass ? "reset" : "reg";

                 UserAction.getInstance().getCode(strAccount, purpose);
            }
        });
    }

    EditText account;
    String strAcc;

    @Override
    public void onEvent(String ev, boolean suc, Object[] data)
    {
        super.onEvent(ev, suc, data);

        if ( UserGetCode.equals(ev))
        {
            if ( suc )
            {
                // Neither branch calls finish, so this screen stays under the next step and back
                // returns here.
                if ( resetPass  )
                {
                    Intent in = new Intent(this, ResetPassAct.class);
                    in.putExtra(ResetPassAct.Param_Account, strAcc);
                    startActivity(in);

                }
                else
                {
                    Intent in = new Intent(this, RegisterActivity.class);
                    in.putExtra(RegisterActivity.Param_Account, strAcc);
                    startActivity(in);
                }
            }
            else
            {
                // On failure, data[0] is cast to NetResp; its Resp.Err text is shown when
                // non-empty, otherwise the generic common_error string.
                Resp resp = ((NetResp) data[0]).resp;

                if ( !TextUtils.isEmpty(resp.Err))
                    showToast(resp.Err);
                else
                    showToast(getString(R.string.common_error));
            }
        }


    }
}
