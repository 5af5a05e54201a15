/*
 * Login screen that also leads to registration, password reset and a local-user trial. The login
 * button checks the phone with Util.isNum11 and requires a non-empty password. It then passes the
 * password through Util.MD5, shows progress and calls UserAction.login. onEvent hides the progress
 * and calls startMain when UserLogin succeeds. With PARAM_CHECK_LOGIN true (the default), a user
 * already returned by getLoginUser skips the form at the end of onCreate.
 */
package com.melbevia.act.account;

import android.content.Intent;
import android.os.Bundle;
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

public class LoginActivity extends BaseActivity
{

    public static final String PARAM_CHECK_LOGIN = "param_check_login";
    /**
     * A caller passes false in PARAM_CHECK_LOGIN to show the form even when a user is already
     * logged in.
     */
    boolean    checkLogin = true;



    EditText account;
    EditText pass;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        checkLogin = getIntent().getBooleanExtra(PARAM_CHECK_LOGIN, true);

        setContentView(R.layout.act_login);
        account = (EditText)findViewById(R.id.account);
        pass = (EditText)findViewById(R.id.pass);

        findViewById(R.id.bt_login).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                String strAccount = account.getEditableText().toString();
                String strPass = pass.getEditableText().toString();
                // The digest is computed before validation but is only sent once both checks pass.
                String passMd5 = Util.MD5(strPass);

                if ( !Util.isNum11(strAccount) )
                {
                    showToast("电话格式不正确");
                    return;
                }
                if ( TextUtils.isEmpty(strPass))
                {
                    showToast("密码不能为空");
                    return;
                }

                // The progress stays up until onEvent, which dismisses it for any event it
                // receives before checking the event name.
                showProgress("");
                UserAction.getInstance().login(strAccount, passMd5);
            }
        });

        findViewById(R.id.bt_register).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent in = new Intent(LoginActivity.this, InputPhone.class);
                String strAccount = account.getEditableText().toString();
                if ( Util.isNum11(strAccount))
                {
                    // RegisterActivity.Param_Account and InputPhone.Param_Account hold the same
                    // string, so InputPhone reads this as its pre-fill; an invalid number is
                    // simply not passed.
                    in.putExtra(RegisterActivity.Param_Account, strAccount);
                }
                startActivity(in);
            }
        });


        findViewById(R.id.bt_try).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // useLocalUser has run before startMain launches MainActivity.
                UserAction.getInstance().useLocalUser();
                startMain();
            }
        });

        findViewById(R.id.bt_get_pass).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent in = new Intent(LoginActivity.this, InputPhone.class);
                in.putExtra(InputPhone.Param_ResetPass, true);
                String strAccount = account.getEditableText().toString();
                if ( Util.isNum11(strAccount))
                {
                    in.putExtra(RegisterActivity.Param_Account, strAccount);
                }
                startActivity(in);

            }
        });

        // Runs after the listeners are set; startMain finishes this activity, so the form is not
        // shown when a user is found.
        if ( checkLogin )
        {
            User u = UserAction.getInstance().getLoginUser();
            if ( u != null )
            {
                startMain();
            }
        }
    }

    void startMain()
    {
        Intent in = new Intent( this, MainActivity.class);
        // NEW_TASK together with CLEAR_TASK starts MainActivity in a cleared task, so back cannot
        // return to the login screen; finish also removes this instance.
        in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(in);

        finish();
    }


    @Override
    protected String[] getMonitorEvent()
    {
        return new String[]{ UserLogin };
    }

    @Override
    public void onEvent(String ev, boolean suc, Object[] data)
    {

        dismissProgress();
        if ( ev.equals(UserLogin))
        {
            if ( suc )
            {
                startMain();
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
