/*
 * Runs a password-reset screen: the user types an email, and the send button passes it to
 * accountHandler.resetPassword. The outcome comes back as a PasswordResetSuccess or
 * PasswordResetFailure event, delivered through the Otto bus to the two @Subscribe methods. While
 * the user types, the email icon switches between valid and invalid artwork according to
 * AccountHandler.isValidEmail, and its selected state follows the field's focus. Error text, error
 * icon and field background are reset at the start of every send, then set again by the
 * empty-email check or by the failure handler.
 */
package com.fenrotec.account;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrotec.R;
import com.fenrotec.api.events.PasswordResetFailure;
import com.fenrotec.api.events.PasswordResetSuccess;
import com.fenrotec.api.handler.AccountHandler;
import com.fenrotec.common.base.BaseActivity;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import javax.inject.Inject;

public class PasswordRecoveryActivity extends BaseActivity {

    @Inject Bus bus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_recovery);

        final ImageView emailImage = (ImageView) findViewById(R.id.passrecovery_email_image);
        final EditText emailEditText = (EditText) findViewById(R.id.passrecovery_email);
        // Starts selected so the icon shows its focused look before the field has received focus;
        // the listener below then tracks focus.
        emailImage.setSelected(true);

        emailEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                emailImage.setSelected(hasFocus);
            }
        });

        emailEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reads the field's whole current text rather than the changed slice, so the icon
                // reflects the full address after every edit, deletions included.
                if(AccountHandler.isValidEmail(emailEditText.getText())){
                    emailImage.setImageResource(R.drawable.email_valid_selector);
                } else {
                    emailImage.setImageResource(R.drawable.email_invalid_selector);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        View signIn = findViewById(R.id.passrecovery_signin);
        signIn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                finish();
            }
        });

        View sendButton = findViewById(R.id.passrecovery_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                sendRecoveryPassword(emailEditText);
            }
        });

        TextView privacyPolicyTextView = (TextView) findViewById(R.id.passrecovery_in_privacy);
        String text = getResources().getString(R.string.signup_privacy_policy);

        SpannableString content = new SpannableString(text);

        String privacyPolicy = "Privacy Policy";
        // The string resource must contain both English phrases verbatim; if either is missing,
        // indexOf gives -1 and setSpan throws, so any translation of signup_privacy_policy has to
        // keep these words.
        int index = text.indexOf(privacyPolicy);
        content.setSpan(new UnderlineSpan(), index, index + privacyPolicy.length(), 0);

        String termsOfUse = "Terms of Use";
        index = text.indexOf(termsOfUse);
        content.setSpan(new UnderlineSpan(), index, index + termsOfUse.length(), 0);

        privacyPolicyTextView.setText(content);
    }

    /**
     * Only a non-empty trimmed email is required before sending; the isValidEmail format check
     * changes just the icon, not whether a request goes out.
     */
    private void sendRecoveryPassword(EditText emailEditText)  {

        InputMethodManager inputManager = (InputMethodManager) this.
                getSystemService(Context.INPUT_METHOD_SERVICE);

        View currentFocus = this.getCurrentFocus();
        if (currentFocus != null) {
            inputManager.hideSoftInputFromWindow(currentFocus.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }

        String email = emailEditText.getText().toString().trim();

        // Clears any error state left by the previous attempt or by onResetFailure before deciding
        // which state to show.
        emailEditText.setBackgroundResource(R.drawable.edit_text_background);

        TextView recoveryEmailError = (TextView) findViewById(R.id.passrecovery_email_error);
        ImageView emailErrorIcon = (ImageView) findViewById(R.id.passrecovery_email_error_icon);
        emailErrorIcon.setVisibility(View.INVISIBLE);
        recoveryEmailError.setText("");

        if (email.isEmpty()) {
            emailEditText.setBackgroundResource(R.drawable.edit_text_background_error);
            recoveryEmailError.setText(getString(R.string.sign_up_no_email_error));
            emailErrorIcon.setVisibility(View.VISIBLE);
        } else {
            accountHandler.resetPassword(email);
        }
    }


    /**
     * Shows a confirmation dialog; pressing its positive button dismisses the dialog and finishes
     * the activity, so the user returns to the previous screen.
     */
    @Subscribe public void onResetSuccess(PasswordResetSuccess event) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setPositiveButton(R.string.dialog_name_this_camera_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }

        });

        alert.setMessage(R.string.dialog_please_check_email);
        alert.setTitle(R.string.app_name);
        alert.show();
    }

    @Subscribe public void onResetFailure(PasswordResetFailure event) {

        EditText emailEditText = (EditText) findViewById(R.id.passrecovery_email);
        TextView recoveryEmailError = (TextView) findViewById(R.id.passrecovery_email_error);
        ImageView emailErrorIcon = (ImageView) findViewById(R.id.passrecovery_email_error_icon);
        emailErrorIcon.setVisibility(View.VISIBLE);
        emailEditText.setBackgroundResource(R.drawable.edit_text_background_error);

        // A code of 404 shows the email-not-found message, and every other code, for example 500,
        // gets the generic try-again message; in both cases the icon and red background set above
        // stay visible.
        if(event.getCode() != 404) {
            recoveryEmailError.setText(getString(R.string.dialog_please_try_again));

        } else {
            recoveryEmailError.setText(getString(R.string.dialog_email_not_found));
        }

    }
}
