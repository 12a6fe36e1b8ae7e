/*
 * Lets Dagger create and fill a CameraSelectionFragment. attach asks the Linker for bindings of
 * the four injected services and of BaseFragment's members, and getDependencies reports all five
 * as member-injection dependencies. injectMembers copies each binding's value into the matching
 * fragment field and then hands the object to the BaseFragment binding. attach must run before get
 * or injectMembers, because the binding fields stay null until then.
 */
package com.alvavia.unifivideo.fragment.camera;

import android.net.ConnectivityManager;

import com.alvavia.unifivideo.db.UniFiDatabaseHelper;
import com.alvavia.unifivideo.fragment.BaseFragment;
import com.alvavia.unifivideo.util.CameraManager;
import com.alvavia.unifivideo.util.nvr.NVRManager;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@link Binding} implementation for {@link CameraSelectionFragment}
 */
public final class CameraSelectionFragment$$InjectAdapter extends Binding<CameraSelectionFragment> {

  private Binding<NVRManager> mNVRManager;
  private Binding<CameraManager> mCameraManager;
  private Binding<ConnectivityManager> mConnectivityManager;
  private Binding<UniFiDatabaseHelper> mDbHelper;
  private Binding<BaseFragment> supertype;

  public CameraSelectionFragment$$InjectAdapter() {
    // The provide key and the members key both name the fragment. The false flag marks it as not a
    // singleton, so each get() builds a new fragment.
    super("com.alvavia.unifivideo.fragment.camera.CameraSelectionFragment", "members/com.alvavia.unifivideo.fragment.camera.CameraSelectionFragment", false, CameraSelectionFragment.class);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    mNVRManager = (Binding<NVRManager>) linker.requestBinding("com.alvavia.unifivideo.util.nvr.NVRManager", CameraSelectionFragment.class, getClass().getClassLoader());
    mCameraManager = (Binding<CameraManager>) linker.requestBinding("com.alvavia.unifivideo.util.CameraManager", CameraSelectionFragment.class, getClass().getClassLoader());
    mConnectivityManager = (Binding<ConnectivityManager>) linker.requestBinding("android.net.ConnectivityManager", CameraSelectionFragment.class, getClass().getClassLoader());
    mDbHelper = (Binding<UniFiDatabaseHelper>) linker.requestBinding("com.alvavia.unifivideo.db.UniFiDatabaseHelper", CameraSelectionFragment.class, getClass().getClassLoader());
    supertype = (Binding<BaseFragment>) linker.requestBinding("members/com.alvavia.unifivideo.fragment.BaseFragment", CameraSelectionFragment.class, getClass().getClassLoader(), false, true);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Everything is listed as a member-injection dependency and getBindings stays empty, because
    // get() uses the no-argument constructor and needs nothing at construction time.
    injectMembersBindings.add(mNVRManager);
    injectMembersBindings.add(mCameraManager);
    injectMembersBindings.add(mConnectivityManager);
    injectMembersBindings.add(mDbHelper);
    injectMembersBindings.add(supertype);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public CameraSelectionFragment get() {
    CameraSelectionFragment result = new CameraSelectionFragment();
    // A fragment built by get() is fully injected before it is returned.
    injectMembers(result);
    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void injectMembers(CameraSelectionFragment object) {
    object.mNVRManager = mNVRManager.get();
    object.mCameraManager = mCameraManager.get();
    object.mConnectivityManager = mConnectivityManager.get();
    object.mDbHelper = mDbHelper.get();
    // The subclass fields are filled first, then the supertype binding fills the fields declared
    // in BaseFragment.
    supertype.injectMembers(object);
  }

}
