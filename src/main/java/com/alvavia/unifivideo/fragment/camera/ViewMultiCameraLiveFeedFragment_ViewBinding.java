/*
 * Connects the multi-camera live feed fragment's inflated layout to the fragment's view fields and
 * click handlers, for four numbered camera slots. The constructor looks up each view under the
 * given root, casts it to the field's type, assigns it to the fragment, and attaches debounced
 * click listeners that forward to the fragment's handler methods. Every view that receives a
 * listener is also kept in a private field of this binding, so that unbind can detach those
 * listeners later. Construct it only after the layout exists, call unbind once when the views are
 * released, and expect an exception on a second call.
 */
package com.alvavia.unifivideo.fragment.camera;

import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.alvavia.unifivideo.R;

/**
 * Implements Unbinder so the fragment can release every view reference and listener through a
 * single unbind call. One instance serves one fragment and one inflated view tree.
 */
public class ViewMultiCameraLiveFeedFragment_ViewBinding implements Unbinder {
    /**
     * The fragment being bound. A null value marks a binding that has already been cleared, and
     * unbind checks it for exactly that.
     */
    private ViewMultiCameraLiveFeedFragment target;
    /**
     * The views that received a click listener, one field per listener, kept only so unbind can
     * set each listener back to null. The views that are bound without a listener (snapshots,
     * buffering indicators, status texts and the optional center view) have no field here.
     */
    private View view2131231427;
    private View view2131231429;
    private View view2131231431;
    private View view2131231433;
    private View view2131231428;
    private View view2131231430;
    private View view2131231432;
    private View view2131231434;
    private View view2131231401;
    private View view2131231470;
    private View view2131231002;
    private View view2131231402;
    private View view2131231471;
    private View view2131231003;
    private View view2131231403;
    private View view2131231472;
    private View view2131231004;
    private View view2131231404;
    private View view2131231473;
    private View view2131231005;

