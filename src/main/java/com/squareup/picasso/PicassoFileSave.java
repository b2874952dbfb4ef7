package com.squareup.picasso;

import android.graphics.Bitmap;

import com.evrofen.lib.base.MediaUtils326;

public class PicassoFileSave implements Transformation {

    private String saveFilePath;

    public PicassoFileSave(String filePath) {
        this.saveFilePath = filePath;
    }

    @Override
    public String key() {
        return "savefile";
    }

    @Override
    public Bitmap transform(Bitmap source) {

        // Writes the decoded bitmap to the path as a side effect.
        MediaUtils326.saveBmpToPath(source, this.saveFilePath);

        // The image passes through unchanged, so source must not be recycled.
        return source;
    }
}
