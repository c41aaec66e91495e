/*
 * Builds a grid of action buttons, three to a row, inside the inflated R.id.DetailActionGrid
 * container: an optional push-to-talk cell and one toggle cell per switch-type device. Clicks go
 * to a DetailActionViewListener, which hears push-to-talk presses and each switch's new on/off
 * state. Switch buttons carry their device id as a tag, so setDeviceSelected can later find one by
 * id and update it without notifying the listener. Each initializeDeviceControls call replaces the
 * whole grid, and setDeviceSelected only sees buttons from the latest call.
 */
package com.fenrotec.camera;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenrotec.R;
import com.fenrotec.api.model.Device;

import java.util.ArrayList;

public class DetailActionView extends LinearLayout {
    private static final String TAG = DetailActionView.class.getCanonicalName();
    /**
     * Null until setListener is called; both click handlers check for null, so buttons still
     * toggle visually without a listener.
     */
    private DetailActionViewListener mListener;
    View view;   // Inflated content view

    /**
     * Every constructor inflates the layout and sets view, which getView() and setDeviceSelected
     * read.
     */
    private void initialize() {
        LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (layoutInflater != null) {
            // Passing this as root with attachToRoot true adds the layout's content as children of
            // this view and returns this view itself.
            view = layoutInflater.inflate(R.layout.view_detail_action, this, true);
        }
    }
    public DetailActionView(Context context) {
        super(context);
        initialize();
    }

