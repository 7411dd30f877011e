/*
 * Runs the broker side of MQTT sessions. CONNECT authenticates a client by checking its password
 * as a topic in the data store, registers its channel in mapChannels and replays stored unread
 * messages. Later PUBLISH, PUBACK, PUBREC, PUBREL, PUBCOMP, SUBSCRIBE and UNSUBSCRIBE calls look
 * up that channel by client id. Outbound publishes are queued on a Disruptor ring buffer, and a
 * single executor thread drains it through onEvent. QoS 1 and 2 message state is kept in the
 * DataStore and updated as each acknowledgement arrives.
 */
package com.zaltelio.rainboots.server.service;

import com.zaltelio.rainboots.context.RainbootsContext;
import com.zaltelio.rainboots.datastore.DataStore;
import com.zaltelio.rainboots.events.AbstractMsgEvent;
import com.zaltelio.rainboots.events.MQTTOutBoundMsgEvent;
import com.zaltelio.rainboots.events.mqtt.PublishEvent;
import com.zaltelio.rainboots.events.mqtt.RepublishEvent;
import com.zaltelio.rainboots.messaging.events.RainbootsEvent;
import com.zaltelio.rainboots.proto.messages.AbstractMqttMessage;
import com.zaltelio.rainboots.proto.messages.AbstractMqttMessage.MessageStatus;
import com.zaltelio.rainboots.proto.messages.AbstractMqttMessage.QOSLevel;
import com.zaltelio.rainboots.proto.messages.MqttConnAckMessage;
import com.zaltelio.rainboots.proto.messages.MqttConnectMessage;
import com.zaltelio.rainboots.proto.messages.MqttPubAckMessage;
import com.zaltelio.rainboots.proto.messages.MqttPubCompMessage;
import com.zaltelio.rainboots.proto.messages.MqttPubRecMessage;
import com.zaltelio.rainboots.proto.messages.MqttPubRelMessage;
import com.zaltelio.rainboots.proto.messages.MqttPublishMessage;
import com.zaltelio.rainboots.proto.messages.MqttSubAckMessage;
import com.zaltelio.rainboots.proto.messages.MqttSubscribeMessage;
import com.zaltelio.rainboots.proto.messages.MqttUnsubAckMessage;
import com.zaltelio.rainboots.proto.messages.PushProtos.PushRequest.PushType;
import com.zaltelio.rainboots.server.handler.RainbootsIdleHandler;
import com.zaltelio.rainboots.server.metrics.RainbootsMetrics;
import com.lmax.disruptor.BatchEventProcessor;
import com.lmax.disruptor.EventHandler;
import com.lmax.disruptor.RingBuffer;
import com.lmax.disruptor.SequenceBarrier;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.util.internal.ConcurrentSet;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * Acts as the one consumer of the outbound ring buffer that init builds; every event published
 * there reaches onEvent on the executor's single thread.
 */
@Component
@Qualifier("mqttProcessor")
@Service
public class MqttProtocolProcessor implements EventHandler<RainbootsEvent> {

	static final Logger logger = LoggerFactory.getLogger(MqttProtocolProcessor.class);;
	/**
	 * A connect whose client id is null or longer than this gets a REJECTED CONNACK and is closed.
	 */
	private static final int MAX_USER_ID_SIZE = 23;
	/**
	 * Protocol level 3 is the MQTT 3.1 level; any other level gets UNNACPT_VER and the connection
	 * closes.
	 */
	private static final int MQTT_CUR_VERSION = 3;

	@Autowired
	private DataStore dataStore;

	/**
	 * Milliseconds; a SUBSCRIBE that takes longer is logged at info rather than debug.
	 */
	private final int MAX_ELAPSED_TIME = 100; 

