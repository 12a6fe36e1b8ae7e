/*
 * Dagger binding that builds CameraManager objects. attach looks up the UniFiDatabaseHelper
 * binding through the linker, getDependencies reports it as a members-injection dependency, and
 * get calls the no-arg constructor and then fills mDbHelper through injectMembers. attach must run
 * before get or injectMembers, because mDbHelper is null until then.
 */
package com.alvavia.unifivideo.util;

import com.alvavia.unifivideo.db.UniFiDatabaseHelper;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class CameraManager$$InjectAdapter extends Binding<CameraManager> {
  private Binding<UniFiDatabaseHelper> mDbHelper;

  public CameraManager$$InjectAdapter() {
    super("com.alvavia.unifivideo.util.CameraManager", "members/com.alvavia.unifivideo.util.CameraManager", false, CameraManager.class);
  }

  @Override
  public void attach(Linker linker) {
    mDbHelper = (Binding<UniFiDatabaseHelper>) linker.requestBinding("com.alvavia.unifivideo.db.UniFiDatabaseHelper", CameraManager.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mDbHelper);
  }

  @Override
  public CameraManager get() {
    CameraManager result = new CameraManager();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(CameraManager object) {
    object.mDbHelper = mDbHelper.get();
  }
}
