package com.alvavia.unifivideo.net.observer;

import com.alvavia.unifivideo.otto.UIBus;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding from {@code Class<? extends com.alvavia.unifivideo.net.observer.UBNTPeerConnectionObserver >} to {@code members/com.alvavia.unifivideo.net.observer.UBNTPeerConnectionObserver}
 */
public final class UBNTPeerConnectionObserver$$InjectAdapter extends Binding<UBNTPeerConnectionObserver> {
  /**
   * Supplies the UIBus for the observer's injected field and is resolved in attach().
   */
  private Binding<UIBus> mUIBus;

  /** Constructor */
  public UBNTPeerConnectionObserver$$InjectAdapter() {
    // The false argument marks this binding as not a singleton, so get() builds a new observer on
    // every call.
    super("com.alvavia.unifivideo.net.observer.UBNTPeerConnectionObserver", "members/com.alvavia.unifivideo.net.observer.UBNTPeerConnectionObserver", false, UBNTPeerConnectionObserver.class);
  }

  /**
   * Used internally to link bindings/providers together
   */
  @Override
  public void attach(Linker linker) {
    // The key string must match UIBus's fully qualified class name.
    mUIBus = (Binding<UIBus>) linker.requestBinding("com.alvavia.unifivideo.otto.UIBus", UBNTPeerConnectionObserver.class, UBNTPeerConnectionObserver$$InjectAdapter.class.getClassLoader());
  }

  /**
   * Used internally to retrieve dependencies
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Registered as a members-injection dependency because the bus is set on a field after
    // construction.
    injectMembersBindings.add(mUIBus);
  }

  /**
   * Returns a new instance with its members injected.
   */
  @Override
  public UBNTPeerConnectionObserver get() {
    // Built with the no-arg constructor, so mWebRTC is still unset afterwards.
    UBNTPeerConnectionObserver result = new UBNTPeerConnectionObserver();
    injectMembers(result);
    return result;
  }

  /**
   * Inject directly into the fields and methods of {@code instance}. Injected instances are supplied by the javax.inject.Provider This can be used to inherit injection behavior from a supertype without using @Inject.
   */
  @Override
  public void injectMembers(UBNTPeerConnectionObserver instance) {
    // Only valid after attach() has linked mUIBus.
    instance.mUIBus = mUIBus.get();
  }

}
