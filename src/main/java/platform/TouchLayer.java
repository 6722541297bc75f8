package platform;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import engine.MotionSource;

/**
 * Turns touches into drag steps: down gives kind 0, up or cancel kind 1, move kind 2, each with
 * x times scaleX. Touches arrive on the UI thread and are read on the GL thread.
 */
public class TouchLayer implements MotionSource {
	final float scaleX;
	final List<Step> pending = new ArrayList<Step>();

	/** Hosts call it with a null view; the view is never read. */
	public final View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int kind;
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				kind = 0;
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				kind = 1;
				break;
			case MotionEvent.ACTION_MOVE:
				kind = 2;
				break;
			default:
				return false;
			}
			synchronized (pending) {
				// A new drag drops the steps nobody read (the scene reads them only while
				// scrolling), so they neither pile up nor replay later.
				if (kind == 0) {
					pending.clear();
				}
				pending.add(new Step(kind, (int) (event.getX() * scaleX)));
			}
			return true;
		}
	};

	/** A step holds only x, so scaleY is not read. */
	public TouchLayer(Context context, View view, float scaleX, float scaleY) {
		this.scaleX = scaleX;
	}

	@Override
	public List<Step> getEvents() {
		synchronized (pending) {
			List<Step> events = new ArrayList<Step>(pending);
			pending.clear();
			return events;
		}
	}
}
