/*
 * Shows a slow-connection icon when a matching peer reports a slow link and hides it once 30
 * seconds pass with no further such message. Each accepted message re-arms a single delayed hide
 * task on a main-looper Handler, and clicking the icon opens an alert dialog built in the
 * constructor. SlowPeerHandlerQueue keeps one handler per peer id. Its handlers dispose themselves
 * when the hide task runs, and clear() disposes all of them and empties the map.
 */
package com.fenrotec.camera;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;

import com.fenrotec.R;
import com.fenrotec.api.model.ApplicationSessionMessage;

import java.util.HashMap;

public class SlowPeerHandler {
	/**
	 * Milliseconds. Each message handleSlowConnectionMessage accepts restarts this countdown.
	 */
	private static final int SLOWPEER_ICON_DELAY = 30000;
	
	/**
	 * Show the slow peer icon and hide it after 30 seconds without further messages.
	 * @param m - slow connection message
	 * @param peerId - expected remote peerId
	 */
	public void handleSlowConnectionMessage(ApplicationSessionMessage m, String peerId){
		String fromPeerId;
		// A capture_id argument takes precedence, and viewer_id is read only when capture_id is
		// absent.
		if(m.getArg("capture_id") != null){
			fromPeerId = (String)m.getArg("capture_id");
		}
		else{
			fromPeerId = (String)m.getArg("viewer_id");
		}
		
		// A null peerId accepts messages from any peer. Otherwise a missing or different sender id
		// drops the message before the icon changes.
		if(peerId != null && !peerId.equals(fromPeerId)){
			return;
		}

		//Show the icon
		mSlowPeerIcon.setVisibility(View.VISIBLE);
		
		//Create the dialog when clicked
        mSlowPeerIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.show();
			}
		});
		
		//Make sure 30 seconds is free from other messages before hiding icon
		mUiHandler.removeCallbacks(mTask);
		mUiHandler.postDelayed(mTask, SLOWPEER_ICON_DELAY);
	}

	/**
	 * Cancels any pending hide, hides the icon and dismisses the dialog. The queue's
	 * self-disposing handlers also reach this from their hide task.
	 */
	public void dispose() {
		mContext = null;
		
		mUiHandler.removeCallbacks(mTask);
		mSlowPeerIcon.setVisibility(View.GONE);
		
		alertDialog.dismiss();
	}

	public static class SlowPeerHandlerQueue {
		private HashMap<String, SlowPeerHandler> mMap = new HashMap<>();
		
		/**
		 * Add a self-disposing handler for the peer if none exists yet
		 */
		public void addPeerHandler(String peerId, Context context, View slowPeerIcon){
			// An existing handler is kept, so a repeat call for the same peer with another icon or
			// context has no effect.
			if (!mMap.containsKey(peerId)) {
				SlowPeerHandler peerHandler = new SlowPeerHandler(context, slowPeerIcon, true);
				mMap.put(peerId, peerHandler);
			}
		}		
		
		/**
		 * Return handler for peer
		 */
		public SlowPeerHandler getPeerHandler(String peerId){
			return mMap.get(peerId);
		}

		public void clear() {
			for(SlowPeerHandler peerHandler: mMap.values()){
				peerHandler.dispose();
			}

			mMap.clear();
		}
	}

	public SlowPeerHandler(Context context, View slowPeerIcon) {
		mUiHandler = new Handler(context.getMainLooper());
		mSlowPeerIcon = slowPeerIcon;
		mContext = context;

		mTask = new Runnable() {
			@Override
			public void run() {
				mSlowPeerIcon.setVisibility(View.GONE);

				// Only handlers built through the private constructor, as the queue builds them,
				// dispose themselves here.
				if (isSelfDestroyed) {
					dispose();
				}
			}
		};

		alertDialog = new AlertDialog.Builder(mContext).create();

		alertDialog.setTitle(mContext.getString(R.string.dialog_slow_message_title));
		alertDialog.setMessage(mContext.getString(R.string.dialog_slow_message_message));

		alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
	}

	private SlowPeerHandler(Context context, View slowPeerIcon, boolean isSelfDestroyed) {
		this(context, slowPeerIcon);

		this.isSelfDestroyed = isSelfDestroyed;
	}

	private boolean isSelfDestroyed;
	private Runnable mTask;
	private View mSlowPeerIcon;
	private Context mContext;
	private Handler mUiHandler;
	private AlertDialog alertDialog;
}
