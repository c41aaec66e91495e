package com.fenrotec.common.base;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenrotec.R;

import java.util.ArrayList;
import java.util.List;

/**
 * BaseDialog for quick settings.
 */
public abstract class BaseSettingsMenu extends DialogFragment implements View.OnClickListener {

    protected Context mContext;
    /**
     * The two-argument constructor starts mSize at (0, 0). Subclasses set it before onResume
     * applies it as the window size.
     */
    protected Point mPosition, // New position for the DialogFragment.
            mSize; // New size for the DialogFragment.

    private LinearLayout mItemsContainer;
    private List<String> mItemsList = new ArrayList<String>();

    /**
     * Please always use the other constructor if possible
     */
    public BaseSettingsMenu() {
        // Leaves mContext, mPosition and mSize null. If Android recreates the fragment through
        // this constructor, onCreateView dismisses it and onResume leaves the window as it is.
        super();
    }

    /**
     * Create a new instance of BaseSettingsMenu at a certain position.
     *
     * @param context  Context for the dialog.
     * @param position Point where the dialog has to be placed.
     */
    public BaseSettingsMenu(Context context, Point position) {
        super();
        mContext = context;
        mPosition = position;
        mSize = new Point();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // No context means the fragment was built without the two-argument constructor, so there
        // is nothing to show.
        if (mContext == null) {
            dismiss();
            return null;
        }

        View v = inflater.inflate(R.layout.layout_dialog, container, false);
        mItemsContainer = (LinearLayout) v.findViewById(R.id.dialog_items_container);

        updateDialog();
        return v;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature must come before the window has content. super.onCreateDialog sets none,
        // and the view from onCreateView is attached later.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    /**
     * Adds an item to the dialog items
     *
     * @param itemName Item's name.
     */
    public void addItem(String itemName) {
        // Neither this method nor addItems redraws; call updateDialog once the view exists.
        mItemsList.add(itemName);
    }

    /**
     * Replaces the dialog items
     *
     * @param items List of items to be added.
     */
    public void addItems(List<String> items) {
        mItemsList.clear();
        mItemsList.addAll(items);
    }

    /**
     * Update the dialog's view.
     */
    protected void updateDialog() {
        // Needs mItemsContainer, so this is valid only after onCreateView.
        LayoutInflater inflater = LayoutInflater.from(mContext);
        mItemsContainer.removeAllViews();
        View itemView = null;
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        for (String item : mItemsList) {
            // Inflated without a parent, so the item's root layout params are dropped and lp is
            // applied in addView.
            itemView = inflater.inflate(R.layout.layout_settings_dialog_item, null);
            ((TextView) itemView.findViewById(R.id.dialog_item_name)).setText(item);
            itemView.setOnClickListener(this);
            mItemsContainer.addView(itemView, lp);
        }
        // Hides only the last item's divider, so dividers appear only between items. With an empty
        // list nothing is inflated and itemView stays null.
        if (itemView != null) {
            itemView.findViewById(R.id.dialog_item_divider).setVisibility(View.INVISIBLE);
        }
        mItemsContainer.invalidate();
    }

    /**
     * Get the index of the view by its listed position.
     *
     * @param v View to retrieve the index from.
     * @return Index of the view.
     */
    protected int getIndexByView(View v) {
        // Children are added in mItemsList order, so this index also indexes getItemsList().
        // Returns -1 when v is not a child.
        int index = -1;
        for (int i = 0; i < mItemsContainer.getChildCount(); i++) {
            View currentChild = mItemsContainer.getChildAt(i);
            if (currentChild.equals(v)) {
                index = i;
                break;
            }
        }
        return index;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A fragment recreated through the no-argument constructor is being dismissed and has no
        // size or position.
        if (mContext == null) {
            return;
        }

        int width = mSize.x;
        int height = mSize.y;
        getDialog().getWindow().setLayout(width, height);
        setPosition(mPosition);
    }

    /**
     * Set the position of the dialog
     *
     * @param position Point where the dialog has to be placed.
     */
    protected void setPosition(Point position) {
        Window window = getDialog().getWindow();
        // With TOP | RIGHT gravity, p.x is the offset from the right edge and p.y the offset from
        // the top.
        window.setGravity(Gravity.TOP | Gravity.RIGHT);
        WindowManager.LayoutParams p = getDialog().getWindow().getAttributes();
        p.x = position.x;
        p.y = position.y;
        window.setAttributes(p);
    }

    /**
     * Get the position of the dialog
     *
     * @return Point where the dialog is placed.
     */
    public Point getPosition() {
        WindowManager.LayoutParams p = getDialog().getWindow().getAttributes();
        return new Point(p.x, p.y);
    }

    /**
     * Get the list of items in the dialog
     *
     * @return List of the items' names.
     */
    public List<String> getItemsList() {
        // Returns the live list. Changes made through it appear after the next updateDialog.
        return mItemsList;
    }

    /**
     * Get the container of items in the dialog
     *
     * @return LinearLayout containing the dialog's items
     */
    public LinearLayout getItemsContainer() {
        return mItemsContainer;
    }

    /**
     * Shifts the position of the dialog back by its size.
     */
    protected void updatePosition() {
        // Changes mPosition in place; for example, (500, 100) with size (200, 300) becomes (300,
        // -200).
        mPosition.x -= mSize.x;
        mPosition.y -= mSize.y;
    }
}
