package com.welderel.selrino.android.reader.state;

import android.graphics.Canvas;
import android.view.MotionEvent;

import com.welderel.selrino.android.reader.view.ReaderView;

/**
 * Interface description for the reader states.
 * 
 */
public interface IReaderState {

	/** Status ids */
	public static final int STATUS_PORTRAIT_INITIAL = 0;
	/**
	 * Portrait states are 0 to 7 and landscape states are 8 to 15. COUNT_OF_STATES must change
	 * whenever an id is added.
	 */
	public static final int STATUS_PORTRAIT_ANIMATION = 1;
	public static final int STATUS_PORTRAIT_DRAG = 2;
	public static final int STATUS_PORTRAIT_ZOOM = 3;
	public static final int STATUS_PORTRAIT_TO_TOUCH = 4;
	public static final int STATUS_PORTRAIT_FOLLOW_TOUCH = 5;
	public static final int STATUS_PORTRAIT_ROLLBACK = 6;
	public static final int STATUS_PORTRAIT_CONTEXT_MENU = 7;

	public static final int STATUS_LANDSCAPE_INITIAL = 8;
	public static final int STATUS_LANDSCAPE_ANIMATION = 9;
	public static final int STATUS_LANDSCAPE_TO_TOUCH = 10;
	public static final int STATUS_LANDSCAPE_FOLLOW_TOUCH = 11;
	public static final int STATUS_LANDSCAPE_ROLLBACK = 12;
	public static final int STATUS_LANDSCAPE_CONTEXT_MENU = 13;
	public static final int STATUS_LANDSCAPE_DRAG = 14;
	public static final int STATUS_LANDSCAPE_ZOOM = 15;

	/**
	 * Equals the number of ids, so ids can index an array of this size.
	 */
	public static final int COUNT_OF_STATES = 16;

	/** Updates the status of the state, without switching */
	public abstract void updateStatus();

	/**
	 * Switches to/from different states.
	 * 
	 * @param state
	 * The new state that we switch to.
	 */
	public abstract void switchState(int state);

	/**
	 * Initializing the current state.
	 */
	public abstract void init();

	/**
	 * Drawing of the pages in the active view.
	 * The implementation of the doDraw is different
	 * for the different states.
	 * 
	 * @param canvas
	 * representing the canvas.
	 */
	public abstract void doDraw(Canvas canvas);

	/**
	 * Handling of touch events.
	 * ( i.e touch down, touch up, touch move, multi touch events and long press.)
	 * 
	 * @param event
	 * representing the motion event.
	 * 
	 * @return
	 * true if the event was handled.
	 */
	public abstract boolean handleTouch(MotionEvent event);

	/**
	 * Creating a new state based on the parameter.
	 * 
	 * @param state
	 * representing the state id.
	 * 
	 * @param view
	 * representing the view.
	 */
	public abstract IReaderState getNewState(int state, ReaderView view);

	/**
	 * Setting the view of the current delegated state.
	 * 
	 * @param view
	 * representing the view.
	 */
	public abstract void setView(ReaderView view);

	/**
	 * Getting the view of the current delegated state.
	 * 
	 * @return
	 * view instance.
	 */
	public abstract ReaderView getView();
}
