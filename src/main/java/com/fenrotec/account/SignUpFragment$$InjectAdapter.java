/*
 * Lets Dagger build and fill a SignUpFragment. attach looks up, through the Linker, the bindings
 * for the three injected fields and for the BaseFragment members, and getDependencies reports them
 * so the graph can link them. get and injectMembers then read values from those bindings. attach
 * must run before get or injectMembers, because all four binding fields stay null until then.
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
 * A binding for com.fenrotec.account.SignUpFragment, used by Dagger.
 */
public final class SignUpFragment$$InjectAdapter extends Binding<SignUpFragment>
    implements Provider<SignUpFragment>, MembersInjector<SignUpFragment> {
  private Binding<AccountHandler> accountHandler;
  private Binding<Bus> bus;
  private Binding<LogHandler> logHandler;
  private Binding<BaseFragment> supertype;

  public SignUpFragment$$InjectAdapter() {
    // The first key is used to provide instances and the members/ key to inject into an existing
    // one. Passing false makes the binding non-singleton, so each get builds a new fragment.
    super("com.fenrotec.account.SignUpFragment", "members/com.fenrotec.account.SignUpFragment", false, SignUpFragment.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    accountHandler = (Binding<AccountHandler>) linker.requestBinding("com.fenrotec.api.handler.AccountHandler", SignUpFragment.class, getClass().getClassLoader());
    bus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", SignUpFragment.class, getClass().getClassLoader());
    logHandler = (Binding<LogHandler>) linker.requestBinding("com.fenrotec.api.handler.LogHandler", SignUpFragment.class, getClass().getClassLoader());
    // Asks for the members injector of BaseFragment rather than a provider, so the superclass's
    // injected fields are filled on this same object.
    supertype = (Binding<BaseFragment>) linker.requestBinding("members/com.fenrotec.common.base.BaseFragment", SignUpFragment.class, getClass().getClassLoader(), false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(accountHandler);
    injectMembersBindings.add(bus);
    injectMembersBindings.add(logHandler);
    // All four go in the members set and none in the get set, because the no-argument constructor
    // needs nothing injected.
    injectMembersBindings.add(supertype);
  }

  @Override public SignUpFragment get() {
    SignUpFragment result = new SignUpFragment();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(SignUpFragment object) {
    object.accountHandler = accountHandler.get();
    object.bus = bus.get();
    object.logHandler = logHandler.get();
    // Superclass fields are filled after this class's own three.
    supertype.injectMembers(object);
  }
}