	/**
	 * Maps client id to its live channel. addActiveChannel fills it, and channelRemover empties it
	 * when the channel closes; denied clients are never added.
	 */
	final ConcurrentHashMap<String, Channel> mapChannels = new ConcurrentHashMap<String, Channel>();
	/**
	 * Per-topic count of registered channels. Every read-modify-write is done while holding this
	 * map's monitor, so concurrent connects and closes don't lose updates.
	 */
	final ConcurrentHashMap<String, Integer> topicChannels = new ConcurrentHashMap<String, Integer>(); 
	/**
	 * Counts reconnects that found the key in mapChannels but read back no channel; processStop
	 * reports the ones that reach disconnectCount.
	 */
	final ConcurrentHashMap<String, Integer> badClients = new ConcurrentHashMap<String, Integer>(); // disconnect count
	/**
	 * Static, so it is shared by every instance; filled once from the deny.client.ids property.
	 */
	static final ConcurrentSet<String> denyClients = new ConcurrentSet<String>();

	/**
	 * Passed to RingBuffer.createMultiProducer, which requires a power of two, so 1024 works and
	 * 1000 fails at startup.
	 */
	@Value("${out.work.buffer.size}")
	private int outboundEntrySize;

	private ExecutorService outboundExecutor;
	private RingBuffer<RainbootsEvent> outboundRingBuffer;
	private BatchEventProcessor<RainbootsEvent> eventProcessor;

	/**
	 * A Boolean, so a missing value (null) replays unread messages in the same way as true.
	 */
	@Value("${republish.flag}")
	private Boolean isRePublishFlag;

	@Value("${print.disconnect.count}")
	private int disconnectCount;

	@Value("${rainboots.server.id}")
	private String serverId;

	@Autowired
	private RainbootsMetrics serverMetrics;

	@PostConstruct
	public void init() {
		// Must run before any publish, because disruptorPublish and onEvent depend on the ring
		// buffer and processor built here.
		logger.info("outboundEntrySize :{}", outboundEntrySize);
		// A single thread, so outbound writes queued through the ring are handled one at a time in
		// sequence order.
		outboundExecutor = Executors.newFixedThreadPool(1);
		// Multi-producer because connect, republish and notify calls can publish from different
		// threads at once.
		outboundRingBuffer = RingBuffer.createMultiProducer(RainbootsEvent.EVENT_FACTORY, outboundEntrySize);

		// A processor which iterates over published messages and eagerly calls back a {@link EventHandler}.
		SequenceBarrier barrier = outboundRingBuffer.newBarrier();
		// Passes this object as the handler, which routes every consumed slot to onEvent.
		eventProcessor = new BatchEventProcessor<RainbootsEvent>(outboundRingBuffer, barrier, this);
 
		// Gating on the processor's sequence stops producers from wrapping around and overwriting
		// slots that onEvent has not consumed yet.
		outboundRingBuffer.addGatingSequences(eventProcessor.getSequence());
		outboundExecutor.submit(eventProcessor);
	}

	public int getConnectUserCount() {
		return mapChannels.size();
	}

	/**
	 * Returns 0 for a topic that has never had a channel registered, and for one whose channels
	 * have all closed.
	 */
	public int getActiveUserCount(String topic) { 
		Integer cnt = topicChannels.get(topic);
		if(cnt == null) return 0;
		return cnt;
	} 


	/**
	 * Writable is false while Netty's outbound buffer is above its high-water mark, so a connected
	 * but backed-up client counts as inactive.
	 */
	public boolean isActiveChannel(String clientId) {

		Channel channel = mapChannels.get(clientId);
		if(channel == null) {
			return false; 
		}
		return (channel.isActive() && channel.isWritable());
	}

	/**
	 * Catches every exception, so one failing write or a null message does not stop the batch
	 * processor thread.
	 */
	@Override
	public void onEvent(RainbootsEvent event, long sequence, boolean endOfBatch) throws Exception {
		try {
			AbstractMsgEvent evt = event.getEvent();

			if(evt instanceof MQTTOutBoundMsgEvent) {
				MQTTOutBoundMsgEvent outboundEvt = (MQTTOutBoundMsgEvent) evt;
				Channel channel = outboundEvt.getChannel();
				AbstractMqttMessage message = outboundEvt.getMessage();

				// A null channel reaches this point when publishNotify queues an unActivePublish
				// message for a client with no channel; it is logged, not sent.
				if(channel != null) {
					logger.info("OnEvent: {}", message.toString());
					channel.writeAndFlush(message);
				} else {
					if(message instanceof MqttPublishMessage) {
						MqttPublishMessage pubMsg = (MqttPublishMessage) message;
						logger.error("channel is null [msg type :{}, clientId:{}]", message.getMessageType(), pubMsg.getClientId());
					} else {
						logger.error("channel is null [msg type :{}]", message.getMessageType());
					}	
				}
			}
		} catch(Exception e) {
			logger.error("MQTTProcessor onEvent : {}", e);
		}

	}



