package com.squareup.picasso;

import android.graphics.Bitmap;

import com.evrofen.lib.base.MediaUtils326;

public class PicassoFileSave implements Transformation {

    private String saveFilePath;

    public PicassoFileSave(String filePath) {
        this.saveFilePath = filePath;
    }

    /** The file is part of the key, so a load for another file is not served from the cache. */
    @Override
    public String key() {
        return "savefile:" + saveFilePath;
    }

    @Override
    public Bitmap transform(Bitmap source) {

        // Writes the decoded bitmap to the path as a side effect.
        MediaUtils326.saveBmpToPath(source, this.saveFilePath);

        // The image passes through unchanged, so source must not be recycled.
        return source;
    }
}
