/*
 * A named group of images sharing one media-store bucket.
 */
package com.melbevia.images;

import java.util.List;

public class ImageFolder {
    public String folderName;
    public List<ImageInfo> imageList;
}
