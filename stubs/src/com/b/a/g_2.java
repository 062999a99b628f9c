/*
 * Stand-in for the image loader (the code calls it by obfuscated names that the published library
 * doesn't have). It sets the image from the resource or local file it is given; remote images
 * are not fetched.
 */
package com.b.a;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

import java.io.File;

public class g_2 {
    private static g_2 instance;
    private final Context context;

    private g_2(Context context) {
        this.context = context;
    }

    /** get: the loader itself, for its caches. */
    public static synchronized g_2 a(Context context) {
        if (instance == null) {
            instance = new g_2(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }

    /** with: a request manager. */
    public static Request b(Context context) {
        return new Request();
    }

    /** clearMemory: nothing is kept in memory. */
    public void g() {
    }

    /** clearDiskCache: nothing is kept on disk. */
    public void h() {
    }

    public static class Request {
        private Object model;

        /** load(url or path) */
        public Request a(String url) {
            this.model = url;
            return this;
        }

        /** load(resource id) */
        public Request a(Integer resourceId) {
            this.model = resourceId;
            return this;
        }

        /** asGif */
        public Request h() {
            return this;
        }

        /** diskCacheStrategy */
        public Request a(com.b.a.d.b.b_2 strategy) {
            return this;
        }

        /** crossFade / dontAnimate */
        public Request c() {
            return this;
        }

        /** into */
        public void a(ImageView view) {
            if (view == null || model == null) {
                return;
            }
            if (model instanceof Integer) {
                view.setImageResource((Integer) model);
                return;
            }
            String url = (String) model;
            if (url.startsWith("file://") || url.startsWith("content://") || url.startsWith("android.resource://")) {
                view.setImageURI(Uri.parse(url));
            } else if (url.startsWith("/") && new File(url).exists()) {
                view.setImageURI(Uri.fromFile(new File(url)));
            }
        }
    }
}
