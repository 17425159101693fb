/*
 * Defers transition setup to the first draw pass of a root view. Once registered as a pre-draw
 * listener, it unregisters itself, adjusts up to three transitions' targets, restores transition
 * names to views from a map, and takes views back off one transition's exclusion list. All state
 * arrives through the constructor and is only read in onPreDraw.
 */
package unnamed;

import android.support.v4.app.ActivityCompat21;
import android.transition.Transition;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

final class SharedElementPreDrawListener implements ViewTreeObserver.OnPreDrawListener {
    private View rootView;
    private View firstTarget;
    private Transition firstTransition;
    private Map namedViews;
    private Transition secondTransition;
    private ArrayList secondTargets;
    private Transition thirdTransition;
    private ArrayList thirdTargets;
    private ArrayList excludedViews;
    private Transition excludedTransition;
    private ArrayList firstTargets;

    SharedElementPreDrawListener(View rootView, Transition firstTransition, View firstTarget, ArrayList firstTargets, Transition secondTransition, ArrayList secondTargets, Transition thirdTransition, ArrayList thirdTargets, Map namedViews, ArrayList excludedViews, Transition excludedTransition) {
        this.rootView = rootView;
        this.firstTransition = firstTransition;
        this.firstTarget = firstTarget;
        this.firstTargets = firstTargets;
        this.secondTransition = secondTransition;
        this.secondTargets = secondTargets;
        this.thirdTransition = thirdTransition;
        this.thirdTargets = thirdTargets;
        this.namedViews = namedViews;
        this.excludedViews = excludedViews;
        this.excludedTransition = excludedTransition;
    }

    @Override
    public final boolean onPreDraw() {
        // Removing itself first means the body runs on one pre-draw pass only. Left registered, it
        // would reapply names and targets on every frame.
        rootView.getViewTreeObserver().removeOnPreDrawListener(this);
        // Each of the three transitions may be null and is then skipped. namedViews, excludedViews
        // and excludedTransition are used without checks, so a null one would throw.
        if (this.firstTransition != null) {
            // firstTarget is dropped as an explicit target of firstTransition before firstTargets
            // is passed along with that transition.
            this.firstTransition.removeTarget(this.firstTarget);
            ActivityCompat21.a.a(this.firstTransition, this.firstTargets);
        }
        if (this.secondTransition != null) {
            ActivityCompat21.a.a(this.secondTransition, this.secondTargets);
        }
        if (this.thirdTransition != null) {
            ActivityCompat21.a.a(this.thirdTransition, this.thirdTargets);
        }
        // Each map value must be a View and each key a String, or the casts fail. Each view
        // receives its key as its transition name.
        for (Map.Entry entry : (Set<Map.Entry>) this.namedViews.entrySet()) {
            ((View) entry.getValue()).setTransitionName((String) entry.getKey());
        }
        int size = this.excludedViews.size();
        for (int i = 0; i < size; i++) {
            // Passing false to excludeTarget removes the view from the transition's exclusion list
            // rather than adding it.
            this.excludedTransition.excludeTarget((View) this.excludedViews.get(i), false);
        }
        // firstTarget is taken off the same exclusion list after the listed views.
        this.excludedTransition.excludeTarget(this.firstTarget, false);
        // Returning true lets the current draw pass go ahead.
        return true;
    }
}
