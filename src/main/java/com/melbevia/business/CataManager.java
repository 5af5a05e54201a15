/*
 * Keeps the category list from the bundled config and looks categories up by name or by tag; the
 * list is read once, when the singleton is built.
 */
package com.melbevia.business;

import com.melbevia.model.BodyObj;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CataManager extends BaseAction {
    public static CataManager getInstance() {
        return SingletonRegistry.getInstance(CataManager.class);
    }
    public static class CataItem {
        public String name;
        public String displayName;
        public String tagName;
        public String brief;
        public BodyObj.DisplaySet displaySet;
        /**
         * Gson uses this no-argument constructor when one is present, so a displaySet missing from
         * the JSON still starts non-null.
         */
        public CataItem() {
            displaySet = new BodyObj.DisplaySet();
        }
        public CataItem(String name, String displayName, String tagName, String brief) {
            displaySet = new BodyObj.DisplaySet();
            this.name = name;
            this.displayName = displayName;
            this.tagName = tagName;
            this.brief = brief;
        }
    }
    List<CataItem> items = new ArrayList<CataItem>(0);

    private CataManager() {
        init();
    }
    void init() {
        // Arrays.asList gives a fixed-size list backed by the config array, so callers of getCatas
        // cannot add or remove items. A null catas throws NullPointerException here.
        items = Arrays.asList(ConfigAction.getInstance().getConfig().catas);
    }

    public List<CataItem> getCatas() {
        return items;
    }

    public CataItem getCataByName(String name) {
        for(CataItem item : items) {
            if(item.name.equals(name)) {
                return item;
            }
        }
        return null;
    }

    public boolean isTagExist(String tag) {
        for(CataItem item : items) {
            if(item.tagName.equals(tag)) {
                return true;
            }
        }
        return false;
    }
}
