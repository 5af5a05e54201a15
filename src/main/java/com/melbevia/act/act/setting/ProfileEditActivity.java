/*
 * Shows the logged-in user's avatar and nickname and routes taps to other screens. The avatar
 * opens a full-image preview, the info frame starts single-image selection followed by cropping,
 * the nick row opens EditNickAct, and logout goes to UserAction. Edits are made elsewhere; this
 * screen redraws the avatar and nickname from the login user whenever a UserUpdateInfo event
 * reaches onEvent.
 */
package com.melbevia.act.act.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.melbevia.act.AppState;
import com.melbevia.act.BaseActivity;
import com.melbevia.act.ImageHeadCropActivity;
import com.melbevia.act.ImagePagerActivity;
import com.melbevia.act.ImageSelectActivity;
import com.melbevia.business.CmdEnum;
import com.melbevia.business.UserAction;
import com.melbevia.demo.R;
import com.melbevia.model.Model;
import com.melbevia.model.User;
import com.melbevia.util.ImgUtil;
import com.melbevia.util.SLog;
import com.melbevia.util.ViewUtil;
import com.melbevia.widget.LineLabel;

import java.util.List;

public class ProfileEditActivity extends BaseActivity implements View.OnClickListener {
    Toolbar mToolbar;
    /**
     * Request code for the image picker launched from the info frame; onActivityResult matches
     * results against this same field.
     */
    int requestCode = 2;
    ImageView mHeadImage;
    LineLabel mNickLL, mSexLL;
    /**
     * Images chosen in the picker, taken from AppState.selectedImages rather than from the result
     * Intent.
     */
    List<Model.DisplayImageInfo> selectedInfos;

    @Override
    protected String[] getMonitorEvent() {
        return new String[] { CmdEnum.UserUpdateInfo};
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SLog.logd(this, "onCreate");
        setContentView(R.layout.act_profile_edit);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_action_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mToolbar = toolbar;
        findViewById(R.id.my_info_frame).setOnClickListener(this);
        mHeadImage = (ImageView)findViewById(R.id.head_image);
        mHeadImage.setOnClickListener(this);
        ImgUtil.loadHeadImage(mHeadImage);
        mNickLL = (LineLabel)findViewById(R.id.nick);
        mNickLL.setOnClickListener(this);
        mSexLL = (LineLabel)findViewById(R.id.sex);

        User user = UserAction.getInstance().getLoginUser();
        ViewUtil.setText(mNickLL.getTvRight(), user.nick, "");

        // This listener replaces the one set to this activity above, so taps on the avatar open
        // the preview and never reach onClick.
        mHeadImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startHeadPreview();
            }
        });
        findViewById(R.id.logout).setOnClickListener(this);
    }

    /**
     * Does nothing when the user has no avatar value, so no empty preview is opened.
     */
    void startHeadPreview() {
        Intent in = new Intent(this, ImagePagerActivity.class);
        String head = UserAction.getInstance().getLoginUser().head;
        if (!TextUtils.isEmpty(head)) {
            in.putExtra(ImagePagerActivity.Param_Image, UserAction.getInstance().getLoginUser().head);
            startActivity(in);
            overridePendingTransition(R.anim.enter_in, R.anim.enter_out);
        }
    }
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.my_info_frame: {
                Intent in = new Intent(this, ImageSelectActivity.class);
                // Allows at most one image, for the single avatar that is cropped afterwards.
                in.putExtra(ImageSelectActivity.PicLimit, 1);
                startActivityForResult(in, requestCode);
                break;
            }
            case R.id.nick : {
                Intent in = new Intent(this, EditNickAct.class);
                startActivity(in);
                break;
            }

            case R.id.logout:
                UserAction.getInstance().logoutAndStartAct();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful return from this activity's own picker request starts cropping;
        // canceled picks and other request codes go to the base class. The returned Intent is not
        // read, so this relies on the selection already being in AppState.selectedImages when the
        // result arrives.
        if(requestCode == this.requestCode && resultCode == Activity.RESULT_OK) {
            selectedInfos = AppState.selectedImages;
            Intent in = new Intent(this, ImageHeadCropActivity.class);
            startActivity(in);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    @Override
    public void onEvent(String eventName, boolean success, Object[] data) {
        super.onEvent(eventName, success, data);
        // Redraws from the current login user whether or not the update succeeded.
        if(eventName.equals(CmdEnum.UserUpdateInfo)) {
            ImgUtil.loadHeadImage(mHeadImage);
            User user = UserAction.getInstance().getLoginUser();
            ViewUtil.setText(mNickLL.getTvRight(), user.nick, "");
        }

    }
}
