/*
 * Supplies PasswordRecoveryActivity instances to a Dagger 1 object graph and fills their injected
 * field. The linker must call attach first, which resolves the Bus binding and the members binding
 * of BaseActivity. get then builds an activity with its no-argument constructor and hands it to
 * injectMembers. That method sets bus and afterwards lets the BaseActivity binding inject the
 * inherited fields.
 */
package com.fenrotec.account;

import com.fenrotec.common.base.BaseActivity;
import com.squareup.otto.Bus;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A Dagger Injector that injects the @Inject annotated fields in PasswordRecoveryActivity.
 */
public final class PasswordRecoveryActivity$$InjectAdapter extends Binding<PasswordRecoveryActivity>
    implements Provider<PasswordRecoveryActivity>, MembersInjector<PasswordRecoveryActivity> {
  private Binding<Bus> bus;
  private Binding<BaseActivity> supertype;

  /**
   * Registers under both the class key and the members key; false marks the binding as not a
   * singleton, so each get call yields a new activity.
   */
  public PasswordRecoveryActivity$$InjectAdapter() {
    super("com.fenrotec.account.PasswordRecoveryActivity", "members/com.fenrotec.account.PasswordRecoveryActivity", false, PasswordRecoveryActivity.class);
  }

  @Override public void attach(Linker linker) {
    bus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", PasswordRecoveryActivity.class, getClass().getClassLoader());
    supertype = (Binding<BaseActivity>) linker.requestBinding("members/com.fenrotec.common.base.BaseActivity", PasswordRecoveryActivity.class, getClass().getClassLoader(), false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(bus);
    injectMembersBindings.add(supertype);
  }

  @Override public PasswordRecoveryActivity get() {
    PasswordRecoveryActivity result = new PasswordRecoveryActivity();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(PasswordRecoveryActivity object) {
    object.bus = bus.get();
    supertype.injectMembers(object);
  }

}
