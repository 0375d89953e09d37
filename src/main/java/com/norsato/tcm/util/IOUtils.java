package com.norsato.tcm.util;

import android.content.Context;
import android.os.Environment;

import com.norsato.tcm.domain.Image;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.util.ByteArrayBuffer;

/**
 * Static helpers for reading and writing byte data, image files and small JSON files in the app's
 * private files directory.
 */
public class IOUtils {

    public static final String FILE_DIR = "data/data/com.norsato.tcm/files/";

    /**
     * 获取输入流（InputStream)的字节数据（byte[]）
     * 
     * @param inStream
     * @return
     * @throws IOException
     */
    public static byte[] getBytesFromInputStream(InputStream inStream)
            throws IOException {

        // A null stream gives null, not an empty array.
        if (inStream == null)
            return null;

        byte[] buf = new byte[4096];
        int len;
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();

        try {
            while ((len = inStream.read(buf)) != -1) {
                outStream.write(buf, 0, len);
            }

            byte[] data = outStream.toByteArray();
            return data;

        } finally {
            if (inStream != null) {
                inStream.close();
            }
            if (outStream != null) {
                outStream.close();
            }

        }
    }

    /**
     * 根据字节数组（byte[]）生成文件
     * 
     * @param context
     * @param data
     * @param url
     *            网络地址
     * @return
     * @throws IOException
     */
    public static File getFileByBytes(Context context, byte[] data, String url)
            throws IOException {

        // Null data returns null before any directory or file is touched.
        if (data == null)
            return null;

        FileOutputStream outStream = null;
        try {
            File dir = new File(Environment.getExternalStorageDirectory(),
                    "/norsato/images/");
            // The .nomedia marker keeps the media scanner from indexing these images. It is only
            // created when the directory is first made.
            if (!dir.exists()) {
                dir.mkdirs();
                new File(dir, ".nomedia").createNewFile();
            }
            String path;
            // Without a url a fixed name is used, so each such call overwrites the same file.
            if (url != null) {
                path = Image.convertUrl2Local(url);
            } else {
                path = Image.convertUrl2Local("share_img_temp.jgp");
            }
            File result = new File(path);
            // FileOutputStream truncates an existing file at this path.
            outStream = new FileOutputStream(result);
            outStream.write(data);

            return result;

        } finally {
            if (outStream != null) {
                outStream.close();
            }
        }

    }

    /**
     * 将字节数组（byte[]）变成输入流（InputStream）
     * 
     * @param data
     * @return
     */
    public static InputStream toInputStream(byte[] data) {
        if (data == null)
            return null;
        return new ByteArrayInputStream(data);
    }

    /**
     * 保存数据
     * 
     * @param json
     * @param name
     */
    public static synchronized void saveJsonToFile(String json, String name) {
        // Both JSON methods are synchronized on the class, so a read never overlaps a write made
        // through this class. Write failures are not reported to the caller.
        String path = FILE_DIR + name;

        FileOutputStream out = null;
        try {
            File file = makeDIRAndCreateFile(path);
            out = new FileOutputStream(file);
            out.write(json.getBytes());
            out.flush();

        } catch (IOException e) {

        } finally {
            try {
                if (out != null)
                    out.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Any existing file is deleted and recreated empty before writing, so old content never
     * survives a shorter write.
     */
    private static File makeDIRAndCreateFile(String path) throws IOException {
        // make dir
        File dir = new File(FILE_DIR);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // check and delete original file and create a new one
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
        file.createNewFile();

        return file;
    }

    /**
     * 读取数据
     * 
     * @param name
     * @return
     */
    public static synchronized String readJsonFromFile(String name) {
        // A missing file is created empty, so a first read returns "" rather than null. Null is
        // returned only when an IOException occurs.
        String path = FILE_DIR + name;
        ByteArrayBuffer bytBuffer = null;
        byte[] byt = null;
        File file = null;
        String json = null;
        FileInputStream in = null;
        try {
            file = new File(path);
            if (!file.exists()) {
                file.getParentFile().mkdirs();
                file.createNewFile();
            }
            in = new FileInputStream(file);
            bytBuffer = new ByteArrayBuffer(0);
            int readNum;
            byt = new byte[1024];

            while ((readNum = in.read(byt, 0, 1024)) != -1) {
                bytBuffer.append(byt, 0, readNum);
            }

            json = new String(bytBuffer.toByteArray(), "utf-8");

            in.close();
        } catch (IOException e) {
            LogUtils.e(e.toString(), e);

        } finally {

            try {
                if (in != null)
                    in.close();
            } catch (IOException e) {
                LogUtils.e(e.toString(), e);

            }
        }
        return json;
    }
}
