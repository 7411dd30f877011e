/*
 * Mutable slot that carries one AbstractMsgEvent through an LMAX Disruptor ring buffer, which
 * fills its slots up front from EVENT_FACTORY; producers then overwrite a slot with setEvent
 * instead of allocating.
 */
package com.zaltelio.rainboots.messaging.events;

import com.zaltelio.rainboots.events.AbstractMsgEvent;
import com.lmax.disruptor.EventFactory;

public final class RainbootsEvent {

    private AbstractMsgEvent event;

    public AbstractMsgEvent getEvent() {
        return event;
    }

    public void setEvent(AbstractMsgEvent event) {
        this.event = event;
    }

    public final static EventFactory<RainbootsEvent> EVENT_FACTORY =
            new EventFactory<RainbootsEvent>() {
                @Override
                public RainbootsEvent newInstance() {
                    return new RainbootsEvent();
                }
            };

}
