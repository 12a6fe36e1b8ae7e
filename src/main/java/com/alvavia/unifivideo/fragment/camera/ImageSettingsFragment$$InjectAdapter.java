/*
 * Dagger Binding that builds and field-injects ImageSettingsFragment. attach asks the Linker for
 * the bindings of the four injected types, plus BaseFragment's members binding. getDependencies
 * reports all of them as members-injection dependencies so the graph can be checked. get() creates
 * a fragment and runs injectMembers, which fills this class's four fields and then hands the same
 * object to the BaseFragment binding for the inherited fields. attach must run before get or
 * injectMembers, because until then every binding field is null.
 */
package com.alvavia.unifivideo.fragment.camera;

import com.squareup.picasso.Picasso;
import com.alvavia.unifivideo.fragment.BaseFragment;
import com.alvavia.unifivideo.net.UBNTWebRTCConnectionFactory;
import com.alvavia.unifivideo.util.CameraManager;
import com.alvavia.unifivideo.util.nvr.NVRManager;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class ImageSettingsFragment$$InjectAdapter extends Binding<ImageSettingsFragment> {
  private Binding<CameraManager> mCameraManager;
  private Binding<NVRManager> mNVRManager;
  private Binding<Picasso> mPicasso;
  private Binding<UBNTWebRTCConnectionFactory> mWebRTCConnectionFactory;
  private Binding<BaseFragment> supertype;

  public ImageSettingsFragment$$InjectAdapter() {
    // The first key is for provision and the second for members injection. The false flag makes
    // this binding non-singleton, so each get() returns a new fragment.
    super("com.alvavia.unifivideo.fragment.camera.ImageSettingsFragment", "members/com.alvavia.unifivideo.fragment.camera.ImageSettingsFragment", false, ImageSettingsFragment.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    mCameraManager = (Binding<CameraManager>) linker.requestBinding("com.alvavia.unifivideo.util.CameraManager", ImageSettingsFragment.class, getClass().getClassLoader());
    mNVRManager = (Binding<NVRManager>) linker.requestBinding("com.alvavia.unifivideo.util.nvr.NVRManager", ImageSettingsFragment.class, getClass().getClassLoader());
    mPicasso = (Binding<Picasso>) linker.requestBinding("com.squareup.picasso.Picasso", ImageSettingsFragment.class, getClass().getClassLoader());
    mWebRTCConnectionFactory = (Binding<UBNTWebRTCConnectionFactory>) linker.requestBinding("com.alvavia.unifivideo.net.UBNTWebRTCConnectionFactory", ImageSettingsFragment.class, getClass().getClassLoader());
    // The "members/" key requests BaseFragment's field injector rather than a provider for it, so
    // only the superclass fields are filled.
    supertype = (Binding<BaseFragment>) linker.requestBinding("members/com.alvavia.unifivideo.fragment.BaseFragment", ImageSettingsFragment.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mCameraManager);
    injectMembersBindings.add(mNVRManager);
    injectMembersBindings.add(mPicasso);
    injectMembersBindings.add(mWebRTCConnectionFactory);
    injectMembersBindings.add(supertype);
  }

  @Override
  public ImageSettingsFragment get() {
    ImageSettingsFragment result = new ImageSettingsFragment();
    // A fragment built here is injected at once, so it is never handed out with null dependencies.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ImageSettingsFragment object) {
    object.mCameraManager = mCameraManager.get();
    object.mNVRManager = mNVRManager.get();
    object.mPicasso = mPicasso.get();
    object.mWebRTCConnectionFactory = mWebRTCConnectionFactory.get();
    // The superclass fields are injected after this class's own fields, on the same instance.
    supertype.injectMembers(object);
  }

}
