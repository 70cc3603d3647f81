/*
 * Wraps the map view made by SupportMapFragment in a FrameLayout that reports each touch event to
 * a listener before passing it on to the map. The listener fires for every event of a gesture,
 * down, moves and up alike, not once per touch.
 */
package pl.dorlevel.service.UI;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.SupportMapFragment;

/**
 * A map fragment that tells its listener whenever the map is touched, so that an enclosing scroll
 * view can let the map pan.
 */
public class WorkaroundMapFragment extends SupportMapFragment {

    /**
     * May stay null, in which case touches reach the map with no callback.
     */
    private OnTouchListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mapView = super.onCreateView(inflater, container, savedInstanceState);

        // The wrapper, not the map view, is returned, so it is the parent that sees each event
        // before the map does.
        TouchableWrapper wrapper = new TouchableWrapper(getActivity());
        wrapper.addView(mapView);

        return wrapper;
    }

    public void setListener(OnTouchListener listener) {
        this.listener = listener;
    }

    public interface OnTouchListener {
        void onTouch();
    }

    private class TouchableWrapper extends FrameLayout {

        TouchableWrapper(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            if (listener != null) {
                listener.onTouch();
            }
            // The event still reaches the map, so panning and zooming work as usual; the listener
            // only observes.
            return super.dispatchTouchEvent(event);
        }
    }

}
