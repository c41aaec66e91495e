/*
 * Declares for Dagger the activities and fragments that can be injected from a graph built on top
 * of the application's: addsTo lets them receive ApplicationModule's bindings, and library = true
 * keeps bindings these classes never use from being reported as errors.
 */
package com.fenrotec.common;

import com.fenrotec.common.base.BaseActivity;

import dagger.Module;

/**
 * Added to the application graph by each BaseActivity: lists the activities and the fragments they
 * inject (see ActivityModule$$ModuleAdapter).
 */
@Module(
        injects = {
                com.fenrotec.account.onboarding.SplashActivity.class,
                com.fenrotec.account.AccountActivity.class,
                com.fenrotec.account.PasswordRecoveryActivity.class,
                com.fenrotec.account.SignInFragment.class,
                com.fenrotec.account.SignUpFragment.class,
                com.fenrotec.common.MainActivity.class,
                com.fenrotec.camera.CameraListFragment.class,
                com.fenrotec.camera.CameraDetailActivity.class,
                com.fenrotec.camera.CameraDetailFragment.class,
                com.fenrotec.camera.setting.CameraDetailSettingsFragment.class,
                com.fenrotec.camera.CameraSetupActivity.class,
                com.fenrotec.camera.CameraSetupFragment.class,
                com.fenrotec.camera.CameraShareAppFragment.class,
                com.fenrotec.camera.CameraCaptureActivity.class,
                com.fenrotec.camera.CameraCaptureFragment.class,
                com.fenrotec.camera.setting.CameraCaptureSettingsFragment.class,
                com.fenrotec.common.setting.DeveloperSettingsFragment.class
        },
        addsTo = ApplicationModule.class,
        library = true
)
public class ActivityModule {

    // The activity is accepted but not kept; the module contributes no bindings of its own, only
    // the injects list above.
    public ActivityModule(BaseActivity activity) {
    }
}
