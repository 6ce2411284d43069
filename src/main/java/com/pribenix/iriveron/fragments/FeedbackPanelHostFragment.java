/*
 * Hosts a feedback panel, telling each registered VisibilityListener when the fragment is shown or
 * hidden and handing the created view to an optional OnViewCreatedListener. Listeners get shown()
 * on resume and hidden() on pause, and all are dropped on destroy, so a listener must register
 * again after the fragment is rebuilt.
 */
package com.pribenix.iriveron.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.pribenix.iriveron.data.WorkoutTracker;

import java.util.ArrayList;
import java.util.List;

public class FeedbackPanelHostFragment extends Fragment {

    private List<VisibilityListener> listeners = new ArrayList<VisibilityListener>();

    private OnViewCreatedListener onViewCreatedListener;

    public interface OnViewCreatedListener {
        void onViewCreated(View v);
    }

    public interface VisibilityListener {
        void shown();

        void hidden();
    }

    public void setOnViewCreatedListener(OnViewCreatedListener l) {
        onViewCreatedListener = l;
    }

    /**
     * A listener already in the list is ignored, so each one gets a single shown() or hidden()
     * call per event.
     */
    public void register(VisibilityListener l) {
        if (!listeners.contains(l)) {
            listeners.add(l);
        }
    }

    public void unregister(VisibilityListener l) {
        listeners.remove(l);
    }

    protected WorkoutTracker tracker;

    public void setWorkoutTracker(WorkoutTracker w) {
        tracker = w;
    }

    @Override
    public void onPause() {
        // Listeners are told hidden() before super.onPause() runs.
        for (VisibilityListener l : listeners) {
            l.hidden();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        for (VisibilityListener l : listeners) {
            l.shown();
        }
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Clearing here releases the listeners with the fragment, so none is called after
        // destruction.
        listeners.clear();
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Only one OnViewCreatedListener is kept; setting another replaces it, and with none set
        // the view is just not passed on.
        if (onViewCreatedListener != null) {
            onViewCreatedListener.onViewCreated(view);
        }
    }

}
