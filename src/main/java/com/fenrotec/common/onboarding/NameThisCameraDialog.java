/*
 * Dialog fragment for naming this device's camera. It inflates a layout with a name field and
 * Cancel and OK buttons, and opens the soft keyboard on show. OK rejects a blank name with a
 * prompt. Otherwise it sends a Camera carrying the name and this device's ANDROID_ID through
 * CameraHandler.postCamera. On success, it stores the returned camera id in default shared
 * preferences, posts a CameraSetupEvent on the Bus, and dismisses. On failure, it shows an alert
 * and stays open so the user can retry.
 */
package com.fenrotec.common.onboarding;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.fenrotec.R;
import com.fenrotec.api.model.Camera;
import com.fenrotec.api.model.response.CameraResult;
import com.fenrotec.camera.CameraHandler;
import com.fenrotec.camera.event.CameraSetupEvent;
import com.fenrotec.common.Config;
import com.fenrotec.common.base.BaseDialogFragment;
import com.squareup.otto.Bus;

import javax.inject.Inject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class NameThisCameraDialog extends BaseDialogFragment
{
	/**
	 * Both fields are filled by the injection adapter, which must run before onCreateDialog is
	 * called.
	 */
	@Inject CameraHandler cameraHandler;
	@Inject	Bus bus;

	@Override
	public Dialog onCreateDialog( final Bundle savedInstanceState )
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );

		// Get the layout inflater
		LayoutInflater inflater = getActivity().getLayoutInflater();
		// No parent is given because AlertDialog.Builder.setView hosts the view.
		View view = inflater.inflate( R.layout.dialog_name_this_camera, null );
		builder.setView( view );
				
		final EditText nameEditText = (EditText) view.findViewById( R.id.dialog_name_this_camera_text );
		
		View cancelButton = view.findViewById( R.id.dialog_name_this_camera_cancel_button );
		cancelButton.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Cancel
				NameThisCameraDialog.this.dismiss();
			}
		});
		
		View okButton = view.findViewById( R.id.dialog_name_this_camera_ok_button );		
		okButton.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( final View v )
			{
				final String cameraName = nameEditText.getText().toString();
				// Whitespace-only input is treated as empty. For example, "   " trims to length 0
				// and leads to the prompt below, not a request.
				if( cameraName != null && cameraName.trim().length() != 0 )
				{
					Camera camera = new Camera( cameraName, true, false );
					
					// Register camera device id to camera
					final String android_id = Settings.Secure.getString( getActivity().getContentResolver(), Settings.Secure.ANDROID_ID );
					// The device id links the new camera to this phone.
					camera.setDeviceId( android_id );
					
					// The request runs asynchronously, and the callback's results arrive later.
					// The callbacks use v.getContext() for their alerts and preferences.
					cameraHandler.postCamera( camera, new Callback<CameraResult>()
					{
						@Override
						public void failure(RetrofitError retrofitError)
						{
							// Retrofit gives no Response when no HTTP reply arrived, such as on a
							// network failure. That case gets the generic message.
							Response response = retrofitError.getResponse();
							if (response!=null) {
								AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(v.getContext());
								// Shows the HTTP reason and status, for example "Not Found 404".
								dlgAlert.setMessage(response.getReason() + " " + response.getStatus() );
								dlgAlert.setTitle("Unable to add camera");
								dlgAlert.setPositiveButton("OK", null);
								dlgAlert.setCancelable(true);
								dlgAlert.create().show();
							} else {
								AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(v.getContext());
								dlgAlert.setMessage("Unknown error");
								dlgAlert.setTitle("Unable to add camera");
								dlgAlert.setPositiveButton("OK", null);
								dlgAlert.setCancelable(true);
								dlgAlert.create().show();	
							}
						}

						@Override
						public void success(CameraResult cameraResult, Response response)
						{
							Camera camera = cameraResult.getCamera();

                            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(v.getContext());
                            // The id is saved with commit, which writes synchronously before the
                            // event is posted, so subscribers can read the id.
                            sharedPref.edit().putString(Config.SH_PREF_PERSONAL_CAMERA_ID, camera.getId()).commit();
                            bus.post( new CameraSetupEvent(camera) );
                            // The dialog is dismissed only on success.
                            NameThisCameraDialog.this.dismiss();
						}
					});
				}
				else
				{
					// The prompt leaves the naming dialog open so the user can type a name.
					AlertDialog.Builder builder1 = new AlertDialog.Builder( getActivity() );
					builder1.setTitle( "Perch" );
					builder1.setMessage( "Please enter a camera name" );
					builder1.setCancelable( true );
					builder1.setNeutralButton( android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick( DialogInterface dialog, int id )
						{
							dialog.cancel();
						}
					} );
					AlertDialog alert11 = builder1.create();
					alert11.show();
				}
			}
		} );

		AlertDialog dialog = builder.create();
		// Requests a visible soft keyboard so the name can be typed at once.
		dialog.getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE );
		return dialog;
	}
}