	/**
	 * Drops the message silently when the client has no registered channel.
	 */
	public void handelProtocolMessage(String clientId, AbstractMqttMessage message) {

		logger.debug("handelProtocolMessage clientId : {}", clientId);

		Channel ch = mapChannels.get(clientId);
		if(ch != null)
			disruptorPublish(new MQTTOutBoundMsgEvent(ch, message));
	}


	private boolean disruptorPublish(AbstractMsgEvent msgEvent) {

		// tryNext does not block; when the ring is full it throws InsufficientCapacityException,
		// the message is dropped and false is returned.
		try {
			// Grab the next sequence   
			long sequence = outboundRingBuffer.tryNext();
			// The slot object is reused from the ring, so only its event reference is replaced
			// before publish makes it visible to onEvent.
			RainbootsEvent pubEvent = outboundRingBuffer.get(sequence);
			pubEvent.setEvent(msgEvent);

			// Publish The Event  
			outboundRingBuffer.publish(sequence);
		} catch(Exception e) {
			logger.error("Exception in MqttProcessor.disruptorPublish :{}", e);
			return false;
		}

		return true;
	}


	public void processStop() {

		logger.info("disconnect: {}, badClients.size:{}", disconnectCount, badClients.size());
		// Reports only clients whose count is at or above the configured threshold; badClients
		// itself is not cleared.
		for(Map.Entry<String, Integer> e : badClients.entrySet()) {
			if( e.getValue() >= disconnectCount) { 
				logger.info("clientId : {}. disconnectCount:{}", e.getKey(), e.getValue());
			}
		}

		// shutdownNow interrupts the processor thread instead of waiting, so events still in the
		// ring may never be written.
		outboundExecutor.shutdownNow();
		logger.info("MQTTProcessor Down");
	}

