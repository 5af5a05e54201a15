/*
 * Runs the screen for creating a new story or editing an existing one, and saves it through
 * StoryAction. onCreate reads the edit flag and loads the story by key, builds the category
 * options, wires the views in initView, seeds the cover images and then fills the form through
 * bindStory. A cover is picked either through ImageSelectActivity then ImageCropActivity, or
 * through TmplImageSelectAct; each hands its result back in the shared AppState.selectedImages,
 * which onActivityResult reads. The fields selTags, mRepeat, selectedInfos and imagesChanged carry
 * the user's choices until send validates them, copies them into the story and opens
 * StoryDetailActivity.
 */
package com.melbevia.act;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.melbevia.business.CataManager;
import com.melbevia.business.ConfigAction;
import com.melbevia.business.StoryAction;
import com.melbevia.business.UserAction;
import com.melbevia.conf.ViewConf;
import com.melbevia.demo.R;
import com.melbevia.dialog.OptionDialogBuilder;
import com.melbevia.dialog.RepeatDialog;
import com.melbevia.dialog.TagEditDialogBuilder;
import com.melbevia.model.LocalKey;
import com.melbevia.model.Model;
import com.melbevia.model.Repeat;
import com.melbevia.model.Story;
import com.melbevia.util.ViewUtil;
import com.melbevia.widget.SelectLine;

import java.util.ArrayList;
import java.util.List;

public class CreateStoryActivity extends BaseActivity {

    /**
     * Request codes that let onActivityResult tell the results apart; a successful Request_Select
     * result starts the crop step, which returns under Request_Crop.
     */
    static final int Request_Select = 2;
    static final int Request_Crop = 3;
    static final int Request_TMPL = 4;
    static Story mSavedStory;
    /**
     * Option values that become story.perm; the private one is the default set in initView.
     */
    public static final String Perm_Pri = "pri";
    public static final String Perm_Pub = "pub";

    /**
     * Shared by every instance and filled once by the static block below with the private and
     * public choices.
     */
    static List<OptionDialogBuilder.Option> mPermissionOptions = new ArrayList<>();

    /**
     * Stays null for a new story; in edit mode it is the loaded story, and send changes this same
     * object in place.
     */
    Story mTempStory;
    boolean editMode = false;
    /**
     * Filled from CataManager in onCreate before initView runs, because initView hands this list
     * to the category line.
     */
    List<OptionDialogBuilder.Option> mTypeOptions = new ArrayList<>();

    static {
        mPermissionOptions.add(new OptionDialogBuilder.Option(Perm_Pri, "私密"));
        mPermissionOptions.add(new OptionDialogBuilder.Option(Perm_Pub, "公开"));
    }

    /**
     * Holds the form views found by initView; the instance is kept in mhh and used by every other
     * method.
     */
    static class HeaderViewHolder {
        public EditText edBrief;
        public EditText edTitle;
        public ImageView coverImage;
        public TextView tvSetBackHint;
        public SelectLine tvCata;
        public SelectLine tvPerm;
        public TextView tvRepeat;
        public ViewGroup tagsFrame;
        public View addTag;
    }

    HeaderViewHolder mhh;
    List<Model.DisplayImageInfo> selectedInfos;
    /**
     * Only when this is true does send overwrite the story's image fields, so an edited story
     * keeps its images unless a new cover was chosen.
     */
    boolean imagesChanged = false;//判断更新图片
    /**
     * Still null when onCreate calls onCataSelect, so that call changes nothing; send reads the
     * real value from the category line.
     */
    String mCataName = null;
    /**
     * Replaced wholesale by the tag dialog's result or by the story's tags, and turned into JSON
     * by getStringTags.
     */
    List<String> selTags = new ArrayList<>(3);