    /**
     * Runs every lookup in order against source, the root of the inflated layout. If any required
     * view is absent or has the wrong type, the constructor throws partway through, leaving the
     * fragment's earlier fields set and the later ones unset.
     */
    public ViewMultiCameraLiveFeedFragment_ViewBinding(final ViewMultiCameraLiveFeedFragment target, View source) {
        this.target = target;
        // findRequiredView throws an IllegalStateException when the id is missing from source. The
        // description string is used only to build that error message, so it should keep naming
        // the field and method that depend on the view.
        View view = Utils.findRequiredView(source, R.id.textureview1, "field 'mTextureView1' and method 'onShowOptions'");
        // castView checks that the found view is a TextureView and throws with the same kind of
        // message if it is not. This lets layout mistakes surface at bind time rather than at
        // first use.
        target.mTextureView1 = Utils.castView(view, R.id.textureview1, "field 'mTextureView1'", TextureView.class);
        // Kept so that unbind can remove the listener attached on the next line.
        this.view2131231427 = view;
        // DebouncingOnClickListener drops rapid repeated clicks before they reach doClick, so the
        // fragment's handler does not run twice for one double tap.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                // castParam converts the clicked View to the TextureView that onShowOptions
                // expects. If the types ever disagree, it throws an error that names doClick and
                // onShowOptions. The listener captures the constructor's final target parameter,
                // not the field, so clearing the field alone would not stop these calls.
                target.onShowOptions((TextureView) Utils.castParam(v, "doClick", 0, "onShowOptions", 0));
            }
        });
        // Slot 2 repeats the slot 1 pattern. All four texture views share onShowOptions, so that
        // handler has to tell the slots apart from the view it is given.
        View view2 = Utils.findRequiredView(source, R.id.textureview2, "field 'mTextureView2' and method 'onShowOptions'");
        target.mTextureView2 = Utils.castView(view2, R.id.textureview2, "field 'mTextureView2'", TextureView.class);
        this.view2131231429 = view2;
        view2.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onShowOptions((TextureView) Utils.castParam(v, "doClick", 0, "onShowOptions", 0));
            }
        });
        View view3 = Utils.findRequiredView(source, R.id.textureview3, "field 'mTextureView3' and method 'onShowOptions'");
        target.mTextureView3 = Utils.castView(view3, R.id.textureview3, "field 'mTextureView3'", TextureView.class);
        this.view2131231431 = view3;
        view3.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onShowOptions((TextureView) Utils.castParam(v, "doClick", 0, "onShowOptions", 0));
            }
        });
        View view4 = Utils.findRequiredView(source, R.id.textureview4, "field 'mTextureView4' and method 'onShowOptions'");
        target.mTextureView4 = Utils.castView(view4, R.id.textureview4, "field 'mTextureView4'", TextureView.class);
        this.view2131231433 = view4;
        view4.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onShowOptions((TextureView) Utils.castParam(v, "doClick", 0, "onShowOptions", 0));
            }
        });
        // Snapshot images are only looked up and typed, with no listener, so they have no field in
        // this binding and unbind only clears the fragment's reference to them.
        target.mSnapShot1 = Utils.findRequiredViewAsType(source, R.id.snapshot1, "field 'mSnapShot1'", ImageView.class);
        target.mSnapShot2 = Utils.findRequiredViewAsType(source, R.id.snapshot2, "field 'mSnapShot2'", ImageView.class);
        target.mSnapShot3 = Utils.findRequiredViewAsType(source, R.id.snapshot3, "field 'mSnapShot3'", ImageView.class);
        target.mSnapShot4 = Utils.findRequiredViewAsType(source, R.id.snapshot4, "field 'mSnapShot4'", ImageView.class);
        // The buffering indicators are bound as ImageView in the same way as the snapshots, one
        // per slot.
        target.mBuffering1 = Utils.findRequiredViewAsType(source, R.id.buffering_progress1, "field 'mBuffering1'", ImageView.class);
        target.mBuffering2 = Utils.findRequiredViewAsType(source, R.id.buffering_progress2, "field 'mBuffering2'", ImageView.class);
        target.mBuffering3 = Utils.findRequiredViewAsType(source, R.id.buffering_progress3, "field 'mBuffering3'", ImageView.class);
        target.mBuffering4 = Utils.findRequiredViewAsType(source, R.id.buffering_progress4, "field 'mBuffering4'", ImageView.class);
        // The options overlays are assigned as plain View with no cast, so the layout may use any
        // view class for them. A click on any of them goes to onHideOptions.
        View view5 = Utils.findRequiredView(source, R.id.textureview1options, "field 'mTextureViewOptions1' and method 'onHideOptions'");
        target.mTextureViewOptions1 = view5;
        this.view2131231428 = view5;
        view5.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                // onHideOptions receives the raw View, so no castParam check happens on this path.
                target.onHideOptions(v);
            }
        });
        View view6 = Utils.findRequiredView(source, R.id.textureview2options, "field 'mTextureViewOptions2' and method 'onHideOptions'");
        target.mTextureViewOptions2 = view6;
        this.view2131231430 = view6;
        view6.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onHideOptions(v);
            }
        });
        View view7 = Utils.findRequiredView(source, R.id.textureview3options, "field 'mTextureViewOptions3' and method 'onHideOptions'");
        target.mTextureViewOptions3 = view7;
        this.view2131231432 = view7;
        view7.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onHideOptions(v);
            }
        });
        View view8 = Utils.findRequiredView(source, R.id.textureview4options, "field 'mTextureViewOptions4' and method 'onHideOptions'");
        target.mTextureViewOptions4 = view8;
        this.view2131231434 = view8;
        view8.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onHideOptions(v);
            }
        });
        // The status texts are typed as TextView and have no click handling.
        target.mCameraStatus1 = Utils.findRequiredViewAsType(source, R.id.camera_status1, "field 'mCameraStatus1'", TextView.class);
        target.mCameraStatus2 = Utils.findRequiredViewAsType(source, R.id.camera_status2, "field 'mCameraStatus2'", TextView.class);
        target.mCameraStatus3 = Utils.findRequiredViewAsType(source, R.id.camera_status3, "field 'mCameraStatus3'", TextView.class);
        target.mCameraStatus4 = Utils.findRequiredViewAsType(source, R.id.camera_status4, "field 'mCameraStatus4'", TextView.class);
        // Each slot has three TextView buttons (switch, view and full screen), and each kind
        // shares one fragment handler across all four slots.
        View view9 = Utils.findRequiredView(source, R.id.switch_camera1, "field 'mSwitchCamera1' and method 'onChangeCameraByIndex'");
        target.mSwitchCamera1 = Utils.castView(view9, R.id.switch_camera1, "field 'mSwitchCamera1'", TextView.class);
        this.view2131231401 = view9;
        view9.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                // The same onChangeCameraByIndex handles all four switch buttons, so the clicked
                // view v is the only thing that tells the handler which slot was pressed.
                target.onChangeCameraByIndex(v);
            }
        });
        // The view buttons route to onViewCameraClickByIndex, which again identifies the slot only
        // from the view passed to it.
        View view10 = Utils.findRequiredView(source, R.id.view_camera1, "field 'mViewCamera1' and method 'onViewCameraClickByIndex'");
        target.mViewCamera1 = Utils.castView(view10, R.id.view_camera1, "field 'mViewCamera1'", TextView.class);
        this.view2131231470 = view10;
        view10.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewCameraClickByIndex(v);
            }
        });
        // The full screen buttons route to onFullCameraViewByIndex under the same rule of one
        // shared handler for the four slots.
        View view11 = Utils.findRequiredView(source, R.id.fullscreen_camera1, "field 'mFullScreenCamera1' and method 'onFullCameraViewByIndex'");
        target.mFullScreenCamera1 = Utils.castView(view11, R.id.fullscreen_camera1, "field 'mFullScreenCamera1'", TextView.class);
        this.view2131231002 = view11;
        view11.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onFullCameraViewByIndex(v);
            }
        });
        // The slot 2 buttons follow the same lookup, cast, store and listen order as slot 1. The
        // handler is chosen by the kind of button, not by the slot number.
        View view12 = Utils.findRequiredView(source, R.id.switch_camera2, "field 'mSwitchCamera2' and method 'onChangeCameraByIndex'");
        target.mSwitchCamera2 = Utils.castView(view12, R.id.switch_camera2, "field 'mSwitchCamera2'", TextView.class);
        this.view2131231402 = view12;
        view12.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onChangeCameraByIndex(v);
            }
        });
        View view13 = Utils.findRequiredView(source, R.id.view_camera2, "field 'mViewCamera2' and method 'onViewCameraClickByIndex'");
        target.mViewCamera2 = Utils.castView(view13, R.id.view_camera2, "field 'mViewCamera2'", TextView.class);
        this.view2131231471 = view13;
        view13.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewCameraClickByIndex(v);
            }
        });
        View view14 = Utils.findRequiredView(source, R.id.fullscreen_camera2, "field 'mFullScreenCamera2' and method 'onFullCameraViewByIndex'");
        target.mFullScreenCamera2 = Utils.castView(view14, R.id.fullscreen_camera2, "field 'mFullScreenCamera2'", TextView.class);
        this.view2131231003 = view14;
        view14.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onFullCameraViewByIndex(v);
            }
        });
        View view15 = Utils.findRequiredView(source, R.id.switch_camera3, "field 'mSwitchCamera3' and method 'onChangeCameraByIndex'");
        target.mSwitchCamera3 = Utils.castView(view15, R.id.switch_camera3, "field 'mSwitchCamera3'", TextView.class);
        this.view2131231403 = view15;
        view15.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onChangeCameraByIndex(v);
            }
        });
        View view16 = Utils.findRequiredView(source, R.id.view_camera3, "field 'mViewCamera3' and method 'onViewCameraClickByIndex'");
        target.mViewCamera3 = Utils.castView(view16, R.id.view_camera3, "field 'mViewCamera3'", TextView.class);
        this.view2131231472 = view16;
        view16.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewCameraClickByIndex(v);
            }
        });
        View view17 = Utils.findRequiredView(source, R.id.fullscreen_camera3, "field 'mFullScreenCamera3' and method 'onFullCameraViewByIndex'");
        target.mFullScreenCamera3 = Utils.castView(view17, R.id.fullscreen_camera3, "field 'mFullScreenCamera3'", TextView.class);
        this.view2131231004 = view17;
        view17.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onFullCameraViewByIndex(v);
            }
        });
        // The slot 4 buttons complete the set, for twelve button listeners in total across the
        // four slots.
        View view18 = Utils.findRequiredView(source, R.id.switch_camera4, "field 'mSwitchCamera4' and method 'onChangeCameraByIndex'");
        target.mSwitchCamera4 = Utils.castView(view18, R.id.switch_camera4, "field 'mSwitchCamera4'", TextView.class);
        this.view2131231404 = view18;
        view18.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onChangeCameraByIndex(v);
            }
        });
        View view19 = Utils.findRequiredView(source, R.id.view_camera4, "field 'mViewCamera4' and method 'onViewCameraClickByIndex'");
        target.mViewCamera4 = Utils.castView(view19, R.id.view_camera4, "field 'mViewCamera4'", TextView.class);
        this.view2131231473 = view19;
        view19.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewCameraClickByIndex(v);
            }
        });
        // This is the last required lookup. Any view added above it must also gain a field here
        // and matching clearing lines in unbind.
        View view20 = Utils.findRequiredView(source, R.id.fullscreen_camera4, "field 'mFullScreenCamera4' and method 'onFullCameraViewByIndex'");
        target.mFullScreenCamera4 = Utils.castView(view20, R.id.fullscreen_camera4, "field 'mFullScreenCamera4'", TextView.class);
        this.view2131231005 = view20;
        view20.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onFullCameraViewByIndex(v);
            }
        });
        // Optional view: only present in some layouts
        target.mLandscape = source.findViewById(R.id.center_point);
    }

    /**
     * Releases the binding. Before returning, it nulls every fragment field this class assigned
     * and detaches all twenty listeners.
     */
    @Override
    public void unbind() {
        ViewMultiCameraLiveFeedFragment viewMultiCameraLiveFeedFragment = this.target;
        // A cleared binding has a null target, so a second unbind call fails here instead of
        // calling setOnClickListener on the view fields it has already nulled.
        if (viewMultiCameraLiveFeedFragment == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        // Cleared first, so that even if a later step throws, the binding already counts as
        // cleared.
        this.target = null;
        // Nulling the fragment's fields stops the fragment from holding on to views from a layout
        // that is no longer in use.
        viewMultiCameraLiveFeedFragment.mTextureView1 = null;
        viewMultiCameraLiveFeedFragment.mTextureView2 = null;
        viewMultiCameraLiveFeedFragment.mTextureView3 = null;
        viewMultiCameraLiveFeedFragment.mTextureView4 = null;
        viewMultiCameraLiveFeedFragment.mSnapShot1 = null;
        viewMultiCameraLiveFeedFragment.mSnapShot2 = null;
        viewMultiCameraLiveFeedFragment.mSnapShot3 = null;
        viewMultiCameraLiveFeedFragment.mSnapShot4 = null;
        viewMultiCameraLiveFeedFragment.mBuffering1 = null;
        viewMultiCameraLiveFeedFragment.mBuffering2 = null;
        viewMultiCameraLiveFeedFragment.mBuffering3 = null;
        viewMultiCameraLiveFeedFragment.mBuffering4 = null;
        viewMultiCameraLiveFeedFragment.mTextureViewOptions1 = null;
        viewMultiCameraLiveFeedFragment.mTextureViewOptions2 = null;
        viewMultiCameraLiveFeedFragment.mTextureViewOptions3 = null;
        viewMultiCameraLiveFeedFragment.mTextureViewOptions4 = null;
        viewMultiCameraLiveFeedFragment.mCameraStatus1 = null;
        viewMultiCameraLiveFeedFragment.mCameraStatus2 = null;
        viewMultiCameraLiveFeedFragment.mCameraStatus3 = null;
        viewMultiCameraLiveFeedFragment.mCameraStatus4 = null;
        viewMultiCameraLiveFeedFragment.mSwitchCamera1 = null;
        viewMultiCameraLiveFeedFragment.mViewCamera1 = null;
        viewMultiCameraLiveFeedFragment.mFullScreenCamera1 = null;
        viewMultiCameraLiveFeedFragment.mSwitchCamera2 = null;
        viewMultiCameraLiveFeedFragment.mViewCamera2 = null;
        viewMultiCameraLiveFeedFragment.mFullScreenCamera2 = null;
        viewMultiCameraLiveFeedFragment.mSwitchCamera3 = null;
        viewMultiCameraLiveFeedFragment.mViewCamera3 = null;
        viewMultiCameraLiveFeedFragment.mFullScreenCamera3 = null;
        viewMultiCameraLiveFeedFragment.mSwitchCamera4 = null;
        viewMultiCameraLiveFeedFragment.mViewCamera4 = null;
        viewMultiCameraLiveFeedFragment.mFullScreenCamera4 = null;
        // Cleared even though the constructor may have set it to null, because the lookup is
        // optional.
        viewMultiCameraLiveFeedFragment.mLandscape = null;
        // Each anonymous listener holds the fragment through the captured target parameter.
        // Detaching it stops the view from keeping the fragment reachable and stops clicks on a
        // released layout from reaching the handlers.
        this.view2131231427.setOnClickListener(null);
        this.view2131231427 = null;
        this.view2131231429.setOnClickListener(null);
        this.view2131231429 = null;
        this.view2131231431.setOnClickListener(null);
        this.view2131231431 = null;
        this.view2131231433.setOnClickListener(null);
        this.view2131231433 = null;
        this.view2131231428.setOnClickListener(null);
        this.view2131231428 = null;
        this.view2131231430.setOnClickListener(null);
        this.view2131231430 = null;
        this.view2131231432.setOnClickListener(null);
        this.view2131231432 = null;
        this.view2131231434.setOnClickListener(null);
        this.view2131231434 = null;
        this.view2131231401.setOnClickListener(null);
        this.view2131231401 = null;
        this.view2131231470.setOnClickListener(null);
        this.view2131231470 = null;
        this.view2131231002.setOnClickListener(null);
        this.view2131231002 = null;
        this.view2131231402.setOnClickListener(null);
        this.view2131231402 = null;
        this.view2131231471.setOnClickListener(null);
        this.view2131231471 = null;
        this.view2131231003.setOnClickListener(null);
        this.view2131231003 = null;
        this.view2131231403.setOnClickListener(null);
        this.view2131231403 = null;
        this.view2131231472.setOnClickListener(null);
        this.view2131231472 = null;
        this.view2131231004.setOnClickListener(null);
        this.view2131231004 = null;
        this.view2131231404.setOnClickListener(null);
        this.view2131231404 = null;
        this.view2131231473.setOnClickListener(null);
        this.view2131231473 = null;
        this.view2131231005.setOnClickListener(null);
        // After this line, the binding holds no views and no target, and only its null check on
        // target remains in effect.
        this.view2131231005 = null;
    }
}