	/**
	 * Timing checkpoints split the connect into phases, and the breakdown is logged only when the
	 * whole call takes more than 200 ms.
	 */
	public void processConnect(MqttConnectMessage msg) {

		if(logger.isDebugEnabled())
			logger.debug("process Connect message");
		long startTime = System.currentTimeMillis();

		String clientId = msg.getClientId();
		ChannelHandlerContext ctx = msg.getChannelHandlerContext();

		if(ctx == null) {
			logger.error("client id : {} channel is null", clientId);
			return;
		}

		// This runs before the client-id check, so a wrong protocol level is reported even when
		// the id is also invalid.
		if(msg.getProtocolVersion() != MQTT_CUR_VERSION) {
			MqttConnAckMessage badProto = new MqttConnAckMessage(MqttConnAckMessage.UNNACPT_VER);
			ctx.writeAndFlush(badProto);
			logger.error("bad MQTT protocol : {}", clientId);
			ctx.close();
			return;
		}

		// client id length 0 ~ 23
		if(clientId == null || clientId.length() > MAX_USER_ID_SIZE) {
			MqttConnAckMessage connAckMessage = new MqttConnAckMessage(MqttConnAckMessage.REJECTED);
			ctx.writeAndFlush(connAckMessage);

			logger.error("REJECTED UserId {}, lenth : {}", clientId, clientId == null ? 0 : clientId.length());
			ctx.close();
		} else {
			// Authentication depends only on the password naming a topic known to the data store;
			// without both the user and password flags, topic stays null and the client gets
			// BAD_USER.
			boolean isAuthenticated = false;
			String userName = null;
			String topic = null;

			if (msg.isUserFlag()) {
				if(msg.isPasswordFlag()) {
					topic = msg.getPassword();
					isAuthenticated = dataStore.isTopic(topic);
				}
				userName = msg.getUserName();
			}

			if(logger.isDebugEnabled()) logger.debug("mapSize : {}", mapChannels.size());

			// close the previous channel of a re-connecting client
			if (mapChannels.containsKey(clientId) && denyClients.contains(clientId) == false) {
				// Closing the old channel fires its channelRemover, which uses remove(key, value),
				// so it cannot remove the new channel that is registered later in this call.
				Channel oldCh = mapChannels.get(clientId);
				try {
					if (oldCh != null) {
						oldCh.close();
					} else {
						// ConcurrentHashMap holds no null values, so this branch runs only when
						// the entry disappears between containsKey and get.
						Integer disConCount = badClients.get(clientId);
						if(disConCount == null) disConCount = 0;
						badClients.put(clientId, ++disConCount);
					}
				} catch(Exception e) { e.printStackTrace(); }
			}

			// Each later phase subtracts the earlier ones. For example, start 0, old close done at
			// 5 and unread list read at 12 give oldSessionClose 5 and addActiveTime 7.
			long oldSessionClose = System.currentTimeMillis() - startTime;

			if (isAuthenticated) {

				// channelRemover and the later publish handlers read these channel attributes, so
				// they must be set before the channel is registered.
				ctx.channel().attr(RainbootsContext.TOPIC_KEY).set(topic);
				ctx.channel().attr(RainbootsContext.CLEAN_SESSION_KEY).set(msg.isCleanSession() ? "true" : "false");
				ctx.channel().attr(RainbootsContext.CLIENT_ID_KEY).set(clientId);

				// The unread list is read before this channel becomes active, and it is replayed
				// after the CONNACK has been written.
				List<Integer> unReadMessageKeyList = dataStore.getSubsMessageList(topic, clientId, serverId);
				
				long addActiveTime = System.currentTimeMillis() - startTime - oldSessionClose;

				// Removes any idle handler already present so that addFirst does not fail on a
				// duplicate name when a channel connects again.
				if(ctx.pipeline().names().contains(RainbootsContext.IDLE_HANDLER)) {
					ctx.pipeline().remove(RainbootsContext.IDLE_HANDLER);
				}

				// idle timeout = 1.5 * keep Alive
				ctx.pipeline().addFirst(
						RainbootsContext.IDLE_HANDLER,
						new RainbootsIdleHandler(0, 0, Math.round(msg.getKeepAlive() * 1.5f)));
				
				
				// Simplifies to the time since the unread-list read; conActTime and republish
				// below follow the same pattern for the next two phases.
				long pipelineChange = System.currentTimeMillis() - addActiveTime - startTime - oldSessionClose;

				// Denied clients still receive ACCEPTED and are counted in metrics, but they never
				// enter mapChannels, so later lookups treat them as disconnected.
				if(!denyClients.contains(clientId)) {
					addActiveChannel(ctx.channel(), topic, clientId);
				}

				ctx.writeAndFlush(new MqttConnAckMessage(MqttConnAckMessage.ACCEPTED));
				
				
				serverMetrics.increamentChannel(topic);

				long conActTime = System.currentTimeMillis() - pipelineChange - startTime - addActiveTime - oldSessionClose;

				// republish
				if( unReadMessageKeyList.size() > 0) {
					logger.info("unReadMessageKeyList cnt:{}", unReadMessageKeyList.size());
					// Replay happens inside this call, on the caller's thread, and only the
					// resulting writes are queued on the ring.
					if(isRePublishFlag == null || isRePublishFlag) {
						if(logger.isDebugEnabled()) {
							logger.debug("client : {}, REPUBLISH message size : {}", clientId, unReadMessageKeyList.size());
						}
						processRepublish(new RepublishEvent(clientId, unReadMessageKeyList));
					} else { // 재전송 하지 않는다면 메시지 삭제
						removeOldMessage(topic, clientId, unReadMessageKeyList);
					}
				}
				
				long elapsedTime = System.currentTimeMillis() - startTime;
				{
					long republish = System.currentTimeMillis() - oldSessionClose -  addActiveTime - pipelineChange - conActTime - startTime;
					if(elapsedTime > 200) {
						logger.info("CONNECT clientId:{}, elapsedTime:{} oldSsClose:{}, setAct:{}, pipeCh:{}, wCack:{}, rePub:{}", clientId, elapsedTime, oldSessionClose,
								addActiveTime, pipelineChange, conActTime, republish);
					}
				}	
			} else {
				// Reached for both an unknown topic and a connect with no credentials, in which
				// case the logged topic is null.
				logger.info("{} is invalid topic", topic);
				ctx.writeAndFlush(new MqttConnAckMessage(MqttConnAckMessage.BAD_USER));
				ctx.close();
			}
		}
	}


