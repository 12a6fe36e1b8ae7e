/*
 * Dagger 1 binding that creates ViewMultiCameraLiveFeedFragment and fills its four injected
 * fields. attach must run first: it asks the Linker for one binding per field and for
 * BaseFragment's members binding. getDependencies reports all five as member-injection
 * dependencies. injectMembers copies each binding's get() into the fragment, then passes the
 * object to the supertype binding.
 */
package com.alvavia.unifivideo.fragment.camera;

import com.squareup.picasso.Picasso;
import com.alvavia.unifivideo.db.UniFiDatabaseHelper;
import com.alvavia.unifivideo.fragment.BaseFragment;
import com.alvavia.unifivideo.net.UBNTWebRTCConnectionFactory;
import com.alvavia.unifivideo.util.CameraManager;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class ViewMultiCameraLiveFeedFragment$$InjectAdapter extends Binding<ViewMultiCameraLiveFeedFragment> {
	private Binding<UBNTWebRTCConnectionFactory> mWebRTCConnectionFactory;
	private Binding<CameraManager> mCameraManager;
	private Binding<UniFiDatabaseHelper> mDbHelper;
	private Binding<Picasso> mPicasso;
	private Binding<BaseFragment> supertype;

	public ViewMultiCameraLiveFeedFragment$$InjectAdapter() {
		// The first key is the provide key and the second the members-injection key. false marks
		// the binding as not a singleton, so each get() builds a new fragment.
		super("com.alvavia.unifivideo.fragment.camera.ViewMultiCameraLiveFeedFragment", "members/com.alvavia.unifivideo.fragment.camera.ViewMultiCameraLiveFeedFragment", false, ViewMultiCameraLiveFeedFragment.class);
	}

	@Override
	public void attach(Linker linker) {
		mWebRTCConnectionFactory = (Binding<UBNTWebRTCConnectionFactory>)linker.requestBinding("com.alvavia.unifivideo.net.UBNTWebRTCConnectionFactory", ViewMultiCameraLiveFeedFragment.class, getClass().getClassLoader());
		mCameraManager = (Binding<CameraManager>)linker.requestBinding("com.alvavia.unifivideo.util.CameraManager", ViewMultiCameraLiveFeedFragment.class, getClass().getClassLoader());
		mDbHelper = (Binding<UniFiDatabaseHelper>)linker.requestBinding("com.alvavia.unifivideo.db.UniFiDatabaseHelper", ViewMultiCameraLiveFeedFragment.class, getClass().getClassLoader());
		mPicasso = (Binding<Picasso>)linker.requestBinding("com.squareup.picasso.Picasso", ViewMultiCameraLiveFeedFragment.class, getClass().getClassLoader());
		// The members/ key requests BaseFragment's field injector rather than an instance, so
		// fields declared on the superclass get filled too.
		supertype = (Binding<BaseFragment>)linker.requestBinding("members/com.alvavia.unifivideo.fragment.BaseFragment", ViewMultiCameraLiveFeedFragment.class, getClass().getClassLoader(), false, true);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// The fragment takes no constructor arguments, so getBindings stays empty and every
		// binding is used only for member injection.
		injectMembersBindings.add(mWebRTCConnectionFactory);
		injectMembersBindings.add(mCameraManager);
		injectMembersBindings.add(mDbHelper);
		injectMembersBindings.add(mPicasso);
		injectMembersBindings.add(supertype);
	}

	@Override
	public ViewMultiCameraLiveFeedFragment get() {
		// Built with the no-argument constructor and then injected, so a fragment made here
		// carries no arguments Bundle.
		ViewMultiCameraLiveFeedFragment result = new ViewMultiCameraLiveFeedFragment();
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(ViewMultiCameraLiveFeedFragment object) {
		// The field bindings stay null until attach runs, so calling this earlier throws a
		// NullPointerException.
		object.mWebRTCConnectionFactory = mWebRTCConnectionFactory.get();
		object.mCameraManager = mCameraManager.get();
		object.mDbHelper = mDbHelper.get();
		object.mPicasso = mPicasso.get();
		// This class's own fields are assigned first, then BaseFragment's injected fields.
		supertype.injectMembers(object);
	}

}
