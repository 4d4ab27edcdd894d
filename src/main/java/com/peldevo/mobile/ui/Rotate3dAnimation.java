/*
 * Builds a matrix for each frame with a Camera. It interpolates the angle, moves along Z and
 * rotates about Y, then shifts the result so the turn is centred on (centerX, centerY). The Camera
 * is created in initialize and reused for every frame.
 */
package com.peldevo.mobile.ui;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns a view about the vertical (Y) axis through (centerX, centerY), from fromDegrees to
 * toDegrees. While turning, the view is also pushed away by up to depthZ along the Z axis: with
 * reverse true it moves away as the animation runs (0 at the start, depthZ at the end), otherwise
 * it comes back (depthZ at the start, 0 at the end).
 */
public class Rotate3dAnimation extends Animation {
    private final float mFromDegrees;
    private final float mToDegrees;
    private final float mCenterX;
    private final float mCenterY;
    private final float mDepthZ;
    private final boolean mReverse;
    private Camera mCamera;

    public Rotate3dAnimation(float fromDegrees, float toDegrees,
            float centerX, float centerY, float depthZ, boolean reverse) {
        mFromDegrees = fromDegrees;
        mToDegrees = toDegrees;
        mCenterX = centerX;
        mCenterY = centerY;
        mDepthZ = depthZ;
        mReverse = reverse;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        mCamera = new Camera();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        if (mCamera == null) {
            // applyTransformation may be reached without initialize, for example when driven
            // directly.
            mCamera = new Camera();
        }
        // The angle is linear in interpolatedTime: turning from 0 to 90 degrees gives 45 at time
        // 0.5.
        final float degrees = mFromDegrees + ((mToDegrees - mFromDegrees) * interpolatedTime);
        final Camera camera = mCamera;
        final Matrix matrix = t.getMatrix();

        // save and restore bracket each frame, so translations and rotations do not pile up from
        // one frame to the next.
        camera.save();
        if (mReverse) {
            camera.translate(0.0f, 0.0f, mDepthZ * interpolatedTime);
        } else {
            // With depthZ 310 and reverse false, time 0.25 gives a Z of 232.5.
            camera.translate(0.0f, 0.0f, mDepthZ * (1.0f - interpolatedTime));
        }
        camera.rotateY(degrees);
        camera.getMatrix(matrix);
        camera.restore();

        // Rotate about the given centre instead of the view's top-left corner.
        matrix.preTranslate(-mCenterX, -mCenterY);
        // preTranslate applies before the camera transform and postTranslate after it; swapping
        // the two would not centre the turn.
        matrix.postTranslate(mCenterX, mCenterY);
    }
}