	/**
	 * Deletes each listed message for this client without sending it, so the client never receives
	 * it.
	 */
	private void removeOldMessage(String topic, String clientId,  List<Integer> messageKeyList) {
		for(Integer messageId : messageKeyList) {
			dataStore.removeMessage(topic, clientId, messageId);
		}
	}


	/**
	 * Handles a PUBLISH sent by a client. QoS 0 gets no reply, and replies are written straight to
	 * the channel instead of through the ring buffer.
	 */
	public void processPublish(PublishEvent evt)  {
		logger.info("PUBLISH {}", evt.toString());
		QOSLevel qos 	= evt.getQosLevel();
		String clientId = evt.getClientId();
		int messageId 	= evt.getMessageId();
		
		Channel ctx = mapChannels.get(clientId);
		if(ctx == null) {
			logger.error("processPublish clientId:{} channel is null", clientId);
			return;
		}

		if(qos == QOSLevel.LEAST_ONCE) {
			// Respond with PUBACK for QoS 1 messages with the original message ID.
			ctx.writeAndFlush(new MqttPubAckMessage(messageId));
		} else if(qos == QOSLevel.EXACTLY_ONCE) {
			// Keep the message until its PUBREL, which processPubRel completes with PUBCOMP.
			long now = System.currentTimeMillis();
			// DEFAULT_TIME_TO_LIVE is multiplied by 1000 and added to currentTimeMillis, so it is
			// treated as seconds; the record is stored with status PUB_REC.
			dataStore.setMessage(null, ctx.attr(RainbootsContext.TOPIC_KEY).get(), clientId, "", messageId, "", MessageStatus.PUB_REC.name(), now, now + DataStore.DEFAULT_TIME_TO_LIVE * 1000L);
			// Respond with PUBREC for QoS 2 messages with the original message ID.
			MqttPubRecMessage  message = new MqttPubRecMessage();
			message.setMessageId(messageId);
			ctx.writeAndFlush(message);
		}
	}
	
