/*
 * Shows the user's cameras as a vertical list of rows and runs a live video viewer in each row
 * whose camera is broadcasting. Loading goes reloadCameras → cameraHandler.userCameras →
 * CameraListLoader, which marks this phone's own camera, removes it from the list, sorts the rest
 * off the UI thread, then rebuilds mCamerasListLayout and starts viewers. Rows are found again by
 * their camera-id tag, so most lookups walk mCamerasArray and search the layout. loadingCameras
 * stops overlapping loads, and hasFocus, cleared while the detail screen is up, decides whether
 * lifecycle callbacks and push messages reload, pause or tear down the list.
 */
package com.fenrotec.camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenrotec.R;
import com.fenrotec.api.events.AuthenticationExceptionEvent;
import com.fenrotec.api.handler.AccountHandler;
import com.fenrotec.api.model.ApplicationSessionMessage;
import com.fenrotec.api.model.Camera;
import com.fenrotec.api.model.CameraState;
import com.fenrotec.api.model.response.CameraListResult;
import com.fenrotec.api.model.response.CameraResult;
import com.fenrotec.camera.event.CamaraDetailFragmentDisplayed;
import com.fenrotec.camera.event.CamaraListAddCameraClicked;
import com.fenrotec.camera.event.CamaraListSettingsClicked;
import com.fenrotec.camera.event.CameraStartRecordingRequest;
import com.fenrotec.common.MainActivity;
import com.fenrotec.common.base.BaseFragment;
import com.fenrotec.common.utils.BlackWhiteTransformation;
import com.fenrotec.common.utils.Util;
import com.fenrotec.dev.views.ViewerView;
import com.fenrotec.dev.webrtc.view.VideoStreamViewDrawFrame;
import com.fenrotec.dev.webrtc.view.Viewer;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Cache;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.inject.Inject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Each ViewerView this fragment sets up reports back through the listener methods
 * onViewerConnected and onViewerError.
 */
public class CameraListFragment extends BaseFragment implements ViewerView.ViewerViewListener {
	private static final String TAG = CameraListFragment.class.getCanonicalName();
	/**
	 * Result code that, with request code 1, triggers a full reload in onActivityResult instead of
	 * an in-place update of one camera.
	 */
	public static final int RESULT_VIEW_DETAIL_RELOAD = 100;
	/**
	 * Package-visible so the generated inject adapter can assign it directly; null until injection
	 * has run.
	 */
	@Inject CameraHandler cameraHandler;

	@Inject AccountHandler accountHandler;
	@Inject Bus bus;
	
