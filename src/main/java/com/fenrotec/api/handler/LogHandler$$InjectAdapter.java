/*
 * Dagger 1 binding that creates LogHandler as a singleton and fills its two injected fields. The
 * Linker must call attach first to resolve the PerchService and AccountHandler bindings by key.
 * getDependencies then reports both as members-injection dependencies, and get builds a new
 * LogHandler and fills it through injectMembers.
 */
package com.fenrotec.api.handler;

import com.fenrotec.api.PerchService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class LogHandler$$InjectAdapter extends Binding<LogHandler> implements Provider<LogHandler>, MembersInjector<LogHandler> {
  private Binding<PerchService> perchService;
  private Binding<AccountHandler> accountHandler;

  public LogHandler$$InjectAdapter() {
    // The arguments are the provide key, the members key, the singleton flag (true), and the class
    // that needs the binding.
    super("com.fenrotec.api.handler.LogHandler", "members/com.fenrotec.api.handler.LogHandler", true, LogHandler.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    perchService = (Binding<PerchService>) linker.requestBinding("com.fenrotec.api.PerchService", LogHandler.class, getClass().getClassLoader());
    accountHandler = (Binding<AccountHandler>) linker.requestBinding("com.fenrotec.api.handler.AccountHandler", LogHandler.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(perchService);
    injectMembersBindings.add(accountHandler);
  }

  @Override
  public LogHandler get() {
    LogHandler result = new LogHandler();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(LogHandler object) {
    object.perchService = perchService.get();
    object.accountHandler = accountHandler.get();
  }
}