	public void processRepublish(RepublishEvent evt)  {
		String clientId = evt.getClientId();
		// a denied client connects without a channel in the map: nothing is sent to it
		if(clientId == null || !mapChannels.containsKey(clientId)) {
			logger.debug("client id is null or has no channel : {}", clientId);
			return;
		}

		// The topic comes from the attribute set at connect, so every replayed message goes out
		// under the client's own topic.
		String topic = mapChannels.get(clientId).attr(RainbootsContext.TOPIC_KEY).get();

		List<Integer> messageKeyList = evt.getRepublishList();
		for(Integer msgId :messageKeyList) { 
			try {
				Map<String, String> map = dataStore.getMessageMap(topic, clientId, msgId);

				String status = map.get(DataStore.FIELD_MESSAGE_STATUS);
				// A missing or unparsable expiry stays 0, and 0 is treated as expired, so such
				// messages get feedback 3103 and are not resent.
				long expireTime = 0;
				try {
					expireTime = Long.parseLong(map.get(DataStore.FIELD_MESSAGE_EXPIRED_TIME));
				} catch (Exception e) {
					expireTime = 0;
				}

				if ( System.currentTimeMillis() <= expireTime && expireTime != 0) {
					if(MessageStatus.PUBLISH.name().equals(status)) { //re publish 
						String message 			= map.get(DataStore.FIELD_MESSAGE_CONTENT);

						// The stored content was written from the payload's bytes with the default
						// charset, and getBytes here uses that same charset to rebuild them.
						byte[] bytes = message.getBytes();
						ByteBuffer buf =ByteBuffer.wrap(bytes);

						MqttPublishMessage pubMessage 	= new MqttPublishMessage(); 
						pubMessage.setRetainFlag(false);
						pubMessage.setTopicName(topic);
						// Replayed messages are always sent at QoS 2, whatever QoS they were first
						// published with.
						pubMessage.setQosLevel(QOSLevel.EXACTLY_ONCE);
						pubMessage.setPayload(buf);
						pubMessage.setMessageId(msgId);

						Channel ch = mapChannels.get(clientId);
						disruptorPublish(new MQTTOutBoundMsgEvent(ch, pubMessage));
					} else if (MessageStatus.PUB_REC.name().equals(status) || MessageStatus.PUB_REL.name().equals(status)) {
						// A message already acknowledged with PUBREC, or already released, resumes
						// from its PUBREL step instead of being sent again.
						processPubRec(clientId, msgId);
					} else {
						// Any other stored status gets feedback 3102, and the message is not
						// resent.
						dataStore.addFeedback(topic, clientId, msgId, 3102);
					}
					
				} else {
					logger.info("processRepublish Expired [clientId:{} msgId:{}]", clientId, msgId);
					dataStore.addFeedback(topic, clientId, msgId, 3103);
				}
			} catch(Exception e) {
				// A failure on one message is logged and recorded as 3103, and the loop goes on to
				// the next id.
				logger.error("republish error", e);
				logger.error("remove republish messageId :{}", msgId);
				dataStore.addFeedback(topic, clientId, msgId, 3103);
			}
		}
	}


	/**
	 * Sends a server-originated message to one client. It returns false when there is no channel
	 * and unActivePublish is false, and otherwise returns whether the ring accepted the event.
	 */
	public boolean publishNotify(PushType pushType, String requestId, String topic, QOSLevel qos, ByteBuffer message, 
			boolean isRetained, Integer msgId, String clientId, long expiredTime, boolean unActivePublish) {
		
		
		logger.info("PUBLISH => topic : {}, client Id : {}, msgId:{}", topic, clientId, msgId);
		MqttPublishMessage pubMessage = new MqttPublishMessage();
		pubMessage.setRetainFlag(isRetained);
		pubMessage.setTopicName(topic);
		pubMessage.setQosLevel(qos);
		pubMessage.setPayload(message);
		// QoS 0 carries no message id, and the matching store call below is skipped, so no
		// acknowledgement state is kept for it.
		if(qos != QOSLevel.MOST_ONCE)
			pubMessage.setMessageId(msgId);
		pubMessage.setUnActivePublish(unActivePublish);
		pubMessage.setPushType(pushType);
		pubMessage.setClientId(clientId);
		pubMessage.setRequestId(requestId);
		pubMessage.setExpiredTime(expiredTime);

		Channel ch = mapChannels.get(clientId);
		// With unActivePublish true, a client with no channel still has its message stored and
		// queued; onEvent then logs the null channel, and the stored copy remains for the replay
		// at the next connect.
		if(ch == null && unActivePublish == false ) {
			logger.error(" clientId :{} channel is null", clientId);
			return false;
		}
		
		serverMetrics.increamentPub(topic);

		if(qos != QOSLevel.MOST_ONCE) { 
			
			// The record is stored before the message is queued, so a PUBACK or PUBREC that
			// arrives quickly finds it already in the store.
			dataStore.setMessage(pubMessage.getPushType(), 
								pubMessage.getTopicName(),
								clientId, 
								requestId, 
								msgId, 
								new String(message.array()), 
								MessageStatus.PUBLISH.name(), 
								System.currentTimeMillis(), 
								expiredTime);
		}  

		return disruptorPublish(new MQTTOutBoundMsgEvent(ch, pubMessage));
	} 

