/*
 * Carries a client id with a list of integer message ids. The id is fixed at construction, while
 * the list can be replaced and is held by reference, so the caller's later changes to it show
 * through getRepublishList.
 */
package com.zaltelio.rainboots.events.mqtt;

import com.zaltelio.rainboots.events.AbstractMsgEvent;

import java.util.List;

public class RepublishEvent extends AbstractMsgEvent {
    private String clientId;
    
    private List<Integer> republishList;
    
    public RepublishEvent(String clientId, List<Integer> republishList) {
        super();
        this.clientId = clientId;
        this.republishList = republishList;
    }

    public String getClientId() {
        return clientId;
    }

    public List<Integer> getRepublishList() {
        return republishList;
    }

    public void setRepublishList(List<Integer> republishList) {
        this.republishList = republishList;
    }
}
