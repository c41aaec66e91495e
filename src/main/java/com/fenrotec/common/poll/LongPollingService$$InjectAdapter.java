package com.fenrotec.common.poll;

import com.fenrotec.api.PerchService;
import com.fenrotec.api.handler.AccountHandler;
import com.fenrotec.api.handler.LogHandler;
import com.fenrotec.common.base.BaseService;
import com.squareup.otto.Bus;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding that creates {@link LongPollingService} instances and injects their
 * {@literal @}{@link javax.inject.Inject} annotated fields.
 */
public final class LongPollingService$$InjectAdapter extends Binding<LongPollingService> implements Provider<LongPollingService>, MembersInjector<LongPollingService> {
  private Binding<PerchService> perchService;
  private Binding<Bus> bus;
  private Binding<AccountHandler> accountHandler;
  private Binding<LogHandler> logHandler;
  /**
   * Member injector for BaseService, so fields declared in the base class are injected too.
   */
  private Binding<BaseService> supertype;

  public LongPollingService$$InjectAdapter() {
    // The first key provides instances, and the "members/" key identifies field injection. false
    // means not a singleton, so every get() builds a new service.
    super("com.fenrotec.common.poll.LongPollingService", "members/com.fenrotec.common.poll.LongPollingService", false, LongPollingService.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    perchService = (Binding<PerchService>)linker.requestBinding("com.fenrotec.api.PerchService", LongPollingService.class, getClass().getClassLoader());
    bus = (Binding<Bus>)linker.requestBinding("com.squareup.otto.Bus", LongPollingService.class, getClass().getClassLoader());
    accountHandler = (Binding<AccountHandler>)linker.requestBinding("com.fenrotec.api.handler.AccountHandler", LongPollingService.class, getClass().getClassLoader());
    logHandler = (Binding<LogHandler>)linker.requestBinding("com.fenrotec.api.handler.LogHandler", LongPollingService.class, getClass().getClassLoader());
    // The extra flags let linking succeed even if BaseService has no injectable members of its
    // own.
    supertype = (Binding<BaseService>)linker.requestBinding("members/com.fenrotec.common.base.BaseService", LongPollingService.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally to collect dependencies for bindings/providers
   * and other MembersInjectors.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every dependency is a field, so all of them go to injectMembersBindings and none to
    // getBindings.
    injectMembersBindings.add(perchService);
    injectMembersBindings.add(bus);
    injectMembersBindings.add(accountHandler);
    injectMembersBindings.add(logHandler);
    injectMembersBindings.add(supertype);
  }

  /**
   * Returns a fully-injected instance of this type.
   */
  @Override public LongPollingService get() {
    LongPollingService result = new LongPollingService();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@literal @}{@link javax.inject.Inject} annotated fields in the given instance,
   * recursively.
   */
  @Override public void injectMembers(LongPollingService object) {
    object.perchService = perchService.get();
    object.bus = bus.get();
    object.accountHandler = accountHandler.get();
    object.logHandler = logHandler.get();
    // Base class fields are injected after this class's own fields.
    supertype.injectMembers(object);
  }

}
