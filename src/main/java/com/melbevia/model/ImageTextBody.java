/*
 * Text-and-images content body that chooses its list view type, finds a referenced story and
 * renders text and images into a RecyclerView holder. Images come from the uploaded JSON in imgs
 * once the container or the images have synced, and from the local JSON in localImgs before that;
 * localImgs is also what offline data saves and restores. Both sources are parsed into the shared
 * imgInfos cache. The text may hold an @@story/<hex> reference and #topic# tags, which become
 * clickable spans. fetchViewInContainer inflates the layout and builds the ImageTextHolder that
 * bindHolder fills.
 */
package com.melbevia.model;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.melbevia.act.SameStoryActivity;
import com.melbevia.business.ImageUploader;
import com.melbevia.business.StoryAction;
import com.melbevia.demo.R;
import com.melbevia.widget.ImageGroup;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ImageTextBody extends BodyObj implements ImageUploader.IImageUploadAble {
    private static final String StoryRelRe = "@@story/([0-9a-f]+)";
    /**
     * The lazy match turns "#a# and #b#" into two topics, a and b, rather than one topic spanning
     * both.
     */
    private static final String TopicRe = "#(.*?)#";
    private static final Pattern StoryRelPattern = Pattern.compile(StoryRelRe);
    private static final Pattern TopicPattern = Pattern.compile(TopicRe);

    public String text;
    public String imgs;
    public transient String localImgs;
    public boolean imgsSynced = false;
    /**
     * Shared cache for both image getters. Once filled, it is returned whichever source filled it,
     * so later changes to imgs or localImgs are not seen while it is set.
     */
    public transient List<Model.DisplayImageInfo> imgInfos;

    public String saveOfflineData() {
        return localImgs;
    }

    public void parseOfflineData(String off) {
        localImgs = off;
    }

    /**
     * These three methods serve ImageUploader: the container's cv, the current imgs JSON, and a
     * callback that stores the prepared JSON in imgs.
     */
    public long getCv() {
        return container.cv;
    }

    public String getPreparedImgs() {
        return imgs;
    }

    public void onImgPrepared(String imgs) {
        this.imgs = imgs;
    }

    /**
     * Parses localImgs as a JSON array of DisplayImageInfo and caches the list. It returns null
     * without caching when localImgs is empty.
     */
    public List<Model.DisplayImageInfo> getUploadImageInfos() {
        if (imgInfos != null) {
            return imgInfos;
        }
        if (TextUtils.isEmpty(localImgs)) {
            return null;
        }
        Gson gson = new Gson();
        Model.DisplayImageInfo[] imageInfos = gson.fromJson(localImgs, Model.DisplayImageInfo[].class);
        imgInfos = Arrays.asList(imageInfos);
        return imgInfos;
    }

    public List<Model.DisplayImageInfo> getDisplayImageInfos() {
        if (imgInfos != null) {
            return imgInfos;
        }
        // Uploaded imgs are read only after the whole container has synced or imgsSynced is set.
        // Until then the local list from getUploadImageInfos is used.
        if (container.isSynced() || imgsSynced) {
            if (imgs != null) {
                Gson gson = new Gson();
                Model.DisplayImageInfo[] pimgs = gson.fromJson(imgs, Model.DisplayImageInfo[].class);
                imgInfos = Arrays.asList(pimgs);
                return imgInfos;
            }
            return null;
        } else {
            return getUploadImageInfos();
        }
    }

    /**
     * Only imgs decides between image and image-text, not localImgs. Without imgs, a story
     * reference adds the stored story's own type to Content_StoryRef, e.g. 256 + 17 = 273 when
     * that story reports 17. It gives 256 alone when the story is not found locally.
     */
    public int getViewType() {
        int viewType;
        if (!TextUtils.isEmpty(imgs)) {
            if (TextUtils.isEmpty(text)) {
                viewType = Model.Content_Image;
            } else {
                viewType = Model.Content_ImageText;
            }
        } else {
            LocalKey key = getStoryKey();
            if (key == null) {
                viewType = Model.Content_Text;
            } else {
                Story s = StoryAction.getInstance().queryByKey(key);
                if (s == null) {
                    viewType = Model.Content_StoryRef;
                } else {
                    viewType = Model.Content_StoryRef + s.getViewType();
                }
            }
        }
        return viewType;
    }

    public LocalKey getStoryKey() {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        LocalKey key = null;
        // Only the first reference is used. Any exception while decoding the address or parsing
        // the key is printed, and the method returns null.
        Matcher matcher = StoryRelPattern.matcher(text);
        if (matcher.find()) {
            try {
                String enc = matcher.group(1);
                String raw = SyncableObj.parseAddr(enc);
                key = LocalKey.fromString(raw);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return key;
    }

    /**
     * Copies text into a new builder, replacing each #topic# with the bare topic and putting
     * click, background and white text spans over it. Text between matches is copied unchanged, so
     * "go #run# now" becomes "go run now" with spans on "run". text must not be null.
     */
    public SpannableStringBuilder buildSpan(final Context context) {
        Matcher matcher = TopicPattern.matcher(text);
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        int lastEnd = 0;
        while (matcher.find()) {
            final String topic = matcher.group(1);
            int start = matcher.start();
            int end = matcher.end();
            // Captures context and topic. A tap opens SameStoryActivity with the topic as
            // Param_Tag, and the underline is turned off.
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    Intent in = new Intent(context, SameStoryActivity.class);
                    in.putExtra(SameStoryActivity.Param_Tag, topic);
                    context.startActivity(in);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setUnderlineText(false);
                }
            };
            if (lastEnd < start) {
                ssb.append(text, lastEnd, start);
            }
            append(ssb, topic, clickableSpan, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            BackgroundColorSpan bcs = new BackgroundColorSpan(context.getResources().getColor(R.color.story_tag_bg));
            // The colour spans reuse the range the clickable span was given, which is exactly the
            // topic just appended.
            ssb.setSpan(bcs, ssb.getSpanStart(clickableSpan), ssb.getSpanEnd(clickableSpan), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ForegroundColorSpan fcs = new ForegroundColorSpan(0xffffffff);
            ssb.setSpan(fcs, ssb.getSpanStart(clickableSpan), ssb.getSpanEnd(clickableSpan), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The next plain-text copy starts after the closing #, so the tag markers never reach
            // the output.
            lastEnd = end;
        }
        if (lastEnd < text.length()) {
            ssb.append(text, lastEnd, text.length());
        }
        return ssb;
    }

    /**
     * Start is measured before appending, so the span covers only the newly added text.
     */
    public SpannableStringBuilder append(SpannableStringBuilder ssb, CharSequence text, Object what, int flags) {
        int start = ssb.length();
        ssb.append(text);
        ssb.setSpan(what, start, ssb.length(), flags);
        return ssb;
    }

    /**
     * The holder must come from fetchViewInContainer because of the cast to ImageTextHolder.
     * Inside a Story, text is shown plain and images are hidden. Otherwise topics become links,
     * and LinkMovementMethod is set so the clickable spans receive taps.
     */
    public void bindHolder(Context context, RecyclerView.ViewHolder holder) {
        super.bindHolder(context, holder);
        ImageTextHolder imageTextHolder = (ImageTextHolder) holder;
        if (!TextUtils.isEmpty(text)) {
            imageTextHolder.brief.setVisibility(View.VISIBLE);
            if (container instanceof Story) {
                imageTextHolder.brief.setText(text);
            } else {
                imageTextHolder.brief.setText(buildSpan(context));
                imageTextHolder.brief.setMovementMethod(LinkMovementMethod.getInstance());
            }
        } else {
            imageTextHolder.brief.setVisibility(View.GONE);
        }
        List<Model.DisplayImageInfo> imageInfos = getDisplayImageInfos();
        if (imageInfos != null && imageInfos.size() > 0 && !(container instanceof Story)) {
            imageTextHolder.images.setVisibility(View.VISIBLE);
            imageTextHolder.images.setImages(imageInfos.toArray(new Model.DisplayImageInfo[0]));
        } else {
            imageTextHolder.images.setVisibility(View.GONE);
        }
    }

    /**
     * Inflates with attachToRoot true, so the returned view is the container itself and the
     * findViewById calls search it. Any type other than text or image, including story references,
     * falls to the image-text layout of the chosen branch. Image content uses ct_story_image in
     * both branches.
     */
    public static RecyclerView.ViewHolder fetchViewInContainer(Context context, ViewGroup container, int viewType, boolean fromStory) {
        View view;
        if (fromStory) {
            if (viewType == Model.Content_Text) {
                view = LayoutInflater.from(context).inflate(R.layout.ct_story_text, container, true);
            } else if (viewType == Model.Content_Image) {
                view = LayoutInflater.from(context).inflate(R.layout.ct_story_image, container, true);
            } else {
                view = LayoutInflater.from(context).inflate(R.layout.ct_story_imagetext, container, true);
            }
        } else {
            if (viewType == Model.Content_Image) {
                view = LayoutInflater.from(context).inflate(R.layout.ct_story_image, container, true);
            } else if (viewType == Model.Content_Text) {
                view = LayoutInflater.from(context).inflate(R.layout.ct_progress_text, container, true);
            } else {
                view = LayoutInflater.from(context).inflate(R.layout.ct_progress_imagetext, container, true);
            }
        }
        ImageTextHolder imageTextHolder = new ImageTextHolder(view);
        imageTextHolder.brief = (TextView) view.findViewById(R.id.brief);
        imageTextHolder.images = (ImageGroup) view.findViewById(R.id.images);
        return imageTextHolder;
    }

    public static class ImageTextHolder extends RecyclerView.ViewHolder {
        public TextView brief;
        public ImageGroup images;

        public ImageTextHolder(View itemView) {
            super(itemView);
        }
    }
}
