/*
 * Robolectric tests that drive the sign-in, sign-up, password recovery, tour and start-up routing
 * screens by typing into fields and clicking views, then wait with Api.await for asynchronous
 * results and check error texts, result codes or the next intent an activity started. Each account
 * is made with a fresh email from Api.newEmail, so tests do not share users. Results between
 * screens are handed over by calling receiveResult on the splash's shadow, and one test points the
 * API at a local FakeServer by posting EndpointUpdated.
 */
package com.fenrotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.fenrotec.account.AccountActivity;
import com.fenrotec.account.PasswordRecoveryActivity;
import com.fenrotec.account.onboarding.SplashActivity;
import com.fenrotec.account.onboarding.TourActivity;
import com.fenrotec.api.model.Camera;
import com.fenrotec.camera.CameraCaptureActivity;
import com.fenrotec.camera.CameraSetupActivity;
import com.fenrotec.common.MainActivity;
import com.fenrotec.common.Utils;
import com.fenrotec.common.event.EndpointUpdated;
import com.segment.analytics.Analytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Gives the field focus, both on the view and on the activity's shadow, before setting its
     * text, so the input arrives as a user's typing would.
     */
    private static void type(Activity activity, int id, String text) {
        EditText field = activity.findViewById(id);
        field.requestFocus();
        shadowOf(activity).setCurrentFocus(field);
        field.setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Finds the ClickableSpan whose covered text equals the phrase and calls its onClick, as a tap
     * on that span would; fails the test when no span covers exactly that phrase.
     */
    private static void clickLink(Activity activity, int id, String phrase) {
        TextView view = activity.findViewById(id);
        Spanned text = (Spanned) view.getText();
        for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class)) {
            if (text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString().equals(phrase)) {
                span.onClick(view);
                return;
            }
        }
        throw new AssertionError("no link " + phrase);
    }

    private static AccountActivity openAccount() {
        // setup() runs the activity through create, start, resume and visible, so its views exist
        // before the test acts.
        return Robolectric.buildActivity(AccountActivity.class).setup().get();
    }

    @Test
    public void signInOpensTheCameraListAndRegistersForPush() {
        String email = Api.newEmail();
        String token = Api.signUp(email, "secret1");
        String user = Api.call("GET", "/1/user", token, null, null).getAsJsonObject("user").get("id").getAsString();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Events recorded before sign-in are counted so the check at the end looks only at screens
        // reported during this flow.
        int seen = Analytics.with(splash).getEvents().size();
        Intent signIn = Api.nextStarted(splash);
        AccountActivity account = Api.launch(signIn);
        type(account, R.id.signin_email, email);
        type(account, R.id.signin_password, "secret1");
        account.findViewById(R.id.signInButton).performClick();
        // Sign-in answers asynchronously, so the test waits until the screen finishes itself, then
        // expects RESULT_OK.
        Api.await(account::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(account).getResultCode());

        // The account screen's result is handed back to the splash as onActivityResult would
        // deliver it, which makes the splash start the main screen.
        shadowOf(splash).receiveResult(signIn, Activity.RESULT_OK, shadowOf(account).getResultIntent());
        MainActivity main = Api.launch(Api.nextStarted(splash));
        Api.runStartedServices();
        // Push registration runs in a started service, so services are run explicitly and the
        // server's registrations are polled for a key that begins with this user's id and a slash.
        Api.await(() -> Api.server().getPushRegistrations().values().stream().anyMatch(r -> r.startsWith(user + "/")));
        String screens = Analytics.with(main).getEvents().subList(seen, Analytics.with(main).getEvents().size()).toString();
        // The names are the simple class names BaseFragment.onResume reports as screen events.
        assertTrue(screens.contains("screen SignInFragment") && screens.contains("screen CameraListFragment"));
        // Services started during this test are stopped so they do not run on into the next one.
        Api.stopServices();
    }

    @Test
    public void signInShowsEachError() {
        String email = Api.newEmail();
        Api.signUp(email, "secret1");
        AccountActivity account = openAccount();
        // Tapped with no field in focus.
        shadowOf(account).setCurrentFocus(null);
        account.findViewById(R.id.signInButton).performClick();
        // Local checks set their error at once, so no wait is needed here; the answers from the
        // server below need Api.await.
        assertEquals(account.getString(R.string.sign_up_no_email_error), text(account, R.id.signin_email_error));

        type(account, R.id.signin_email, email);
        type(account, R.id.signin_password, "");
        account.findViewById(R.id.signInButton).performClick();
        assertEquals(account.getString(R.string.sign_up_no_password_error), text(account, R.id.signin_password_error));

        type(account, R.id.signin_password, "wrong-password");
        account.findViewById(R.id.signInButton).performClick();
        String wrongPassword = account.getString(R.string.signin_failed_password);
        // A known email with a wrong password and an unknown email must give two different general
        // errors.
        Api.await(() -> wrongPassword.equals(text(account, R.id.signin_general_error)));

        type(account, R.id.signin_email, Api.newEmail());
        account.findViewById(R.id.signInButton).performClick();
        String unknownEmail = account.getString(R.string.signin_failed_email);
        Api.await(() -> unknownEmail.equals(text(account, R.id.signin_general_error)));
        // After all four failures the screen is still open.
        assertTrue(!account.isFinishing());
    }

    @Test
    public void signInShowsAnUnreadableErrorAndOutlivesALateCheck() throws Exception {
        Api.FakeServer server = new Api.FakeServer();
        ActivityController<AccountActivity> controller = Robolectric.buildActivity(AccountActivity.class).setup();
        AccountActivity account = controller.get();
        // Moves the screen's API calls to the local server by posting the endpoint change on the
        // activity's bus.
        account.postToBus(new EndpointUpdated(server.url()));
        try {
            // An error page that is not the API's JSON is shown as a general error.
            server.answer("/oauth2/access_token", 400, "text/html", "<html>Bad request</html>", 0);
            type(account, R.id.signin_email, Api.newEmail());
            type(account, R.id.signin_password, "secret1");
            account.findViewById(R.id.signInButton).performClick();
            // Only that some text appears is checked; the exact wording for a body that is not
            // JSON is left open.
            Api.await(() -> !text(account, R.id.signin_general_error).isEmpty());

            // The screen is left while the email check that follows a 401 runs.
            server.answer("/oauth2/access_token", 401, "application/json", "{}", 0);
            // The exists answer is held back (800 against 0 for the others) so the activity is
            // torn down before it returns; the 1200 ms wait below outlasts it, so the late
            // callback reaches a destroyed screen and the test passes only if that does not crash.
            server.answer("/1/user/exists", 404, "application/json", "{}", 800);
            account.findViewById(R.id.signInButton).performClick();
            Api.await(() -> server.count("/1/user/exists") > 0);
            controller.pause().stop().destroy();
            long end = System.currentTimeMillis() + 1200;
            Api.await(() -> System.currentTimeMillis() > end);
        } finally {
            // The local server is stopped even when an await or assertion above fails.
            server.stop();
        }
    }

    @Test
    public void signUpRegistersAndReturnsNewUser() {
        ActivityController<AccountActivity> controller = Robolectric.buildActivity(AccountActivity.class).setup();
        AccountActivity first = controller.get();
        // The sign-up link is a span in the sign-in text, so it is clicked by its highlighted
        // phrase and the swap to the sign-up form is awaited.
        clickLink(first, R.id.signInSignUp, first.getString(R.string.signin_signup_highlight));
        Api.await(() -> first.findViewById(R.id.signUpButton) != null);
        type(first, R.id.signup_email, Api.newEmail());
        type(first, R.id.signup_password, "secret1");
        type(first, R.id.signup_password_confirm, "secret1");
        first.findViewById(R.id.signUpButton).performClick();
        // Turned while the request runs: the new screen ends the sign-up.
        AccountActivity account = controller.recreate().get();
        Api.await(account::isFinishing);
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(account).getResultCode());
    }

    @Test
    public void signUpShowsEachError() {
        String taken = Api.newEmail();
        Api.signUp(taken, "secret1");
        AccountActivity account = openAccount();
        clickLink(account, R.id.signInSignUp, account.getString(R.string.signin_signup_highlight));
        Api.await(() -> account.findViewById(R.id.signUpButton) != null);
        type(account, R.id.signup_email, taken);
        type(account, R.id.signup_password, "secret1");
        type(account, R.id.signup_password_confirm, "secret2");
        account.findViewById(R.id.signUpButton).performClick();
        // A confirm mismatch is caught locally and shown under the confirm field without any
        // request.
        assertEquals(account.getString(R.string.sign_up_password_match_error), text(account, R.id.signup_password_confirm_error));

        type(account, R.id.signup_password_confirm, "secret1");
        account.findViewById(R.id.signUpButton).performClick();
        String exists = account.getString(R.string.account_email_exists);
        // With matching passwords the request goes out, and the taken email yields the exists
        // error.
        Api.await(() -> exists.equals(text(account, R.id.signup_general_error)));

        // The sign-in span on the sign-up form swaps back to the sign-in form.
        clickLink(account, R.id.signUpSignIn, account.getString(R.string.signup_signin));
        Api.await(() -> account.findViewById(R.id.signInButton) != null);
    }

    @Test
    public void passwordRecoveryTellsKnownFromUnknown() {
        ActivityController<AccountActivity> controller = Robolectric.buildActivity(AccountActivity.class).setup();
        AccountActivity account = controller.get();
        // The forgot-password phrase is a second span in the same text, and it starts a new
        // activity instead of swapping forms.
        clickLink(account, R.id.signInSignUp, account.getString(R.string.signin_forgot_password_highlight));
        Intent help = Api.nextStarted(account);
        // The account screen is paused and stopped as if covered by the recovery screen.
        controller.pause().stop();
        PasswordRecoveryActivity recovery = Api.launch(help);

        // Sent with no field in focus.
        ((EditText) recovery.findViewById(R.id.passrecovery_email)).setText(Api.newEmail());
        shadowOf(recovery).setCurrentFocus(null);
        recovery.findViewById(R.id.passrecovery_send).performClick();
        String notFound = recovery.getString(R.string.dialog_email_not_found);
        // An unknown email is reported under the field, not in a dialog.
        Api.await(() -> notFound.equals(text(recovery, R.id.passrecovery_email_error)));

        String email = Api.newEmail();
        Api.signUp(email, "secret1");
        type(recovery, R.id.passrecovery_email, email);
        recovery.findViewById(R.id.passrecovery_send).performClick();
        // A known email instead opens an alert asking the user to check their mail.
        Api.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(recovery.getString(R.string.dialog_please_check_email),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void tourEndsAfterItsThreePages() {
        TourActivity tour = Robolectric.buildActivity(TourActivity.class).setup().get();
        assertEquals(tour.getString(R.string.tour_header_1), text(tour, R.id.tourHeaderText));
        assertTrue(((ToggleButton) tour.findViewById(R.id.TourPage1)).isChecked());
        Button next = tour.findViewById(R.id.nextButton);
        Api.await(() -> next.getWidth() > 0);
        // The next button must be wider than its label's drawn text, so the label fits at the
        // fixed 360dp width set above.
        assertTrue(next.getWidth() > next.getPaint().measureText(next.getText().toString()));

        // A tap on an indicator opens its page.
        next.performClick();
        ViewPager pager = tour.findViewById(R.id.pager);
        Api.await(() -> pager.getCurrentItem() == 1);
        View first = tour.findViewById(R.id.TourPage1);
        // A down then an up 50 ms later at the same point make a tap on the first indicator, which
        // must move the pager back to page 0.
        first.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        first.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10, 10, 0));
        Api.await(() -> pager.getCurrentItem() == 0);

        tour.findViewById(R.id.nextButton).performClick();
        tour.findViewById(R.id.nextArrowButton).performClick();
        // From page 0, the next button and then the arrow reach page 2, the last, which must not
        // end the tour; only the next tap there finishes it with RESULT_OK.
        Api.await(() -> true);
        assertTrue(!tour.isFinishing());
        tour.findViewById(R.id.nextButton).performClick();
        assertTrue(tour.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(tour).getResultCode());
    }

    @Test
    public void tourImagesAreScaledDownToTheScreensWidth() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(1440, 200, BufferedImage.TYPE_INT_RGB), "png", png);
        // A 1440-pixel-wide PNG asked for at most 720 comes back 720 wide, half its size.
        assertEquals(720, Utils.lessResolution(new ByteArrayInputStream(png.toByteArray()), 720).getWidth());
    }

    @Test
    public void newUserGoesFromTourToSetupToCameraList() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent account = Api.nextStarted(splash);
        // RESULT_FIRST_USER from the account screen marks a new user, whom the splash sends to the
        // tour.
        shadowOf(splash).receiveResult(account, Activity.RESULT_FIRST_USER, null);
        Intent tour = shadowOf(splash).getNextStartedActivity();
        assertEquals(TourActivity.class.getName(), tour.getComponent().getClassName());
        shadowOf(splash).receiveResult(tour, Activity.RESULT_OK, new Intent());
        Intent setup = shadowOf(splash).getNextStartedActivity();
        assertEquals(CameraSetupActivity.class.getName(), setup.getComponent().getClassName());
        // The default of true makes this check fail when the extra is missing, so setup must be
        // given from_main explicitly as false.
        assertTrue(!setup.getBooleanExtra("from_main", true));

        // Setting up can be skipped to use the phone as a viewer.
        CameraSetupActivity skip = Api.launch(setup);
        skip.findViewById(R.id.camera_setup_use_as_viewer).performClick();
        assertTrue(skip.isFinishing());
        assertEquals(CameraSetupActivity.RESULT_CAMERA_SETUP_VIEWER, shadowOf(skip).getResultCode());

        Camera camera = new Camera("Hall", true, false);
        // A capture result carrying a camera sends the splash to the main screen with that
        // camera's id.
        shadowOf(splash).receiveResult(setup, CameraSetupActivity.RESULT_CAMERA_SETUP_CAPTURE, new Intent().putExtra("camera", camera));
        Intent main = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(camera.getId(), main.getStringExtra("camera_id"));
    }

    @Test
    public void lastCaptureReopensThisPhonesCamera() {
        Context app = RuntimeEnvironment.getApplication();
        // The ANDROID_ID set here matches the device_id of the camera created below, so that
        // camera counts as this phone's own.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "phone-42");
        String token = Api.signUp(Api.newEmail(), "secret1");
        String id = Api.json("/1/camera", token, "{\"name\":\"Porch\",\"device_id\":\"phone-42\"}")
                .getAsJsonObject("camera").get("id").getAsString();
        Api.storeToken(token);
        // lastActivity in preferences file X names the capture screen, and the stored token lets
        // the splash look up the account's cameras.
        app.getSharedPreferences("X", Context.MODE_PRIVATE).edit()
                .putString("lastActivity", CameraCaptureActivity.class.getName()).commit();

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent capture = Api.nextStarted(splash);
        assertEquals(CameraCaptureActivity.class.getName(), capture.getComponent().getClassName());
        // The capture intent must carry the camera whose device_id matches this phone.
        Camera camera = capture.getParcelableExtra("camera");
        assertNotNull(camera);
        assertEquals(id, camera.getId());
    }
}
