/*
 * Wraps a non-cancelable AlertDialog built around an inflated connecting layout. It lets callers
 * set its message, show an optional cancel button, and show, hide or dismiss it. The view is
 * inflated once in the constructor and reused by every later call.
 */
package com.fenrotec.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrotec.R;

public class ConnectingDialog {
	private AlertDialog mAlertDialog;
	private View mRootView;
	private ImageView mCancelButton;

	public ConnectingDialog(Context context) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setCancelable(false);
		// The context must be an Activity, or this cast throws. The null parent inflates the
		// layout without a container.
		mRootView = ((Activity) context).getLayoutInflater().inflate(R.layout.layout_connecting_dialog, null, false);
		alertDialogBuilder.setView(mRootView);
		mCancelButton = (ImageView) mRootView.findViewById(R.id.connecting_dialog_cancel);
		mAlertDialog = alertDialogBuilder.create();
	}

	public void setText(String text){
		((TextView)mRootView.findViewById(R.id.connecting_dialog_text)).setText(text);
	}

	/**
	 * Nothing in this class hides the button again once this has made it visible.
	 */
	public void showCancelButton(View.OnClickListener l){
		mCancelButton.setVisibility(View.VISIBLE);
		mCancelButton.setOnClickListener(l);
	}

	public void show(){
		mAlertDialog.show();
	}

	/**
	 * Hiding keeps the dialog for a later show(), while dismiss() takes it down.
	 */
	public void hide(){
		mAlertDialog.hide();
	}

	public void dismiss() {
		mAlertDialog.dismiss();
	}

	public boolean isShowing() {
		return mAlertDialog.isShowing();
	}
}