	private LinearLayout mCamerasListLayout = null;
	/**
	 * Sorted cameras from the last completed load, without this phone's own camera. Null until the
	 * first load finishes; clearCameras empties it in place.
	 */
	ArrayList<Camera> mCamerasArray;
	/**
	 * Read from the hide_inactive preference in onActivityCreated; when true, rows of
	 * non-broadcasting cameras hide their live-view slot.
	 */
	private boolean hideInactive = false;
	// avoid double load
	boolean loadingCameras = false;
	private SwipeRefreshLayout mSwipeRefresh;
	private HideNoConnectionDelayed mHideNoConnectionTask;
	/**
	 * Milliseconds the no-connection banner stays up before HideNoConnectionDelayed hides it.
	 */
	public static final int NO_CONNECTION_DELAY = 7000;
	/**
	 * Camera to open in the detail screen after the first list load; set from the camera_id
	 * argument and cleared once shown.
	 */
	private String init_camera_id;
	/**
	 * Static, so all instances share one Picasso; built lazily by getSharedPicassoInstance and
	 * shut down and nulled in onDestroy.
	 */
	private static Picasso picassoInstance = null;
	/**
	 * Kept after the first load failure, so later failures update and re-show the same dialog
	 * object instead of building another.
	 */
	private AlertDialog alertDialog;
	private SlowPeerHandler.SlowPeerHandlerQueue slowPeerHandlerQueue;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_camera_list, container, false);
		mCamerasListLayout = (LinearLayout) view.findViewById(R.id.CamerasList);
		mSwipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.cameras_pull_refresh_layout);
		mSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				Log.d(TAG, "onRefresh");

				// When offline, the pull spinner is stopped right away and the banner is shown; no
				// request is made.
				if (!Util.isNetworkOnline(getActivity())) {
					mSwipeRefresh.setRefreshing(false);
					showNoConnectionToast();
				} else
				{
					// A pull while a load is running is only logged; the running load's callback
					// stops the spinner.
					if (!loadingCameras)
					{
						clearCameras(true);
					} else
					{
						Log.d(TAG, "loading already");
					}
				}
			}
		});
		// One runnable instance is kept so hideNoConnectionToast can cancel a pending hide with
		// removeCallbacks.
		mHideNoConnectionTask = new HideNoConnectionDelayed();
		View retryToConnectButton = view.findViewById(R.id.cameras_list_retry);
		retryToConnectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideNoConnectionToast();
				reloadCameras();
			}
		});
		slowPeerHandlerQueue = new SlowPeerHandler.SlowPeerHandlerQueue();
		// getArguments is read without a null check, so this fragment must be created with an
		// arguments bundle.
		init_camera_id = getArguments().getString("camera_id");
		Log.d(TAG, "show_camera_id" + init_camera_id);
		return view;
	}
	
	/**
	 * Stops every viewer first, while mCamerasArray still holds the cameras to iterate, then
	 * empties the rows and the list. With reload true it shows the spinner and fetches again, but
	 * only while the activity is alive and the view exists.
	 */
	public void clearCameras(boolean reload) {
		Log.d(TAG, "clearCameras reload = " + reload);
		stopAllViewers();
		if (mCamerasListLayout != null) {
			mCamerasListLayout.removeAllViews();
		}
		if (mCamerasArray != null) {
			mCamerasArray.clear();
		}
        if (getActivity() != null && !getActivity().isFinishing() && getView() != null && reload) {
            ((ProgressBar) getView().findViewById(R.id.CameraListLoading)).setVisibility(View.VISIBLE);
            this.reloadCameras();
        }
	}

	/**
	 * Returns at once if a load is in flight. Otherwise it asks the account handler for the
	 * application session, sets loadingCameras and requests the camera list. loadingCameras is
	 * cleared only in the two callbacks below.
	 */
	public void reloadCameras() {
		Log.d(TAG, "reload cameras");
		if (loadingCameras) {
			Log.d(TAG, "reload cameras - already loading");
			return;

		}
		// Before injection cameraHandler is null; the call then does nothing and loadingCameras
		// stays false.
		if (cameraHandler != null) {
            accountHandler.getApplicationSession();
			loadingCameras = true;
			cameraHandler.userCameras(new Callback<CameraListResult>() {

				@Override
				public void failure(RetrofitError error) {
					Log.d(TAG, " userCameras " + error.getLocalizedMessage());
                    if (getActivity() != null && !getActivity().isFinishing())
                    {
                        if (getView() != null) {
                            ((ProgressBar) getView().findViewById(R.id.CameraListLoading)).setVisibility(View.GONE);
                        }
                        loadingCameras = false;
                        mSwipeRefresh.setRefreshing(false);
                        if (!Util.isNetworkOnline(mContext)) {
                            showNoConnectionToast();
                        }
						// A 401 response is posted to the bus as an authentication event instead
						// of a dialog. Any other failure, including errors with no HTTP response
						// at all, shows the dialog.
						if (error.getResponse() != null && error.getResponse().getStatus() == 401) {
							bus.post(new AuthenticationExceptionEvent());
						} else
						{
							if (alertDialog == null) {
								alertDialog = new AlertDialog.Builder(getActivity()).create();
							}
							alertDialog.setTitle("Cameras Failed to Load");
							alertDialog.setMessage(error.getLocalizedMessage());
							alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
							alertDialog.show();
						}
					}
				}

				@Override
				public void success(//
									CameraListResult result, Response response) {
					Log.d(TAG, "onCameraListSuccess");
					// Cleared before the activity check so a load that finishes after the view is
					// gone does not block later reloads.
					loadingCameras = false;
					// As in failure, no UI is touched once the activity or view is gone.
					if (getActivity() == null || getActivity().isFinishing() || getView() == null) {
						return;
					}
					// The raw server list goes to CameraListLoader, which sorts it off the UI
					// thread and builds the rows afterwards.
					new CameraListLoader().execute(result.getCameras());
					String cameraAlreadySetup = getCameraAlreadySetup();
					// When MainActivity holds this phone's camera id, the server is asked to
					// attach that camera; the outcome is only logged.
					if (cameraAlreadySetup != null) {
						cameraHandler.postCameraAttach(cameraAlreadySetup, new Callback<CameraResult>() {
							@Override
							public void failure(RetrofitError retrofitError) {
								Log.d(TAG, "userCameras postCameraAttach failure");
							}

							@Override
							public void success(CameraResult cameraResult, Response response) {
								Log.d(TAG, "userCameras postCameraAttach success");

							}
						});
					}
				}

			});

			// Runs as soon as the request is issued, not when it completes.
			slowPeerHandlerQueue.clear();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Must be read before reloadCameras, because createListItemView uses it when the rows are
		// built.
		this.hideInactive = sharedPrefs.getBoolean("hide_inactive", false);
		reloadCameras();
        
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// After camera setup the returned camera is swapped in. Viewers are restarted only if a
		// list has already loaded.
		if (requestCode == MainActivity.CAMERA_SETUP_REQUEST)
		{
			// Swaps in the returned camera, then starts viewers for broadcasting cameras once the
			// list has loaded.
			updateCameraSettings(data);
			if (mCamerasArray != null) startAllViewers();
		} else if (requestCode == 1) {
			// RESULT_VIEW_DETAIL_RELOAD empties the rows and fetches again; RESULT_OK only patches
			// the returned camera into place.
			if (resultCode == RESULT_VIEW_DETAIL_RELOAD)
			{
				this.mCamerasListLayout.removeAllViews();
				this.reloadCameras();
                ((ProgressBar) getView().findViewById(R.id.CameraListLoading)).setVisibility(View.VISIBLE);
			}
			else if (resultCode == Activity.RESULT_OK) {
				updateCameraSettings(data);
			}
		}
	}

	/**
	 * Builds the footer row whose button posts CamaraListSettingsClicked. The offsets of the
	 * highlight inside the cameras_list_go_settings string are used to color that span of the
	 * button's own text. Example: a highlight found at index 10 with length 8 colors characters 10
	 * to 17.
	 */
	private View createGoToSettingsView()
	{
		LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = vi.inflate(R.layout.camera_list_settings, mCamerasListLayout, false);
		final Button camera_setup_this_can_be_changed_button = (Button) view.findViewById(R.id.camera_setup_this_can_be_changed_button);
		camera_setup_this_can_be_changed_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				bus.post(new CamaraListSettingsClicked());
			}
		});
		String settingsText = getString(R.string.cameras_list_go_settings);
		String settingsTextHighlight = getString(R.string.cameras_list_go_settings_highlight);
		int settingsTextPosition = settingsText.indexOf(settingsTextHighlight);

		SpannableString s = new SpannableString(camera_setup_this_can_be_changed_button.getText());
		s.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.activity_button_text)), settingsTextPosition,settingsTextPosition+settingsTextHighlight.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		camera_setup_this_can_be_changed_button.setText(s);

		return view;
	}

	/**
	 * The title row's separator line is shown only when the caller passes true, which
	 * onPostExecute does when at least one other camera is listed.
	 */
	private View createCamerasTitleView(boolean showTitleLine)
	{
		LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = vi.inflate(R.layout.camera_list_title, mCamerasListLayout, false);
		View cameraListTitleLine =  view.findViewById(R.id.cameraListTitleLine);
		if (showTitleLine){
			cameraListTitleLine.setVisibility(View.VISIBLE);
		} else
		{
			cameraListTitleLine.setVisibility(View.GONE);
		}
		return view;
	}

	/**
	 * Row for this phone's own camera. It gets no tag, so lookups by camera id never reach it. The
	 * text is the name plus " camera", then the device name on a second line; only the name is
	 * bold and colored. Example: for the name Den the spans cover characters 0 to 3.
	 */
	private View createCameraCurrent(Camera camera)
	{
		LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = vi.inflate(R.layout.camera_list_current_camera, mCamerasListLayout, false);
		final TextView cameraName = (TextView) view.findViewById(R.id.CameraName);
		String camera_name =  camera.getName();

		SpannableString s = new SpannableString(camera_name+" camera\n"+ camera.getDeviceFriendlyName());

		s.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.activity_button_text)), 0, camera_name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		s.setSpan(new StyleSpan(Typeface.BOLD), 0, camera_name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


		cameraName.setText(s);
		final ImageView cameraImage = ((ImageView) view.findViewById(R.id.CameraThumbnail));
		cameraName.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Each handler clears both listeners and every row listener before posting, so
				// further taps post nothing until restoreOnClickListeners runs in onResume.
				cameraName.setOnClickListener(null);
				cameraImage.setOnClickListener(null);
				Log.d(TAG, "Camera Add Button Clicked");
				removeOnClickListeners();
				bus.post(new CamaraListAddCameraClicked());
			}
		});
		cameraImage.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				cameraImage.setOnClickListener(null);
				cameraName.setOnClickListener(null);
				Log.d(TAG, "Camera Add Button Clicked");
				removeOnClickListeners();
				bus.post(new CamaraListAddCameraClicked());
			}
		});
		return view;
	}
	
	/**
	 * Install-prompt row, used when nothing is listed and for cameras flagged as install prompts.
	 * The setup button is hidden once MainActivity records a camera for this phone. The send
	 * button always shares a plain-text invitation through an ACTION_SEND intent.
	 */
	private View createInstallView() {
		LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = vi.inflate(R.layout.camera_list_install, mCamerasListLayout, false);

		Button camera_setup_install_button = (Button) view.findViewById(R.id.camera_setup);
		String camera_setup_already_setup_for = getCameraAlreadySetup();
		if (camera_setup_already_setup_for != null)
		{
			camera_setup_install_button.setVisibility(View.GONE);
		}else {
			camera_setup_install_button.setVisibility(View.VISIBLE);
			camera_setup_install_button.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					Log.d(TAG, "Camera Add Button Clicked");
					removeOnClickListeners();
					bus.post(new CamaraListAddCameraClicked());
				}
			});
		}

		Button send_button = (Button) view.findViewById(R.id.camera_setup_send);
		send_button.setVisibility(View.VISIBLE);
		send_button.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.putExtra(Intent.EXTRA_TEXT, "Visit https://play.google.com/apps/testing/com.fenrotec to install Perch");
				sendIntent.setType("text/plain");
				startActivity(sendIntent);
			}
		});

		return view;
	}

	/**
	 * Looks up the tapped camera by id; with duplicate ids the last match wins. Install prompts
	 * and this phone's camera open nothing. The detail fragment is added only while the back stack
	 * holds fewer than two entries, so a tap made when two or more exist is ignored.
	 */
	private void showCameraDetail(String camera_id)
	{
		Camera cameraClicked = null;
		for (Camera camera : mCamerasArray)
		{
			if (camera.getId().equals(camera_id)) {
				cameraClicked = camera;
			}
		}
		if (cameraClicked == null) {
			Log.d(TAG, "camera_id "+camera_id+" not found in list");
			return;
		}
		Log.d(TAG, "showCameraDetail camera_id "+camera_id+" found");
		if (!cameraClicked.isInstallPrompt() && !cameraClicked.isThisCamera() ) {
			removeOnClickListeners();
            FragmentManager frgManager = getFragmentManager();
			if (frgManager.getBackStackEntryCount() < 2)
			{
				trackViewEvent(CameraDetailFragment.class.getCanonicalName());
				this.toggleFullscreen(true);
				// Unlocks the screen orientation for the detail screen.
				this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				// Switch fragments.
                FragmentTransaction transaction = frgManager.beginTransaction();
                CameraDetailFragment fragment = new CameraDetailFragment();
				Bundle bundle = new Bundle();
                bundle.putParcelable("camera", cameraClicked);
                fragment.setArguments(bundle);
				transaction.setCustomAnimations(R.anim.slide_up, //
						R.anim.slide_down, //
						R.anim.slide_up, //
						R.anim.slide_down//
				);
                // add, not replace, so this fragment's rows stay alive underneath the detail
                // screen while their viewers are paused.
                transaction.add(R.id.frame_container, fragment);
				transaction.addToBackStack(null);
				transaction.commit();

				// Mark broadcasting viewers that are not rendering yet to be restarted on resume
				for (Camera camera : mCamerasArray) {

					// resumeAllViewers checks this flag: if any viewer is marked, it reloads the
					// whole list instead of resuming.
					if (camera.isCameraBroadcasting()) {
						ViewerView viewer = getViewerViewByCameraId(camera.getId());
						if (viewer != null) {
							if (viewer.getStatus() != Viewer.Status.RENDERING) {
								viewer.setRestartOnResume(true);
							} else
							{
								viewer.setRestartOnResume(false);
							}
						}
					}

				}
			}
		}
	}
	
	/**
	 * Created once, by the first row built, and shared by every camera row. It reads the camera id
	 * from the tapped row's tag. restoreOnClickListeners puts it back on rows.
	 */
	private View.OnClickListener mViewerClickListener;

	private View createListItemView(final Camera c) {
		LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View convertView = vi.inflate(R.layout.camera, mCamerasListLayout, false);

		// This tag is what getViewByCameraId matches with findViewWithTag, so every camera row
		// needs it.
		convertView.setTag(c.getId());
		String name = c.getName();

		TextView cameraName = (TextView) convertView.findViewById(R.id.CameraName);
		cameraName.setText(name);
		if (mViewerClickListener == null) {
			mViewerClickListener = new View.OnClickListener() {

				public void onClick(View v) {
					String camera_id = (String) v.getTag();
					showCameraDetail(camera_id);
				}
			};
		}
		convertView.setOnClickListener(mViewerClickListener);
        Log.d(TAG, "c.isCameraBroadcasting() "+c.isCameraBroadcasting());
        // Non-broadcasting rows get a state icon and status text; their live view is hidden only
        // when hideInactive is set. Broadcasting rows keep the inflated layout and are set up by
        // startViewerForCamera.
        if (!c.isCameraBroadcasting()) {
			ViewerView liveView = (ViewerView)convertView.findViewById(R.id.CameraContent);
			if (liveView != null) {
				liveView.setVisibility(hideInactive ? View.GONE : View.VISIBLE);
			}
			ImageView icon = (ImageView) convertView.findViewById(R.id.CameraPlaceholder);
			if (icon != null) {
                icon.setImageResource(this.getCameraIcon(c));
                icon.setVisibility(View.VISIBLE);
			}

            TextView text = (TextView) convertView.findViewById(R.id.CameraOff);
            text.setText(this.getCameraStatusText(c));
            text.setVisibility(View.VISIBLE);
		}

		return convertView;
	}
	
	/**
	 * Broadcasting takes precedence over available, which takes precedence over offline. For
	 * example, a camera that is both broadcasting and available shows camera_recording.
	 */
	public int getCameraStatusText(Camera camera) {
        return camera.isCameraBroadcasting() ?
                R.string.camera_recording :
                camera.isCameraAvailable() ?
                    R.string.item_camera_available :
                    R.string.item_camera_offline;
    }
	
	/**
	 * The offline icon is used only when the camera is neither available nor established; any
	 * other camera gets camera_off.
	 */
	public int getCameraIcon(Camera camera) {
        return !camera.isCameraAvailable() && !camera.isCameraEstablished() ? //
                                R.drawable.camera_offline : R.drawable.camera_off;
	}

	private void toggleFullscreen(boolean fullscreen)
	{
		// The cast fails unless the host activity is a MainActivity.
		MainActivity mainActivity = (MainActivity) getActivity();
		mainActivity.toggleFullscreen(fullscreen);
	}

	/**
	 * The thumbnail URL is the endpoint, then /1/camera/, the id and /thumbnail. A url_preference
	 * value shorter than 5 characters, for example a 3-character entry, falls back to the built-in
	 * endpoint. Images are turned black and white and decoded as RGB_565, at 2 bytes per pixel. A
	 * placeholder or error image is set only for a positive resource id; the callers here pass 0
	 * for both.
	 */
	@SuppressWarnings("deprecation")
	private void loadThumbnailIntoView(ImageView imageView, String camera_id, com.squareup.picasso.Callback callback, int placehold, int error)
	{
		if (imageView == null) { return; }
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        String endpointUrl = settings.getString("url_preference", "https://api.cameras.example");
		if (endpointUrl.length()<5) {
            endpointUrl = "https://api.cameras.example";
        }
		RequestCreator creator = getSharedPicassoInstance(getActivity(), accountHandler).load(endpointUrl + "/1/camera/" + camera_id + "/thumbnail")
				.transform(new BlackWhiteTransformation())
				.config(Bitmap.Config.RGB_565);
		if (placehold > 0) {
			creator.placeholder(placehold);
		}
		if (error > 0) {
			creator.error(error);
		}
		creator.into(imageView, callback);

		Log.d(TAG, "Loading " + endpointUrl + "/1/camera/" + camera_id + "/thumbnail");
	}

    private void loadThumbnail(Camera camera) {
        loadThumbnail(camera, true);
    }

	/**
	 * With showLoader true the row's spinner is shown while loading. With false the spinner is
	 * hidden, and after a successful load the disabled image is shown over the thumbnail; this is
	 * the path taken on low-memory devices.
	 */
	private void loadThumbnail(Camera camera, final boolean showLoader) {

		View view = getViewByCameraId(camera.getId());
		if (view == null)
		{
			Log.d(TAG,"loadThumbnail - viewerview not found for camera "+camera.getId());
			return;
		}

		String camera_id = camera.getId();
		final ProgressBar loading = (ProgressBar) view.findViewById(R.id.CameraLoading);
		if (loading != null && showLoader) {
			loading.setVisibility(View.VISIBLE);
		}
		else if (loading != null)
		{
			loading.setVisibility(View.GONE);
		}
		// Looked up in the whole fragment view, not the row, so it finds the first
		// CameraListDisabledImage in the list.
		final ImageView disabledImageView = (ImageView)getView().findViewById(R.id.CameraListDisabledImage);
		if (disabledImageView != null) {
			disabledImageView.setVisibility(View.GONE);
		}
		final ImageView imageView = (ImageView) view.findViewById(R.id.CameraThumbnail);
		if (imageView != null) {
			com.squareup.picasso.Callback callback = new com.squareup.picasso.Callback() {

				@Override
				public void onError() {
					Log.e(TAG, "Unable to load thumbnail");
				}

				@Override
				public void onSuccess() {
					// The spinner is not hidden here; it is only drawn above the newly shown
					// thumbnail.
					loading.bringToFront();
					imageView.setVisibility(View.VISIBLE);
					if (disabledImageView != null && !showLoader) {
						disabledImageView.setVisibility(View.VISIBLE);
					}
				}
			};
			loadThumbnailIntoView(imageView, camera_id, callback, 0, 0);

		}
	}
	
	/**
	 * Only broadcasting cameras that have a row are handled. Low-memory devices get a static
	 * thumbnail and no viewer. Otherwise only INACTIVE or FAILED viewers are set up again, so a
	 * connecting or rendering viewer is left running; in every case audio stays muted.
	 */
	private void startViewerForCamera(Camera camera) {
        Log.d(TAG, "startViewerForCamera "+camera.getName());
        if (camera != null && camera.isCameraBroadcasting()) {
		    ViewerView viewer = getViewerViewByCameraId(camera.getId());
			if (viewer == null)
			{
				Log.d(TAG, "Requested to start viewer cancelled for camera " + camera.getName() + " viewer not found");
			}
			else if (isLowMemoryDevice())
			{
				loadThumbnail(camera, false);
			} else {
				if (viewer.getStatus() == Viewer.Status.INACTIVE || viewer.getStatus() == Viewer.Status.FAILED)
				{
					loadThumbnail(camera);
					View view = getViewByCameraId(camera.getId());

					if (view != null) {
						ImageView icon = (ImageView) view.findViewById(R.id.CameraPlaceholder);
						if (icon != null) {
							icon.setVisibility(View.GONE);
						}
						TextView text = (TextView) view.findViewById(R.id.CameraOff);
						if (text != null) {
							text.setText("Starting camera " + camera.getName());
							// The text is set but hidden; refreshCameraListItemView makes the
							// status text visible again later.
							text.setVisibility(View.GONE);
						}
					}
					// Registering here routes this viewer's connect and error callbacks to
					// onViewerConnected and onViewerError.
					viewer.setViewerListener(this);
					viewer.allowAudioPlaying(false);
					viewer.setupViewer(cameraHandler, camera.getId());
					viewer.setVisibility(View.VISIBLE);
					viewer.setBackgroundColor(Color.TRANSPARENT);
				}
				viewer.allowAudioPlaying(false);
			}
		} else {
            Log.d(TAG, "Requested to start viewer cancelled for camera " + camera.getName() + " with status " + camera.getState());
		}
	}



	/**
	 * Compares by identity against each camera's row viewer and returns the first camera id whose
	 * viewer is the given object, or null.
	 */
	private String getCameraByViewerView(ViewerView view) {
		if (mCamerasArray != null) {
			for (Camera c : mCamerasArray) {

				ViewerView viewerView = getViewerViewByCameraId(c.getId());
                if (viewerView != null && view == viewerView) {
					return c.getId();
                }
			}
		}
		return null;
	}

	private View getViewByCameraId(String camera_id) {
		// findViewWithTag matches only non-null tags that are equal, so untagged rows such as
		// title, install, settings and this phone's camera are never returned.
		return mCamerasListLayout != null ? mCamerasListLayout.findViewWithTag(camera_id) : null;
	}

	private Camera getCameraById(String camera_id) {
		if (mCamerasArray != null) {
			for (Camera c : mCamerasArray) {
				if (camera_id.equals(c.getId())) {
					return c;
				}
			}
		}
		return null;
	}

	/**
	 * Each step searches the layout for one camera's row, so a lookup costs one tree search per
	 * listed camera until a match is found.
	 */
	private ViewerView getViewerViewByViewerId(String viewer_id) {
		if (mCamerasArray != null) {
			for (Camera c : mCamerasArray) {
				ViewerView viewerView = getViewerViewByCameraId(c.getId());
				if (viewerView != null) {
					if (viewer_id.equals(viewerView.getViewerId())) {
						return viewerView;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Same scan as getViewerViewByViewerId, but returns the whole row so callers can reach its
	 * sibling views.
	 */
	private View getViewByViewerId(String viewer_id) {
		if (mCamerasArray != null) {
			for (Camera c : mCamerasArray) {
				View view = getViewByCameraId(c.getId());
				if (view != null) {
					ViewerView viewerView = (ViewerView)view.findViewById(R.id.CameraContent);
					if (viewerView != null ) {
						if (viewer_id.equals(viewerView.getViewerId()))
							return view;
					}
				}
			}
		}
		return null;
	}

	private ViewerView getViewerViewByCameraId(String camera_id) {
		View view = getViewByCameraId(camera_id);
		return view==null?null:(ViewerView) view.findViewById(R.id.CameraContent);
	}


	/**
	 * Stops the viewer and refreshes the row for every listed camera; with no list loaded it does
	 * nothing.
	 */
	public void stopAllViewers() {
		Log.d(TAG,"stopAllViewers");
		if (mCamerasArray != null) {
			for (Camera c : mCamerasArray) {
				stopViewer(c);
			}
		}
	}

	public void pauseAllViewers() {
		Log.d(TAG,"pauseAllViewers");
		// Cleared before pausing so onPause, onResume and push messages act on the list as hidden
		// while the detail screen is up.
		hasFocus = false;
		if (mCamerasArray != null) {
			for (Camera c : mCamerasArray) {
				pauseViewerForCamera(c);
			}
		}
	}

	/**
	 * True by default; false from pauseAllViewers until resumeAllViewers.
	 */
	private boolean hasFocus = true;

	public void resumeAllViewers() {
		Log.d(TAG,"resumeAllViewers hasFocus "+hasFocus);
		hasFocus = true;
		// With no list, or with any viewer marked restartOnResume, the whole list is reloaded;
		// otherwise each broadcasting camera's viewer is resumed in place.
		if (mCamerasArray == null || mCamerasArray.size()==0) {
			reloadCameras();
		} else {
			for (Camera c : mCamerasArray) {

				ViewerView viewerView = getViewerViewByCameraId(c.getId());
				if (viewerView != null && viewerView.isRestartOnResume()) {
					reloadCameras();
					return;
				}
			}

			for (Camera c : mCamerasArray) {

				resumeViewerForCamera(c);
			}
		}
	}

	private void startAllViewers() {
		for (Camera c : mCamerasArray) {
			startViewerForCamera(c);
		}
	}

	private void pauseViewerForCamera(Camera camera) {
		// Only broadcasting cameras are paused. The thumbnail and the no-content placeholder
		// replace the live view, then the viewer itself is paused.
		if (!camera.isCameraBroadcasting()) {
            Log.d(TAG, "Skipping pauseViewer for " + camera.getName() + " state " + camera.getState());
            return;
        }

		View view = getViewByCameraId(camera.getId());
		if (view != null) {
            ImageView imageView = ((ImageView) view.findViewById(R.id.CameraThumbnail));
            if (imageView != null) {
                imageView.setVisibility(View.VISIBLE);
            }
            ((ViewerView) view.findViewById(R.id.CameraContent)).setVisibility(View.GONE);
				RelativeLayout noContent = (RelativeLayout) view.findViewById(R.id.CameraNoContent);
				noContent.setVisibility(View.VISIBLE);

		}

		ViewerView viewer = getViewerViewByCameraId(camera.getId());
		if (viewer != null) {
            Log.d(TAG, "Requested to pause viewer for camera " + camera.getName() + " with status " + viewer.getStatus());
            viewer.onPause();
		} else {
            Log.d(TAG, "PauseView failed. No viewer found for camera " + camera.getId());
		}

	}

	private void resumeViewerForCamera(Camera camera) {
		Log.d(TAG, "resumeViewerForCamera"+camera.getName());

		// The reverse of pauseViewerForCamera. On low-memory devices only the thumbnail is
		// refreshed and the viewer is not resumed.
		if (!camera.isCameraBroadcasting()) {
            Log.d(TAG, "Skipping resume requst for " + camera.getName() + " state " + camera.getState());
            return;
        }

		if (isLowMemoryDevice()) {
            loadThumbnail(camera, false);
        } else {
            View view = getViewByCameraId(camera.getId());
            if (view  != null) {
                Log.d(TAG, "resumeViewerForCamera"+camera.getName()+" view found");
                ViewerView content = ((ViewerView) view.findViewById(R.id.CameraContent));
                content.setVisibility(View.VISIBLE);
                RelativeLayout noContent = (RelativeLayout) view.findViewById(R.id.CameraNoContent);
                noContent.setVisibility(View.GONE);
                ImageView imageView = ((ImageView) view.findViewById(R.id.CameraThumbnail));
                if (imageView != null) {
                    imageView.setVisibility(View.GONE);
                }
            } else {
                Log.d(TAG, "resumeViewerForCamera"+camera.getName()+" view not found");
            }

            ViewerView viewer = getViewerViewByCameraId(camera.getId());
            if (viewer != null) {
                Log.d(TAG, "Requested to resume viewer for camera " + camera.getName() + " with status " + camera.getState());

                viewer.onResume();
            } else {
                Log.d(TAG, "ResumeView failed. Not found for camera " + camera.getId());
            }
        }
	}

	private void stopViewer(final Camera camera) {
        if (getActivity() != null) {
            // When called on the UI thread, runOnUiThread runs the refresh at once, before
            // stopViewer below; from other threads it is queued.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        refreshCameraListItemView(camera);
                    }
                }
            });
        }

		ViewerView viewer = getViewerViewByCameraId(camera.getId());
		if (viewer != null) {
			viewer.stopViewer();
		}
	}

	/**
	 * Stops all viewers and shuts the shared Picasso down, so the next instance builds a new one.
	 */
	@Override
	public void onDestroy() {
		stopAllViewers();
		if (picassoInstance != null) {
			picassoInstance.shutdown();
			picassoInstance = null;
		}
		super.onDestroy();
	}

	/**
	 * Each call posts one more delayed hide; hideNoConnectionToast removes every pending post of
	 * the same runnable.
	 */
	private void showNoConnectionToast() {
		getView().findViewById(R.id.cameras_no_connection_container).setVisibility(View.VISIBLE);
		mUiHandler.postDelayed(mHideNoConnectionTask, NO_CONNECTION_DELAY);
	}

	private void hideNoConnectionToast() {
		mUiHandler.removeCallbacks(mHideNoConnectionTask);
		if (getView() != null) {
			getView().findViewById(R.id.cameras_no_connection_container).setVisibility(View.GONE);
		}
	}

	private class HideNoConnectionDelayed implements Runnable {
		@Override
		public void run() {
			hideNoConnectionToast();
		}

	}

	/**
	 * onPreExecute clears the spinners and banner on the UI thread. doInBackground marks, removes
	 * and sorts cameras and returns this phone's camera or null. onPostExecute rebuilds the rows.
	 */
	private class CameraListLoader extends AsyncTask<ArrayList<Camera>, Void, Camera> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			((ProgressBar)getView().findViewById(R.id.CameraListLoading)).setVisibility(View.GONE);
			hideNoConnectionToast();
			mSwipeRefresh.setRefreshing(false);
		}

		@Override
		protected Camera doInBackground(ArrayList<Camera>... params) {

			// The list from the server is changed in place and then becomes mCamerasArray.
			ArrayList<Camera> cameras = params[0];
			// The list is prepared apart and only then becomes mCamerasArray, so the UI thread
			// never reads it while the removal and sort below change it.

			    String androidId = Settings.Secure.getString(getActivity().getContentResolver(),
		                Settings.Secure.ANDROID_ID);
			    Camera thisCameraCheck = null;
			    for (Camera c : cameras) {
                    String device_id = c.getDeviceId();
                    if (device_id != null && device_id.equals(androidId) ){
                        c.setDeviceId(device_id);
                        c.setIsThisCamera(true);
                        thisCameraCheck = c;
                    }
                }
			    
			final Camera thisCamera = thisCameraCheck;
			if (thisCamera != null)
			{
				// Removed so it is drawn only as the current-camera row after the others.
				cameras.remove(thisCamera);
			}
			// Cameras in the same state sort by name, ignoring case. Across states, broadcasting
			// comes before the rest and available comes before offline, and offline goes after
			// anything not offline. For example, broadcasting Zoo against available Attic gives
			// -1, so Zoo comes first.
			Collections.sort(cameras, new Comparator<Camera>() {
				@Override
				public int compare(Camera v1, Camera v2) {
					return v1.getState().equals(v2.getState())?
							v1.getName().compareToIgnoreCase(v2.getName())://
					(v1.isCameraBroadcasting() && !v2.isCameraBroadcasting()) || (v1.isCameraAvailable() && v2.isCameraOffline()) ? -1 : v1.isCameraAvailable() && v2.isCameraBroadcasting()? 1 : v1.isCameraOffline() && !v2.isCameraOffline() ? 1 : //
						   v1.getName().compareToIgnoreCase(v2.getName());
				}
			});
			mCamerasArray = cameras;
			return thisCamera;
		}

		@Override
		protected void onPostExecute(//
				final Camera thisCamera) {
			super.onPostExecute(thisCamera);
			// Stops viewers in rows whose camera ids appear in the new list before those rows are
			// removed below.
			synchronized (cameraHandler) {
				for (Camera c : mCamerasArray) {
					ViewerView viewer = getViewerViewByCameraId(c.getId());
					if (viewer != null) {
						viewer.stopViewer();
					}
				}
			}
			synchronized (mCamerasListLayout) {
				mCamerasListLayout.removeAllViews();
				// With nothing to show, the list is a single install row. Otherwise there is a
				// title row, and its line is shown only when other cameras exist.
				if (mCamerasArray.size() == 0 && thisCamera==null) {
					mCamerasListLayout.addView(createInstallView());
				} else {
					mCamerasListLayout.addView(createCamerasTitleView(mCamerasArray.size() > 0));
                }
				for (Camera c : mCamerasArray) {
                    // installation
                    if (c.isInstallPrompt()) {
                        mCamerasListLayout.addView(createInstallView());
                        continue;
                    }

                    mCamerasListLayout.addView(createListItemView(c));
                    if (c.isCameraBroadcasting()) {
						startViewerForCamera(c);
					} 
				}
				if (thisCamera != null)
				{
					// Publishes this phone's camera id to MainActivity, or null when absent;
					// createInstallView and the load-success path read it.
					setCameraAlreadySetup(thisCamera.getId());
					mCamerasListLayout.addView(createCameraCurrent(thisCamera));
				} else
				{
					setCameraAlreadySetup(null);
				}
				// settings page
				if (mCamerasArray.size() > 0 || thisCamera != null) {
					mCamerasListLayout.addView(createGoToSettingsView());
				}
			}
			Log.d(TAG, "End camera load"+init_camera_id);

			if (init_camera_id != null)
			{
				// Opens the requested camera 250 ms later on the UI handler, then clears the id so
				// later loads do not open it again.
				mUiHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						showCameraDetail(init_camera_id);
						init_camera_id = null;
					}
				}, 250);

			}
		}
	}

	/**
	 * Resets one row after a state change. A FAILED viewer shows the error text and icon;
	 * otherwise the usual status text and icon are shown. The live view is visible only for a
	 * broadcasting camera whose viewer is RENDERING; otherwise the placeholder is shown.
	 */
	private void refreshCameraListItemView(Camera camera)
	{
		View v = getViewByCameraId(camera.getId());
		if (v == null) {
			return;
		}

		ProgressBar loading = (ProgressBar) v.findViewById(R.id.CameraLoading);
		loading.setVisibility(View.GONE);

		ImageView icon = (ImageView) v.findViewById(R.id.CameraPlaceholder);
		TextView text = (TextView) v.findViewById(R.id.CameraOff);
		ViewerView viewer = (ViewerView) v.findViewById(R.id.CameraContent);
		if (viewer != null && Viewer.Status.FAILED.equals(viewer.getStatus())) {
			text.setText(R.string.item_camera_error);
			icon.setImageResource(R.drawable.camera_error);

		} else {
            text.setText(this.getCameraStatusText(camera));
            icon.setImageResource(this.getCameraIcon(camera));

		}
		icon.setVisibility(View.VISIBLE);
		text.setVisibility(View.VISIBLE);

		ImageView imageView = (ImageView) v.findViewById(R.id.CameraThumbnail);
		if (imageView != null) {
			imageView.setVisibility(View.GONE);
		}

		RelativeLayout noContent = (RelativeLayout) v.findViewById(R.id.CameraNoContent);

		if (camera.isCameraBroadcasting())
		{
			if (Viewer.Status.RENDERING.equals(viewer.getStatus())) {
				viewer.setVisibility(View.VISIBLE);
				noContent.setVisibility(View.GONE);
			} else
			{
				viewer.setVisibility(View.GONE);
				noContent.setVisibility(View.VISIBLE);
			}
		} else {
			viewer.setVisibility(View.GONE);
			noContent.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onViewerError(Viewer viewer, Viewer.WebrtcError error)
	{
		if (viewer == null || getActivity() == null)
		{
			return;
		}
		// FAILED set here lets the next startViewerForCamera set this viewer up again, since
		// FAILED is one of the states it restarts.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!getActivity().isFinishing()) {
					viewer.setStatus(Viewer.Status.FAILED);
				}
			}
		});
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		if (mCamerasArray != null) {
			Log.d("onSaveInstanceState", mCamerasArray.toString());
			// The list is stored as parcelables under the key mCamerasArray.
			savedInstanceState.putParcelableArrayList("mCamerasArray", mCamerasArray);
		}
		super.onSaveInstanceState(savedInstanceState);

	}
	
	/**
	 * Replaces the camera with the same id at the same index, so the sort order is kept, and
	 * updates only that row's name text. If no list has loaded, it reloads instead.
	 */
	private void updateCameraSettings(Intent intent)
	{
		if (intent != null) {
			Camera returnedCamera = intent.getParcelableExtra("camera");
			if (mCamerasArray != null) {
				for (int i = 0; i < mCamerasArray.size(); i++) {
					if (mCamerasArray.get(i).getId().equals(returnedCamera.getId())) {
						mCamerasArray.remove(i);
						mCamerasArray.add(i, returnedCamera);
						break;
					}

				}
				View view = mCamerasListLayout.findViewWithTag(returnedCamera.getId());
				if (view != null) {
					TextView cameraName = (TextView) view.findViewById(R.id.CameraName);
					cameraName.setText(returnedCamera.getName());
				}
			} else {
				this.reloadCameras();
			}
		}

	}

	@Override
	public void onResume() {
		Log.d(TAG,"onResume"+hasFocus);
		super.onResume();
		// Reloads only while the list has focus; the listeners cleared in onPause are restored
		// either way.
		if (hasFocus) {
			reloadCameras();
		}

        restoreOnClickListeners();
	}

	/**
	 * Keeps this phone's camera id in MainActivity so it survives rebuilding the list.
	 */
	private void setCameraAlreadySetup(String cameraId)
	{
		MainActivity mainActivity = (MainActivity) getActivity();
		mainActivity.setCameraAlreadySetupId(cameraId);
	}

	private String getCameraAlreadySetup()
	{
		MainActivity mainActivity = (MainActivity) getActivity();
		return mainActivity.getCameraAlreadySetupId();
	}

    @Subscribe
    public void onCamaraDetailFragmentDisplayed(CamaraDetailFragmentDisplayed event) {
        Log.d(TAG, "onCamaraDetailFragmentDisplayed");
        // Pauses every viewer while the detail screen shows and resumes them when it closes.
        if (event.isDisplayed())
        {
			pauseAllViewers();
        } else {
			resumeAllViewers();
        }
    }
    
    
    /**
     * Messages carrying camera_id update the list. Without focus, camera availability changes
     * clear it without reloading. With focus, the camera's state is updated and its row refreshed,
     * or a full reload runs when the camera has no viewer. camerabroadcasting reloads or clears,
     * and startcapture forwards a recording request. Messages carrying viewer_id and named
     * peerslow drive the slow-network icon of that viewer's row.
     */
    @Subscribe
    public void onApplicationSessionMessage(ApplicationSessionMessage message) {
        Log.d(TAG, "onApplicationSessionMessagemessage" + message.getName());
        String camera_id = message.getStringArg("camera_id");
        if (camera_id != null  ) {
            Log.d(TAG, "onApplicationSessionMessagecamera_id" + camera_id);
            if ("cameraavailable".equals(message.getName()) || "cameraoffline".equals(message.getName())) {
                // Without focus the list is emptied, so the next resumeAllViewers finds it empty
                // and reloads.
                if (!hasFocus)
                {
                    clearCameras(false);
					return;
                }
                Camera camera = getCameraById(camera_id);
				if (camera != null) {
					ViewerView v = getViewerViewByCameraId(camera_id);
					if (v == null) {
						this.reloadCameras();
						return;
					}
					// Read before setState so the old state decides whether a running viewer must
					// be stopped.
					boolean isBroadcasting = camera.isCameraBroadcasting();
					if ("cameraavailable".equals(message.getName())) {
						camera.setState(CameraState.AVAILABLE);
					} else {
						camera.setState(CameraState.OFFLINE);
					}
					if (isBroadcasting) {
						// stopViewer also refreshes the row, so no separate refresh is needed on
						// this branch.
						stopViewer(camera);

					} else
					{
						refreshCameraListItemView(camera);
					}

				}
            } else if ("camerabroadcasting".equals(message.getName())) {
				if (!hasFocus)
				{
                    clearCameras(false);
                } else {
                    this.reloadCameras();
                }
            } else if ("startcapture".equals(message.getName())) {
                bus.post(new CameraStartRecordingRequest(camera_id));
			}
			else {
                Log.d(TAG, "Message we don't care about " +message.getName());
            }
        }

        final String viewer_id = message.getStringArg("viewer_id");
        if (viewer_id != null ) {
            if ("peerslow".equals(message.getName())) {
                final View view = getViewByViewerId(viewer_id);
                if (view != null) {
                    final View slowPeerIcon = view.findViewById(R.id.CameraListSlowNetworkImage);
					final View videoContent = view.findViewById(R.id.CameraContentLayout);
					final ViewerView vv =((ViewerView)view.findViewById(R.id.CameraContent));
					// On each layout pass, once the viewer is INACTIVE the slow icon and the video
					// content are hidden; after the icon is gone the listener removes itself.
					videoContent.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
						@Override
						public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
							Viewer.Status s = vv.getStatus();
							if (s == Viewer.Status.INACTIVE) {
								slowPeerIcon.setVisibility(View.GONE);
								v.setVisibility(View.GONE);
							}

							if (slowPeerIcon.getVisibility() == View.GONE) {
								v.removeOnLayoutChangeListener(this);
							}
						}
					});
					slowPeerHandlerQueue.addPeerHandler(viewer_id, mContext, slowPeerIcon);
                    }
                    // The handler is fetched even when no row matched, so a handler queued earlier
                    // for this viewer still gets the message.
                    SlowPeerHandler slowPeerHandler = slowPeerHandlerQueue.getPeerHandler(viewer_id);
                    if (slowPeerHandler != null) {
                        slowPeerHandler.handleSlowConnectionMessage(message, viewer_id);
                    }
                    return;

            }
        }
    }
    
    /**
     * The first drawn frame marks the viewer RENDERING and swaps the placeholder for the live
     * view; later frames repeat the same settings.
     */
    @Subscribe
	public void onVideoStreamViewDrawFrame(VideoStreamViewDrawFrame event) {
    	Log.d(TAG, "VideoStreamViewDrawFrame camera id is "+event.getViewerId());

		ViewerView viewer = getViewerViewByViewerId(event.getViewerId());
		if (viewer != null) {
			viewer.setStatus(Viewer.Status.RENDERING);
		}

		View view = getViewByViewerId(event.getViewerId());
		if (view != null)
    	{
			RelativeLayout noContent = (RelativeLayout) view.findViewById(R.id.CameraNoContent);
            Log.d(TAG, "VideoStreamViewDrawFrame view != null");
    		ViewerView content = (ViewerView) view.findViewById(R.id.CameraContent);
	    	noContent.setVisibility(View.GONE);
	    	content.setVisibility(View.VISIBLE);
            Log.d(TAG, "onVideoStreamViewDrawFrame height = " + content.getHeight());
    	} else {
            Log.d(TAG, "VideoStreamViewDrawFrame view == null");
        }

	}
	
	/**
	 * Clears every row's own click listener so no tap opens a screen while another is opening.
	 */
	private void removeOnClickListeners()
	{
		if (mCamerasListLayout != null) {
			for (int i = 0; i < mCamerasListLayout.getChildCount(); i++) {
				View view = mCamerasListLayout.getChildAt(i);
				view.setOnClickListener(null);
				View cameraName = view.findViewById(R.id.CameraName);
				View cameraImage = view.findViewById(R.id.CameraThumbnail);
				// Name and thumbnail listeners are only cleared in this phone's row, the untagged
				// one that holds both views; other rows' taps reach the row itself.
				if (cameraImage != null && cameraName != null && view.getTag() == null) {
					cameraImage.setOnClickListener(null);
					cameraName.setOnClickListener(null);
				}
			}
		}
	}

	/**
	 * Every top-level row gets mViewerClickListener back, which stays null if no camera row has
	 * been built.
	 */
	private void restoreOnClickListeners()
	{
		if (mCamerasListLayout != null) {

			// This phone's row, the untagged one with a name and a thumbnail, gets this
			// add-camera listener back.
			final View.OnClickListener thisCameraListener = new View.OnClickListener() {
				public void onClick(View v) {
					Log.d(TAG, "Camera Add Button Clicked");
					bus.post(new CamaraListAddCameraClicked());
				}
			};
			for (int i = 0; i < mCamerasListLayout.getChildCount(); i++) {
				View view = mCamerasListLayout.getChildAt(i);
				view.setOnClickListener(mViewerClickListener);
				View cameraName = view.findViewById(R.id.CameraName);
				View cameraImage = view.findViewById(R.id.CameraThumbnail);
				if (cameraImage != null && cameraName != null && view.getTag() == null) {
					cameraImage.setOnClickListener(thisCameraListener);
					cameraName.setOnClickListener(thisCameraListener);
				}
			}
		}
	}

	@Override
	public void onPause()
	{
		Log.d(TAG,"onPause");
		super.onPause();
		// Without focus, clearCameras(false) stops the viewers and empties the list without
		// fetching; with focus, only taps are disabled until onResume.
		if (!hasFocus) {
			clearCameras(false);
		}else {
			removeOnClickListeners();
		}
	}

	/**
	 * Sizes the viewer to 16:9 of the placeholder's width using integer division: a width of 1080
	 * gives 1080/16 = 67, and 67*9 = 603. A width under 16, such as 10, gives a height of 0, so
	 * the fixed 200x150 size is used.
	 */
	@Override
	public void onViewerConnected(final ViewerView viewer) {
		final String camera_id = getCameraByViewerView(viewer);
		Log.d(TAG, "onViewerConnected(Viewer view) camera_id "+camera_id);
		if (camera_id != null && getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {

							if (getActivity() != null && !getActivity().isFinishing()) {
								View view = getViewByCameraId(camera_id);
								RelativeLayout noContent = (RelativeLayout) view.findViewById(R.id.CameraNoContent);
								Log.d(TAG, "noContent " + noContent.getWidth() + ":" + noContent.getHeight() + " v=" + noContent.getVisibility());
								int w = noContent.getWidth();
								int h = (w / 16) * 9;
								if (w < 1 || h < 1) {
									w = 200;
									h = 150;
								}
								viewer.updateDisplaySize(new Point(w, h));
								Log.d(TAG, "viewer view sized to  " + w + ":" + h + " v=" + noContent.getVisibility());
								RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
								params.addRule(RelativeLayout.CENTER_IN_PARENT);
								viewer.setLayoutParams(params);
								view.invalidate();
							}

						}
					});
		}
	}

    /**
     * Builds one client whose interceptor adds the Authorization header to each request. The
     * header value is read when each request is made, so a later change is picked up. The memory
     * cache is disabled, so every load goes through the client again.
     */
    public static Picasso getSharedPicassoInstance(Context context, final AccountHandler accountHandler) {
        if (picassoInstance == null) {
            OkHttpClient picassoClient = new OkHttpClient();
            picassoClient.interceptors().add(new Interceptor() {


                @Override
                public com.squareup.okhttp.Response intercept(Interceptor.Chain chain) throws IOException {
                    Request newRequest = chain.request().newBuilder()
                            .addHeader("Authorization", accountHandler.getAuthorizationHeader())
                            .build();
                    return chain.proceed(newRequest);
                }


            });
            return picassoInstance = new Picasso.Builder(context)
                        .downloader(new OkHttpDownloader(picassoClient))
                        .memoryCache(Cache.NONE)
                    .build();
        }
        return picassoInstance;

    }
}
