/*
 * Hosts SameStoryFrag for one tag that arrives in the Param_Tag intent extra. The tag becomes the
 * toolbar title and is given to the fragment before the fragment is placed in content_container.
 */
package com.melbevia.act;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.melbevia.demo.R;
import com.melbevia.frag.SameStoryFrag;

public class SameStoryActivity extends BaseActivity{
    public static final String Param_Tag = "param_tag";
    /**
     * Read once in onCreate. It is null when the caller sent no Param_Tag extra.
     */
    String mTag;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTag = getIntent().getStringExtra(Param_Tag);
        setContentView(R.layout.act_with_titlebar);
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        toolbar.setTitle(mTag);
        toolbar.setNavigationIcon(R.drawable.ic_action_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        SameStoryFrag sameFrag = new SameStoryFrag();
        sameFrag.setTag(mTag);
        replace(R.id.content_container,sameFrag);
    }

    /**
     * Returns the tag read in onCreate. It is null before onCreate has run or when the extra was
     * missing.
     */
    public String getTag(){
        return mTag;
    }
}
