package com.fenrotec.account;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

import com.fenrotec.R;
import com.fenrotec.account.event.GetHelpClicked;
import com.fenrotec.account.event.SignInClicked;
import com.fenrotec.account.event.SignUpClicked;
import com.fenrotec.api.events.AuthSuccess;
import com.fenrotec.api.events.RegisterSuccess;
import com.fenrotec.common.base.BaseActivity;
import com.squareup.otto.Subscribe;

/**
 * Hosts sign-in and sign-up, switching between them on their links, and opens password recovery.
 * It returns to the caller once signed in: RESULT_OK, or RESULT_FIRST_USER after a sign-up so the
 * new user goes on to the tour.
 */
public class AccountActivity extends BaseActivity {

    private boolean registered = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        if (savedInstanceState == null) {
            show(new SignInFragment());
        }
    }

    private void show(Fragment fragment) {
        getFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).commit();
    }

    @Subscribe
    public void onSignUpClicked(SignUpClicked event) {
        show(new SignUpFragment());
    }

    @Subscribe
    public void onSignInClicked(SignInClicked event) {
        show(new SignInFragment());
    }

    @Subscribe
    public void onGetHelpClicked(GetHelpClicked event) {
        startActivity(new Intent(this, PasswordRecoveryActivity.class));
    }

    @Subscribe
    public void onRegisterSuccess(RegisterSuccess event) {
        registered = true;
    }

    @Subscribe
    public void onAuthSuccess(AuthSuccess event) {
        setResult(registered ? RESULT_FIRST_USER : RESULT_OK);
        finish();
    }
}
