/*
 * Fixed numeric limits for recording stories, progresses in a story and followed stories.
 */
package com.melbevia.act;

public interface Setting {
    int RecodingStoryLimit = 10;
    int ProgressNumInStoryLimit = 50;
    int FollowStoryLimit = 50;
}
