/*
 * Turns touches on a RecyclerView into item click and long-press callbacks that carry adapter
 * positions. onInterceptTouchEvent records the RecyclerView and the child under each event, feeds
 * the event to a gesture detector, and returns false, so the list still scrolls and children still
 * get touches. The detector's handlers resolve the child to an adapter position and skip
 * NO_POSITION, for example an item whose layout is still pending.
 */
package com.melvarex.utils;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.view.GestureDetectorCompat;
import androidx.recyclerview.widget.RecyclerView;

public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {

	public interface OnRecycledItemClickListener {

		void onItemClick(View aView, int aPosition);

		void onItemLongClick(View aView, int aPosition);
	}

	private final OnRecycledItemClickListener mListener;
	private final GestureDetectorCompat mGestureDetector;
	/**
	 * Updated on every intercepted event, so at tap-up it holds the child under the up event.
	 */
	private View childView;
	private RecyclerView recyclerView;

	public RecyclerItemClickListener(Context context, OnRecycledItemClickListener listener) {
		mListener = listener;
		mGestureDetector = new GestureDetectorCompat(context, new GestureDetector.SimpleOnGestureListener() {

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				if (childView != null && mListener != null) {
					int position = recyclerView.getChildAdapterPosition(childView);
					if (position != RecyclerView.NO_POSITION) {
						mListener.onItemClick(childView, position);
					}
				}
				return super.onSingleTapUp(e);
			}

			@Override
			public void onLongPress(MotionEvent e) {
				// Looks up the child at the press point instead of reading the field; this local
				// hides the field.
				View childView = recyclerView.findChildViewUnder(e.getX(), e.getY());
				if (childView != null && mListener != null) {
					int position = recyclerView.getChildAdapterPosition(childView);
					if (position != RecyclerView.NO_POSITION) {
						mListener.onItemLongClick(childView, position);
					}
				}
				super.onLongPress(e);
			}
		});
	}

	@Override
	public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
		childView = view.findChildViewUnder(e.getX(), e.getY());
		recyclerView = view;
		mGestureDetector.onTouchEvent(e);
		// Observes only and never intercepts.
		return false;
	}

	@Override
	public void onTouchEvent(RecyclerView view, MotionEvent motionEvent) {

	}

	@Override
	public void onRequestDisallowInterceptTouchEvent(boolean b) {

	}

}
