/*
 * Builds RetrieveCamerasResponseHandler instances and fills their injected fields. attach resolves
 * the database helper, UI bus and superclass member bindings from the linker, and getDependencies
 * reports them. get and injectMembers then read those bindings. attach must run before get or
 * injectMembers, since both dereference the bindings it sets.
 */
package com.alvavia.unifivideo.util.nvr;

import com.alvavia.unifivideo.db.UniFiDatabaseHelper;
import com.alvavia.unifivideo.otto.UIBus;
import com.alvavia.unifivideo.util.JsonResponseHandler;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class RetrieveCamerasResponseHandler$$InjectAdapter extends Binding<RetrieveCamerasResponseHandler> {
  private Binding<UniFiDatabaseHelper> mDbHelper;
  private Binding<UIBus> mUIBus;
  private Binding<JsonResponseHandler> supertype;

  public RetrieveCamerasResponseHandler$$InjectAdapter() {
    // The false flag leaves the binding unscoped, so each get call builds a new handler instead of
    // sharing one.
    super("com.alvavia.unifivideo.util.nvr.RetrieveCamerasResponseHandler", "members/com.alvavia.unifivideo.util.nvr.RetrieveCamerasResponseHandler", false, RetrieveCamerasResponseHandler.class);
  }
  @Override
  public void attach(Linker linker) {
    mDbHelper = (Binding<UniFiDatabaseHelper>)linker.requestBinding("com.alvavia.unifivideo.db.UniFiDatabaseHelper", RetrieveCamerasResponseHandler.class, getClass().getClassLoader());
    mUIBus = (Binding<UIBus>)linker.requestBinding("com.alvavia.unifivideo.otto.UIBus", RetrieveCamerasResponseHandler.class, getClass().getClassLoader());
    // The members/ key requests the binding that injects JsonResponseHandler's fields into an
    // existing object, not one that constructs it.
    supertype = (Binding<JsonResponseHandler>)linker.requestBinding("members/com.alvavia.unifivideo.util.JsonResponseHandler", RetrieveCamerasResponseHandler.class, getClass().getClassLoader(), false, true);
  }
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three go into the members set and none into getBindings, because the no-argument
    // constructor needs nothing injected.
    injectMembersBindings.add(mDbHelper);
    injectMembersBindings.add(mUIBus);
    injectMembersBindings.add(supertype);
  }
  @Override
  public RetrieveCamerasResponseHandler get() {
    RetrieveCamerasResponseHandler result = new RetrieveCamerasResponseHandler();
    injectMembers(result);
    return result;
  }
  @Override
  public void injectMembers(RetrieveCamerasResponseHandler object) {
    object.mDbHelper = mDbHelper.get();
    object.mUIBus = mUIBus.get();
    supertype.injectMembers(object);
  }
}
