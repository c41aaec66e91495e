/*
 * A short Toast, centered on screen, whose view is the inflated toast layout. setText fills its
 * text view and returns the toast so a show() call can be chained.
 */
package com.fenrotec.common;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrotec.R;

public class CustomToast extends Toast {
	public CustomToast(Context context) {
		super(context);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The context must be an Activity, because the root view is looked up in it and passed as
		// the parent for inflation.
		View layout = inflater.inflate(R.layout.layout_toast, (ViewGroup) ((Activity) context).findViewById(R.id.toast_layout_root));
		setDuration(Toast.LENGTH_SHORT);
		setGravity(Gravity.CENTER, 0, 0);
		setView(layout);
	}

	public CustomToast setText(String text) {
		((TextView) getView().findViewById(R.id.toast_text)).setText(text);
		return this;
	}
}
