/*
 * Dagger 1 binding that builds SelectNvrFragment objects and fills their four @Inject fields.
 * attach asks the Linker for one binding per injected type plus the members-only binding of
 * BaseFragment, and getDependencies reports those same five so the graph can link and check them.
 * get and injectMembers then read values from them, so attach must run before either one, because
 * until then every binding field is null.
 */
package com.alvavia.unifivideo.fragment.login;

import com.alvavia.unifivideo.db.UniFiDatabaseHelper;
import com.alvavia.unifivideo.fragment.BaseFragment;
import com.alvavia.unifivideo.net.UBNTWebRTCConnectionFactory;
import com.alvavia.unifivideo.net.service.DeviceService;
import com.alvavia.unifivideo.util.nvr.NVRManager;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A class representing dependency between SelectNvrFragment and its injectable members.
 */
public final class SelectNvrFragment$$InjectAdapter extends Binding<SelectNvrFragment>
{
  private Binding<DeviceService> mDeviceService;
  private Binding<NVRManager> mNvrManager;
  private Binding<UBNTWebRTCConnectionFactory> mWebRtcConnectionFactory;
  private Binding<UniFiDatabaseHelper> mDbHelper;
  private Binding<BaseFragment> supertype;

  public SelectNvrFragment$$InjectAdapter()
  {
    // The provide key and members key are the fragment's class name, and false marks the binding
    // as non-singleton, so each get() builds a new fragment.
    super("com.alvavia.unifivideo.fragment.login.SelectNvrFragment", "members/com.alvavia.unifivideo.fragment.login.SelectNvrFragment", false, SelectNvrFragment.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  public void attach(Linker linker)
  {
    mDeviceService = (Binding<DeviceService>)linker.requestBinding("com.alvavia.unifivideo.net.service.DeviceService", SelectNvrFragment.class, getClass().getClassLoader());
    mNvrManager = (Binding<NVRManager>)linker.requestBinding("com.alvavia.unifivideo.util.nvr.NVRManager", SelectNvrFragment.class, getClass().getClassLoader());
    mWebRtcConnectionFactory = (Binding<UBNTWebRTCConnectionFactory>)linker.requestBinding("com.alvavia.unifivideo.net.UBNTWebRTCConnectionFactory", SelectNvrFragment.class, getClass().getClassLoader());
    mDbHelper = (Binding<UniFiDatabaseHelper>)linker.requestBinding("com.alvavia.unifivideo.db.UniFiDatabaseHelper", SelectNvrFragment.class, getClass().getClassLoader());
    // BaseFragment is requested by its members key, so it is only used to inject the inherited
    // fields and never to build an object.
    supertype = (Binding<BaseFragment>)linker.requestBinding("members/com.alvavia.unifivideo.fragment.BaseFragment", SelectNvrFragment.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally to get dependencies at injection time.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
  {
    // All five go into the members set and none into the get set, because the fragment is built
    // with its no-argument constructor and needs them only for field injection.
    injectMembersBindings.add(mDeviceService);
    injectMembersBindings.add(mNvrManager);
    injectMembersBindings.add(mWebRtcConnectionFactory);
    injectMembersBindings.add(mDbHelper);
    injectMembersBindings.add(supertype);
  }

  /**
   * Returns a new, fully injected SelectNvrFragment.
   */
  @Override
  public SelectNvrFragment get()
  {
    SelectNvrFragment result = new SelectNvrFragment();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * then those of its supertype.
   */
  @Override
  public void injectMembers(SelectNvrFragment object)
  {
    // Subclass fields are set first; then the BaseFragment binding fills the inherited ones on the
    // same object.
    object.mDeviceService = mDeviceService.get();
    object.mNvrManager = mNvrManager.get();
    object.mWebRtcConnectionFactory = mWebRtcConnectionFactory.get();
    object.mDbHelper = mDbHelper.get();
    supertype.injectMembers(object);
  }

}
