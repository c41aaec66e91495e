/*
 * Runs the sign-up screen. It builds the form and updates the email and password icons live as the
 * user types. On submit it checks the input locally, then asks AccountHandler whether the email is
 * taken; if that lookup fails, it starts registration. Register and auth outcomes arrive as Otto
 * bus events in the @Subscribe methods, which Otto calls only while this object is registered. A
 * register success starts authenticate, and failures show as field or general errors.
 * progressDialog is shared between signUp and these handlers, and every outcome path ends by
 * dismissing it.
 */
package com.fenrotec.account;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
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
import com.fenrotec.account.event.SignInClicked;
import com.fenrotec.api.events.AuthFailure;
import com.fenrotec.api.events.AuthSuccess;
import com.fenrotec.api.events.RegisterFailure;
import com.fenrotec.api.events.RegisterSuccess;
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

public class SignUpFragment extends BaseFragment{
	@Inject
	AccountHandler accountHandler;
	@Inject
	Bus bus;
	@Inject
	LogHandler logHandler;

	/**
	 * Holds only the latest dialog, so a handler dismisses whichever one was created last.
	 */
	private ProgressDialog progressDialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment returns the view and the host attaches it.
		View view = inflater.inflate(
				R.layout.fragment_account_signup, container, false);
		// Replaced by the one a request shows; a reply that reaches a screen that sent none
		// dismisses this one.
		progressDialog = new ProgressDialog(getActivity());

		Button signUpButton = (Button) view.findViewById(R.id.signUpButton);

		signUpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				signUp();
			}
		});
		final EditText emailEditText = (EditText) view.findViewById(R.id.signup_email);
		final ImageView emailImageView = (ImageView) view.findViewById(R.id.signup_email_image);
		// Starts selected, so the email icon shows its focused look before any focus change; the
		// listener below then follows focus.
		emailImageView.setSelected(true);
		emailEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				emailImageView.setSelected(hasFocus);
			}
		});
		emailEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Tests the whole field text, not just the changed part, so the icon reflects the
				// current value after any insert or delete.
				if (AccountHandler.isValidEmail(emailEditText.getText())){
					emailImageView.setImageResource(R.drawable.email_valid_selector);
				}
				else {
					emailImageView.setImageResource(R.drawable.email_invalid_selector);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		final EditText passwordEditText = (EditText) view.findViewById(R.id.signup_password);
		final EditText passwordConfirmEditText = (EditText) view.findViewById(R.id.signup_password_confirm);
		final ImageView passwordImageView = (ImageView) view.findViewById(R.id.signup_password_close_image);
		passwordEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				passwordImageView.setSelected(hasFocus);
			}
		});
		
		final ImageView passwordConfirmImageView = (ImageView) view.findViewById(R.id.signup_password_open_image);
		
		passwordEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Valid only with at least MIN_PASSWORD_LENGTH characters and an exact match with the confirm field.
				// "abc123" in both is valid; "abc12" in both is not. Both icons change together.
				if (s.length() >= AccountHandler.MIN_PASSWORD_LENGTH && s.toString().equals(passwordConfirmEditText.getText().toString())){
					passwordImageView.setImageResource(R.drawable.lock_valid_selector);
					passwordConfirmImageView.setImageResource(R.drawable.lock_valid_selector);
				}
				else {
					passwordImageView.setImageResource(R.drawable.lock_invalid_selector);
					passwordConfirmImageView.setImageResource(R.drawable.lock_invalid_selector);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		// Only Enter's key-down submits, so one press does not call signUp twice for down and up.
		// Returning true consumes the event, so the field's own Enter handling does not also run.
		passwordConfirmEditText.setOnKeyListener(new View.OnKeyListener() {
		    public boolean onKey(View v, int keyCode, KeyEvent event) {
		        // If the event is a key-down event on the "enter" button
		        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)){
		          signUp();
		          return true;
		        }
		        return false;
		    }
		});
		// Mirrors the password watcher with the fields swapped, so editing either field re-checks
		// the pair. Without both watchers, fixing the first field after typing the second would
		// leave the icons out of date.
		passwordConfirmEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (s.length() >= AccountHandler.MIN_PASSWORD_LENGTH && s.toString().equals(passwordEditText.getText().toString())){
					passwordConfirmImageView.setImageResource(R.drawable.lock_valid_selector);
					passwordImageView.setImageResource(R.drawable.lock_valid_selector);
				}
				else {
					passwordConfirmImageView.setImageResource(R.drawable.lock_invalid_selector);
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
		passwordConfirmEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				passwordConfirmImageView.setSelected(hasFocus);
			}
		});

		// The whole sign-in string is one link. Clicking it only posts SignInClicked on the bus,
		// and whichever subscriber handles that event switches screens.
		final String signinText = getString(R.string.signup_signin);
		
		SpannableString ss = new SpannableString(signinText);
		
		ClickableSpan clickableSpan = new ClickableSpan(){
		    public void onClick(View textView) {
		    	bus.post(new SignInClicked());
		    }
		};

		ss.setSpan(clickableSpan, 0, signinText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.activity_text)), 0, signinText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		// Overrides updateDrawState to clear underlining over the same range, so the link shows in
		// the ForegroundColorSpan color with no underline.
		ss.setSpan(new UnderlineSpan() {
		    public void updateDrawState(TextPaint tp) {
		        tp.setUnderlineText(false);
		    }
		}, 0, signinText.length(), 0);
		TextView textView = (TextView) view.findViewById(R.id.signUpSignIn);
		textView.setFocusable(true);
		textView.setText(ss);
		// Without LinkMovementMethod, taps on the text never reach the ClickableSpan's onClick.
		textView.setMovementMethod(LinkMovementMethod.getInstance());
		
		final TextView privacyPolicyTextView = (TextView) view.findViewById(R.id.sign_up_privacy);
		String text = getResources().getString(R.string.signup_privacy_policy);
		SpannableString content = new SpannableString(text);
		
		String privacyPolicy = "Privacy Policy";
		// Finds the literal phrase inside the resource string, and the spans cover index up to
		// index plus its length. If the phrase starts at 23, the "Privacy Policy" spans run from
		// 23 to 37, since the phrase is 14 characters.
		int index = text.indexOf(privacyPolicy);
		content.setSpan(new UnderlineSpan(), index, privacyPolicy.length() + index, 0);
		ClickableSpan privacyPolicyClickable = new ClickableSpan() {
			
			@Override
			public void onClick(View widget) {
				// Hands the URL from resources to whichever app handles ACTION_VIEW for it.
				String url = getResources().getString(R.string.signin_policy_url);
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			}
		};
		
		content.setSpan(privacyPolicyClickable, index, privacyPolicy.length() + index, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		content.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.activity_text)), index, privacyPolicy.length() + index, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		String termsOfUse = "Terms of Use";
		// index is reused for the second phrase. "Terms of Use" is 12 characters, so a phrase
		// found at 42 gets spans from 42 to 54.
		index = text.indexOf(termsOfUse);
		content.setSpan(new UnderlineSpan(), index, termsOfUse.length() + index, 0);
		ClickableSpan termsOfUseClickable = new ClickableSpan() {
			
			@Override
			public void onClick(View widget) {
				String url = getResources().getString(R.string.signin_terms_of_service_url);
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			}
		};
		
		content.setSpan(termsOfUseClickable, index, termsOfUse.length() + index, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		content.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.activity_text)), index, termsOfUse.length() + index, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		privacyPolicyTextView.setText(content);
		privacyPolicyTextView.setMovementMethod(LinkMovementMethod.getInstance());
		
		return view;
	}
	
	/**
	 * Checks run in order (email empty, password empty, confirm empty, passwords differ), and only
	 * the first failure is shown. Only when all pass does it contact the server. Length and email
	 * format drive only the icons; this method tests just emptiness and equality.
	 */
	private void signUp(){
		InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE); 
		View currentFocus = getActivity().getCurrentFocus();
		// No view may hold focus, and then there is no window token to hide the keyboard from.
		if (currentFocus != null){
			inputManager.hideSoftInputFromWindow(currentFocus.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}

		// Every field and the general error are reset first, so an error fixed since the last
		// attempt disappears even when a different check fails now.
		final TextView generalSignupError 		= (TextView) 	getView().findViewById(R.id.signup_general_error);
		final ImageView generalErrorIcon		= (ImageView) 	getView().findViewById(R.id.signup_general_error_icon);
		generalSignupError.setText("");
		generalErrorIcon.setVisibility(View.INVISIBLE);
		final EditText emailEditText 			= (EditText) 	getView().findViewById(R.id.signup_email);
		emailEditText.setBackgroundResource(R.drawable.edit_text_background);
		final TextView signupEmailError 		= (TextView) 	getView().findViewById(R.id.signup_email_error);
		final ImageView emailErrorIcon			= (ImageView) 	getView().findViewById(R.id.signup_email_error_icon);
		emailErrorIcon.setVisibility(View.INVISIBLE);
		signupEmailError.setText("");
		final EditText passwordEditText			= (EditText) 	getView().findViewById(R.id.signup_password);
		passwordEditText.setBackgroundResource(R.drawable.edit_text_background);
		final TextView signupPasswordError 		= (TextView) 	getView().findViewById(R.id.signup_password_error);
		final ImageView passwordErrorIcon		= (ImageView) 	getView().findViewById(R.id.signup_password_error_icon);
		passwordErrorIcon.setVisibility(View.INVISIBLE);
		signupPasswordError.setText("");
		final EditText passwordConfirmEditText 	= (EditText) 	getView().findViewById(R.id.signup_password_confirm);
		passwordConfirmEditText.setBackgroundResource(R.drawable.edit_text_background);
		final TextView signupConfirmError 		= (TextView) 	getView().findViewById(R.id.signup_password_confirm_error);
		final ImageView confirmErrorIcon		= (ImageView) 	getView().findViewById(R.id.signup_confirmation_error_icon);
		confirmErrorIcon.setVisibility(View.INVISIBLE);
		signupConfirmError.setText("");
		if (isEmpty(emailEditText)){
			emailEditText.setBackgroundResource(R.drawable.edit_text_background_error);
			signupEmailError.setText(getString(R.string.sign_up_no_email_error));
			emailErrorIcon.setVisibility(View.VISIBLE);
		}
		else if (isEmpty(passwordEditText)){
			passwordEditText.setBackgroundResource(R.drawable.edit_text_background_error);
			signupPasswordError.setText(getString(R.string.sign_up_no_password_error));
			passwordErrorIcon.setVisibility(View.VISIBLE);
		}
		else if (isEmpty(passwordConfirmEditText)){
			passwordConfirmEditText.setBackgroundResource(R.drawable.edit_text_background_error);
			signupConfirmError.setText(R.string.sign_up_no_password_confirm_error);
			confirmErrorIcon.setVisibility(View.VISIBLE);
		}
		else if (!(passwordEditText.getText().toString().equals(passwordConfirmEditText.getText().toString()))) {
			passwordConfirmEditText.setBackgroundResource(R.drawable.edit_text_background_error);
			passwordEditText.setBackgroundResource(R.drawable.edit_text_background_error);
			signupConfirmError.setText(R.string.sign_up_password_match_error);
			passwordErrorIcon.setVisibility(View.VISIBLE);
			confirmErrorIcon.setVisibility(View.VISIBLE);
		}
		else {
			// A new dialog is made for each submission, replacing the one created in onCreateView.
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.show();
			progressDialog.setMessage("Signing up...");
			// A successful lookup means the address is taken, so the attempt ends with a general
			// error. The failure callback runs on any lookup error and starts registration.
			// register takes no callback here; this screen handles its outcome in the @Subscribe
			// methods below.
			accountHandler.emailExists(emailEditText.getText().toString(), new Callback<UserResult>() {
				
				@Override
				public void success(UserResult result, Response response) {
					setErrorMessage(getString(R.string.account_email_exists));
					progressDialog.dismiss();
				}
				
				@Override
				public void failure(RetrofitError retrofitError) {
					// The fields are read again when the reply arrives, so any edit made while
					// waiting is what gets sent.
					accountHandler.register(emailEditText.getText().toString(), passwordEditText.getText().toString());
				}
			});
		}
	}

	/**
	 * The register success path calls authenticate, and its outcome ends here by closing the
	 * dialog.
	 */
	@Subscribe
	public void onAuthSuccess(final AuthSuccess authSuccess) {
		progressDialog.dismiss();
	}
	@Subscribe
	public void onAuthFailure(AuthFailure event) {
		progressDialog.dismiss();
	}
	/**
	 * Signs in with the email and password read from the form again, then logs the email and sends
	 * an analytics event.
	 */
	@Subscribe
	public void onRegisterSuccess(RegisterSuccess event) {
		EditText emailEditText 			= (EditText) getView().findViewById(R.id.signup_email);
		EditText passwordEditText			= (EditText) getView().findViewById(R.id.signup_password);
		accountHandler.authenticate(emailEditText.getText().toString(), passwordEditText.getText().toString());
		logHandler.logMessage("registersuccess", null, "email", emailEditText.getText().toString());
		sendTrackingEvent(R.string.analytics_category_capture,
				R.string.analytics_action_sign_in);
	}
	
	/**
	 * Field errors come first. The first error for email or password is shown on that field with
	 * the server's message, and the method returns, which skips any later errors and the general
	 * message. Errors for other fields are passed over, and the general message is picked next.
	 */
	@Subscribe
	public void onRegisterFailure(RegisterFailure registerFailure){
		RestFieldError[] errors = registerFailure.getFieldErrors();
		if (errors != null){
			for (RestFieldError error : errors){
				String message = error.getMsg();
				if ("email".equals(error.getField())){
					EditText emailEditText 			= (EditText) 	getView().findViewById(R.id.signup_email);
					// The field is reset before the error is applied, so it ends in the same state
					// as a fresh error.
					emailEditText.setBackgroundResource(R.drawable.edit_text_background);
					final TextView signupEmailError 		= (TextView) 	getView().findViewById(R.id.signup_email_error);
					final ImageView emailErrorIcon			= (ImageView) 	getView().findViewById(R.id.signup_email_error_icon);
					emailErrorIcon.setVisibility(View.INVISIBLE);
					signupEmailError.setText("");
					if (emailEditText != null){
						emailEditText.setBackgroundResource(R.drawable.edit_text_background_error);
						signupEmailError.setText(message);
						emailErrorIcon.setVisibility(View.VISIBLE);
						progressDialog.dismiss();
						return;
					}
				}
				else if ("password".equals(error.getField())){
					EditText passwordEditText			= (EditText) 	getView().findViewById(R.id.signup_password);
					passwordEditText.setBackgroundResource(R.drawable.edit_text_background);
					final TextView signupPasswordError 		= (TextView) 	getView().findViewById(R.id.signup_password_error);
					final ImageView passwordErrorIcon		= (ImageView) 	getView().findViewById(R.id.signup_password_error_icon);
					passwordErrorIcon.setVisibility(View.INVISIBLE);
					signupPasswordError.setText("");
					if (passwordEditText != null){
						passwordEditText.setBackgroundResource(R.drawable.edit_text_background_error);
						signupPasswordError.setText(message);
						passwordErrorIcon.setVisibility(View.VISIBLE);
						progressDialog.dismiss();
						return;
					}
				}
			}
		}
		Log.d(TAG, registerFailure.getDescription() + " " + registerFailure.getCode());
		// Network error is tested before status codes. For example, a non-network failure with
		// code 502 and no matching field error shows api_down; code 404 would show the server's
		// description.
		if (registerFailure.isNetworkError()){
			setErrorMessage(getString(R.string.network_down));
		}
		else if (registerFailure.getCode() == 502){
			setErrorMessage(getString(R.string.api_down));
		}
		else if (registerFailure.getCode() == 401){
			setErrorMessage(getString(R.string.signin_failed));
		}
		else {
			setErrorMessage(registerFailure.getDescription());
		}
		progressDialog.dismiss();
	}
	
	/**
	 * Fills the single general error line under the form and shows its icon. It is used for a
	 * taken email and for register failures that match no field.
	 */
	private void setErrorMessage(String errorMessage){
		final TextView 	generalSignupError 		= (TextView) 	getView().findViewById(R.id.signup_general_error);
		final ImageView generalErrorIcon			= (ImageView) 	getView().findViewById(R.id.signup_general_error_icon);
		generalSignupError.setText("");
		generalErrorIcon.setVisibility(View.INVISIBLE);
		if (generalSignupError != null){
			generalSignupError.setText(errorMessage);
			generalErrorIcon.setVisibility(View.VISIBLE);
		}
	}
}
