package com.zaltelio.rainboots.server;

import io.netty.util.AttributeKey;

import java.util.List;
import java.util.Properties;

public interface ChannelMonitor {

    /**
     * Get a channel count
     * @return int
     */
    int channelCount();

    /**
     * Get a channel data
     * @param attributeKey
     * @return list
     */
    List<Properties> getChannelInfos(AttributeKey<String> attributeKey);

}
