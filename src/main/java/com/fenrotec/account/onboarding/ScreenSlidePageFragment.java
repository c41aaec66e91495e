/*
 * Shows one tour page. create stores a zero-based page index in the fragment's arguments, onCreate
 * reads it back, and onCreateView uses index plus one to pick an asset image and three string
 * resources by name. The image is handed to Utils.lessResolution together with the display width.
 * Each text view is hidden when its string is empty. onDestroy recycles the bitmap that
 * onCreateView set on the image view.
 */
package com.fenrotec.account.onboarding;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrotec.R;
import com.fenrotec.common.Utils;

import java.io.IOException;
import java.io.InputStream;

public class ScreenSlidePageFragment extends Fragment {
    private static final String TAG = ScreenSlidePageFragment.class.getCanonicalName();

    public static final String ARG_PAGE = "page";
    private int mPageNumber;
    private ImageView imageView;

    /**
     * The index goes into the argument bundle rather than a field, so it is still there when the
     * system recreates the fragment and onCreate reads it again.
     */
    public static ScreenSlidePageFragment create(int pageNumber) {
        ScreenSlidePageFragment fragment = new ScreenSlidePageFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, pageNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Assumes the fragment was built through create; without arguments, getArguments() returns
        // null and this line throws.
        mPageNumber = getArguments().getInt(ARG_PAGE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_screen_slide_page, container, false);
        // Page indexes are zero-based but asset names are one-based: page 0 loads tour_1.png and
        // page 2 loads tour_3.png.
        String name = "tour_" + (mPageNumber + 1) + ".png";

        // The display width in pixels is the size passed to Utils.lessResolution below.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;

        imageView = (ImageView) rootView.findViewById(R.id.tourImage);
        if (imageView != null) {
            try {
                Log.d(TAG, "image view found and uri is " + name);
                // An IOException from opening or reading the asset is only logged, and the page
                // still fills in its texts below.
                InputStream is = getActivity().getAssets().open(name);
                Bitmap bitmap = Utils.lessResolution(is, width);
                is.close();

                imageView.setImageBitmap(bitmap);
                imageView.setDrawingCacheEnabled(true);
                imageView.buildDrawingCache(true);
            } catch (IOException ex) {
                Log.e(TAG, ex.getLocalizedMessage());
            }
        }

        // The string is found by name at runtime, for example tour_header_1 for page 0.
        // getIdentifier returns 0 for an unknown name and getString(0) throws, so every page index
        // needs this string and the two below defined.
        name = "@string/tour_header_" + (mPageNumber + 1);
        int id = getResources().getIdentifier(name, null, getActivity().getPackageName());
        TextView headerTextView = (TextView) rootView.findViewById(R.id.tourHeaderText);
        if (headerTextView != null) {
            String desc = getResources().getString(id);
            // An empty string sets the view to GONE, so it takes no space; otherwise setText uses
            // the resource id directly.
            if (desc == null || desc.length() == 0) {
                headerTextView.setVisibility(View.GONE);
            }
            else {
                headerTextView.setVisibility(View.VISIBLE);
                headerTextView.setText(id);
            }
        }

        // Same lookup and hide-when-empty rule, for the top text of this page.
        name = "@string/tour_text_top_" + (mPageNumber + 1);
        id = getResources().getIdentifier(name, null, getActivity().getPackageName());
        TextView topTextView = (TextView) rootView.findViewById(R.id.tourTopText);
        if (topTextView != null) {
            String desc = getResources().getString(id);
            if (desc == null || desc.length() == 0) {
                topTextView.setVisibility(View.GONE);
            }
            else {
                topTextView.setVisibility(View.VISIBLE);
                topTextView.setText(id);
            }
        }

        // Same again, for the bottom text of this page.
        name = "@string/tour_text_bottom_" + (mPageNumber + 1);
        id = getResources().getIdentifier(name, null, getActivity().getPackageName());
        TextView bottomTextView = (TextView) rootView.findViewById(R.id.tourBottomText);
        if (bottomTextView != null) {
            String desc = getResources().getString(id);
            if (desc == null || desc.length() == 0) {
                bottomTextView.setVisibility(View.GONE);
            }
            else {
                bottomTextView.setVisibility(View.VISIBLE);
                bottomTextView.setText(id);
            }
        }

        return rootView;
    }

    /**
     * Returns the zero-based index read from the arguments; it is only set once onCreate has run.
     */
    public int getPageNumber() {
        return mPageNumber;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The bitmap is recycled so its memory is freed at once; the instanceof check also skips a
        // null drawable. A recycled bitmap must not be drawn again.
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof BitmapDrawable){
                BitmapDrawable bitmapDrawable = (BitmapDrawable)drawable;
                Bitmap bitmap = bitmapDrawable.getBitmap();
                bitmap.recycle();
            }
        }
    }

}
