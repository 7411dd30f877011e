/*
 * Routes MQTT traffic to an MqttProtocolProcessor through a Disruptor ring buffer so that most
 * protocol handling runs on one thread. Inbound messages from any thread are wrapped as
 * MQTTInBoundMsgEvent and queued, and onEvent, run by a BatchEventProcessor on a one-thread
 * executor, unwraps each and dispatches it by message type. PubRec, PubComp, outbound publish,
 * processConnect, processSubscribe and the count queries skip the queue and call the processor on
 * the caller's thread. init must run before anything is queued, and processStop ends the consumer
 * thread.
 */
package com.zaltelio.rainboots.server.service.impl;

import com.zaltelio.rainboots.events.AbstractMsgEvent;
import com.zaltelio.rainboots.events.InitEvent;
import com.zaltelio.rainboots.events.MQTTInBoundMsgEvent;
import com.zaltelio.rainboots.events.mqtt.PublishEvent;
import com.zaltelio.rainboots.messaging.events.RainbootsEvent;
import com.zaltelio.rainboots.proto.messages.AbstractMqttMessage;
import com.zaltelio.rainboots.proto.messages.MqttConnectMessage;
import com.zaltelio.rainboots.proto.messages.MqttDisconnectMessage;
import com.zaltelio.rainboots.proto.messages.MqttPubAckMessage;
import com.zaltelio.rainboots.proto.messages.MqttPubCompMessage;
import com.zaltelio.rainboots.proto.messages.MqttPubRecMessage;
import com.zaltelio.rainboots.proto.messages.MqttPubRelMessage;
import com.zaltelio.rainboots.proto.messages.MqttPublishMessage;
import com.zaltelio.rainboots.proto.messages.MqttSubscribeMessage;
import com.zaltelio.rainboots.proto.messages.MqttUnsubscribeMessage;
import com.zaltelio.rainboots.proto.messages.PushProtos;
import com.zaltelio.rainboots.server.service.MqttProtocolProcessor;
import com.zaltelio.rainboots.server.service.RainbootsChannelService;
import com.lmax.disruptor.BatchEventProcessor;
import com.lmax.disruptor.EventHandler;
import com.lmax.disruptor.RingBuffer;
import com.lmax.disruptor.SequenceBarrier;

import io.netty.channel.ChannelHandlerContext;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
@Qualifier("rainbootsService")
public class RainbootsChannelServiceImpl implements RainbootsChannelService, EventHandler<RainbootsEvent> {

	final static Logger logger = LoggerFactory.getLogger(RainbootsChannelServiceImpl.class);

	/**
	 * Slot count for the ring, read from in.work.buffer.size; the Disruptor rejects sizes that are
	 * not a power of two, so init fails for a value such as 1000.
	 */
	@Value("${in.work.buffer.size}")
	private int ringbufferSize;

	private ExecutorService mqttProtocolExecutor;
	private RingBuffer<RainbootsEvent> rainbootsRingBuffer;
	private BatchEventProcessor<RainbootsEvent> eventProcessor;
	
	@Autowired
	private MqttProtocolProcessor mqttProcessor;

	@PostConstruct
	public void init() {

		logger.info("ringbufferSize :{}", ringbufferSize);		
		// Exactly one thread, so the event processor submitted below is the sole consumer and
		// calls to onEvent never overlap.
		mqttProtocolExecutor = Executors.newFixedThreadPool(1);
		// Multi-producer mode lets several threads claim slots at once through disruptorPublish.
		rainbootsRingBuffer = RingBuffer.createMultiProducer(RainbootsEvent.EVENT_FACTORY, ringbufferSize);

		// a single consumer thread processes all queued events in order
		SequenceBarrier barrier = rainbootsRingBuffer.newBarrier();
		eventProcessor = new BatchEventProcessor<RainbootsEvent>(rainbootsRingBuffer, barrier, this);

		// Gating on the consumer's sequence stops producers from reusing a slot that onEvent has
		// not yet processed; without it a full ring would overwrite pending events.
		rainbootsRingBuffer.addGatingSequences(eventProcessor.getSequence());
		mqttProtocolExecutor.submit(eventProcessor);
	}

	public int getConnectUserCount() {
		return mqttProcessor.getConnectUserCount();
	}

	@Override
	public int getActiveUserCount(String topic) {
		return mqttProcessor.getActiveUserCount(topic);
	}
	
	public boolean isActiveChannel(String clientId) {
		return mqttProcessor.isActiveChannel(clientId);
	}

