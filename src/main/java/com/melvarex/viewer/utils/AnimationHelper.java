/*
 * Provides static helpers that move views on and off screen and start looping attention effects.
 * Entry animations make the view transparent and offset it by the parent's bottom or right edge,
 * then slide it back to its layout position while it fades in. Exit animations slide or fade the
 * view away and give the animator a HideViewTask, so the view is set GONE once the motion ends.
 * Looping effects use an ObjectAnimator or an AnimatorSet that reverses and repeats without end.
 * Every animation lasts 1000 ms and uses an accelerate-decelerate curve.
 */
package com.melvarex.viewer.utils;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import com.melvarex.viewer.model.Enrichment;
import com.melvarex.viewer.model.EnrichmentLifeCycle;

public class AnimationHelper {

    public AnimationHelper() {

    }

    /***** ANIMATIONS *****/

    public static void executeEntryAnimation(View parentView, View viewToAnimate, EnrichmentLifeCycle.EntryAnimationType entryAnimationType) {
        Interpolator accelerateDecelerateInterpolator = new AccelerateDecelerateInterpolator();
        // Every entry case starts from full transparency, so FADE_IN needs no offset and the
        // sliding cases fade in as they move.
        viewToAnimate.setAlpha(0f);

        switch (entryAnimationType) {
            case FROM_BOTTOM:
                // The parent's edges read zero before layout, so calling this too early leaves no
                // offset and only the fade plays; with a parent bottom of 1200 the view starts
                // 1200 px below its place.
                viewToAnimate.setTranslationY(parentView.getBottom());
                // The property animator starts by itself on the next frame, so no start call is
                // needed.
                viewToAnimate.animate().setInterpolator(accelerateDecelerateInterpolator).translationY(0).alpha(1).setDuration(1000);
                break;
            case FROM_TOP:
                viewToAnimate.setTranslationY(-parentView.getBottom());
                viewToAnimate.animate().setInterpolator(accelerateDecelerateInterpolator).translationY(0).alpha(1).setDuration(1000);
                break;
            case FROM_LEFT:
                viewToAnimate.setTranslationX(-parentView.getRight());
                viewToAnimate.animate().setInterpolator(accelerateDecelerateInterpolator).translationX(0).alpha(1).setDuration(1000);
                break;
            case FROM_RIGHT:
                viewToAnimate.setTranslationX(parentView.getRight());
                viewToAnimate.animate().setInterpolator(accelerateDecelerateInterpolator).translationX(0).alpha(1).setDuration(1000);
                break;
            case FADE_IN:
                viewToAnimate.animate().setInterpolator(accelerateDecelerateInterpolator).alpha(1).setDuration(1000);
                break;
        }
    }

    public static void executeExitAnimation(View parentView, View viewToAnimate, EnrichmentLifeCycle.ExitAnimationType exitAnimationType) {
        Interpolator accelerateDecelerateInterpolator = new AccelerateDecelerateInterpolator();

        // Every exit case uses this task as its end action, so the view stops taking space in the
        // layout once it has left.
        HideViewTask hideViewTask = new HideViewTask(viewToAnimate);
        switch (exitAnimationType) {
            case TO_BOTTOM:
                // Adding the view's own height takes it past the parent's edge: with a parent
                // bottom of 1200 and a height of 300 it ends 1500 px down. The end action runs
                // only if the animation is not cancelled.
                viewToAnimate.animate().setInterpolator(accelerateDecelerateInterpolator).translationY(parentView.getBottom() + viewToAnimate.getMeasuredHeight()).alpha(1).setDuration(1000).withEndAction(hideViewTask);
                break;
            case TO_TOP:
                viewToAnimate.animate().setInterpolator(accelerateDecelerateInterpolator).translationY(-viewToAnimate.getMeasuredHeight()).alpha(1).setDuration(1000).withEndAction(hideViewTask);
                break;
            case TO_LEFT:
                viewToAnimate.animate().setInterpolator(accelerateDecelerateInterpolator).translationX(-viewToAnimate.getMeasuredWidth()).alpha(1).setDuration(1000).withEndAction(hideViewTask);
                break;
            case TO_RIGHT:
                viewToAnimate.animate().setInterpolator(accelerateDecelerateInterpolator).translationX(parentView.getRight() + viewToAnimate.getMeasuredWidth()).alpha(1).setDuration(1000).withEndAction(hideViewTask);
                break;
            case FADE_OUT:
                viewToAnimate.animate().setInterpolator(accelerateDecelerateInterpolator).alpha(0).setDuration(1000).withEndAction(hideViewTask);
                break;
        }
    }

    /**
     use this function to start one of the animations declared in Enrichment.AnimationEffect on the given view
     */
    public static void startAnimationForViewWithEffect(View view, Enrichment.AnimationEffect animationEffect) {
        ObjectAnimator animation = null;
        // BUMP returns early because it builds its own AnimatorSet; ALPHA and ROTATE fall through
        // to the shared looping setup below.
        switch (animationEffect) {
            case BUMP:
                AnimationHelper.startBumpAnimationForView(view);
                return;
            case ALPHA:
                animation = ObjectAnimator.ofFloat(view, View.ALPHA, 0, 1);
                break;
            case ROTATE:
                // Swings the view between -15 and 15 degrees around its pivot.
                animation = ObjectAnimator.ofFloat(view, View.ROTATION, -15, 15);
                break;
        }
        // REVERSE with INFINITE repeats plays the range forward and then back without end, so the
        // effect runs until the animator is cancelled.
        animation.setRepeatMode(ObjectAnimator.REVERSE);
        animation.setRepeatCount(ObjectAnimator.INFINITE);
        animation.setDuration(1000);
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        animation.start();
    }


    private static void startBumpAnimationForView(View viewToBump) {
        // Given a single value, the animator runs from the view's current scale to 1.2, so a view
        // at 1.0 pulses between 1.0 and 1.2.
        ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(viewToBump, View.SCALE_X, 1.2f);
        scaleXAnimator.setRepeatMode(ObjectAnimator.REVERSE);
        scaleXAnimator.setRepeatCount(ObjectAnimator.INFINITE);

        ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(viewToBump, View.SCALE_Y, 1.2f);
        scaleYAnimator.setRepeatMode(ObjectAnimator.REVERSE);
        scaleYAnimator.setRepeatCount(ObjectAnimator.INFINITE);

        AnimatorSet mAnimatorSet = new AnimatorSet();
        mAnimatorSet.play(scaleXAnimator).with(scaleYAnimator);
        mAnimatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        // The set's duration and interpolator replace those of both scale animators, keeping X and
        // Y in step.
        mAnimatorSet.setDuration(1000);
        mAnimatorSet.start();
    }

    private static class HideViewTask implements Runnable {

        private final View animatedView;

        HideViewTask(View animatedView) {
            this.animatedView = animatedView;
        }

        @Override
        public void run() {
            animatedView.setVisibility(View.GONE);
        }
    }

}
