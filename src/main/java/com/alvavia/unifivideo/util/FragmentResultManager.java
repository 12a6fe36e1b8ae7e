/*
 * Contract for storing and fetching a fragment's result Bundle by request tag.
 */
package com.alvavia.unifivideo.util;

import android.os.Bundle;

public interface FragmentResultManager {

    void setFragmentResult(String requestTag, Bundle result);

    Bundle getFragmentResult(String requestTag);

}
