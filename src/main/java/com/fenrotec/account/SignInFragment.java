/*
 * Presents the sign-in form inside a fragment and shows the result on screen. onCreateView ties
 * the email and password fields to icons that track validity and focus, and binds the button and
 * the Enter key to signIn. It also adds clickable spans that either post SignUpClicked or
 * GetHelpClicked on the Otto bus or open the policy and terms URLs through ACTION_VIEW. signIn
 * clears old errors, checks both fields, shows progressDialog and calls
 * accountHandler.authenticate. The answer arrives as an AuthSuccess or AuthFailure event to the
 * @Subscribe methods, and a 401 failure triggers a further emailExists request.
 */
package com.fenrotec.account;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrotec.R;
import com.fenrotec.account.event.GetHelpClicked;
import com.fenrotec.account.event.SignUpClicked;
import com.fenrotec.api.events.AuthFailure;
import com.fenrotec.api.events.AuthSuccess;
import com.fenrotec.api.handler.AccountHandler;
import com.fenrotec.api.handler.LogHandler;
import com.fenrotec.api.model.response.RestFieldError;
import com.fenrotec.api.model.response.UserResult;
import com.fenrotec.common.base.BaseFragment;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import javax.inject.Inject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SignInFragment extends BaseFragment {
    /**
     * Canonical class name, used as the log tag for the failure messages in onAuthFailure.
     */
    private static final String TAG = SignInFragment.class.getCanonicalName();
    /**
     * Set by the injector's injectMembers, together with accountHandler and logHandler below,
     * before BaseFragment's own fields.
     */
    @Inject Bus bus;
    @Inject AccountHandler accountHandler;
    @Inject LogHandler logHandler;

    /**
     * Reassigned on each sign-in attempt, so the reply handlers dismiss whichever dialog this
     * field holds when they run.
     */
    private ProgressDialog progressDialog;

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_account_signin, container, false);
        // Replaced by the one a request shows; a reply that reaches a screen that sent none
        // dismisses this one.
        progressDialog = new ProgressDialog(getActivity());
        Button signInButton = (Button)view.findViewById(R.id.signInButton);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                signIn();
            }
        });

        final ImageView emailImage = (ImageView) view.findViewById(R.id.signin_email_image);
        final EditText emailEditText = (EditText) view.findViewById(R.id.signin_email);
        // Starts selected so the email icon shows its focused look before any focus change; the
        // listener below then follows focus.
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
                // Checks the whole current text rather than the changed slice, so the icon also
                // updates correctly after deletions or pastes.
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

        final ImageView passwordImageView = (ImageView) view.findViewById(R.id.signin_password_image);
        final EditText passwordEditText = (EditText) view.findViewById(R.id.signin_password);

        // Enter on the password field submits like the button. Only ACTION_DOWN is acted on, so a
        // key press, which also delivers an ACTION_UP, calls signIn once. Returning true for that
        // event keeps the EditText from processing the key itself.
        passwordEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;

                if (event.getAction() == KeyEvent.ACTION_DOWN) {

                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            signIn();
                            handled = true;
                            break;
                    }
                }

                return handled;
            }
        });

        passwordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A length equal to MIN_PASSWORD_LENGTH already counts as valid. This only changes
                // the icon and does not stop signIn from sending a shorter password.
                if(s.length() >= AccountHandler.MIN_PASSWORD_LENGTH){
                    passwordImageView.setImageResource(R.drawable.lock_valid_selector);
                } else {
                    passwordImageView.setImageResource(R.drawable.lock_invalid_selector);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        passwordEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                passwordImageView.setSelected(hasFocus);
            }
        });

        // Both highlight strings are searched inside signin_have_account, so that one resource
        // must contain the sign-up and the forgot-password phrases; if either is missing, indexOf
        // returns -1 and setSpan throws.
        String signupText = getString(R.string.signin_have_account);
        String signupTextHighlight = getString(R.string.signin_signup_highlight);
        int signupTextPosition = signupText.indexOf(signupTextHighlight);

        SpannableString ss = new SpannableString(signupText);
        ClickableSpan signUpClickable = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                // Posts only an event; moving to the sign-up screen is left to whichever bus
                // subscriber handles SignUpClicked.
                bus.post(new SignUpClicked());
            }
        };

        String getHelpTextHighlight = getString(R.string.signin_forgot_password_highlight);
        int getHelpTextPosition = signupText.indexOf(getHelpTextHighlight);
        ClickableSpan getHelpClickable = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                bus.post(new GetHelpClicked());
            }
        };

        ss.setSpan(signUpClickable, signupTextPosition, signupTextPosition + signupTextHighlight.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Recolours the clickable range with activity_text, since ClickableSpan otherwise draws
        // its text in the link colour.
        ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.activity_text)),
                signupTextPosition,
                signupTextPosition + signupTextHighlight.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Its updateDrawState clears the underline flag that ClickableSpan sets by default for the
        // same range.
        ss.setSpan(new UnderlineSpan() {
            public void updateDrawState(TextPaint tp) {
                tp.setUnderlineText(false);
            }
        }, signupTextPosition, signupTextPosition +  signupTextHighlight.length(), 0);

        ss.setSpan(getHelpClickable, getHelpTextPosition, getHelpTextPosition + getHelpTextHighlight.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.activity_text)),
                getHelpTextPosition,
                getHelpTextPosition + getHelpTextHighlight.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        ss.setSpan(new UnderlineSpan() {
            public void updateDrawState(TextPaint tp) {
                tp.setUnderlineText(false);
            }
        }, getHelpTextPosition, getHelpTextPosition +  getHelpTextHighlight.length(), 0);

        TextView textView = (TextView)view.findViewById(R.id.signInSignUp);
        // LinkMovementMethod routes taps on the text to the ClickableSpan onClick methods; without
        // it the spans would draw but not respond.
        textView.setFocusable(true);
        textView.setText(ss);
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        TextView privacyPolicyTextView = (TextView) view.findViewById(R.id.sign_in_privacy);
        String text = getResources().getString(R.string.signup_privacy_policy);

        SpannableString content = new SpannableString(text);

        String privacyPolicy = "Privacy Policy";
        // As with the sign-up text, signup_privacy_policy must contain "Privacy Policy" and "Terms
        // of Use" exactly, otherwise indexOf yields -1 and setSpan throws.
        int index = text.indexOf(privacyPolicy);

        content.setSpan(new UnderlineSpan(), index, index + privacyPolicy.length(), 0);


        ClickableSpan privacyPolicyClickable = new ClickableSpan() {
            @Override
            public void onClick(View widget) {

                // Reads the URL at click time and hands it to an ACTION_VIEW intent, letting the
                // system pick the app that opens it.
                String url = getResources().getString(R.string.signin_policy_url);
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);

            }
        };

        content.setSpan(privacyPolicyClickable,index,index + privacyPolicy.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        content.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.activity_text)),
                index,
                index + privacyPolicy.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        String termsOfUse = "Terms of Use";
        index = text.indexOf(termsOfUse);
        content.setSpan(new UnderlineSpan(), index, index + termsOfUse.length(), 0);

        ClickableSpan termsOfUseClickable = new ClickableSpan() {
            @Override
            public void onClick(View widget) {

                String url = getResources().getString(R.string.signin_terms_of_service_url);
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);

            }
        };

        content.setSpan(termsOfUseClickable,index,index + termsOfUse.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        content.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.activity_text)),
                index,
                index + termsOfUse.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        privacyPolicyTextView.setText(content);
        privacyPolicyTextView.setMovementMethod(LinkMovementMethod.getInstance());

        return view;
    }

    private void signIn()  {

        // Clears the general error line first so a message from the previous attempt does not stay
        // visible during this one.
        setErrorMessage("");

        InputMethodManager inputManager = (InputMethodManager) getActivity().
                getSystemService(Context.INPUT_METHOD_SERVICE);

        // getCurrentFocus returns null when no view is focused, and then there is no window token
        // to hide the keyboard from.
        View currentFocus = getActivity().getCurrentFocus();
        if (currentFocus != null) {
            inputManager.hideSoftInputFromWindow(currentFocus.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }

        TextView generalSigninError = (TextView) getView().findViewById(R.id.signin_general_error);
        ImageView generalErrorIcon = (ImageView) getView().findViewById(R.id.signin_general_error_icon);
        generalSigninError.setText("");
        generalErrorIcon.setVisibility(View.INVISIBLE);

        EditText emailEditText = (EditText) getView().findViewById(R.id.signin_email);
        emailEditText.setBackgroundResource(R.drawable.edit_text_background);
        TextView signinEmailError = (TextView) getView().findViewById(R.id.signin_email_error);
        ImageView emailErrorIcon = (ImageView) getView().findViewById(R.id.signin_email_error_icon);
        emailErrorIcon.setVisibility(View.INVISIBLE);
        signinEmailError.setText("");

        // Email is checked before password, so when both fail only the email error is shown.
        if (isEmpty(emailEditText)) {
            emailEditText.setBackgroundResource(R.drawable.edit_text_background_error);
            signinEmailError.setText(getString(R.string.sign_up_no_email_error));
            emailErrorIcon.setVisibility(View.VISIBLE);
        } else {
            EditText passwordEditText = (EditText) getView().findViewById(R.id.signin_password);
            passwordEditText.setBackgroundResource(
                    R.drawable.edit_text_background);
            TextView signinPasswordError =
                    (TextView) getView().findViewById(R.id.signin_password_error);
            ImageView passwordErrorIcon = (ImageView) getView().findViewById(R.id.signin_password_error_icon);
            passwordErrorIcon.setVisibility(View.INVISIBLE);
            signinPasswordError.setText("");
            if (isEmpty(passwordEditText)) {
                passwordEditText.setBackgroundResource(
                        R.drawable.edit_text_background_error);
                signinPasswordError.setText(getString(R.string.sign_up_no_password_error));
                passwordErrorIcon.setVisibility(View.VISIBLE);
            } else {
                // A new dialog is made for every attempt and stored in the shared field, replacing
                // the one from onCreateView; its message is applied right after show.
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.show();
                progressDialog.setMessage("Signing in...");
                // Sends the raw texts without trimming, unlike the recovery screen; the answer
                // arrives later as an AuthSuccess or AuthFailure event rather than as a return
                // value.
                accountHandler.authenticate(emailEditText.getText().toString(),
                        passwordEditText.getText().toString());
            }
        }
    }

    /**
     * Logs a signinsuccess message with the entered email and the token's expires_in, using an
     * empty string when the event has no auth token, then sends the analytics event and dismisses
     * the dialog.
     */
    @Subscribe public void onAuthSuccess(AuthSuccess event) {
        if(logHandler != null) {
            EditText emailEditText = (EditText) getView().findViewById(R.id.signin_email);
            logHandler.logMessage("signinsuccess",
                    null,
                    "email", emailEditText.getText().toString(),
                    "expires_in", (event.getAuthToken() == null) ? "" : event.getAuthToken().getExpiresIn());
        }
        sendTrackingEvent(R.string.analytics_category_capture,
                R.string.analytics_action_sign_in);
        progressDialog.dismiss();
    }

    /**
     * Works from the first field error when the array has one: an email or password error goes
     * beside that field with the server's message, and any other field just dismisses the dialog.
     * With a null or empty array the code picks the general message: 401 starts an emailExists
     * check, a network error shows network_down, 502 shows api_down, and anything else shows the
     * raw description.
     */
    @Subscribe public void onAuthFailure(AuthFailure event) {

        RestFieldError[] errors= event.getFieldErrors();

        if(errors != null){
            if(0 < errors.length)
            {
                // Only the first error is displayed; if the server lists errors for both email and
                // password, just the one it listed first appears.
                RestFieldError error = errors[0];

                String message = error.getMsg();

                if("email".equals(error.getField())) {

                    EditText emailEditText = (EditText) getView().findViewById(R.id.signin_email);
                    emailEditText.setBackgroundResource(R.drawable.edit_text_background);
                    TextView signinEmailError = (TextView) getView().findViewById(R.id.signin_email_error);
                    ImageView emailErrorIcon =  (ImageView) getView().findViewById(R.id.signin_email_error_icon);
                    emailErrorIcon.setVisibility(View.INVISIBLE);
                    signinEmailError.setText("");
                    if (emailEditText != null) {
                        emailEditText.setBackgroundResource(R.drawable.edit_text_background_error);
                        signinEmailError.setText(message);
                        emailErrorIcon.setVisibility(View.VISIBLE);
                    }
                    progressDialog.dismiss();
                    return;
                }
                else if("password".equals(error.getField())) {

                    EditText passwordEditText = (EditText) getView().findViewById(R.id.signin_password);
                    passwordEditText.setBackgroundResource(
                            R.drawable.edit_text_background);

                    TextView signinPasswordError = (TextView) getView().findViewById(R.id.signin_password_error);
                    ImageView passwordErrorIcon = (ImageView) getView().findViewById(R.id.signin_password_error_icon);
                    passwordErrorIcon.setVisibility(View.INVISIBLE);
                    signinPasswordError.setText("");
                    if (passwordEditText != null) {
                        passwordEditText.setBackgroundResource(
                                R.drawable.edit_text_background_error);
                        signinPasswordError.setText(message);
                        passwordErrorIcon.setVisibility(View.VISIBLE);
                    }
                    progressDialog.dismiss();
                    return;
                }
                else {
                    progressDialog.dismiss();
                    return;
                }
            }
        }
        else {
            // Logged at error level only when the event carries no field-error array; the debug
            // line below runs for both null and empty arrays.
            Log.e(TAG, event.getDescription());
        }
        Log.d(TAG, event.getDescription()+" "+event.getCode());
        // A successful emailExists reply shows signin_failed_password and a failed one shows
        // signin_failed_email; the dialog stays up until that second reply arrives.
        if(event.getCode() == 401) {
            EditText emailEditText = (EditText) getView().findViewById(R.id.signin_email);
            if (emailEditText != null) {
                accountHandler.emailExists(
                        emailEditText.getText().toString(),
                        new Callback<UserResult>() {
                            @Override
                            public void success(UserResult result, Response response) {
                                // The screen may have been left while the check ran.
                                if (!isAdded()) return;
                                // Dismissed only after the second request answers, so the user
                                // keeps seeing progress during the email check.
                                setErrorMessage(getString(R.string.signin_failed_password));
                                progressDialog.dismiss();
                            }

                            @Override
                            public void failure(RetrofitError retrofitError) {
                                if (!isAdded()) return;
                                setErrorMessage(getString(R.string.signin_failed_email));
                                progressDialog.dismiss();
                            }
                        });
            }
        } else if(event.isNetworkError()) {
            setErrorMessage(getString(R.string.network_down));
            progressDialog.dismiss();
        } else if(event.getCode() == 502) {
            setErrorMessage(getString(R.string.api_down));
            progressDialog.dismiss();
        } else {
            // Any other outcome shows the event's own description; for example, a 500 reply
            // displays whatever description the failure carried.
            setErrorMessage(event.getDescription());
            progressDialog.dismiss();
        }
    }

    /**
     * Writes message to the general error line and makes its icon visible even when the message is
     * empty; signIn hides the icon again right after calling this with an empty string. It uses
     * getView, so it only works while the fragment's view exists.
     */
    private void setErrorMessage(String message) {
        TextView textView = (TextView) getView().findViewById(R.id.signin_general_error);
        ImageView generalErrorIcon = (ImageView) getView().findViewById(R.id.signin_general_error_icon);
        textView.setText("");
        generalErrorIcon.setVisibility(View.INVISIBLE);
        if (textView != null) {
            textView.setText(message);
            generalErrorIcon.setVisibility(View.VISIBLE);
        }
    }
}
