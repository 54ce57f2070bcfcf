package app.transform;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.google.android.material.circularreveal.CircularRevealWidget;
import com.google.android.material.transformation.FabTransformationBehavior;

public class RevealEndListener extends AnimatorListenerAdapter {
    public final CircularRevealWidget target;
    public RevealEndListener(final FabTransformationBehavior target, final CircularRevealWidget view) {
        this.target = view;
    }

    @Override
    public void onAnimationEnd(final Animator animator) {
        // Only the view is kept. On animation end its reveal info's radius is raised to Float.MAX_VALUE
        // and set back.
        final CircularRevealWidget.RevealInfo revealInfo = target.getRevealInfo();
        revealInfo.radius = Float.MAX_VALUE;
        target.setRevealInfo(revealInfo);
    }
}
