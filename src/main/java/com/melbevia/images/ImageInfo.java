/*
 * One media-store image: its id, file path and thumbnail path, if any.
 */
package com.melbevia.images;

import com.melbevia.model.Model;

import java.io.Serializable;

public class ImageInfo implements Serializable {
    public String imageId;
    public String imagePath;
    public String thumbnailPath;
    public Model.DisplayImageInfo obj;
}
