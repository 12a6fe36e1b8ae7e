package com.alvavia.unifivideo.util.nvr;

import com.alvavia.unifivideo.db.UniFiDatabaseHelper;
import com.alvavia.unifivideo.otto.UIBus;
import com.alvavia.unifivideo.util.JsonResponseHandler;
import com.alvavia.unifivideo.util.Session;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<NvrUpdateResponseHandler>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 *
 * Owning the dependency links between {@code NvrUpdateResponseHandler} and
 * its dependencies.
 * Knowledge of how to create new instances of this object and how to inject
 * the members of an instance of {@code NvrUpdateResponseHandler}.
 */
public final class NvrUpdateResponseHandler$$InjectAdapter extends Binding<NvrUpdateResponseHandler> {
  private Binding<UniFiDatabaseHelper> mDbHelper;
  private Binding<UIBus> mUIBus;
  private Binding<Session> mSession;
  private Binding<JsonResponseHandler> supertype;

  public NvrUpdateResponseHandler$$InjectAdapter() {
    // Unlike the delete handler, this one has a provide key, so Dagger can construct it through
    // get() with the no-arg constructor.
    super("com.alvavia.unifivideo.util.nvr.NvrUpdateResponseHandler", "members/com.alvavia.unifivideo.util.nvr.NvrUpdateResponseHandler", false, NvrUpdateResponseHandler.class);
  }

  /**
   * Links the {@code Binding}s that will supply values for this
   * type's @Inject-annotated members (mDbHelper field, mUIBus field, mSession field ) and super type, passing {@code Binding} and members {@code Binding} to the Linker for
   * later linking to objects from which this Binding retrieves dependencies.
   * In other words, it guarantees that objects which are depended on by this
   * {@code Binding} are linkable. It does not mean that the {@code
   * Binding}'s dependencies are actually linked.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // The keys must match the provided types exactly. A renamed class or package fails here when
    // linking.
    mDbHelper = (Binding<UniFiDatabaseHelper>) linker.requestBinding("com.alvavia.unifivideo.db.UniFiDatabaseHelper", NvrUpdateResponseHandler.class, getClass().getClassLoader());
    mUIBus = (Binding<UIBus>) linker.requestBinding("com.alvavia.unifivideo.otto.UIBus", NvrUpdateResponseHandler.class, getClass().getClassLoader());
    mSession = (Binding<Session>) linker.requestBinding("com.alvavia.unifivideo.util.Session", NvrUpdateResponseHandler.class, getClass().getClassLoader());
    // Requested under the members key so that the JsonResponseHandler superclass fields are
    // injected too.
    supertype = (Binding<JsonResponseHandler>) linker.requestBinding("members/com.alvavia.unifivideo.util.JsonResponseHandler", NvrUpdateResponseHandler.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Adds the dependencies of this type (mDbHelper, mUIBus, mSession ) and its
   * super type (supertype ) to {@code injectMembersBindings}.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only members-injection dependencies are listed, because construction needs no injected
    // arguments.
    injectMembersBindings.add(mDbHelper);
    injectMembersBindings.add(mUIBus);
    injectMembersBindings.add(mSession);
    injectMembersBindings.add(supertype);
  }

  /**
   * Returns the fully injected instance of {@code
   * NvrUpdateResponseHandler}, as required by its dependencies. If any
   * of the dependencies are not yet available, then the dependencies
   * must be linked first.
   */
  @Override
  public NvrUpdateResponseHandler get() {
    // The instance is built with the no-arg constructor, and its fields are set only by the call
    // below.
    NvrUpdateResponseHandler result = new NvrUpdateResponseHandler();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * satisfying the dependencies of {@code NvrUpdateResponseHandler}.
   * Delegates injection of the instance's super type also.
   */
  @Override
  public void injectMembers(NvrUpdateResponseHandler object) {
    // The bindings must already be linked. Before attach they are null.
    object.mDbHelper = mDbHelper.get(); 
    object.mUIBus = mUIBus.get(); 
    object.mSession = mSession.get(); 

    // Superclass members are injected after this class's own fields.
    supertype.injectMembers(object);
  }

}
