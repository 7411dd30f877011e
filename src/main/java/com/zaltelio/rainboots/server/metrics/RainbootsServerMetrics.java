/*
 * Counts MQTT connections, disconnections, publishes and publish completions as totals, with
 * separate counts for topics found in the configured monitor string. It logs them on a fixed-rate
 * timer. Spring starts the timer after injection and cancels it on shutdown. The timer thread
 * reads the atomic counters in run while other threads update them. Each topic method bumps its
 * topic counter only on a match, but always updates the totals.
 */
package com.zaltelio.rainboots.server.metrics;

import com.zaltelio.rainboots.server.service.MqttProtocolProcessor;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
@Qualifier("serverMetrics")
public class RainbootsServerMetrics  extends TimerTask implements RainbootsMetrics {
	static final Logger logger = LoggerFactory.getLogger(RainbootsServerMetrics.class);
	
	private AtomicLong connectCount = new AtomicLong();
	private AtomicLong disconnectCount = new AtomicLong();
	private AtomicLong publishCount = new AtomicLong();
	private AtomicLong pubCompCount = new AtomicLong();

 	private AtomicLong topicConCount = new AtomicLong();
 	private AtomicLong topicDisConCount = new AtomicLong();
 	private AtomicLong topicPubCount = new AtomicLong();
	private AtomicLong topicPubCompCount = new AtomicLong();


	private AtomicLong pushSendChannelCount = new AtomicLong();
	private AtomicLong adminApiChannelCount = new AtomicLong();

	/**
	 * Topics are matched by substring with indexOf, so a topic counts if it appears anywhere here.
	 * For example, with "sensor/temp", topic "temp" gives index 7 and is counted. A null topic
	 * makes indexOf throw NullPointerException.
	 */
	@Value("${monitor.topics}")
	private String monitorTopic;

	/**
	 * Both timing values go straight to scheduleAtFixedRate, which reads them as milliseconds.
	 */
	@Value("${monitor.period.mils}")
	private int monitorTimerPeriod;
	@Value("${monitor.delay.mils}")
	private int monitorTimerDelay;
	
	@Autowired
	private MqttProtocolProcessor mqttProcessor;
	
	public void setChannelGroupSize(int usersize){
	}

	public void increamentChannel(){
		this.connectCount.incrementAndGet();

	}
	/**
	 * The topic counter changes only on a match, but the total is always raised through the no-arg
	 * method.
	 */
	public void increamentChannel(String topic){
		if( monitorTopic.indexOf(topic) >= 0 ) {
			this.topicConCount.incrementAndGet();
		}
		this.increamentChannel();
	}

	public void decreamentChannel(){
		this.connectCount.decrementAndGet();
	}

	public void decreamentChannel(String topic){
		if( monitorTopic.indexOf(topic) >= 0 ){
			this.topicConCount.decrementAndGet();
		}
		this.decreamentChannel();
	}

	/**
	 * Moves one connection from live to disconnected: connectCount drops by one and
	 * disconnectCount rises by one.
	 */
	@Override
	public void increamentDisconnectChannel() {
		this.decreamentChannel();
		this.disconnectCount.incrementAndGet();
	}

	@Override
	public void increamentDisconnectChannel(String topic) {
		// For a monitored topic, decreamentChannel(topic) lowers both the topic and total live
		// counts, then both disconnect counters rise. For example, connect 5 and topic 2 become 4
		// and 1, with each disconnect counter up by one. An unmatched topic only updates the
		// totals.
		if( monitorTopic.indexOf(topic) >= 0 ){
			this.decreamentChannel(topic);
			this.topicDisConCount.incrementAndGet();
			this.disconnectCount.incrementAndGet();
		} else {
			this.increamentDisconnectChannel();
		}
	}

	@Override
	public void increamentPub() {
		this.publishCount.incrementAndGet();
	}

	@Override
	public void increamentPubComp() {
		this.pubCompCount.incrementAndGet();
	}

	@Override
	public void increamentPub(String topic) {
		if( monitorTopic.indexOf(topic) >= 0 ){
			this.topicPubCount.incrementAndGet();
		}
		this.increamentPub();
	}

	@Override
	public void increamentPubComp(String topic) {
		if( monitorTopic.indexOf(topic) >= 0 ){
			this.topicPubCompCount.incrementAndGet();
		}
		this.increamentPubComp();
	}

	private Timer metricsTimer;

	@PostConstruct
	public void startMetrics(){
		// Kept so that stopMetrics can cancel it when the context closes.
		metricsTimer = new Timer();
		// This object is the task, and a TimerTask can be scheduled only once, so a second call on
		// the same instance throws IllegalStateException.
		metricsTimer.scheduleAtFixedRate(this, this.monitorTimerDelay, this.monitorTimerPeriod);
	}

	@PreDestroy
	public void stopMetrics(){
		// Cancelling drops future runs and lets the timer's non-daemon thread end, which otherwise
		// keeps running after the context closes.
		metricsTimer.cancel();
	}

	@Override
	public void run() {
		// Each AtomicLong is logged through its toString, and each is read separately, so one line
		// may mix values taken at slightly different moments. Live channel counts come from the
		// protocol processor, not from these counters.
		logger.info("[Server Total Metrics] CON:{}, CH-CNT:{}, DIS-CON:{}, PUBLISH:{}, PUB-COMP:{}",this.connectCount, this.mqttProcessor.getConnectUserCount(), this.disconnectCount, this.publishCount, this.pubCompCount);
		logger.info("[Server topic :{} Metrics] CON:{}, CH-CNT:{}, DIS-CON:{}, PUBLISH:{}, PUB-COMP:{}",monitorTopic, this.topicConCount, this.mqttProcessor.getActiveUserCount(monitorTopic), this.topicDisConCount, this.topicPubCount, this.topicPubCompCount);
		logger.info("[AdminApi Server Metrics] CON:{}",this.adminApiChannelCount);
		logger.info("[PushSend Server Metrics] CON:{}",this.pushSendChannelCount);
	}

	@Override
	public void increamentAdminApiChannel() {
		this.adminApiChannelCount.incrementAndGet();
	}

	@Override
	public void decreamentAdminApiChannel() {
		this.adminApiChannelCount.decrementAndGet();
	}

	@Override
	public void increamentPushSendChannel() {
		this.pushSendChannelCount.incrementAndGet();

		// Logs on every increment as well as in the periodic report.
		logger.info("[PushSend Server Metrics] CON:{}",this.pushSendChannelCount);
	}

	@Override
	public void decreamentPushSendChannel() {
		this.pushSendChannelCount.decrementAndGet();
	}
}
