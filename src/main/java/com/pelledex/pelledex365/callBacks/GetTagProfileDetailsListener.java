/*
 * Callback that delivers the TagProfile list once its details are received.
 */
package com.pelledex.pelledex365.callBacks;

import com.pelledex.pelledex365.entity.TagProfile;

import java.util.List;

public interface GetTagProfileDetailsListener {
    void onTagProfileDetailsReceived(List<TagProfile> tagProfileList);
}
