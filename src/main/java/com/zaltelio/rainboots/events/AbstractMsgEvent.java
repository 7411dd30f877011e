package com.zaltelio.rainboots.events;

/**
 * Event 의 기본 형.
 *
 */
public abstract class AbstractMsgEvent {

}
