package com.melvarex.views.widget;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A TouchDelegate that hands a touch to its delegates in turn, until one takes it, so that a view
 * can widen the touch area of several children.
 */
public class TouchDelegateComposite extends TouchDelegate {

    private final List<TouchDelegate> delegates = new ArrayList<>();

    public TouchDelegateComposite(View view) {
        super(new Rect(), view);
    }

    public void addDelegate(TouchDelegate delegate) {
        if (delegate != null) delegates.add(delegate);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        for (TouchDelegate delegate : delegates) {
            // A delegate moves the event to its view: give the next one the original location
            boolean handled = delegate.onTouchEvent(event);
            event.setLocation(x, y);
            if (handled) return true;
        }
        return false;
    }
}
