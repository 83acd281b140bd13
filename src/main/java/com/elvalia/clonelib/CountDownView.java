/*
 * Draws one line of text centred in the view and rotated by an angle that can animate toward a
 * target at 540 degrees per second, along the shorter way round. setText measures the text so it
 * can be centred horizontally. setDegree records a start angle, a start time and an end time, and
 * each onDraw derives the current angle from the elapsed time and redraws until the end time
 * passes. setDegreeInstant sets the end time equal to the start, so the next draw jumps straight
 * to the target.
 */
package com.elvalia.clonelib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AnimationUtils;

public class CountDownView extends View {

    private static final String TAG = "RotateImageView";

    private static final int ANIMATION_SPEED = 540; // degrees per second

    private int mCurrentDegree = 0;
    private int mStartDegree = 0;
    private int mTargetDegree = 0;

    private boolean mClockwise = false;

    private long mAnimationStartTime = 0;
    private long mAnimationEndTime = 0;

    int screenWidth = 0, screenHeight = 0;

    /**
     * Half the measured text width, subtracted from the centre x so the text is centred
     * horizontally.
     */
    float halfSizeOfText = 90;
    String drawText = "";

    Paint textPaint;

    public CountDownView(Context context, final int screenWidth, final int screenHeight) {
        super(context);

        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setDither(true);
        textPaint.setColor(Color.WHITE);
        // 34 dp converted to pixels for the current screen density.
        int pixelSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 34, getResources().getDisplayMetrics());
        textPaint.setTextSize(pixelSize);

    }

    void setText(final String txt) {
        drawText = txt;
        setHalfSizeOfText(txt);
        // postInvalidate can be called from a non-UI thread, unlike invalidate.
        postInvalidate();
    }

    void setHalfSizeOfText(final String txt) {
        float txtLen = textPaint.measureText(txt);
        halfSizeOfText = txtLen / 2.0f;
    }

    @Override
    public void onDraw(final Canvas canvas) {

        if (mCurrentDegree != mTargetDegree) {
            long time = AnimationUtils.currentAnimationTimeMillis();
            if (time < mAnimationEndTime) {
                // E.g. start 0, clockwise, 100 ms elapsed: 0 + 100*540/1000 = 54 degrees.
                int deltaTime = (int) (time - mAnimationStartTime);
                int degree = mStartDegree + (mClockwise ? deltaTime : -deltaTime)
                        * ANIMATION_SPEED / 1000;
                // Wraps into 0..359, e.g. -30 becomes -30 + 360 = 330.
                degree = degree >= 0 ? degree % 360 : degree % 360 + 360;
                mCurrentDegree = degree;
                invalidate();
            } else {
                // Once time has passed the end, snap exactly to the target so integer rounding
                // cannot leave a gap.
                mCurrentDegree = mTargetDegree;
            }
        }

        int left = getPaddingLeft();
        int top = getPaddingTop();
        int right = getPaddingRight();
        int bottom = getPaddingBottom();
        int width = getWidth() - left - right;
        int height = getHeight() - top - bottom;

        int saveCount = canvas.getSaveCount();

        // Draw the rotated drawable on the center of the visible area
        canvas.translate(left + width / 2, top + height / 2);
        // Negative angle so that a positive degree turns the text counter-clockwise on screen.
        canvas.rotate(-mCurrentDegree);
        canvas.translate(-getWidth() / 2, -getHeight() / 2);

        // The y value is the text baseline, so the glyphs sit above the vertical centre line.
        canvas.drawText(drawText, getWidth() / 2 - halfSizeOfText, getHeight() / 2, textPaint);
        // Undoes both translations and the rotation so that later drawing is unaffected.
        canvas.restoreToCount(saveCount);
    }

    public void setDegree(int degree) {

        // E.g. 450 becomes 90 and -90 becomes 270.
        degree = degree >= 0 ? degree % 360 : degree % 360 + 360;

        if (degree != mTargetDegree) {
            mTargetDegree = degree;
            mStartDegree = mCurrentDegree;
            mAnimationStartTime = AnimationUtils.currentAnimationTimeMillis();
            // E.g. current 350, target 10: diff -340, then 20, so clockwise. Current 10, target
            // 350: diff 340, then -20, so counter-clockwise.
            int diff = mTargetDegree - mCurrentDegree;
            diff = diff >= 0 ? diff : 360 + diff; // make it in range [0, 360)
            // Make it in range [-179, 180]. That's the shorted distance between the
            // two angles
            diff = diff > 180 ? diff - 360 : diff;
            mClockwise = diff >= 0;
            mAnimationEndTime = mAnimationStartTime
                    + Math.abs(diff) * 1000 / ANIMATION_SPEED;
            invalidate();
        }
    }

    public void setDegreeInstant(int degree) {

        degree = degree >= 0 ? degree % 360 : degree % 360 + 360;

        if (degree != mTargetDegree) {
            mTargetDegree = degree;
            mStartDegree = mCurrentDegree;
            mAnimationStartTime = AnimationUtils.currentAnimationTimeMillis();
            int diff = mTargetDegree - mCurrentDegree;
            diff = diff >= 0 ? diff : 360 + diff; // make it in range [0, 360)
            // Make it in range [-179, 180]. That's the shorted distance between the
            // two angles
            diff = diff > 180 ? diff - 360 : diff;
            mClockwise = diff >= 0;
            // Zero duration: the next onDraw finds time past the end and sets the target at once.
            mAnimationEndTime = mAnimationStartTime;
            invalidate();
        }
    }
}