	/**
	 * Completes an inbound QoS 2 publish. PUBCOMP is sent only if the store accepts the PUB_COMP
	 * status; otherwise feedback 3103 is recorded.
	 */
	public void processPubRel(String clientId, int messageId) {
		Channel ch= mapChannels.get(clientId);

		String topic = ch.attr(RainbootsContext.TOPIC_KEY).get();
		
		logger.info("PUBREL => topic :{}, clientId:{}, messageId: {}", topic, clientId, messageId);
		if(dataStore.setMessageStatus(topic, clientId, messageId, MessageStatus.PUB_COMP.name())) {
			ch.writeAndFlush(new MqttPubCompMessage(messageId));
		} else {
			logger.info("PUBREL Expired => topic :{}, clientId:{}, messageId: {}", topic, clientId, messageId);
			dataStore.addFeedback(topic, clientId, messageId, 3103);
		}
	}

	/**
	 * Advances an outbound QoS 2 message to PUB_REL and sends PUBREL; when the status update
	 * fails, feedback 3103 is recorded and nothing is sent.
	 */
	public void processPubRec(String clientId, int messageId) {
		Channel ch = mapChannels.get(clientId);

		String topic = ch.attr(RainbootsContext.TOPIC_KEY).get();
		
		logger.info("PUBREC => topic : {}, client Id : {}, msgId:{}", topic, clientId, messageId);
		
		if(dataStore.setMessageStatus(topic, clientId, messageId, MessageStatus.PUB_REL.name())) {
			ch.writeAndFlush(new MqttPubRelMessage(messageId));
		} else {
			logger.error("PUBREC Expired => topic : {}, client Id : {}, msgId:{}", topic, clientId, messageId);
			dataStore.addFeedback(topic, clientId, messageId, 3103);
		}
	}

	/**
	 * Last step of an outbound QoS 2 exchange; it records feedback 1000 and increments the same
	 * metric that processPubAck uses.
	 */
	public void processPubComp(String clientId, int messageId) {
		if(mapChannels.containsKey(clientId)) {
			String topic = mapChannels.get(clientId).attr(RainbootsContext.TOPIC_KEY).get();
			logger.info("PUBCOMP => topic : {}, client Id : {}, msgId:{}", topic, clientId, messageId);
			serverMetrics.increamentPubComp(topic);
			
			dataStore.addFeedback(topic, clientId, messageId, 1000);
		} else {
			logger.error("processPubComp clientId:{} channel is null", clientId);
		}
	}

	/**
	 * Finishes an outbound QoS 1 message; feedback 1000 is recorded only when the client's channel
	 * carries a non-empty topic.
	 */
	public void processPubAck(String clientId, int messageId) {
		String topic = mapChannels.get(clientId).attr(RainbootsContext.TOPIC_KEY).get();
		if(!StringUtils.isEmpty(topic)) {
			logger.info("PUBACK => topic : {}, client Id : {}, msgId:{}", topic, clientId, messageId);
			serverMetrics.increamentPubComp(topic);
			
			dataStore.addFeedback(topic, clientId, messageId, 1000);
		} else {
			logger.error("processPubAck topic is null clientId:{}", clientId);
		}
	}

	
	/**
	 * Reply with a SUBACK granting each requested QoS level.
	 */
	public void processSubscribe(MqttSubscribeMessage msg, String clientId, boolean cleanChannel) {
		long startTime = System.currentTimeMillis();
		
		// Only builds and sends the SUBACK; this method records no subscription.
		MqttSubAckMessage subAckMessage = new MqttSubAckMessage();
		subAckMessage.setMessageId(msg.getMessageId());
		for(MqttSubscribeMessage.Couple subscription : msg.subscriptions()) {
			// Each requested QoS is granted as the QOSLevel constant at that ordinal; a value at
			// or beyond the number of constants throws ArrayIndexOutOfBoundsException.
			subAckMessage.addQosLevel(QOSLevel.values()[subscription.getQos()]);
		}
		logger.debug("replying with SubAct to MSG ID {} qos size : {}", subAckMessage.getMessageId(), subAckMessage.getQosLevels().size());

		Channel ch = mapChannels.get(clientId);
		if(ch != null) {
			ch.writeAndFlush(subAckMessage);
		} else {
			logger.error("channel is null clinet id : {}", clientId);
		}
		
		// Measures only the build and write call, not delivery to the client.
		long elapsedTime = System.currentTimeMillis() - startTime;
		if(elapsedTime > MAX_ELAPSED_TIME) 
			logger.info("SUBSCRIBE => client Id : {}, elapsedTime :{}", clientId, elapsedTime);
		else 
			logger.debug("SUBSCRIBE => client Id : {}, elapsedTime :{}", clientId, elapsedTime);
	}

