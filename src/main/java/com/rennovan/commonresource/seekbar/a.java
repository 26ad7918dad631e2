package com.rennovan.commonresource.seekbar;

/**
 * Config builder of a BubbleSeekBar (BubbleSeekBar.J()): the common options plus the float range
 * and the float-type switches. Nothing reaches the seek bar until a() is called.
 */
public class a extends BubbleParams {
    float min;
    float max;
    boolean floatType;
    boolean showProgressInFloat;

    a(BubbleSeekBar seekBar) {
        super(seekBar);
    }

    /**
     * Applies this config to the seek bar.
     */
    public void a() {
        apply();
    }

    /**
     * Progress moves in steps of 0.1 instead of whole numbers.
     */
    public a b() {
        this.floatType = true;
        return this;
    }

    public a d(float max) {
        this.max = max;
        return this;
    }

    public a e(float min) {
        this.min = min;
        return this;
    }

    /**
     * The value above the thumb is shown with one decimal.
     */
    public a f() {
        this.showProgressInFloat = true;
        return this;
    }
}
