/*
 * Supplies SignInFragment instances to a Dagger 1 object graph and fills their three injected
 * fields. attach must run first: it asks the linker for the AccountHandler, LogHandler and Bus
 * bindings and for the members binding of BaseFragment. getDependencies reports every one of these
 * as a members dependency and none as a get dependency. get builds a fragment with its no-argument
 * constructor, and injectMembers sets the three fields before delegating to the BaseFragment
 * binding for inherited fields.
 */
package com.fenrotec.account;

import com.fenrotec.api.handler.AccountHandler;
import com.fenrotec.api.handler.LogHandler;
import com.fenrotec.common.base.BaseFragment;
import com.squareup.otto.Bus;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A Dagger Injector that injects the @Inject annotated fields in SignInFragment.
 */
public final class SignInFragment$$InjectAdapter extends Binding<SignInFragment>
    implements Provider<SignInFragment>, MembersInjector<SignInFragment> {
  private Binding<AccountHandler> accountHandler;
  private Binding<LogHandler> logHandler;
  private Binding<Bus> bus;
  private Binding<BaseFragment> supertype;

  public SignInFragment$$InjectAdapter() {
    // The false argument marks the binding as not a singleton, so each get call returns a new
    // fragment.
    super("com.fenrotec.account.SignInFragment", "members/com.fenrotec.account.SignInFragment", false, SignInFragment.class);
  }

  @Override public void attach(Linker linker) {
    accountHandler = (Binding<AccountHandler>) linker.requestBinding("com.fenrotec.api.handler.AccountHandler", SignInFragment.class, getClass().getClassLoader());
    logHandler = (Binding<LogHandler>) linker.requestBinding("com.fenrotec.api.handler.LogHandler", SignInFragment.class, getClass().getClassLoader());
    bus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", SignInFragment.class, getClass().getClassLoader());
    // The members key prefix asks only for field injection of BaseFragment, not for a way to
    // construct one.
    supertype = (Binding<BaseFragment>) linker.requestBinding("members/com.fenrotec.common.base.BaseFragment", SignInFragment.class, getClass().getClassLoader(), false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(accountHandler);
    injectMembersBindings.add(logHandler);
    injectMembersBindings.add(bus);
    injectMembersBindings.add(supertype);
  }

  @Override public SignInFragment get() {
    SignInFragment result = new SignInFragment();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(SignInFragment object) {
    object.accountHandler = accountHandler.get();
    object.logHandler = logHandler.get();
    object.bus = bus.get();
    supertype.injectMembers(object);
  }

}
