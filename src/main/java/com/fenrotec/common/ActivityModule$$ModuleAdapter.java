package com.fenrotec.common;

import dagger.internal.ModuleAdapter;

/**
 * The injects of {@link ActivityModule}, which has no {@code @Provides} methods, written in the
 * form that dagger-compiler gives, since the build does not run it.
 */
public final class ActivityModule$$ModuleAdapter extends ModuleAdapter<ActivityModule> {
  private static final String[] INJECTS = new String[] {
      "members/com.fenrotec.account.onboarding.SplashActivity",
      "members/com.fenrotec.account.AccountActivity",
      "members/com.fenrotec.account.PasswordRecoveryActivity",
      "members/com.fenrotec.account.SignInFragment",
      "members/com.fenrotec.account.SignUpFragment",
      "members/com.fenrotec.common.MainActivity",
      "members/com.fenrotec.camera.CameraListFragment",
      "members/com.fenrotec.camera.CameraDetailActivity",
      "members/com.fenrotec.camera.CameraDetailFragment",
      "members/com.fenrotec.camera.setting.CameraDetailSettingsFragment",
      "members/com.fenrotec.camera.CameraSetupActivity",
      "members/com.fenrotec.camera.CameraSetupFragment",
      "members/com.fenrotec.camera.CameraShareAppFragment",
      "members/com.fenrotec.camera.CameraCaptureActivity",
      "members/com.fenrotec.camera.CameraCaptureFragment",
      "members/com.fenrotec.camera.setting.CameraCaptureSettingsFragment",
      "members/com.fenrotec.common.setting.DeveloperSettingsFragment",
  };
  private static final Class<?>[] STATIC_INJECTIONS = new Class<?>[] {
  };
  private static final Class<?>[] INCLUDES = new Class<?>[] {
  };

  public ActivityModule$$ModuleAdapter() {
    // overrides false, complete true, library true, as @Module(library = true) declares.
    super(ActivityModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, true, true);
  }
}
