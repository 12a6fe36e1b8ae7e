package com.alvavia.unifivideo;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.alvavia.unifivideo.util.ObjectGraphProvider;
import com.alvavia.unifivideo.util.ThumbnailBufferManager;

import dagger.ObjectGraph;

import timber.log.Timber;

/**
 * The application object. Owns the Dagger object graph, the production/staging flag of the web
 * services, the analytics tracker and the thumbnail buffer.
 */
public class UnifiVideoApplication extends Application implements ObjectGraphProvider {

    private UnifiVideoModule mModule;
    private ObjectGraph mObjectGraph;
    private Tracker mTracker;
    private ThumbnailBufferManager mThumbnailBufferManager;

    // Web services (SSO, device service, STUN) default to production.
    private boolean mIsProduction = true;

    public static UnifiVideoApplication from(Context context) {
        return (UnifiVideoApplication) context.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (Timber.treeCount() == 0) {
            Timber.plant(new Timber.DebugTree());
        }

        mThumbnailBufferManager = new ThumbnailBufferManager();

        // The module reads the session (main looper, AccountManager), so it is built here and not
        // in a field initializer.
        mModule = UnifiVideoModule.generateModule(this);
        mObjectGraph = ObjectGraph.create(mModule);
    }

    @Override
    public ObjectGraph getObjectGraph() {
        return mObjectGraph;
    }

    @Override
    public void inject(Object object) {
        mObjectGraph.inject(object);
    }

    /**
     * Rebuilds the graph from the same module, so its singletons (NVRService with the session's
     * endpoint, SSLContext, Picasso...) are made again while the session and the buses stay.
     */
    @Override
    public ObjectGraph refreshObjectGraph() {
        Timber.d("refreshObjectGraph()");
        mObjectGraph = ObjectGraph.create(mModule);
        return mObjectGraph;
    }

    public boolean isProduction() {
        return mIsProduction;
    }

    public void setIsProduction(boolean isProduction) {
        mIsProduction = isProduction;
    }

    public synchronized Tracker getTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker(getString(R.string.ga_trackingId));
        }
        return mTracker;
    }

    public ThumbnailBufferManager getThumbnailBufferManager() {
        return mThumbnailBufferManager;
    }
}
