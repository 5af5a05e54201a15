/*
 * Shares one static image-selection list between screens; it stays null until some code assigns
 * it.
 */
package com.melbevia.act;

import com.melbevia.model.Model;

import java.util.List;

/**
 * 本类用来保存app的一些状态，如上一个activity传递过来的暂时性的参数
 */
public class AppState {
    public static List<Model.DisplayImageInfo> selectedImages;
}