	private void disruptorPublish(AbstractMsgEvent msgEvent) {
		try {
			// tryNext does not wait: when no slot is free it throws, the catch logs it, and the
			// message is not queued, with nothing reported to the caller.
			long sequence = rainbootsRingBuffer.tryNext();
			RainbootsEvent event = rainbootsRingBuffer.get(sequence);
			event.setEvent(msgEvent);
			// Publishing the sequence only after setEvent makes the filled slot visible to the
			// consumer.
			rainbootsRingBuffer.publish(sequence);
		} catch (Exception e) {
			logger.error("Exception in MqttServiceImpl.disruptorPublish : {}", e);
		}
	}
	
	public void lostConnection(String clientId, ChannelHandlerContext ctx) {
		ctx.close();
	}

	@Override
	public void handelProtocolMessage(String clientId, AbstractMqttMessage msg) {

		// PubRec and PubComp are handled directly; everything else goes through the ring buffer
		if (msg instanceof MqttPubRecMessage) {
			int messageId = ((MqttPubRecMessage) msg).getMessageId();
			// Runs on the caller's thread, so it can run while onEvent is handling queued work for
			// the same client.
			mqttProcessor.processPubRec(clientId, messageId);
		} else if (msg instanceof MqttPubCompMessage) {
			int messageId = ((MqttPubCompMessage) msg).getMessageId();
			mqttProcessor.processPubComp(clientId, messageId);
		} else {
			disruptorPublish(new MQTTInBoundMsgEvent(clientId, msg));
		}
	}

	@Override
	public boolean publish(PushProtos.PushRequest.PushType publishType, String requestId, String topic, int publishQos, String clientId, String message, int messageId, long expiredTime, boolean unActivePublish) {

		logger.info("publish {}, expiredTime : {}, requestId : {}", clientId, expiredTime, requestId);

		// A null clientId returns false without touching the processor; a null message would
		// instead throw from getBytes.
		if (clientId != null) {
			try {
				final int pubMsgLen = message.getBytes("UTF-8").length;
				// The buffer is sized by UTF-8 bytes, not chars: "héllo" is 5 chars but 6 bytes.
				// rewind resets the position to 0 after put so the reader starts at the first
				// byte.
				ByteBuffer data = ByteBuffer.allocate(pubMsgLen).put(message.getBytes("UTF-8"));
				data.rewind();

				// publishQos indexes QOSLevel.values(), so it selects by ordinal; a value outside
				// that array throws ArrayIndexOutOfBoundsException, which this catch does not
				// handle. Retain is always false here.
				return mqttProcessor.publishNotify(publishType, requestId, topic, AbstractMqttMessage.QOSLevel.values()[publishQos], data, false, messageId, clientId, expiredTime, unActivePublish);

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				logger.error("message Encoding error!!!", e);
				return false;
			}
		} else {
			return false;
		}
	}

	@Override
	public void processStop() {
		// The processor is stopped before the consumer thread; both steps are skipped when
		// mqttProcessor is null.
		if (mqttProcessor != null) {
			mqttProcessor.processStop();
		}

		if (mqttProcessor != null) {
			// shutdownNow interrupts the single consumer thread and returns without waiting for it
			// to end.
			mqttProtocolExecutor.shutdownNow();
		}
		
		logger.info("processStop complete");
	}

