/*
 * Reads the category name from the launching intent's cata_name extra into mCataName, which is
 * null if the extra is absent.
 */
package com.melbevia.act;

import android.os.Bundle;

public class CataDetailActivity extends BaseActivity {

    public static final String Param_CATA_NAME = "cata_name";

    String mCataName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCataName = getIntent().getStringExtra(Param_CATA_NAME);
    }


}
