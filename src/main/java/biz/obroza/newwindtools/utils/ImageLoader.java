package biz.obroza.newwindtools.utils;

import android.support.v4.app.Fragment;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

/**
 * Image loading through Glide, tied to the fragment's lifecycle.
 */
public class ImageLoader {

    public static void load(Fragment fragment, String url, ImageView view) {
        Glide.with(fragment).load(url).into(view);
    }
}
