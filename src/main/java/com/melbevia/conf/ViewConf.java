/*
 * Fixed cover size: 720 wide at a 9:16 ratio, giving a height of 405.
 */
package com.melbevia.conf;

public class ViewConf {
    public static float cover_ratio = 9f / 16f;
    public static int cover_width = 720;
    public static int cover_height = (int) (cover_width * cover_ratio);
}
