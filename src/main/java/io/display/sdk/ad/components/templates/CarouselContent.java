package io.display.sdk.ad.components.templates;

import android.content.Context;
import android.view.View;

/**
 * The ad's images in a horizontal scroll, with the app's details.
 */
public class CarouselContent extends AdContent {

    public CarouselContent(Context context, String layout, String orientation) {
        super(context, layout, orientation);
    }

    @Override
    protected View createMedia() {
        return createCarousel();
    }
}
