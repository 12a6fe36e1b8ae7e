/*
 * Hosts one video surface child and zooms and pans it: the child is resized to base size times
 * scale, and the group scrolls over it. The child is a TextureView, or a SurfaceView when the
 * injected mUseSamsungWorkaround flag is set, and only the TextureView path allows pan and zoom.
 * onTouchEvent first refreshes finger positions through processEvent, then treats the touch as a
 * tap, drag or pinch. Drags and pinches end in scrollToPoint, which clamps the scroll to the
 * scaled content, and pinches also go through setScale. Gesture and zoom/pan listeners hear about
 * these steps, and surface callbacks from either child are forwarded to a single SurfaceListener.
 */
package com.alvavia.unifivideo.view;

import android.content.Context;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.alvavia.unifivideo.util.ObjectGraphProvider;
import com.alvavia.unifivideo.util.OnSwipeTouchListener;

import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Named;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

import timber.log.Timber;

/**
 * Serves both as the TextureView's SurfaceTextureListener and as the SurfaceView holder's
 * Callback, so whichever child exists reports its surface lifecycle through this object.
 */
public class ZoomableTextureViewGroup extends ViewGroup implements TextureView.SurfaceTextureListener,
    SurfaceHolder.Callback
{
    /**
     * After construction exactly one of textureView and mSurfaceView is non-null, and other
     * methods branch on which one it is.
     */
    TextureView textureView;
    SurfaceView mSurfaceView;

    /**
     * Pinch anchor captured once when a pinch starts: pinchStartOffset is the finger midpoint in
     * view coordinates, pinchStartScroll is that midpoint plus the scroll at that moment (a
     * content coordinate), and pinchStartDistance is the finger spacing.
     */
    private Point pinchStartScroll = new Point();
    private Point pinchStartOffset = new Point();
    private double pinchStartDistance;
    /**
     * Base size comes from setSize; the scaled sizes are base times scale truncated to int and
     * become the child's layout size in updateView.
     */
    private int baseWidth;
    private int baseHeight;
    private int scaledWidth;
    private int scaledHeight;
    /**
     * setScale keeps scale within [minScale, maxScale], that is [1, 8]; historicalScale is the
     * scale at pinch start, so a pinch multiplies from it instead of compounding on every move
     * event.
     */
    private double scale = 1.0;
    private double historicalScale = 1;
    private double minScale = 1;
    private double maxScale = 8;

    /**
     * Positions of pointer ids 0 and 1 in view coordinates, refreshed by processEvent; the last*
     * copies keep the previous event's values for drag deltas.
     */
    private Point firstFinger = new Point();
    private Point secondFinger = new Point();
    private Point lastFirstFinger = new Point();
    private Point lastSecondFinger = new Point();
    private Point scrollPosition = new Point();
    private Point singleTapHistory = new Point();
    private Point doubleTapHistory = new Point();
    /**
     * Where each finger went down, used to measure the drag and pinch start thresholds.
     */
    private Point firstFingerLastDown = new Point();
    private Point secondFingerLastDown = new Point();
    /**
     * The last processed pointer shifted by the scroll into content coordinates; listeners receive
     * this same instance, and every event overwrites it.
     */
    private Point actualPoint = new Point();
    private Point destinationScroll = new Point();

    private boolean secondFingerIsDown = false;
    private boolean firstFingerIsDown = false;
    private boolean isTapInterrupted = false;
    private boolean isDragging = false;
    private boolean isPinching = false;
    private boolean isLastPinchGesture = false;

    /**
     * Pixels a finger (or, for a pinch, the two fingers on average) must move from its down point
     * before a drag or pinch begins, so small jitter still counts as a tap.
     */
    private int dragStartThreshold = 30;
    private int pinchStartThreshold = 30;

    private HashSet<GestureListener> gestureListeners = new HashSet<>();
    private HashSet<ZoomPanListener> zoomPanListeners = new HashSet<>();
    /**
     * Pending timer from resetPinGestureTimer; it is cancelled by a new ACTION_DOWN or when the
     * timer is restarted.
     */
    private Subscription mResetSubscription;
    /**
     * Off by default, so until setMagicZoomEnabled(true) onTouchEvent handles only down and up
     * events: taps work, but drag and pinch do not.
     */
    private boolean mMagicZoomEnabled = false;

    private static final int DOUBLE_TAP_TIME_THRESHOLD = 250;
    /**
     * Largest per-axis movement in pixels between down and up that still counts as a tap.
     */
    private static final int SINGLE_TAP_DISTANCE_THRESHOLD = 50;
    /**
     * Floor for the pinch ratio in setScaleFromPinch; setScale then clamps the product to minScale
     * anyway.
     */
    private static final double MINIMUM_PINCH_SCALE = 0;

    /**
     * Euclidean distance in pixels, e.g. (0,0) to (3,4) gives 5.
     */
    private static double getDistance(Point p1, Point p2) {
        int dx = p1.x - p2.x;
        int dy = p1.y - p2.y;
        return Math.sqrt(dx * dx + dy * dy);
    }

    public ZoomableTextureViewGroup(Context context) {
        this(context, null);
    }

    public ZoomableTextureViewGroup(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * In edit mode no injection runs and this keeps its default false, so the TextureView path is
     * used.
     */
    @Inject
    @Named("USE_SAMSUNG_WORKAROUND")
    boolean mUseSamsungWorkaround;

    private OnSwipeTouchListener mSwipeTouchGestureListener;

    public ZoomableTextureViewGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Injection has to come before the branch below reads mUseSamsungWorkaround, and the
        // application context must implement ObjectGraphProvider or this cast throws.
        if (!isInEditMode()) {
            ((ObjectGraphProvider) context.getApplicationContext()).inject(this);
        }

        // The injected flag picks the child once for the view's lifetime, and it also decides in
        // onTouchEvent whether pan and zoom run at all.
        if (!mUseSamsungWorkaround) {
            textureView = new TextureView(context);
            textureView.setSurfaceTextureListener(this);
            super.addView(textureView, -1,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            mSurfaceView = new SurfaceView(context);
            mSurfaceView.getHolder().addCallback(this);
            super.addView(mSurfaceView, -1,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        // The scaled sizes are still 0 here, so the child gets a 0x0 layout size until setSize
        // supplies a base size.
        updateView();
    }

    /**
     * Only the SurfaceView path fixes the buffer size; on the TextureView path this call only
     * reapplies the layout size.
     */
    public void setToFixedSize(int width, int height) {
        if (mUseSamsungWorkaround) {
            mSurfaceView.getHolder().setFixedSize(width, height);
        }
        updateView();
    }

    @Override
    public String toString() {
        return "ZoomableTextureViewGroup{" + "textureView=" + textureView + "mSurfaceView=" + mSurfaceView + ", pinchStartScroll=" + pinchStartScroll + ", pinchStartOffset=" + pinchStartOffset + ", pinchStartDistance=" + pinchStartDistance + ", baseWidth=" + baseWidth + ", baseHeight=" + baseHeight + ", scaledWidth=" + scaledWidth + ", scaledHeight=" + scaledHeight + ", scale=" + scale + ", historicalScale=" + historicalScale + ", minScale=" + minScale + ", maxScale=" + maxScale + ", firstFinger=" + firstFinger + ", secondFinger=" + secondFinger + ", lastFirstFinger=" + lastFirstFinger + ", lastSecondFinger=" + lastSecondFinger + ", scrollPosition=" + scrollPosition + ", singleTapHistory=" + singleTapHistory + ", doubleTapHistory=" + doubleTapHistory + ", firstFingerLastDown=" + firstFingerLastDown + ", secondFingerLastDown=" + secondFingerLastDown + ", actualPoint=" + actualPoint + ", destinationScroll=" + destinationScroll + ", secondFingerIsDown=" + secondFingerIsDown + ", firstFingerIsDown=" + firstFingerIsDown + ", isTapInterrupted=" + isTapInterrupted + ", isDragging=" + isDragging + ", isPinching=" + isPinching + ", dragStartThreshold=" + dragStartThreshold + ", pinchStartThreshold=" + pinchStartThreshold + ", gestureListeners=" + gestureListeners + ", zoomPanListeners=" + zoomPanListeners + '}';
    }

    public double getScale() {
        return scale;
    }

    /**
     * Clamps the scale first, e.g. 10 becomes 8 and 0.5 becomes 1; an unchanged value skips the
     * resize and the listener calls. The scroll is not adjusted here; during a pinch,
     * maintainScrollDuringPinchOperation does that.
     */
    public void setScale(double scale) {

        scale = Math.min(Math.max(scale, minScale), maxScale);

        if (this.scale != scale) {
            this.scale = scale;
            scaledWidth = (int) (baseWidth * this.scale);
            scaledHeight = (int) (baseHeight * this.scale);
            updateView();
            postInvalidate();
            for (ZoomPanListener listener : zoomPanListeners) {
                listener.onScaleChanged(this.scale);
                listener.onZoomPanEvent();
            }
        }
    }

    public void setSwipeTouchGestureListener(OnSwipeTouchListener gestureListener) {
        mSwipeTouchGestureListener = gestureListener;
    }

    /**
     * Requires setSwipeTouchGestureListener to have been called first.
     */
    public void disableSwipeTouchGestureListener(boolean isDisabled) {
        mSwipeTouchGestureListener.disableGestureListener(isDisabled);
    }

    /**
     * Returns the live field, which processEvent and performDrag overwrite, not a snapshot.
     */
    public Point getScrollPosition() {
        return scrollPosition;
    }

    public int getScaledWidth() {
        return scaledWidth;
    }

    public int getScaledHeight() {
        return scaledHeight;
    }

    /**
     * Puts a new instance in every gesture Point field, so Points handed out earlier, such as by
     * getScrollPosition, stop tracking the view. Scale is assigned directly rather than through
     * setScale, so onScaleChanged does not fire; scrollToPoint(0,0) notifies listeners only if the
     * scroll actually moved.
     */
    public void reset() {
        pinchStartScroll = new Point();
        pinchStartOffset = new Point();
        pinchStartDistance = 0;
        scale = minScale;
        historicalScale = minScale;
        scaledWidth = (int) (baseWidth * scale);
        scaledHeight = (int) (baseHeight * scale);
        firstFinger = new Point();
        secondFinger = new Point();
        lastFirstFinger = new Point();
        lastSecondFinger = new Point();
        scrollPosition = new Point();
        singleTapHistory = new Point();
        doubleTapHistory = new Point();
        firstFingerLastDown = new Point();
        secondFingerLastDown = new Point();
        actualPoint = new Point();
        destinationScroll = new Point();
        secondFingerIsDown = false;
        firstFingerIsDown = false;
        isTapInterrupted = false;
        isDragging = false;
        isPinching = false;
        isLastPinchGesture = false;

        updateView();
        scrollToPoint(new Point(0, 0));
    }

    public void setStaticThumbnail(Drawable thumbnail) {
        if (textureView != null) {
            textureView.setBackground(thumbnail);
        } else if (mSurfaceView != null) {
            mSurfaceView.setBackground(thumbnail);
        }
        requestLayout();
        invalidate();
    }

    /**
     * Keeps the current scale, so a base of 640x360 at scale 2 gives a 1280x720 child; the current
     * scroll is not re-clamped.
     */
    public void setSize(int width, int height) {
        baseWidth = width;
        baseHeight = height;
        scaledWidth = (int) (baseWidth * scale);
        scaledHeight = (int) (baseHeight * scale);
        updateView();
    }

    /**
     * With HashSet semantics, adding a listener that is already present returns false and does not
     * register it twice, and notification order is unspecified.
     */
    public boolean addGestureListener(GestureListener listener) {
        return gestureListeners.add(listener);
    }

    public boolean removeGestureListener(GestureListener listener) {
        return gestureListeners.remove(listener);
    }

    public boolean addZoomPanListener(ZoomPanListener listener) {
        return zoomPanListeners.add(listener);
    }

    /**
     * Holds a single SurfaceListener; a second call replaces the first.
     */
    public void addSurfaceListener(SurfaceListener listener) {
        surfaceListener = listener;
    }

    public void removeSurfaceListener() {
        surfaceListener = null;
    }

    /**
     * Requires the SurfaceView path, since mSurfaceView is only created there.
     */
    public void removeSurfaceHolderCallback(SurfaceHolder.Callback callback) {
        mSurfaceView.getHolder().removeCallback(callback);
    }

    public boolean removeZoomPanListener(ZoomPanListener listener) {
        return zoomPanListeners.remove(listener);
    }

    /**
     * Clamps p in place, so the caller's Point is changed; onScrollChanged receives the absolute
     * new scroll position, not a delta.
     */
    public void scrollToPoint(Point p) {
        constrainPoint(p);
        int oldX = getScrollX();
        int oldY = getScrollY();
        int newX = p.x;
        int newY = p.y;
        scrollTo(newX, newY);
        // Listeners fire only when the scroll actually moved, so a drag pressed against an edge
        // notifies no one.
        if (oldX != newX || oldY != newY) {
            for (ZoomPanListener listener : zoomPanListeners) {
                listener.onScrollChanged(newX, newY);
                listener.onZoomPanEvent();
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent eventRef) {
        // ACTION_MASK strips the pointer-index bits, so pointer down and up events compare equal
        // regardless of which finger caused them.
        int action = (eventRef.getAction() & MotionEvent.ACTION_MASK);

        // Pan and zoom are not supported on the SurfaceView fallback; only down/up events pass through.
        if (mUseSamsungWorkaround && (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_DOWN)) {
            Timber.d("pan/zoom disabled because SurfaceView usage.");
            return false;
        }

        // Down and up events still reach processEvent, so taps keep working with magic zoom off.
        if (!mMagicZoomEnabled && (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_DOWN)) {
            Timber.d("ignoring touch event in zoomableTextureViewGroup because View is disabled.");
            return false;
        }

        // processEvent must run first, because every branch below reads the finger positions and
        // the scroll it refreshes.
        processEvent(eventRef);
        int actionType = (eventRef.getAction() & MotionEvent.ACTION_MASK);

        switch (actionType) {

            case MotionEvent.ACTION_DOWN:
                isDragging = false;
                // A new touch cancels any pending pinch-flag timer, which leaves
                // isLastPinchGesture as it currently is.
                if (mResetSubscription != null && !mResetSubscription.isUnsubscribed()) {
                    mResetSubscription.unsubscribe();
                }
                setTapInterrupted(false);
                saveFirstFingerDown();
                saveTapActionOrigination();

                for (GestureListener listener : gestureListeners) {
                    listener.onFingerDown(actualPoint);
                }

                break;

            // Lifting one of two fingers ends the pinch, starts the timer that clears
            // isLastPinchGesture after about 2 seconds, and rules the touch out as a tap.
            case MotionEvent.ACTION_POINTER_UP:
                isPinching = false;
                resetPinGestureTimer();
                setTapInterrupted(true);
                break;

            // A second finger resets the pinch state and records its down point, so the pinch
            // threshold is measured from here; the touch can no longer count as a tap.
            case MotionEvent.ACTION_POINTER_DOWN:
                isLastPinchGesture = false;
                isPinching = false;
                saveSecondFingerDown();
                setTapInterrupted(true);
                break;

            case MotionEvent.ACTION_MOVE:

                // Pointer ids 0 and 1 both present means pinch handling; any other case is a
                // one-finger drag.
                if (firstFingerIsDown && secondFingerIsDown) {

                    if (!isPinching) {
                        // A pinch starts once both fingers have moved far enough on average from where they went down
                        isPinching = (getDistance(firstFinger, firstFingerLastDown)
                            + getDistance(secondFinger, secondFingerLastDown)) * .5 >= pinchStartThreshold;
                        // Example: the fingers move 20 and 40 px from their down points, the
                        // average 30 meets the threshold, and the starting distance, scale and
                        // midpoint are captured once for the rest of the pinch.
                        if (isPinching) {
                            saveHistoricalPinchDistance();
                            saveHistoricalScale();
                            savePinchHistory();
                            for (GestureListener listener : gestureListeners) {
                                listener.onPinchStart(pinchStartOffset);
                            }

                            for (ZoomPanListener listener : zoomPanListeners) {
                                listener.onZoomStart(scale);
                                listener.onZoomPanEvent();
                            }
                            // Stays true after the fingers lift, until the timer, a new second
                            // finger or resetLastPinchGesture clears it, so isCurrentPinchGesture
                            // can report that the touch was a pinch.
                            isLastPinchGesture = true;
                        }
                    }
                    if (isPinching) {
                        // Scale comes first, because the scroll step reads the new scale.
                        setScaleFromPinch();
                        maintainScrollDuringPinchOperation();
                        for (GestureListener listener : gestureListeners) {
                            listener.onPinch(pinchStartOffset);
                        }

                    }

                } else {
                    // With a threshold of 30, a finger 20 px from its down point does not drag; at
                    // 30 px dragging starts and stays on until the next ACTION_DOWN or ACTION_UP.
                    if (!isDragging) {
                        isDragging = getDistance(firstFinger, firstFingerLastDown) >= dragStartThreshold;
                    }
                    // The first drag step uses only the delta since the previous event, not the
                    // whole 30 px, so the content does not jump.
                    if (isDragging) {
                        performDrag();
                        for (GestureListener listener : gestureListeners) {
                            listener.onDrag(actualPoint);
                        }
                    }
                }

                break;

            case MotionEvent.ACTION_UP:
                // Example: down at (100,100), up at (140,160) gives dy 60 > 50, so no tap.
                if (determineIfQualifiedSingleTap()) {
                    for (GestureListener listener : gestureListeners) {
                        listener.onTap(actualPoint);
                    }
                }

                isDragging = false;
                isPinching = false;
                break;
        }
        return true;
    }

    public void setMagicZoomEnabled(boolean isIconEnabled) {
        mMagicZoomEnabled = isIconEnabled;
    }

    public boolean isCurrentPinchGesture() {
        return isLastPinchGesture;
    }

    public void resetLastPinchGesture() {
        isLastPinchGesture = false;
    }

    public boolean getMagicZoomIconEnabled() {
        return mMagicZoomEnabled;
    }

    private void saveTapActionOrigination() {
        singleTapHistory.set(firstFinger.x, firstFinger.y);
    }

    private void saveDoubleTapOrigination() {
        doubleTapHistory.set(firstFinger.x, firstFinger.y);
    }

    private void saveFirstFingerDown() {
        firstFingerLastDown.set(firstFinger.x, firstFinger.y);
    }

    private void saveSecondFingerDown() {
        secondFingerLastDown.set(secondFinger.x, secondFinger.y);
    }

    /**
     * Same value as getDistance(firstFinger, secondFinger); pinch ratios are divided by this
     * length.
     */
    private void saveHistoricalPinchDistance() {
        int dx = firstFinger.x - secondFinger.x;
        int dy = firstFinger.y - secondFinger.y;
        pinchStartDistance = Math.sqrt(dx * dx + dy * dy);
    }

    private void saveHistoricalScale() {
        historicalScale = scale;
    }

    /**
     * Example: fingers at (100,200) and (300,400) with scroll (50,0) give offset (200,300) and
     * pinchStartScroll (250,300), the content point under the midpoint.
     */
    private void savePinchHistory() {
        int pinchStartX = (int) (0.5 * (firstFinger.x + secondFinger.x));
        int pinchStartY = (int) (0.5 * (firstFinger.y + secondFinger.y));
        pinchStartOffset.set(pinchStartX, pinchStartY);
        pinchStartScroll.set(getScrollX(), getScrollY());
        pinchStartScroll.offset(pinchStartX, pinchStartY);
    }

    /**
     * Current finger spacing divided by the starting spacing, times the scale at pinch start; e.g.
     * 200 px at scale 1 growing to 400 px gives setScale(2), however many move events came in
     * between.
     */
    private void setScaleFromPinch() {
        int dx = firstFinger.x - secondFinger.x;
        int dy = firstFinger.y - secondFinger.y;
        double absoluteDistance = Math.sqrt(dx * dx + dy * dy);
        double scaleFactor = Math.max((absoluteDistance / pinchStartDistance), MINIMUM_PINCH_SCALE);
        setScale(historicalScale * scaleFactor);
    }

    /**
     * Applies scaledWidth and scaledHeight as the child's layout size; setLayoutParams requests a
     * new layout pass, so onMeasure and onLayout pick the size up.
     */
    private void updateView() {
        View viewRef;
        if (textureView != null) {
            viewRef = textureView;
        } else if (mSurfaceView != null) {
            viewRef = mSurfaceView;
        } else {
            viewRef = null;
        }

        if (viewRef != null) {
            LayoutParams params = viewRef.getLayoutParams();
            params.width = scaledWidth;
            params.height = scaledHeight;
            viewRef.setLayoutParams(params);
        } else {
            Timber.w("updateView called, View is null, nothing to do.");
        }


    }

    /**
     * The delta is previous minus current position, so a finger moving 10 px left scrolls 10 px
     * right and the content follows the finger. The second-finger branch covers a drag that
     * pointer 1 continues after pointer 0 has lifted.
     */
    private void performDrag() {
        Point delta = new Point();
        if (secondFingerIsDown && !firstFingerIsDown) {
            delta.set(lastSecondFinger.x, lastSecondFinger.y);
            delta.offset(-secondFinger.x, -secondFinger.y);
        } else {
            delta.set(lastFirstFinger.x, lastFirstFinger.y);
            delta.offset(-firstFinger.x, -firstFinger.y);
        }
        // scrollPosition holds the current scroll from processEvent, so this becomes the current
        // scroll plus the delta.
        scrollPosition.offset(delta.x, delta.y);
        scrollToPoint(scrollPosition);
    }

    /**
     * Clamps each axis to [0, limit]; e.g. scaledWidth 1280 in a 640 wide view turns x 700 into
     * 640 and -5 into 0. When the content is smaller than the view the limit is negative, and the
     * min-then-max order yields 0.
     */
    private void constrainPoint(Point point) {
        int xPos = point.x;
        int yPos = point.y;
        int xConstrained = Math.max(0, Math.min(xPos, getLimitX()));
        int yConstrained = Math.max(0, Math.min(yPos, getLimitY()));
        if (xPos != xConstrained || yPos != yConstrained) {
            point.set(xConstrained, yConstrained);
        }
    }

    /**
     * Largest scroll that still keeps the scaled child's right edge at or past the view's right
     * edge.
     */
    private int getLimitX() {
        return scaledWidth - getWidth();
    }

    private int getLimitY() {
        return scaledHeight - getHeight();
    }

    /**
     * Keeps the content point that was under the starting midpoint under that same screen point:
     * its content coordinate is scaled by the scale ratio and the screen offset is subtracted.
     * E.g. pinchStartScroll (250,300), offset (200,300) and scale going from 1 to 2 give scroll
     * (300,300).
     */
    private void maintainScrollDuringPinchOperation() {
        double scaleFactor = scale / historicalScale;
        int dx = (int) (pinchStartScroll.x * scaleFactor) - pinchStartOffset.x;
        int dy = (int) (pinchStartScroll.y * scaleFactor) - pinchStartOffset.y;
        destinationScroll.set(dx, dy);
        scrollToPoint(destinationScroll);
    }

    private void setTapInterrupted(boolean value) {
        isTapInterrupted = value;
    }

    /**
     * A tap needs no second finger during the touch and a final position within 50 px of the down
     * point on each axis.
     */
    private boolean determineIfQualifiedSingleTap() {
        return (!isTapInterrupted) && Math.abs(firstFinger.x - singleTapHistory.x) <= SINGLE_TAP_DISTANCE_THRESHOLD
            && Math.abs(firstFinger.y - singleTapHistory.y) <= SINGLE_TAP_DISTANCE_THRESHOLD;
    }

    /**
     * Copies current positions into the last* fields before overwriting them, so performDrag can
     * take the difference. Down flags are cleared and then set only for pointer ids present in the
     * event, and ids other than 0 and 1 are ignored. On ACTION_UP and ACTION_POINTER_UP the
     * lifting pointer is still in the event, so its flag stays true for that event.
     */
    private void processEvent(MotionEvent event) {
        lastFirstFinger.set(firstFinger.x, firstFinger.y);
        lastSecondFinger.set(secondFinger.x, secondFinger.y);

        firstFingerIsDown = false;
        secondFingerIsDown = false;

        for (int i = 0; i < event.getPointerCount(); i++) {
            int pointerId = event.getPointerId(i);
            int xPointerPosition = (int) event.getX(i);
            int yPointerPosition = (int) event.getY(i);
            switch (pointerId) {
                case 0:
                    firstFingerIsDown = true;
                    firstFinger.set(xPointerPosition, yPointerPosition);
                    actualPoint.set(xPointerPosition, yPointerPosition);
                    break;
                case 1:
                    secondFingerIsDown = true;
                    secondFinger.set(xPointerPosition, yPointerPosition);
                    actualPoint.set(xPointerPosition, yPointerPosition);
                    break;
            }
        }

        // Content coordinates are view coordinates plus the scroll; actualPoint ends as whichever
        // of pointers 0 and 1 came last in the event's pointer order.
        scrollPosition.set(getScrollX(), getScrollY());
        actualPoint.offset(scrollPosition.x, scrollPosition.y);
    }

    private SurfaceListener surfaceListener;

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        if (surfaceListener != null) {
            // Each callback wraps the SurfaceTexture in a new Surface, so listeners get a distinct
            // Surface object every time.
            surfaceListener.surfaceCreated(new Surface(surface), width, height);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        Timber.d("Texture Changed:" + width + " " + height);
        if (surfaceListener != null) {
            surfaceListener.surfaceChanged(new Surface(surface), width, height);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (surfaceListener != null) {
            surfaceListener.surfaceDestroyed(new Surface(surface));
        }
        // Returning true lets the TextureView release the SurfaceTexture.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (surfaceListener != null) {
            // This callback carries no size, so the size is read from the holder's current frame.
            surfaceListener.surfaceCreated(holder.getSurface(), holder.getSurfaceFrame().width(),
                holder.getSurfaceFrame().height());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Timber.d("SurfaceChanged, format: %d, width: %d, height: %d", format, width, height);
        if (surfaceListener != null) {
            surfaceListener.surfaceChanged(holder.getSurface(), width, height);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (surfaceListener != null) {
            surfaceListener.surfaceDestroyed(holder.getSurface());
        }
    }

    /**
     * The child is measured with its scaled LayoutParams, so the group's size follows the zoomed
     * content within its spec; e.g. a 1280 wide child under an AT_MOST 640 spec resolves to 640.
     */
    @Override
    protected void onMeasure(int wMeasureSpec, int hMeasureSpec) {
        View view;

        if (textureView != null) {
            view = textureView;
        } else if (mSurfaceView != null) {
            view = mSurfaceView;
        } else {
            view = null;
        }

        if (view != null) {
            measureChildren(wMeasureSpec, hMeasureSpec);
            int measuredWidth = view.getMeasuredWidth();
            int measuredHeight = view.getMeasuredHeight();
            measuredWidth = Math.max(measuredWidth, getSuggestedMinimumWidth());
            measuredHeight = Math.max(measuredHeight, getSuggestedMinimumHeight());
            setMeasuredDimension(resolveSize(measuredWidth, wMeasureSpec), resolveSize(measuredHeight, hMeasureSpec));
        }
    }

    /**
     * Pins the child at the origin at its full scaled size; panning moves the group's scroll, not
     * the child.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (textureView != null) {
            textureView.layout(0, 0, textureView.getMeasuredWidth(), textureView.getMeasuredHeight());
        } else if (mSurfaceView != null) {
            mSurfaceView.layout(0, 0, mSurfaceView.getMeasuredWidth(), mSurfaceView.getMeasuredHeight());
        }
    }

    /**
     * The Points passed in are this view's own fields and later events overwrite them, so copy
     * them if they must outlive the call. Finger, tap and drag positions are content coordinates,
     * while the pinch callbacks get the starting midpoint in view coordinates.
     */
    public interface GestureListener {
        void onFingerDown(Point actualPosition);

        void onTap(Point actualPosition);

        void onDrag(Point actualPosition);

        void onFingerUp(Point actualPosition);

        void onFling(Point offset, Point velocity);

        void onFlingComplete(Point position);

        void onPinchStart(Point offset);

        void onPinch(Point offset);

        void onPinchComplete(Point offset);

        void onDoubleTap(Point offset);

        void onScrollComplete(Point position);
    }

    /**
     * onScrollChanged receives absolute scroll positions; onZoomPanEvent follows every scale
     * change, scroll change and zoom start.
     */
    public interface ZoomPanListener {
        void onZoomStart(double scale);

        void onScaleChanged(double scale);

        void onZoomComplete(double scale);

        void onScrollChanged(int deltaX, int deltaY);

        void onZoomPanEvent();
    }

    /**
     * Receives the surface lifecycle from whichever child exists, so consumers can render the same
     * way on both paths.
     */
    public interface SurfaceListener {
        public void surfaceCreated(Surface surface, int width, int height);

        public void surfaceChanged(Surface holder, int width, int height);

        public void surfaceDestroyed(Surface holder);
    }

    /**
     * Restarts a timer: interval ticks every 500 ms, take(2, SECONDS) completes it after 2
     * seconds, and onCompleted then clears isLastPinchGesture on the main thread. An earlier
     * pending timer is cancelled first, so the 2 seconds count from the latest call.
     */
    public void resetPinGestureTimer() {

        if (mResetSubscription != null && !mResetSubscription.isUnsubscribed()) {
            mResetSubscription.unsubscribe();
        }
        mResetSubscription = rx.Observable.interval(0, 500, TimeUnit.MILLISECONDS)
            .take(2, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Subscriber<Long>() {
                @Override
                public void onCompleted() {
                    Timber.d("onCompleted");
                    resetLastPinchGesture();
                    unsubscribe();
                }

                @Override
                public void onError(Throwable e) {

                }

                @Override
                public void onNext(Long aLong) {
                }
            });

    }
}
