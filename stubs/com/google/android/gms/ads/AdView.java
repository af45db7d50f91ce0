// Stand-in for Google Mobile Ads' AdView: a plain View that loads nothing (no ad server here).
// It can be inflated from a layout; given an AdSize, it is as tall as that banner.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    private AdSize adSize;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdUnitId(String adUnitId) {
    }

    /**
     * This can be reset here; the real AdView throws IllegalStateException on a second call.
     */
    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, adSize == null ? heightMeasureSpec : MeasureSpec.makeMeasureSpec(
                Math.round(adSize.getHeight() * getResources().getDisplayMetrics().density), MeasureSpec.EXACTLY));
    }

    public void loadAd(AdRequest adRequest) {
    }

    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
    }
}
