/*
 * Dagger binding that builds and injects SplashActivity. attach asks the linker for one binding
 * per injected field and for BaseActivity's members binding. getDependencies reports all five as
 * member-injection dependencies. injectMembers copies each binding's value into the activity's
 * package-visible fields and then hands the object to the supertype binding. attach has to run
 * before get or injectMembers, because the binding fields stay null until then.
 */
package com.fenrotec.account.onboarding;

import android.content.SharedPreferences;

import com.fenrotec.api.PerchService;
import com.fenrotec.api.handler.AccountHandler;
import com.fenrotec.camera.CameraHandler;
import com.fenrotec.common.base.BaseActivity;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class SplashActivity$$InjectAdapter extends Binding<SplashActivity> implements Provider<SplashActivity>, MembersInjector<SplashActivity> {
  private Binding<SharedPreferences> sharedPreferences;
  private Binding<PerchService> perchService;
  private Binding<AccountHandler> accountHandler;
  private Binding<CameraHandler> cameraHandler;
  private Binding<BaseActivity> supertype;
  public SplashActivity$$InjectAdapter() {
    // The two strings are the provision key and the members key for SplashActivity; false marks
    // the binding as not a singleton.
    super("com.fenrotec.account.onboarding.SplashActivity", "members/com.fenrotec.account.onboarding.SplashActivity", false, SplashActivity.class);
  }
  @Override public void attach(Linker linker) {
    sharedPreferences = (Binding<SharedPreferences>) linker.requestBinding("android.content.SharedPreferences", SplashActivity.class, getClass().getClassLoader());
    perchService = (Binding<PerchService>) linker.requestBinding("com.fenrotec.api.PerchService", SplashActivity.class, getClass().getClassLoader());
    accountHandler = (Binding<AccountHandler>) linker.requestBinding("com.fenrotec.api.handler.AccountHandler", SplashActivity.class, getClass().getClassLoader());
    cameraHandler = (Binding<CameraHandler>) linker.requestBinding("com.fenrotec.camera.CameraHandler", SplashActivity.class, getClass().getClassLoader());
    // The members/ prefix asks for BaseActivity's field injector rather than for a provided
    // BaseActivity instance.
    supertype = (Binding<BaseActivity>) linker.requestBinding("members/com.fenrotec.common.base.BaseActivity", SplashActivity.class, getClass().getClassLoader(), false, true);
  }
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(sharedPreferences);
    injectMembersBindings.add(perchService);
    injectMembersBindings.add(accountHandler);
    injectMembersBindings.add(cameraHandler);
    injectMembersBindings.add(supertype);
  }
  @Override public SplashActivity get() {
    // get creates the activity with its no-arg constructor and injects it right away.
    SplashActivity result = new SplashActivity();
    injectMembers(result);
    return result;
  }
  @Override public void injectMembers(SplashActivity object) {
    object.sharedPreferences = sharedPreferences.get();
    object.perchService = perchService.get();
    object.accountHandler = accountHandler.get();
    object.cameraHandler = cameraHandler.get();
    // Runs after this class's own four fields are set, so that fields declared in BaseActivity are
    // injected as well.
    supertype.injectMembers(object);
  }
}
