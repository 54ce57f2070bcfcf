/*
 * Checks that when its animation ends, RevealEndListener sets the widget's reveal radius to
 * Float.MAX_VALUE and keeps the center.
 */
package app.transform;

import static org.junit.Assert.assertEquals;

import android.animation.ValueAnimator;

import com.google.android.material.circularreveal.CircularRevealFrameLayout;
import com.google.android.material.circularreveal.CircularRevealWidget.RevealInfo;
import com.google.android.material.transformation.FabTransformationSheetBehavior;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RevealEndListenerTest {
    @Test
    public void animationEndSetsTheRevealRadiusToMaximum() {
        List<RevealInfo> set = new ArrayList<>();
        // Records a copy of each RevealInfo the widget receives, so the list keeps the values as
        // they were at each call.
        CircularRevealFrameLayout widget = new CircularRevealFrameLayout(RuntimeEnvironment.getApplication()) {
            @Override
            public void setRevealInfo(RevealInfo revealInfo) {
                set.add(new RevealInfo(revealInfo));
                super.setRevealInfo(revealInfo);
            }
        };
        // This setup call is recorded too, which is why two entries are expected after the
        // listener runs.
        widget.setRevealInfo(new RevealInfo(10f, 20f, 5f));

        // A bare ValueAnimator is enough here. The kept center of 10 and 20 shows that the
        // listener takes the center from the widget's current reveal info.
        new RevealEndListener(new FabTransformationSheetBehavior(), widget).onAnimationEnd(new ValueAnimator());

        assertEquals(2, set.size());
        RevealInfo last = set.get(1);
        assertEquals(10f, last.centerX, 0f);
        assertEquals(20f, last.centerY, 0f);
        assertEquals(Float.MAX_VALUE, last.radius, 0f);
    }
}
