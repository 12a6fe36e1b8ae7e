package com.alvavia.unifivideo.util.nvr;

import com.alvavia.unifivideo.db.UniFiDatabaseHelper;
import com.alvavia.unifivideo.otto.UIBus;
import com.alvavia.unifivideo.util.JsonResponseHandler;
import com.alvavia.unifivideo.util.Session;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<DeleteRecordingResponseHandler>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 *
 * Owning the dependency links between {@code DeleteRecordingResponseHandler} and
 * its dependencies.
 * Knowledge of how to inject the members of an instance of {@code
 * DeleteRecordingResponseHandler}.
 */
public final class DeleteRecordingResponseHandler$$InjectAdapter extends Binding<DeleteRecordingResponseHandler> {
  private Binding<UniFiDatabaseHelper> mDbHelper;
  private Binding<Session> mSession;
  private Binding<UIBus> mUIBus;
  private Binding<JsonResponseHandler> supertype;

  /**
   * The null provide key means this adapter only injects members and never constructs the handler.
   * Instances come from the Context constructor.
   */
  public DeleteRecordingResponseHandler$$InjectAdapter() {
    super(null, "members/com.alvavia.unifivideo.util.nvr.DeleteRecordingResponseHandler", false, DeleteRecordingResponseHandler.class);
  }

  /**
   * Links the {@code Binding}s that will supply values for this
   * type's @Inject-annotated members (mDbHelper field, mSession field, mUIBus field ) and super type, passing {@code Binding} and members {@code Binding} to the Linker for
   * later linking to objects from which this Binding retrieves dependencies.
   * In other words, it guarantees that objects which are depended on by this
   * {@code Binding} are linkable. It does not mean that the {@code
   * Binding}'s dependencies are actually linked.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // These keys must match the types the module provides. Renaming a class or package breaks the
    // string lookup at link time.
    mDbHelper = (Binding<UniFiDatabaseHelper>) linker.requestBinding("com.alvavia.unifivideo.db.UniFiDatabaseHelper", DeleteRecordingResponseHandler.class, getClass().getClassLoader());
    mSession = (Binding<Session>) linker.requestBinding("com.alvavia.unifivideo.util.Session", DeleteRecordingResponseHandler.class, getClass().getClassLoader());
    mUIBus = (Binding<UIBus>) linker.requestBinding("com.alvavia.unifivideo.otto.UIBus", DeleteRecordingResponseHandler.class, getClass().getClassLoader());
    // Requested under the members key, so the JsonResponseHandler superclass gets its own @Inject
    // fields filled as well.
    supertype = (Binding<JsonResponseHandler>) linker.requestBinding("members/com.alvavia.unifivideo.util.JsonResponseHandler", DeleteRecordingResponseHandler.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Adds the dependencies of this type (mDbHelper, mSession, mUIBus ) and its
   * super type (supertype ) to {@code injectMembersBindings}.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All are members-injection dependencies. getBindings stays empty because no constructor is
    // injected.
    injectMembersBindings.add(mDbHelper);
    injectMembersBindings.add(mSession);
    injectMembersBindings.add(mUIBus);
    injectMembersBindings.add(supertype);
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * satisfying the dependencies of {@code DeleteRecordingResponseHandler}.
   * Delegates injection of the instance's super type also.
   */
  @Override
  public void injectMembers(DeleteRecordingResponseHandler object) {
    // Only valid after attach and linking. Before that the Binding fields are null.
    object.mDbHelper = mDbHelper.get(); 
    object.mSession = mSession.get(); 
    object.mUIBus = mUIBus.get(); 

    // Runs after this class's own fields, so superclass injection comes last.
    supertype.injectMembers(object);
  }

}
