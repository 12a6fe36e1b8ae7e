/*
 * Declares getting and refreshing a Dagger ObjectGraph and injecting an arbitrary object.
 */
package com.alvavia.unifivideo.util;

import dagger.ObjectGraph;

public interface ObjectGraphProvider {

    public ObjectGraph getObjectGraph();
    public void inject(Object object);
    public ObjectGraph refreshObjectGraph();

}
