package app.transform;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.google.android.material.transformation.FabTransformationBehavior;

public class RevealEndListener extends AnimatorListenerAdapter {
    public final b.c.a.a.n.d target;
    public RevealEndListener(final FabTransformationBehavior target, final b.c.a.a.n.d view) {
        this.target = view;
    }

    @Override
    public void onAnimationEnd(final Animator animator) {
        // Only the view is kept. On animation end its reveal info's c is raised to Float.MAX_VALUE
        // and set back.
        final b.c.a.a.n.d.e revealInfo = target.getRevealInfo();
        revealInfo.c = Float.MAX_VALUE;
        target.setRevealInfo(revealInfo);
    }
}
