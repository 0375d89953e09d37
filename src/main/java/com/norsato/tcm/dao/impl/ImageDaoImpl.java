/*
 * Caches images from URLs as files on external storage, loads them back as Drawables, lists what
 * is cached and deletes single entries. Every method finds a URL's file through the path
 * Image.convertUrl2Local gives. save downloads the URL and replaces any older copy, getImageByUrl
 * reads that file, and delete removes it.
 */
package com.norsato.tcm.dao.impl;

import android.graphics.drawable.Drawable;
import android.os.Environment;

import com.norsato.tcm.dao.IImageDao;
import com.norsato.tcm.domain.Image;
import com.norsato.tcm.thirdpart.alipay.BaseHelper;
import com.norsato.tcm.util.AsyncImageLoader;
import com.norsato.tcm.util.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Image cache on external storage under /norsato/images/. The file for a URL is located by
 * Image.convertUrl2Local.
 */
public class ImageDaoImpl implements IImageDao {
    private static final String TAG = "ImageCacheDaoImpl";

    @Override
    public void delete(String url) {
        // A null path means there is nothing to remove.
        String path = Image.convertUrl2Local(url);
        if (path != null) {
            File f = new File(path);
            // The permission change runs before the existence check, so it is attempted even for a
            // file that is not there.
            BaseHelper.chmod("777", path);
            if (f.exists()) {
                f.delete();
            }
        }
    }

    @Override
    public Drawable getImageByUrl(String url) {
        Drawable drawable = null;
        String path = Image.convertUrl2Local(url);
        if (path != null) {
            try {
                File f = new File(path);
                // A zero-length file counts as broken. It is deleted and null is returned.
                if (f.exists() && f.length() != 0) {
                    FileInputStream inStream = new FileInputStream(f);
                    drawable = AsyncImageLoader.loadImageFromStream(inStream);
                    if (drawable != null) {
                        return drawable;
                    }
                } else if (f.exists()) {
                    f.delete();
                }
            } catch (Exception e) {
                LogUtils.e(TAG, e);
            }
        }
        // null when there is no path or file, the file was empty, the loader returned null, or
        // reading threw.
        return drawable;
    }

    @Override
    public List<Image> getImages() {
        List<Image> result = new ArrayList<Image>();
        String[] images = LogUtils.getSpecific("/norsato/images/", "");
        if (images != null && images.length > 0) {
            for (String img : images) {
                // Each name is cut at its last dot, so "abc.png" becomes Image("abc").
                result.add(new Image(img.subSequence(0, img.lastIndexOf(".")).toString()));
            }
            return result;
        } else {
            return result;
        }
    }

    @Override
    public boolean save(String urlStr) {
        boolean success = false;
        LogUtils.v(TAG, "save image");
        FileOutputStream os = null;
        InputStream is = null;
        File file = null;
        try {
            File dir = new File(Environment.getExternalStorageDirectory(), "/norsato/images/");
            if (!dir.exists()) {
                // The .nomedia marker, which tells the Android media scanner to skip the folder,
                // is written only when the directory is created here.
                dir.mkdirs();
                new File(dir, ".nomedia").createNewFile();
            }
            String path = Image.convertUrl2Local(urlStr);
            // The URL is opened before the local file is touched, so a malformed or unreachable
            // URL leaves the old copy in place; a null path makes new File throw, which is caught
            // the same way.
            URL url = new URL(urlStr);
            is = url.openStream();
            // Data is copied in 4 KB chunks until read returns -1.
            byte[] b = new byte[1024 * 4];
            int len = -1;
            file = new File(path);
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
            os = new FileOutputStream(file);
            while ((len = is.read(b)) != -1) {
                os.write(b, 0, len);
            }
            os.flush();
            LogUtils.v(TAG, "save image finished!");
            success = true;
        } catch (Exception e) {
            LogUtils.e(TAG, e);
            // A partly written file is removed on any failure after it was assigned, so a broken
            // copy does not stay on disk.
            if (file != null && file.exists()) {
                file.delete();
                LogUtils.v(TAG, "save image error ,delete the file");
            }
        } finally {
            // Both streams are closed on every path; errors from close are only logged and do not
            // change the result.
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    LogUtils.e(TAG, e);
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    LogUtils.e(TAG, e);
                }
            }
        }
        return success;
    }
}
