/*
 * Shows the share-app screen. Its send-link view opens a plain-text ACTION_SEND carrying an
 * install message. The learn-how label is restyled so that its text, from the help string to the
 * end, gets the item-title color and a clickable span.
 */
package com.fenrotec.camera;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenrotec.R;
import com.fenrotec.common.base.BaseFragment;

public class CameraShareAppFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_camera_share_app, container,
                false);

        View sendTxtLink = rootView.findViewById(R.id.share_send_link);
        sendTxtLink.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, "Visit http://www.app.example to install Perch");
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
            }
        });

        TextView tv = (TextView) rootView.findViewById(R.id.share_learn_how);

        String displayOption = tv.getText().toString();
        SpannableString span = new SpannableString(displayOption);

        int start = 0;
        String helpText = getActivity().getResources().getString(R.string.share_help_section);
        // The label must contain the help string. Otherwise indexOf gives -1, which setSpan
        // rejects as a start index.
        start = displayOption.indexOf(helpText);

        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
            }
        };
        // Both spans cover the same range: for a 30-character label whose help text starts at 18,
        // that is characters 18 to 29. Exclusive flags keep text inserted at either edge outside
        // them.
        span.setSpan(clickableSpan, start, displayOption.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        int color = getResources().getColor(R.color.activity_camera_item_title);
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(color);
        span.setSpan(colorSpan, start, displayOption.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        tv.setText(span);

        return rootView;
    }
}
