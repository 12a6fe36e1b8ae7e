package com.alvavia.unifivideo.fragment.login;

import com.alvavia.unifivideo.fragment.BaseFragment;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<SignInFragment>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Creating the instance with its no-arg constructor.
 * <li>Delegating to the superclass's binding for {@link #getDependencies}
 *     and {@link #injectMembers}.
 * </ul>
 */
public final class SignInFragment$$InjectAdapter extends Binding<SignInFragment> {
  private Binding<BaseFragment> supertype;

  /**
   * Creates a new binding to {@code SignInFragment}, injecting its
   * dependencies.
   */
  public SignInFragment$$InjectAdapter() {
    super("com.alvavia.unifivideo.fragment.login.SignInFragment", "members/com.alvavia.unifivideo.fragment.login.SignInFragment", false, SignInFragment.class);
  }

  /**
   * Links this binding to its dependencies. This step includes looking up
   * bindings by key.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    supertype = (Binding<BaseFragment>) linker.requestBinding(
        "members/com.alvavia.unifivideo.fragment.BaseFragment", SignInFragment.class,
        getClass().getClassLoader(), false, true);
  }

  /**
   * Adds the dependencies of this type to {@code injectMembersBindings}.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(supertype);
  }

  /**
   * Returns the fully-injected instance. We create the instance with its
   * default (no-arg) constructor, then inject its fields.
   */
  @Override
  public SignInFragment get() {
    SignInFragment result = new SignInFragment();
    injectMembers(result);
    return result;
  }

  /**
   * Injects the fields declared by the supertype.
   */
  @Override
  public void injectMembers(SignInFragment object) {
    supertype.injectMembers(object);
  }

}