	/**
	 * Remove the clients subscriptions to the topics
	 */
	public void processUnsubscribe(String clientId, List<String> topics, int messageId) {
		logger.info("UNSUBSCRIBE clientId:{}, topics:{}, messageId:{}", clientId, topics, messageId);

		//remove the subscriber from each topic
		Channel ch= mapChannels.get(clientId);
		// Subscribers are removed from the store even when the client has no channel; only the
		// UNSUBACK is skipped in that case.
		for (String topicName : topics) {
			dataStore.removeSubscriber(topicName, clientId);
		}

		//ack the client
		MqttUnsubAckMessage ackMessage = new MqttUnsubAckMessage();
		ackMessage.setMessageId(messageId);

		logger.debug("replying with UnsubAck to MSG ID {0}", messageId);
		if(ch != null) {
			ch.writeAndFlush(ackMessage);
		} else {
			logger.error("channel is null clinet id : {}", clientId);
		}
	}


	/**
	 * Called only from processConnect once authentication has passed; it updates the topic count,
	 * the channel map, the close listener and the store's active flag, in that order.
	 */
	private void addActiveChannel(Channel ch, String topic, String clientId) {

		Integer channelCount = null;

		// Locked because get followed by put is not atomic, so two channels connecting on the same
		// topic could otherwise both write the same count.
		synchronized (topicChannels) {
			channelCount = topicChannels.get(topic);

			if(channelCount == null) 
				channelCount = 0;

			topicChannels.put(topic, ++channelCount);
		}
				
		mapChannels.put(clientId, ch);
		// Every registered channel gets this listener, so closing it always reverses the topic
		// count and the map entry set here.
		ch.closeFuture().addListener(channelRemover);

		dataStore.setActiveSubscriber(topic, clientId, true, serverId);

		logger.debug("addActiveChannel() topic :{}, client :{}, topic ch count :{}, mapChannelSize :{}", topic, clientId, channelCount, mapChannels.size());
	}


	/**
	 * Shared by all channels; it reads the client id and topic from the closing channel's
	 * attributes rather than holding any state of its own.
	 */
	private final ChannelFutureListener channelRemover = new ChannelFutureListener() {

		@Override
		public void operationComplete(ChannelFuture future) throws Exception {
			String clientId = future.channel().attr(RainbootsContext.CLIENT_ID_KEY).get();
			String topic 	= future.channel().attr(RainbootsContext.TOPIC_KEY).get();

			// Removes the entry only if it still points to this channel, so closing an old channel
			// after a reconnect leaves the newer mapping in place.
			mapChannels.remove(clientId, future.channel());
			if(logger.isDebugEnabled())
				logger.debug("CLOSED : {} topic :{} ip: {}",  clientId, topic, future.channel().remoteAddress().toString());

			if(topic != null) {
				synchronized (topicChannels) {
					Integer channelCount = topicChannels.get(topic);
					// The count is held at zero, so a close with no matching increment never makes
					// it negative.
					if(channelCount == null || channelCount == 0) {
						topicChannels.put(topic, 0);
					} else {
						topicChannels.put(topic, --channelCount);
					}
				}
				
				serverMetrics.increamentDisconnectChannel(topic);
			} else {
				serverMetrics.increamentDisconnectChannel();
				logger.info("CLOSED=>id:{} ip:{} topic is null",  clientId, topic, future.channel().remoteAddress().toString());
			}
		}
	};


	
	@Autowired
	public void setDenyClientIds(@Value("${deny.client.ids}") String denyClientIds){
		// Splits on commas without trimming, so "a, b" stores "a" and " b" as two separate ids.
		String[] denyList = denyClientIds.split(",");
		for(String denyClientId : denyList) {
			denyClients.add(denyClientId);
		}
	}
	
	
}
