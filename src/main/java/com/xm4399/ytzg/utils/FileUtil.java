/*
 * File helpers for the local game folder: read a text file (null when it is missing), save text,
 * clear a folder, and move a file or a whole folder's content keeping relative paths.
 */
package com.xm4399.ytzg.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * 文件工具
 */
public class FileUtil {

    /**
     * 读取文本文件，文件不存在或读取失败时返回null
     */
    public static String readToString(File file) {
        // Null, a folder or a missing path gives null without trying to open anything.
        if (file == null || !file.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            return new String(readAll(in), StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 保存文本文件（自动创建上级目录）
     */
    public static boolean saveTextFile(File file, String text) {
        file.getParentFile().mkdirs();
        // FileOutputStream truncates an existing file, so the text fully replaces the old content.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 清空目录
     * @param alsoTheDir 是否同时删除目录本身
     */
    public static void clearDir(File dir, boolean alsoTheDir) {
        // listFiles returns null when dir is not a readable folder, in which case nothing is
        // removed.
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    // Subfolders are emptied depth-first before they are deleted, because
                    // File.delete fails on a folder that is not empty.
                    clearDir(child, true);
                } else {
                    // Delete results are ignored, so clearDir reports no outcome.
                    child.delete();
                }
            }
        }
        if (alsoTheDir) {
            dir.delete();
        }
    }

    /**
     * 移动文件，目标已存在时被替换
     */
    public static boolean moveFile(File from, File to) {
        to.getParentFile().mkdirs();
        // The result is whatever renameTo returns. Nothing is copied, so the move succeeds only if
        // the rename itself does.
        return from.renameTo(to);
    }

    /**
     * 把目录下的所有文件按相对路径移动到另一个目录
     * @param overwrite 目标文件已存在时是否替换
     */
    public static boolean moveFiles(File fromDir, File toDir, boolean overwrite) {
        // success starts true, so an empty or missing fromDir reports true.
        boolean success = true;
        File[] children = fromDir.listFiles();
        if (children != null) {
            for (File child : children) {
                File target = new File(toDir, child.getName());
                if (child.isDirectory()) {
                    // The non-short-circuiting &= still tries every remaining child after one
                    // fails. Emptied source subfolders are left in place.
                    success &= moveFiles(child, target, overwrite);
                } else if (overwrite || !target.exists()) {
                    success &= moveFile(child, target);
                }
            }
        }
        return success;
    }

    /**
     * Reads the stream to its end and holds the whole content in memory.
     */
    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out);
        return out.toByteArray();
    }

    /**
     * Neither stream is closed here; the callers' try-with-resources close them.
     */
    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }
}
