/*
 * Shows an alert asking the user to log in, with a positive button that opens LoginActivity and a
 * negative button that opens InputPhone. Each button first dispatches FinishActivity through
 * UiObserverManager, so subscribed screens can react, then starts its activity from the stored
 * context. Nothing is kept after show, and each call builds a new dialog.
 */
package com.melbevia.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.melbevia.act.account.InputPhone;
import com.melbevia.act.account.LoginActivity;
import com.melbevia.business.CmdEnum;
import com.melbevia.uiobserver.UiObserverManager;

public class RegisterDialog {
    private Context context;
    private String title;
    public RegisterDialog(Context context){
        this.context = context;
        // The default title, used when the caller gives none.
        this.title = "该功能需要登录";
    }

    public RegisterDialog(Context context, String title) {
        this.context = context;
        this.title = title;
    }

    public void show() {
        AlertDialog.Builder ab = new AlertDialog.Builder(context);
        ab.setTitle(title).
                setPositiveButton("登录", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Dispatched before the new activity starts, with success true and no arguments.
                UiObserverManager.getInstance().dispatchEvent(CmdEnum.FinishActivity, true, null);
                Intent intent = new Intent(context,LoginActivity.class);
                // False for PARAM_CHECK_LOGIN is the only extra; the register path below starts
                // InputPhone with no extras.
                intent.putExtra(LoginActivity.PARAM_CHECK_LOGIN,false);
                context.startActivity(intent);
            }
        }).setNegativeButton("注册", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                UiObserverManager.getInstance().dispatchEvent(CmdEnum.FinishActivity, true, null);
                Intent intent = new Intent(context, InputPhone.class);
                context.startActivity(intent);
            }
        });
        ab.show();
    }
}
