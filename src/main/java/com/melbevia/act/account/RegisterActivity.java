/*
 * Final registration step: it takes the verification code, password and nickname for the phone
 * number passed in Param_Account. Once all three are non-empty, it builds a User with the phone,
 * the Util.MD5 digest of the password and the nickname. It then sends that User with the code
 * through UserAction.registerUser. A UserRegister success opens MainActivity in a fresh task, and
 * a failure shows the server's Err text or the generic error.
 */
package com.melbevia.act.account;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.melbevia.act.BaseActivity;
import com.melbevia.act.MainActivity;
import com.melbevia.business.UserAction;
import com.melbevia.demo.R;
import com.melbevia.model.User;
import com.melbevia.net.NetResp;
import com.melbevia.net.Resp;
import com.melbevia.util.Util;

public class RegisterActivity extends BaseActivity
{

    public static final String  Param_Account = "param_account";
    String account;
    EditText code;
    EditText pass;
    EditText nick;



    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);


        // The account is the number InputPhone successfully requested a code for; an empty value
        // calls finish.
        account = getIntent().getStringExtra(Param_Account);

        if ( TextUtils.isEmpty(account))
        {
            finish();

        }

        setContentView(R.layout.act_register);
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

        code = (EditText)findViewById(R.id.code);
        pass = (EditText)findViewById(R.id.pass);
        nick = (EditText)findViewById(R.id.nick);

        findViewById(R.id.bt_register).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {

                String strCode = code.getEditableText().toString();
                String strPass = pass.getEditableText().toString();
                String strNick = nick.getEditableText().toString();

                if ( TextUtils.isEmpty(strCode))
                {
                    showToast("验证码不能为空");
                    return;
                }
                if ( TextUtils.isEmpty(strPass))
                {
                    showToast("密码不能为空");
                    return;
                }
                if ( TextUtils.isEmpty(strNick))
                {
                    showToast("昵称不能为空");
                    return;
                }

                // Only phone, passmd5 and nick are set on the User; the code goes to registerUser
                // as a separate argument.
                User u = new User();
                u.phone = account;
                u.passmd5 = Util.MD5(strPass);
                u.nick = strNick;

                UserAction.getInstance().registerUser(u, strCode);
                // The progress is shown after registerUser returns; onEvent dismisses it for every
                // event it receives.
                showProgress("");
            }
        });



    }


    @Override
    protected String[] getMonitorEvent()
    {
        return new String[]{ UserRegister};
    }

    @Override
    public void onEvent(String ev, boolean suc, Object[] data)
    {
        super.onEvent(ev, suc, data);

        dismissProgress();
        if ( ev.equals(UserRegister))
        {
            if ( suc )
            {
                // This is the same task reset as LoginActivity.startMain, so back cannot reach the
                // account screens afterwards.
                Intent in = new Intent( this, MainActivity.class);
                in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(in);

                finish();
            }
            else
            {
                // On failure, data[0] is cast to NetResp, and its resp field supplies the message
                // shown.
                Resp resp = ((NetResp) data[0]).resp;

                if ( !TextUtils.isEmpty(resp.Err))
                    showToast(resp.Err);
                else
                    showToast(getString(R.string.common_error));
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

}