	@Override
	public void onEvent(RainbootsEvent event, long sequence, boolean endOfBatch) throws Exception {
		try {
			AbstractMsgEvent evt = event.getEvent();
			if (evt instanceof PublishEvent) {
				PublishEvent pubEvt = (PublishEvent) evt;
				// Queued PublishEvents keep their own retain flag but always pass false as the
				// last argument, whereas publish forwards unActivePublish.
				mqttProcessor.publishNotify(pubEvt.getPublishType(), pubEvt.getRequestId(), pubEvt.getTopic(), pubEvt.getQosLevel(), pubEvt.getMessage(), pubEvt.isRetainFlag(),
						pubEvt.getMessageId(), pubEvt.getClientId(), pubEvt.getExpiredTime(), false);
				
			} else if (evt instanceof MQTTInBoundMsgEvent) {
				
				AbstractMqttMessage msg = ((MQTTInBoundMsgEvent) evt).getMessage();
				
				if (msg instanceof MqttConnectMessage) {
					
					// The log line reads the remote address through the context, so a message
					// whose context or channel is null throws here and processConnect is skipped.
					logger.info("MQTT ConnectMessage onEvent clientId: {} ip : {}", ((MqttConnectMessage) msg).getClientId(), ((MqttConnectMessage) msg).getChannelHandlerContext().channel().remoteAddress().toString());					
					mqttProcessor.processConnect((MqttConnectMessage) msg);

				} else if (msg instanceof MqttPublishMessage) {
					
					String clientId = ((MQTTInBoundMsgEvent) evt).getClientId();
					logger.info("MqttPublishMessage onEvent clientId: {} msgId:{}", clientId, ((MqttPublishMessage)msg).getMessageId());
					// The publish message is wrapped with the sending client's id before the
					// processor handles it.
					PublishEvent pubEvt = new PublishEvent((MqttPublishMessage) msg, clientId);
					
					mqttProcessor.processPublish(pubEvt);

				} else if (msg instanceof MqttDisconnectMessage) {
					// Only the channel is closed; the processor is not told of the disconnect.
					msg.getChannelHandlerContext().close();
				} else if (msg instanceof MqttUnsubscribeMessage) {
					String clientId = ((MQTTInBoundMsgEvent) evt).getClientId();
					logger.debug("MQTT Unsubscribe onEvent clientId: {}", clientId);
					
					MqttUnsubscribeMessage unsubMsg = (MqttUnsubscribeMessage)msg;					
					mqttProcessor.processUnsubscribe(clientId, unsubMsg.getTopics(), unsubMsg.getMessageId());
				} else if (msg instanceof MqttSubscribeMessage) {
					
					String clientId = ((MQTTInBoundMsgEvent) evt).getClientId();
					logger.info("MQTT Subscribe onEvent clientId: {}", clientId);
					
					// Queued subscribes always pass true as the last argument; processSubscribe
					// below lets its caller choose it.
					mqttProcessor.processSubscribe((MqttSubscribeMessage) msg, clientId, true);
					
				} else if (msg instanceof MqttPubRelMessage) {
					String clientId = ((MQTTInBoundMsgEvent) evt).getClientId();
					logger.debug("MQTT PubRel onEvent clientId: {}", clientId);
					int messageId = ((MqttPubRelMessage) msg).getMessageId();
					mqttProcessor.processPubRel(clientId, messageId);
				} else if (msg instanceof MqttPubRecMessage) {
					String clientId = ((MQTTInBoundMsgEvent) evt).getClientId();
					logger.debug("MQTT PubRec onEvent clientId: {}", clientId);
					int messageId = ((MqttPubRecMessage) msg).getMessageId();
					mqttProcessor.processPubRec(clientId, messageId);
				} else if (msg instanceof MqttPubCompMessage) {
					String clientId = ((MQTTInBoundMsgEvent) evt).getClientId();
					logger.debug("MQTT PubComp onEvent clientId: {}", clientId);
					int messageId = ((MqttPubCompMessage) msg).getMessageId();
					mqttProcessor.processPubComp(clientId, messageId);
				} else if (msg instanceof MqttPubAckMessage) {
					String clientId = ((MQTTInBoundMsgEvent) evt).getClientId();
					logger.info("MQTT PubAck onEvent clientId: {}", clientId);
					int messageId = ((MqttPubAckMessage) msg).getMessageId();
					mqttProcessor.processPubAck(clientId, messageId);
				} else {
					logger.error("MQTT OnEvent Exeception: {}", msg);
					// Caught by the outer catch, which logs it again, so it never reaches the
					// BatchEventProcessor.
					throw new RuntimeException("Illegal message received " + msg);
				}

			} else if (evt instanceof InitEvent) {
				logger.trace("MQTT InitEvent ");
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("OnEvent : {}", e);
		}
	}
	
	public long getRingSize() {
		// Counts slots published but not yet released by the consumer: with 1024 slots and 1000
		// remaining, 24 events are waiting.
		return (rainbootsRingBuffer.getBufferSize() - rainbootsRingBuffer.remainingCapacity());
	}
	
	/**
	 * Not declared in RainbootsChannelService; it skips the ring and runs on the caller's thread.
	 */
	public void processSubscribe(MqttSubscribeMessage msg, String clientId, boolean cleanChannel) {
		mqttProcessor.processSubscribe(msg, clientId, cleanChannel);
	}
	
	@Override
	public void processConnect(MqttConnectMessage msg) {
		// Unlike a connect message sent through handelProtocolMessage, this calls the processor
		// directly on the caller's thread, outside the ring's ordering.
		mqttProcessor.processConnect(msg);
	}
}
