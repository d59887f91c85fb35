/*
 * A lazily created singleton shows the topic image named by the local manifest in an ImageView and
 * caches the decoded drawable between calls. checkToUpdate re-reads the manifest each time, drops
 * the cache when the topic path changes, then refreshes the stored view or binds a new one. update
 * falls back to R.drawable.bg when there is no path, no file or no decoded image. dispose clears
 * the cache and the singleton.
 */
package com.xm4399.ytzg;

import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.widget.ImageView;

import com.xm4399.ytzg.utils.FileUtil;

import java.io.File;

/**
 * 话题
 */
public class TopicMgr {

    private static TopicMgr instance;       // 单例

    public static TopicMgr getInstance() {
        if (instance == null) {
            instance = new TopicMgr();
        }
        return instance;
    }

    private String fileURI;                 // 话题图片的资源路径
    private ImageView img;                  // 需要设置的图片
    private Drawable drawable;              // drawable缓存

    /**
     * 检查到需要更新
     *
     * @param imageView imageView
     */
    public void checkToUpdate(@Nullable ImageView imageView) {
        // 获取最新话题文件位置
        GameManifest manifest = new GameManifest(FileUtil.readToString(Config.localManifestFile));
        String fileURI = manifest.topic;
        // 是否和上次的话题相同，不同则不加载缓存
        if (drawable != null && fileURI != this.fileURI) {
            drawable = null;
        }
        this.fileURI = fileURI;

        // A null view refreshes the view bound earlier, if there is one.
        if (imageView == null) {
            update();
        } else {
            setImageView(imageView);
        }
    }

    /**
     * 设置话题的ImageView
     *
     * @param imageView ImageView
     */
    public void setImageView(ImageView imageView) {
        img = imageView;
        update();
    }

    private void update() {
        if (img != null) {
            if (drawable == null && fileURI != null) {
                // The path is resolved against LOCAL_BIN_DIR; a missing file leaves the cache
                // empty, shows the default background and is tried again on every update.
                File topicFile = new File(Config.LOCAL_BIN_DIR, fileURI);
                if (topicFile.exists()) {
                    drawable = Drawable.createFromPath(topicFile.getPath());
                }
            }
            if (drawable != null) {
                img.setImageDrawable(drawable);
            } else {
                img.setImageResource(R.drawable.bg);
            }
        }
    }

    public void dispose() {
        drawable = null;
        // The static reference is cleared only if it still points here, so disposing an old
        // instance cannot drop a newer one; the bound ImageView is kept.
        if (instance == this) {
            instance = null;
        }
    }

}