    @Override
    protected String[] getMonitorEvent() {
        // Subscribes to the save event so that onEvent is called with its outcome.
        return new String[] { StoryCreateOrUpdate };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Edit mode needs the story's key as a serializable extra under the Story class name.
        editMode = getIntent().getBooleanExtra("EditMode", false);
        if (editMode) {
            LocalKey key = (LocalKey) getIntent().getSerializableExtra(Story.class.getCanonicalName());
            mTempStory = StoryAction.getInstance().queryByKey(key);
        }
        setContentView(R.layout.act_create_story);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_action_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CreateStoryActivity.this.finish();
            }
        });
        this.findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CreateStoryActivity.this.send();
            }
        });

        // This must run before initView, which passes mTypeOptions to the category line.
        List<CataManager.CataItem> catas = CataManager.getInstance().getCatas();
        for (CataManager.CataItem cata : catas) {
            OptionDialogBuilder.Option option = new OptionDialogBuilder.Option(cata.name, cata.displayName);
            mTypeOptions.add(option);
        }

        initView();

        // New story: when the config has template images, the first one is preselected and
        // imagesChanged is set so that send stores it.
        if (mTempStory == null) {
            selectedInfos = new ArrayList<>();
            if (ConfigAction.getInstance().getConfig().imgsTmpl != null) {
                imagesChanged = true;
                selectedInfos.add(ConfigAction.getInstance().getConfig().imgsTmpl[0]);
                ImageLoader.getInstance().displayImage(ViewUtil.getDisplayUrl(selectedInfos.get(0)), mhh.coverImage, App.sDefaultOptions);
            }
        } else {
            // Edit mode: starts from the story's own images, or an empty list when it has none;
            // imagesChanged stays false.
            selectedInfos = new ArrayList<>();
            List<Model.DisplayImageInfo> images = mTempStory.getImageText().getDisplayImageInfos();
            if (images != null) {
                selectedInfos = images;
            }
        }
        onCataSelect(mCataName);
        if (mTempStory != null) {
            // Read before bindStory so the repeat line can show its description.
            mRepeat = mTempStory.getRepeatObj();
        }
        bindStory(mhh, mTempStory);
    }

    Repeat mRepeat;

    void initView() {
        HeaderViewHolder hh = new HeaderViewHolder();
        hh.edBrief = (EditText) this.findViewById(R.id.brief);
        hh.tvRepeat = (TextView) this.findViewById(R.id.repeat);

        hh.edTitle = (EditText) this.findViewById(R.id.title);
        hh.tvPerm = (SelectLine) this.findViewById(R.id.permission);
        hh.coverImage = (ImageView) this.findViewById(R.id.coverImage);
        hh.tvSetBackHint = (TextView) this.findViewById(R.id.set_back_hint);

        hh.tvCata = (SelectLine) this.findViewById(R.id.type);
        hh.tagsFrame = (ViewGroup) this.findViewById(R.id.tags_frame);
        hh.addTag = this.findViewById(R.id.addTag);
        mhh = hh;

        // Shared by the hint text and the cover image; choice 0 opens the photo picker limited to
        // one picture, and any other choice opens the template picker.
        View.OnClickListener chooseCover = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(CreateStoryActivity.this);
                builder.setItems(new String[] { "图片", "模板" }, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            Intent in = new Intent(CreateStoryActivity.this, ImageSelectActivity.class);
                            in.putExtra(ImageSelectActivity.PicLimit, 1);
                            startActivityForResult(in, Request_Select);
                        } else {
                            Intent in = new Intent(CreateStoryActivity.this, TmplImageSelectAct.class);
                            startActivityForResult(in, Request_TMPL);
                        }
                    }

                });
                builder.show();
            }
        };
        hh.tvSetBackHint.setOnClickListener(chooseCover);
        hh.coverImage.setOnClickListener(chooseCover);

        hh.tvRepeat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog starts from the current mRepeat; on dismiss, only a non-null result
                // replaces it, so closing without a choice keeps the old value.
                final RepeatDialog dlg = new RepeatDialog(CreateStoryActivity.this, mRepeat);
                dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface di) {
                        Repeat repeat = ((RepeatDialog) di).getRepeat();
                        if (repeat != null) {
                            mRepeat = repeat;
                            mhh.tvRepeat.setText(mRepeat.getDescription());
                        }
                    }
                });
                dlg.show();
            }
        });

        // Starts with no category chosen; bindStory sets it up again with the story's style in
        // edit mode.
        hh.tvCata.initOptions(mTypeOptions, null, null);
        hh.tvPerm.initOptions(mPermissionOptions, Perm_Pri, new SelectLine.OnSelChange() {
            @Override
            public void onSelChange(String newVal, String oldVal) {

            }
        });

        hh.addTag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog starts from the current tags; on dismiss its selection goes to
                // onTagsReady, which ignores null.
                final TagEditDialogBuilder dlg = new TagEditDialogBuilder(CreateStoryActivity.this, selTags);
                AlertDialog adlg = dlg.build();
                adlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        List<String> tags = dlg.getSelectTags();
                        onTagsReady(tags);
                    }
                });
                adlg.show();
            }
        });

    }

    /**
     * Ignores null; otherwise stores the name and shows its display name from CataManager.
     */
    void onCataSelect(String cataName) {
        if (cataName != null) {
            mCataName = cataName;
            mhh.tvCata.setRightText(CataManager.getInstance().getCataByName(cataName).displayName);
        }
    }

    void onTagsReady(List<String> tags) {
        if (tags != null) {
            this.selTags = tags;
            buildTagsView();
        }
    }

    /**
     * Rebuilds every tag chip from selTags. Each remove button carries its tag string as the view
     * tag, so a click removes that value from the list and rebuilds; for example, with tags a and
     * b, removing b leaves one chip, a.
     */
    void buildTagsView() {
        if (selTags == null || selTags.size() == 0) {
            mhh.tagsFrame.removeAllViews();
            return;
        }
        mhh.tagsFrame.removeAllViews();
        for (String tag : selTags) {
            View v = getLayoutInflater().inflate(R.layout.tag_edit_tv, mhh.tagsFrame, false);
            mhh.tagsFrame.addView(v, v.getLayoutParams());
            TextView tv = (TextView) v.findViewById(R.id.tag_tv);
            tv.setText(tag);
            View remove = v.findViewById(R.id.remove);
            remove.setTag(tag);
            remove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selTags.remove(v.getTag());
                    buildTagsView();
                }
            });
        }
    }

    /**
     * Checks the form, writes it into a new story or the loaded one, saves it and moves to the
     * detail screen.
     */
    void send() {
        String brief = mhh.edBrief.getEditableText().toString();
        // With no category chosen, the story is saved under "logic", and its displaySet below
        // comes from that category.
        mCataName = mhh.tvCata.getVal();
        if (TextUtils.isEmpty(mCataName)) {
            mCataName = "logic";
        }
        // The brief is checked first and then the tags; a failed check only shows a toast and
        // leaves the screen open.
        if (TextUtils.isEmpty(brief)) {
            showToast("描述不能为空");
        } else {
            if (TextUtils.isEmpty(getStringTags())) {
                showToast("标签不能为空");
            } else {
                String perm = mhh.tvPerm.getVal();
                Story story;
                if (editMode) {
                    story = mTempStory;
                } else {
                    story = new Story();
                }
                story.perm = perm;
                story.style = mCataName;
                // getCataByName must find the chosen name here, because its displaySet is read
                // straight away.
                story.bodyObj.displaySet = CataManager.getInstance().getCataByName(mCataName).displaySet;
                story.name = mhh.edTitle.getEditableText().toString();
                story.cuid = UserAction.getInstance().getLoginUser().id;
                story.getImageText().text = brief;
                story.tags = getStringTags();
                // Only a repeat chosen in this screen or loaded from the story is written, as JSON
                // in story.repeat, with repeatObj cleared; otherwise both fields are left as they
                // are.
                if (mRepeat != null) {
                    story.repeatObj = null;
                    story.repeat = gson.toJson(mRepeat);
                }
                // New images overwrite the stored lists, and the story is marked as not synced
                // with imgs cleared. The one exception is a single image that ConfigAction reports
                // as coming from the template set: its local JSON is reused as imgs and it counts
                // as already synced.
                if (imagesChanged) {
                    story.getImageText().imgInfos = selectedInfos;
                    if (selectedInfos != null) {
                        story.getImageText().localImgs = gson.toJson(selectedInfos);
                    } else {
                        story.getImageText().localImgs = "";
                    }
                    story.getImageText().imgs = null;
                    story.getImageText().imgsSynced = false;
                    if (selectedInfos.size() == 1) { //暂时只支持一张图片，而且是临时图片
                        if (ConfigAction.getInstance().isImageFromTmp(selectedInfos.get(0))) {
                            story.getImageText().imgsSynced = true;
                            story.getImageText().imgs = story.getImageText().localImgs;
                        }
                    }
                }
                // After the save is handed off, this screen closes and the detail screen opens for
                // the story's key with the owner menu; FLAG_ACTIVITY_CLEAR_TOP means an existing
                // detail screen in the task is reused.
                StoryAction.getInstance().createOrUpdateStory(story);
                finish();

                Intent in = new Intent(this, StoryDetailActivity.class);
                in.putExtra(Story.class.getCanonicalName(), story.getKey());
                in.putExtra(StoryDetailActivity.Param_Menu, R.menu.story_mine);
                in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(in);
            }
        }
    }

    @Override
    public void onEvent(String event, boolean ret, Object[] params) {
        super.onEvent(event, ret, params);
        Log.d("create_story_activity", event + "");
        // A successful create or update closes the screen; a failure keeps it open.
        if (event.equals(StoryCreateOrUpdate)) {
            if (ret) {
                this.finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The photo picker result only moves on to cropping at the cover size. A crop or template
        // result takes the first entry of AppState.selectedImages as the new cover. Cancelled
        // results and unknown codes go to the superclass.
        if (requestCode == Request_Select) {
            if (resultCode == RESULT_OK) {
                Intent in = new Intent(this, ImageCropActivity.class);
                in.putExtra(ImageCropActivity.Param_CropWidth, ViewConf.cover_width);
                in.putExtra(ImageCropActivity.Param_CropHeight, ViewConf.cover_height);
                startActivityForResult(in, Request_Crop);
                return;
            }
        } else if (Request_Crop == requestCode) {
            if (resultCode == RESULT_OK) {
                imagesChanged = true;
                selectedInfos = AppState.selectedImages;
                ImageLoader.getInstance().displayImage(ViewUtil.getDisplayUrl(selectedInfos.get(0)), mhh.coverImage, App.sDefaultOptions);
                return;
            }
        } else if (Request_TMPL == requestCode) {
            if (resultCode == RESULT_OK) {
                imagesChanged = true;
                selectedInfos = AppState.selectedImages;
                ImageLoader.getInstance().displayImage(ViewUtil.getDisplayUrl(selectedInfos.get(0)), mhh.coverImage, App.sDefaultOptions);
                return;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Does nothing for a new story. In edit mode it selects the story's category and permission,
     * fills the title, brief and tags, and shows the repeat and the first cover image when there
     * is one.
     */
    void bindStory(HeaderViewHolder holder, Story story) {
        if (story != null) {
            holder.tvCata.initOptions(mTypeOptions, story.style, null);
            holder.edTitle.setText(story.name);
            holder.edBrief.setText(story.getImageText().text);
            if (mRepeat != null) {
                holder.tvRepeat.setText(mRepeat.getDescription());
            }
            selTags = story.getStrTags();
            buildTagsView();
            holder.tvPerm.initOptions(mPermissionOptions, story.perm, new SelectLine.OnSelChange() {
                @Override
                public void onSelChange(String newVal, String oldVal) {
                }
            });

            if (selectedInfos.size() > 0) {
                ImageLoader.getInstance().displayImage(ViewUtil.getDisplayUrl(selectedInfos.get(0)), mhh.coverImage, App.sDefaultOptions);
            }

        }
    }

    /**
     * Returns the tags as a JSON array, for example ["a","b"], or null for a null or empty list;
     * send treats null as no tags.
     */
    String getStringTags() {
        if (selTags != null && selTags.size() != 0) {
            return gson.toJson(selTags);
        } else {
            return null;
        }
    }

}
