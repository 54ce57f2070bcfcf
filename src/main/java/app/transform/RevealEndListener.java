package app.transform;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.google.android.material.circularreveal.CircularRevealWidget;
import com.google.android.material.transformation.FabTransformationBehavior;

public class RevealEndListener extends AnimatorListenerAdapter {
    public final CircularRevealWidget widget;
    public RevealEndListener(final FabTransformationBehavior behavior, final CircularRevealWidget widget) {
        this.widget = widget;
    }

    @Override
    public void onAnimationEnd(final Animator animator) {
        // Only the widget is kept. On animation end its reveal info's radius is raised to Float.MAX_VALUE
        // and set back.
        final CircularRevealWidget.RevealInfo revealInfo = widget.getRevealInfo();
        revealInfo.radius = Float.MAX_VALUE;
        widget.setRevealInfo(revealInfo);
    }
}