    public DetailActionView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initialize();
    }

    public DetailActionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }
    /**
     * Rebuilds the grid from scratch, collecting cells in display order: push-to-talk first when
     * requested, then devices in list order, then packs them three per row. A null device list
     * yields only the push-to-talk cell, and with neither there are zero rows and the grid is left
     * empty. Every switch button is new, so all start unselected after each call, and earlier
     * selections must be reapplied through setDeviceSelected.
     */
    public void initializeDeviceControls(ArrayList<Device> devices, boolean pushToTalk) {
        LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (layoutInflater != null) {
            ArrayList<View> viewsToDisplay = new ArrayList<>();
            Log.d(TAG,"initializeDeviceControls");
            if (pushToTalk) {
                Log.d(TAG,"Setting up pushToChatView Action");
                LinearLayout pushToChatView = new LinearLayout(getContext());
                pushToChatView.setOrientation(LinearLayout.VERTICAL);
                pushToChatView.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);

                ImageButton bt = new ImageButton(getContext());
                bt.setBackgroundResource(R.drawable.icon_push_talk);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                bt.setLayoutParams(lp);
                // These sizes are raw pixel values, not density-independent units.
                bt.setMaxHeight(30);
                bt.setMaxWidth(30);
                bt.setMinimumHeight(30);
                bt.setMinimumWidth(30);

                pushToChatView.addView(bt);
                bt.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d(TAG,"PushToTalk clicked");

                        if (mListener != null) {
                            mListener.onPushToTalkClicked();
                        }

                    }
                });

                //text view
                TextView tv = new TextView(getContext());
                LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lparams.gravity = Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL;
                tv.setLayoutParams(lparams);
                tv.setText("Talk");
                pushToChatView.addView(tv);

                viewsToDisplay.add(pushToChatView);
            } else {
                Log.w(TAG,"push to chat not requested");
            }

            if (devices != null) {
                Resources resources = getContext().getResources();
                //linear layout
                LinearLayout.LayoutParams cellLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                // The index runs over the whole list, including skipped non-switch devices, and
                // also picks the drawable below.
                for (int i=0;i<devices.size();i++) {
                    final Device device = devices.get(i);
                    // Only devices whose type is exactly "switch" get a cell. Calling equals on
                    // the constant also tolerates a null type.
                    if ("switch".equals(device.getDeviceType())) {
                        final LinearLayout linearLayout = new LinearLayout(getContext());
                        linearLayout.setLayoutParams(cellLayoutParams);
                        linearLayout.setOrientation(LinearLayout.VERTICAL);
                        linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);

                        //Buttons
                        ImageButton bt = new ImageButton(getContext());
                        // setDeviceSelected matches this tag through findViewWithTag.
                        bt.setTag(device.getId());
                        // Cycles through three selected-state drawables by list index, so i = 4
                        // gives action_switch_1. getIdentifier returns 0 when no drawable of that
                        // name exists in the package.
                        String resourceName = "action_switch_"+(i%3);
                        int resourceId = resources.getIdentifier(resourceName, "drawable", getContext().getPackageName());
                        StateListDrawable selector = new StateListDrawable();
                        // Order matters because StateListDrawable uses the first matching state
                        // set. The empty set matches everything, so if it were added first the off
                        // drawable would always show.
                        selector.addState(new int[]{android.R.attr.state_selected}, getResources().getDrawable(resourceId));
                        selector.addState(new int[]{},
                                getResources().getDrawable(R.drawable.action_switch_off));
                        bt.setBackground(selector);

                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        bt.setLayoutParams(lp);
                        bt.setMaxHeight(30);
                        bt.setMaxWidth(30);
                        bt.setMinimumHeight(30);
                        bt.setMinimumWidth(30);

                        linearLayout.addView(bt);

                        // Flips the button's selected state before notifying and passes the new
                        // state, so true means the switch has just turned on.
                        bt.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Log.d(TAG, "Device clicked selected -> " + v.isSelected());

                                boolean newState = false;
                                if (!v.isSelected()) {
                                    newState = true;
                                }

                                v.setSelected(newState);

                                if (mListener != null) {
                                    mListener.onDeviceClicked(device.getId(), newState);
                                }

                            }
                        });

                        //text view
                        TextView tv = new TextView(getContext());
                        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        tv.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                        tv.setLayoutParams(lparams);
                        tv.setText(device.getName());
                        tv.setGravity(Gravity.CENTER);
                        linearLayout.addView(tv);

                        viewsToDisplay.add(linearLayout);
                    }
                }
            }

            // Clearing first makes repeated calls replace the previous grid instead of appending
            // to it.
            LinearLayout gridLayout = (LinearLayout)getView().findViewById(R.id.DetailActionGrid);
            gridLayout.removeAllViews();
            int total = viewsToDisplay.size();
            int column = 3;
            // Rounds up so a partial last row still gets built: 4 cells over 3 columns give 2
            // rows, and slots k = 4 and 5 become fillers.
            int row =(int) Math.ceil((float) total / column);
            int k=0;
            for(int i = 0; i < row; i++) {
                //each row, add child linear layout
                LinearLayout linearLayout = new LinearLayout(getContext());
                LayoutParams rowLayoutParams =  new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                linearLayout.setLayoutParams(rowLayoutParams);
                linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                for(int j = 0; j < column; j++) {
                    if (k<total) {
                        // Width 0 with weight 1 splits each row into three equal shares, whatever
                        // the content.
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
                                LayoutParams.WRAP_CONTENT);
                        lp.weight = 1.0f;
                        lp.setMargins(10, 0, 10, 0);
                        // Every entry in viewsToDisplay is a LinearLayout built above, so this
                        // cast holds. The cell layout params set earlier are replaced here.
                        LinearLayout view = (LinearLayout)viewsToDisplay.get(k);
                        view.setLayoutParams(lp);
                        linearLayout.addView(view);

                    } else {
                        // empty filler cell
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
                                100);
                        // Fillers take the same weight as real cells, so cells in a short last row
                        // stay one third wide instead of stretching.
                        lp.weight = 1.0f;
                        lp.setMargins(10, 0,10, 0);
                        View view = new View(getContext());
                        view.setLayoutParams(lp);
                        linearLayout.addView(view);
                    }
                    k++;
                }
                Log.d(TAG,"Adding to row grid view");
                gridLayout.addView(linearLayout);
            }

            getView().invalidate();

        }
    }

    private View getView() {
        return view;
    }

    public DetailActionViewListener getListener() {
        return mListener;
    }

    public void setListener(DetailActionViewListener mListener) {
        this.mListener = mListener;
    }

    /**
     * Changes only the matching switch button's drawable state and does not call the listener. Ids
     * without a switch button, such as non-switch devices or ids given before any controls are
     * built, are ignored.
     */
    public void setDeviceSelected(String deviceId, boolean selected) {
        ImageButton button = (ImageButton)view.findViewWithTag(deviceId);
        if (button != null) {
            button.setSelected(selected);
        }
    }

    /**
     * onDeviceClicked's on flag is the button's selected state after the toggle.
     */
    public interface DetailActionViewListener {
        public void onDeviceClicked(String deviceId, boolean on);
        public void onPushToTalkClicked();
    }
}
