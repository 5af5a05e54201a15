/*
 * Second step of password reset: it takes the verification code and the new password for the
 * number passed in Param_Account and sends them through UserAction.resetPass. Only the phone and
 * the Util.MD5 digest of the password are set on the User. onEvent reacts only to UserResetPass:
 * it hides the progress, then either opens MainActivity as a new task or shows the error text.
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

public class ResetPassAct extends BaseActivity
{

    public static final String  Param_Account = "param_account";
    String account;
    EditText code;
    EditText pass;



    @Override
    protected String[] getMonitorEvent()
    {
        return new String[]{  UserResetPass};
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_reset_pass);
        // The account is the number InputPhone sent the reset code to; an empty value calls
        // finish.
        account = getIntent().getStringExtra(Param_Account);
        if ( TextUtils.isEmpty(account))
        {
            finish();
        }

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

        findViewById(R.id.bt_reset_pass).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {

                String  strCode = code.getEditableText().toString();
                String strPass  =  pass.getEditableText().toString();

                // Only emptiness is checked here; no length or format rule is applied before
                // sending.
                if ( TextUtils.isEmpty(strCode ))
                {
                    showToast("验证码不能为空");
                    return;
                }
                if ( TextUtils.isEmpty(strPass ))
                {
                    showToast("密码不能为空");
                    return;
                }

                User u = new User();
                u.phone = account;
                u.passmd5 = Util.MD5(strPass);
                // User.nick is left unset, so only the phone and the password digest go with the
                // code.
                UserAction.getInstance().resetPass(u, strCode);
                showProgress("");
            }
        });

    }


    @Override
    public void onEvent(String ev, boolean suc, Object[] data)
    {
        super.onEvent(ev, suc, data);

        if ( UserResetPass.equals(ev))
        {
            // The progress is dismissed inside the UserResetPass branch, so other events leave it
            // showing.
            dismissProgress();
            if ( suc )
            {
                Intent in = new Intent( this, MainActivity.class);
                // Clearing the task removes the earlier account screens in it, so MainActivity
                // becomes the root.
                in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(in);

                finish();
            }
            else
            {
                Resp resp = ((NetResp) data[0]).resp;

                if ( !TextUtils.isEmpty(resp.Err))
                    showToast(resp.Err);
                else
                    showToast(getString(R.string.common_error));
            }
        }
    }

}
