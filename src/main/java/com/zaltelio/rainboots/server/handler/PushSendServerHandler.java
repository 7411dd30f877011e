/*
 * Serves the push protocol for app servers and for peer push servers, as a single Netty handler
 * instance shared by every pipeline. REQUEST messages are checked by checksum and app key. PUBLISH
 * requests are delivered locally. Other requests are split by which server owns each token:
 * payloads for this server are delivered here and the rest go to peers, and all per-payload
 * results are merged into one RESPONSE. CONNECT records a peer's channel under its server id until
 * the channel closes, and PING is answered with this server's id. When a peer channel goes
 * inactive, a fixed-delay task keeps reconnecting through the client service until a connection is
 * active.
 */
package com.zaltelio.rainboots.server.handler;

import com.zaltelio.rainboots.client.PushSendClientService;
import com.zaltelio.rainboots.context.RainbootsContext;
import com.zaltelio.rainboots.datastore.DataStore;
import com.zaltelio.rainboots.proto.messages.PushProtos;
import com.zaltelio.rainboots.proto.messages.PushProtos.Connect;
import com.zaltelio.rainboots.proto.messages.PushProtos.MsgType;
import com.zaltelio.rainboots.proto.messages.PushProtos.Ping;
import com.zaltelio.rainboots.proto.messages.PushProtos.PushRequest;
import com.zaltelio.rainboots.proto.messages.PushProtos.PushResponse;
import com.zaltelio.rainboots.proto.messages.PushProtos.PushResponse.ResultType;
import com.zaltelio.rainboots.proto.messages.PushProtos.RainbootsMsg;
import com.zaltelio.rainboots.proto.messages.PushProtos.Result;
import com.zaltelio.rainboots.server.impl.PushSendServer;
import com.zaltelio.rainboots.server.metrics.RainbootsMetrics;
import com.zaltelio.rainboots.server.service.RainbootsChannelService;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.EventLoop;
import io.netty.channel.SimpleChannelInboundHandler;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * Because the handler is sharable, all fields are shared by every channel's event loop, which is
 * why the maps are concurrent.
 */
@Component
@Qualifier("pushSendServerHandler")
@ChannelHandler.Sharable
public class PushSendServerHandler extends SimpleChannelInboundHandler<RainbootsMsg> {
	
	static final Logger logger = LoggerFactory.getLogger(PushSendServerHandler.class);
	/**
	 * Peer push server channels keyed by the server id each sent in CONNECT. A later CONNECT with
	 * the same id replaces the earlier entry.
	 */
	final ConcurrentHashMap<String, Channel> channels = new ConcurrentHashMap<String, Channel>();
	
	public static final int PUSH_TYPE_APP_ONE2ONE = 1;
	public static final int PUSH_TYPE_APP_BROADCAST = 2;
	public static final int PUSH_TYPE_APP_ALL = 3;
	/**
	 * Multiplier for converting a time-to-live in seconds to milliseconds for expiry timestamps.
	 */
	private static final int SECOND_TO_MILI = 1000;
	
	@Autowired
	private RainbootsChannelService rainbootsService;
	
	@Autowired
	private DataStore dataStore;
	
	@Autowired
	private RainbootsMetrics serverMetrics;

	@Autowired
	private PushSendClientService pushClientService;

	@Autowired
	private PushSendServer pushSendServer;

	@Value("${rainboots.server.id}")
	private String myServerId;

	@Value("${push.server.list}")
	private String serverList;

	@Value("${push.server.reconnect.delay.second}")
	private int reconnectDelay;

	/**
	 * Position-based ids for the configured server list. Here it is read only to add addresses to
	 * log lines.
	 */
	private Map<String, String> serverMap = new ConcurrentHashMap<String, String>();

	public PushSendServerHandler() {
		logger.debug("PushServerHandler Generate!!");
	}

	@PostConstruct
	public void init() {
		// The ids are one-based and zero-padded by list position, so a list "a,b" gives {"01"="a",
		// "02"="b"}.
		String[] servers = serverList.split(",");
		for (int i=0; i< servers.length; i++) {
			serverMap.put(String.format("%02d", i+1), servers[i]);
		}
		logger.info("serverMap :{}", serverMap.toString());

	}
	
	@Override
	public void channelActive(ChannelHandlerContext ctx) throws Exception {
		// The server id attribute is set only when a CONNECT is handled, so it is null on channels
		// that never sent one.
		String pushServerId = ctx.channel().attr(RainbootsContext.PUSH_SERVER_ID_KEY).get();
		logger.info("[PushSendServer channel ip :{}, serverId:{}]",ctx.channel().remoteAddress().toString(), pushServerId);
		super.channelActive(ctx);
	}

	@Override
	public void channelInactive(final ChannelHandlerContext ctx) throws Exception {
		final String pushServerId = ctx.channel().attr(RainbootsContext.PUSH_SERVER_ID_KEY).get();
		logger.info("channel inActive [ctx:{}, serverId:{}] ", ctx.channel().toString(), (pushServerId==null? "null" : pushServerId));
		EventLoop loop = ctx.channel().eventLoop();

		// A one-element array lets the anonymous task reach its own future and cancel itself. The
		// array is filled in on this event loop before the first run, which comes one second
		// later.
		final ScheduledFuture<?>[] reconnectTask = new ScheduledFuture<?>[1];
		// Only a channel from another push server, which sent its id in CONNECT, is reconnected;
		// an app server's request channel has no server id.
		if (pushServerId != null) {
			// The first attempt runs after one second, then every reconnectDelay seconds until the
			// task cancels itself. A delay of zero or less is rejected by the scheduler.
			reconnectTask[0] = loop.scheduleWithFixedDelay(new Runnable() {
				@Override
				public void run() {
					logger.info("reconnect push server .... [serverId:{}, ip:{}]", pushServerId, serverMap.get(pushServerId));
					Channel channel = pushClientService.connect(pushServerId);
					if (channel != null && channel.isActive()) {
						logger.info("reconnection successful! [serverId:{}, ip:{}]", pushServerId, serverMap.get(pushServerId));
						reconnectTask[0].cancel(false);
					} else {
						logger.info("reconnection after {} seconds [serverId:{}, ip:{}]", reconnectDelay, pushServerId, serverMap.get(pushServerId));
					}
				}
			}, 1, reconnectDelay, TimeUnit.SECONDS);
		}


		super.channelInactive(ctx);
	}

	@Override
	public void channelRead0(final ChannelHandlerContext ctx, RainbootsMsg request) throws Exception {
		// Start time used only for the elapsed-time log after a request is handled.
		long startTime = System.currentTimeMillis();

		long chksum = request.getChksum();

		if (ctx.channel() == null) {
			return;
		}

		if (request.getType() == MsgType.REQUEST) {
			// The header checksum must equal the serialized size of the embedded body. On a
			// mismatch, the REQUEST gets a RESPONSE carrying WRONG_VALUE; the Result argument
			// plays no part for requests.
			if (chksum != request.getPushRequest().getSerializedSize()) {
				logger.error("push client chksum not valid [chksum:{}, connectChksum:{}]", chksum, request.getPushRequest().getSerializedSize());
				sendResponse(ctx, request.getType(), Result.SUCCESS, ResultType.WRONG_VALUE);
				return;
			}
			
			PushRequest msg = request.getPushRequest();
			PushRequest.PushType pushType = msg.getType();
			String message = msg.getMessage();
			String alias = msg.getAlias();
			String appKey = msg.getAppkey();
			int payloadCount = msg.getPayloadCount();
			
			// Labels the sender with its alias, or with its remote IP address when the alias is
			// empty. The cast assumes an IP socket channel.
			ctx.channel().attr(RainbootsContext.SEND_SERVER_ALIAS_KEY).set(StringUtils.isEmpty(alias) ? ((InetSocketAddress)ctx.channel().remoteAddress()).getAddress().getHostAddress() : alias);
			pushSendServer.channelGroups.add(ctx.channel());

			// Protobuf string getters return "" rather than null. The broadcast and app key checks
			// run only when both alias and app key are set; otherwise the request goes straight
			// on.
			if(!alias.equals("") && !appKey.equals("")) {
				logger.debug("[{}] message : {} or payload size :{}", pushType.name(), message, payloadCount);
				// A broadcast that names recipients but carries no shared message text is rejected
				// as WRONG_VALUE.
				if (payloadCount > 0 && pushType == PushRequest.PushType.BROADCAST && "".equals(message)) {
					sendResponse(ctx, request.getType(), Result.SUCCESS, ResultType.WRONG_VALUE);
					return;
				}
				if (!dataStore.isTopic(appKey)) {
					logger.info("'{}' is invalid appKey", appKey);
					sendResponse(ctx, request.getType(), Result.SUCCESS, ResultType.WRONG_APP_KEY);
					return;
				}
			}

			Map<String, PushRequest.Builder> rainbootsRequestMap = null;
			try {
				// PUBLISH requests, which include those forwarded by a peer, are handled locally
				// without partitioning, so a forwarded request is not forwarded again.
				if (msg.getType() == PushRequest.PushType.PUBLISH) {
					writePublishMsg(ctx, msg);
				} else {
					rainbootsRequestMap = getServerPartitioningMap(msg);
					Set<String> serverIdsRequest = rainbootsRequestMap.keySet();
					PushProtos.RainbootsMsg.Builder builder = PushProtos.RainbootsMsg.newBuilder();
					PushResponse pushRes = null;
					PushResponse.Builder resBuilder = PushResponse.newBuilder();
					for (String serverId : serverIdsRequest) {
						PushRequest requst = rainbootsRequestMap.get(serverId).build();
						// A null key comes from tokens the data store has no server for. Those
						// payloads are handled here using the original request's push type, not
						// the type stored in the partition.
						if (serverId == null || serverId.equals(myServerId)) {
							logger.info("my server send payload count:{}", requst.getPayloadCount());
							if (pushType == PushRequest.PushType.BROADCAST) {
								pushRes = processBroadcast(requst, true);
							} else if (pushType == PushRequest.PushType.ONE2ONE) {
								pushRes = processOne2One(requst, true);
							}
						} else {
							logger.info("other {} server send payload count:{}", serverId, requst.getPayloadCount());
							pushRes = processOtherServer(serverId, requst);
						}
						// Payload results from every partition go into one response. Their order
						// follows the hash map's key order, not the request's order.
						resBuilder.addAllPayload(pushRes.getPayloadList());
					}
					// The overall result is SUCCESS whenever no exception is thrown; failures show
					// only in the per-payload results.
					resBuilder.setResult(ResultType.SUCCESS).build();
					// The checksum is the serialized size of the response body, the same rule this
					// handler checks on input.
					builder.setVer(RainbootsContext.PROTO_VER).setAlpha(RainbootsContext.PUSH_DEFAULT_ALPHA)
							.setType(PushProtos.MsgType.RESPONSE)
							.setChksum(resBuilder.build().getSerializedSize())
							.setPushResponse(resBuilder.build());
					ctx.writeAndFlush(builder.build());
				}
				logger.info("[{}] publish elapsed time : {}, payloadCount:{}", pushType.name(), (System.currentTimeMillis() - startTime), payloadCount);
			} catch (Exception e) {
				logger.error("Error : {}", e);
				// Any failure while routing becomes a SERVER_ERROR response. Payload results
				// gathered so far are not sent.
				sendResponse(ctx, request.getType(), Result.SERVER_ERROR, ResultType.SERVER_ERROR);
			}

		} else if (request.getType() == MsgType.CONNECT) {
			if (chksum != request.getConnect().getSerializedSize()) {
				logger.error("push client chksum not valid [chksum:{}, connectChksum:{}]", chksum, request.getConnect().getSerializedSize());
				sendResponse(ctx, request.getType(), Result.SUCCESS, ResultType.WRONG_VALUE);
				return;
			}
			Connect connectMessage = request.getConnect();
			logger.info("connect [msg:{}]", connectMessage.toString());

			// Storing the id here is what lets channelInactive schedule reconnects and lets
			// channelRemover clear the map entry later.
			ctx.channel().attr(RainbootsContext.PUSH_SERVER_ID_KEY).set(connectMessage.getServerId());
			ctx.channel().closeFuture().addListener(channelRemover);
			channels.put(connectMessage.getServerId(), ctx.channel());
			// Each CONNECT counts one push-send channel, and channelRemover subtracts it again
			// when the channel closes.
			serverMetrics.increamentPushSendChannel();
		} else if (request.getType() == MsgType.PING) {
			logger.info("received ping message");
			if (chksum != request.getPing().getSerializedSize()) {
				logger.error("push client chksum not valid [chksum:{}, connectChksum:{}]", chksum, request.getPing().getSerializedSize());
				sendResponse(ctx, request.getType(), Result.SUCCESS, ResultType.WRONG_VALUE);
				return;
			}
			// The PING reply carries this server's id, with the checksum taken over the Ping body.
			Ping ping = Ping.newBuilder()
					.setServerId(myServerId)
					.build();

			RainbootsMsg resMsg = RainbootsMsg.newBuilder()
					.setVer(RainbootsContext.PROTO_VER)
					.setAlpha(RainbootsContext.PUSH_DEFAULT_ALPHA)
					.setType(MsgType.PING)
					.setChksum(ping.getSerializedSize())
					.setPing(ping)
					.build();

			ctx.writeAndFlush(resMsg);
		}

	}

	/**
	 * Delivers a partition to a peer by three routes in turn. If the peer's inbound channel is
	 * active, the request is written and every payload is reported SUCCESS without waiting for a
	 * reply. Otherwise, if the client service reports the peer active, its response is used, and a
	 * SUCCESS response is replaced by one that marks each payload SUCCESS. If neither route
	 * produced a response, the payloads are delivered locally with no registration check.
	 */
	private PushResponse processOtherServer(String serverId, PushRequest msg) {
		PushProtos.PushResponse res = null;
		Channel otherServerChannel = channels.get(serverId);
		logger.info("client channel list : {}", channels.toString());
		if (otherServerChannel != null && otherServerChannel.isActive()) {
			RainbootsMsg reqMsg = PushProtos.RainbootsMsg.newBuilder()
					.setVer(RainbootsContext.PROTO_VER)
					.setType(PushProtos.MsgType.REQUEST)
					.setAlpha(RainbootsContext.PUSH_DEFAULT_ALPHA)
					.setChksum(msg.getSerializedSize())
					.setPushRequest(msg).build();
			List<PushRequest.Payload> list = msg.getPayloadList();
			logger.info("{} server send payload count:{}", serverId, msg.getPayloadCount());

			// The write's outcome is not awaited, so the optimistic results below stand even if
			// the write fails.
			otherServerChannel.writeAndFlush(reqMsg);
			PushResponse.Builder resBuilder = PushResponse.newBuilder();
			resBuilder.setResult(ResultType.SUCCESS);
			for (PushRequest.Payload payload : list) {
				resBuilder.addPayload(PushResponse.Payload.newBuilder().setId(payload.getId()).setResult(ResultType.SUCCESS).build());
			}

			res = resBuilder.build();
		} else {
			if (pushClientService != null && pushClientService.isActive(serverId)) {
				res = pushClientService.request(msg, serverId);

				if (res != null && res.getResult() == ResultType.SUCCESS) {
					PushResponse.Builder resBuilder = PushResponse.newBuilder();
					resBuilder.setResult(ResultType.SUCCESS);
					for (PushRequest.Payload payload : msg.getPayloadList()) {
						resBuilder.addPayload(PushResponse.Payload.newBuilder().setId(payload.getId()).setResult(ResultType.SUCCESS).build());
					}
					res = resBuilder.build();
				}

			}

		}

		// A non-null response from the client service that is not SUCCESS skips this fallback and
		// is returned as it is.
		if (res == null) {
			logger.info("[{}:{}] client channel is null]", serverId, serverMap.get(serverId));
			boolean isRegistUserCheckFlag = false;
			// An empty shared message means per-payload messages, so one-to-one delivery is used;
			// otherwise the request is broadcast.
			if (StringUtils.isEmpty(msg.getMessage())) {
				logger.info("server channel is null then my server one2one write!");
				res = processOne2One(msg, isRegistUserCheckFlag);
			} else {
				logger.info("server channel is null then my server broadcast write!");
				res = processBroadcast(msg, isRegistUserCheckFlag);
			}
		}
		return res;
	}

	/**
	 * Groups payloads by target server. A token with an active local channel maps to this server
	 * and keeps the request's push type. Any other token gets its server id from the data store
	 * and the type PUBLISH. For example, token A active here and tokens B and C stored on "02"
	 * give {myId: [A], "02": [B, C] as PUBLISH}. A HashMap accepts the null key for tokens with no
	 * stored server.
	 */
	private Map<String, PushRequest.Builder> getServerPartitioningMap(PushRequest msg) {
		Map<String, PushRequest.Builder> partitionMap = new HashMap<String, PushProtos.PushRequest.Builder>();
		List<PushRequest.Payload> userList = msg.getPayloadList();
		String serverId = null;
		PushRequest.PushType pushType = null;
		for (PushRequest.Payload payload : userList) {
			String token = payload.getToken();
			if (true == rainbootsService.isActiveChannel(token)) {
				serverId = myServerId;
				pushType = msg.getType();
			} else {
				serverId = dataStore.getServerId(msg.getAppkey(), token);
				pushType = PushRequest.PushType.PUBLISH;
			}

			PushRequest.Builder reqBuilder = partitionMap
					.get(serverId);
			// The builder is created once per server, copying the request-level fields and the
			// push type of the first payload placed in it; later payloads are only appended.
			if (reqBuilder == null) {
				reqBuilder = PushRequest.newBuilder()
						.setType(pushType)
						.setQosLevel(msg.getQosLevel())
						.setAppkey(msg.getAppkey())
						.setAlias(msg.getAlias())
						.setUnActivePublish(msg.getUnActivePublish())
						.setTimeToLive(msg.getTimeToLive())
						.setMessage(msg.getMessage())
						.setMsgId(msg.getMsgId());

			}
			reqBuilder.addPayload(payload);
			partitionMap.put(serverId,
					reqBuilder);
		}

		return partitionMap;
	}

	/**
	 * Handles a PUBLISH locally and writes a RESPONSE when a context is given; a null ctx skips
	 * the reply. Registration is not checked, so inactive tokens are published whenever the
	 * request allows publishing to inactive tokens.
	 */
	public void writePublishMsg(ChannelHandlerContext ctx, PushRequest msg) {
		PushResponse pushRes = null;
		boolean isRegistUserCheckFlag = false;

		if (StringUtils.isEmpty(msg.getMessage())) {
			pushRes = processOne2One(msg, isRegistUserCheckFlag);
		} else {
			pushRes = processBroadcast(msg, isRegistUserCheckFlag);
		}
		if (ctx != null) {
			RainbootsMsg rainbootsMsg = RainbootsMsg.newBuilder().setVer(RainbootsContext.PROTO_VER).setAlpha(RainbootsContext.PUSH_DEFAULT_ALPHA)
					.setChksum(pushRes.getSerializedSize())
					.setType(MsgType.RESPONSE)
					.setPushResponse(pushRes)
					.build();
			ctx.writeAndFlush(rainbootsMsg);
		}
	}
	
	/**
	 * Sends one shared message to every listed token and records one result per payload id. An
	 * active token is published and reported SUCCESS, or UNACTIVED_TOKEN if publishing fails. An
	 * inactive token, when the request allows publishing to inactive tokens, is published if
	 * registered and reported SUCCESS whatever publish returns; if unregistered it gets
	 * INVALID_TOKEN. Otherwise an inactive token gets UNACTIVED_TOKEN.
	 */
	private PushResponse processBroadcast(PushRequest msg, boolean isFrist) {
		String message = msg.getMessage();
		String appKey = msg.getAppkey();
		int payloadCount = msg.getPayloadCount();
		boolean isUnActivePublished = msg.getUnActivePublish();
		List<PushRequest.Payload> userList = msg.getPayloadList();
		int msgId = msg.getMsgId();
		PushProtos.PushResponse.Builder builder = PushResponse.newBuilder();
		// One expiry for all payloads. The long cast keeps the multiplication out of int range, so
		// a time-to-live of 86400 seconds adds 86,400,000 ms to the current time.
		long expiredTime = System.currentTimeMillis() + (msg.getTimeToLive() * (long) SECOND_TO_MILI);
		logger.info("[BROADCAST], userCount : {}, timeToLive :{}, expiredTime:{}", payloadCount, msg.getTimeToLive(), expiredTime);
		boolean isActive = false;
		boolean isRegisted = true;
		for (PushRequest.Payload payload : userList) {
			String token = payload.getToken();
			String reqId = payload.getId();
			isActive = rainbootsService.isActiveChannel(token);
			// The data store registration lookup happens only for inactive tokens, only when
			// publishing to inactive tokens is allowed, and only when the caller asks for the
			// check.
			if (!isActive && isUnActivePublished && isFrist) {
				isRegisted = dataStore.isActiveSubscriber(appKey, token);
			}
			if (isActive || (!isActive && isUnActivePublished)) {
				if(isActive || isRegisted) {					
					// QoS travels as the enum's ordinal, so reordering that enum changes the value
					// sent.
					boolean isPublished = rainbootsService.publish(PushRequest.PushType.BROADCAST, reqId, appKey, msg.getQosLevel().ordinal(), token, message, msgId, expiredTime, isUnActivePublished);
					if (isPublished || isUnActivePublished) {
						builder.addPayload(PushResponse.Payload.newBuilder().setId(reqId).setResult(ResultType.SUCCESS).build());
					} else {
						builder.addPayload(PushResponse.Payload.newBuilder().setId(reqId).setResult(ResultType.UNACTIVED_TOKEN).build());
					}					
				}else {
					builder.addPayload(PushResponse.Payload.newBuilder().setId(reqId).setResult(ResultType.INVALID_TOKEN).build());
				}
			}else {
				if (!isRegisted) {
					builder.addPayload(PushResponse.Payload.newBuilder().setId(reqId).setResult(ResultType.INVALID_TOKEN).build());
				} else {
					builder.addPayload(PushResponse.Payload.newBuilder().setId(reqId).setResult(ResultType.UNACTIVED_TOKEN).build());
				}
			}
		}

		return builder.setResult(ResultType.SUCCESS).build();
	}

	/**
	 * Like processBroadcast, except each payload carries its own message, message id and
	 * time-to-live. Here a false publish result gives UNACTIVED_TOKEN even for tokens reached as
	 * inactive.
	 */
	private PushResponse processOne2One(PushRequest msg, boolean isRegistUserCheckFlag) {
		PushProtos.PushResponse.Builder builder = PushResponse.newBuilder();
		String appKey = msg.getAppkey();
		int payloadCount = msg.getPayloadCount();
		boolean isUnActivePublished = msg.getUnActivePublish();
		List<PushRequest.Payload> userList = msg.getPayloadList();
		long expiredTime = 0;
		logger.info("[ONE2ONE] userCount : {}", payloadCount);
		boolean isActive = false;
		boolean isRegisted = true;

		for (PushRequest.Payload payload : userList) {
			String token = payload.getToken();
			String reqId = payload.getId();
			String userMessage = payload.getMessage();
			logger.debug(payload.toString());
			isActive = rainbootsService.isActiveChannel(token);
			if (!isActive && isUnActivePublished && isRegistUserCheckFlag) {
				isRegisted = dataStore.isActiveSubscriber(appKey, token);
				logger.debug("[ONE2ONE] {} client [resisted :{}]", token, isRegisted);
			}
			if (isActive || (!isActive && isUnActivePublished)) {
				if(isActive || isRegisted) {
					// Maps non-negative ids into 1..32766: for example, 0 becomes 1, 5 becomes 6
					// and 32766 wraps to 1. Java's remainder keeps the sign, so a negative id
					// stays at or below zero.
					int msgId = payload.getMsgId() % 32766 + 1;
					// Expiry is computed per payload from that payload's own time-to-live, with
					// the same long cast as in processBroadcast.
					expiredTime = System.currentTimeMillis() + (payload.getTimeToLive() * (long) SECOND_TO_MILI);

					logger.debug("[ONE2ONE] userCount: {}, timeToLive:{}, expiredTime:{}", payloadCount, payload.getTimeToLive(), expiredTime);

					boolean isPublished = rainbootsService.publish(PushRequest.PushType.ONE2ONE, reqId, appKey, msg.getQosLevel().ordinal(), token, userMessage, msgId, expiredTime, isUnActivePublished);					
					if (isPublished) {						
						builder.addPayload(PushResponse.Payload.newBuilder().setId(reqId).setResult(ResultType.SUCCESS).build());
					} else {
						builder.addPayload(PushResponse.Payload.newBuilder().setId(reqId).setResult(ResultType.UNACTIVED_TOKEN).build());
					}
				}else {
					builder.addPayload(PushResponse.Payload.newBuilder().setId(reqId).setResult(ResultType.INVALID_TOKEN).build());
				}
			}else {
				if (!isRegisted) {
					builder.addPayload(PushResponse.Payload.newBuilder().setId(reqId).setResult(ResultType.INVALID_TOKEN).build());
				} else {
					builder.addPayload(PushResponse.Payload.newBuilder().setId(reqId).setResult(ResultType.UNACTIVED_TOKEN).build());
				}

			}
		}

		return builder.setResult(ResultType.SUCCESS).build();
	}
	
	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
		// After passing the exception on, the handler closes the channel. That fires
		// channelRemover and channelInactive, and for a peer channel the reconnect loop.
		super.exceptionCaught(ctx, cause);
		logger.error("Exception in Push Server Handler [err:{}, ctx:{}]", cause, ctx.toString());
		ctx.close();
	}
	
	/**
	 * CONNECT and PING errors are answered with a bare message of the same type, no body and
	 * checksum 0. REQUEST errors are answered with a RESPONSE whose body holds only resultType, so
	 * the result argument is not used.
	 */
	private void sendResponse(ChannelHandlerContext ctx, MsgType reqType, Result result, ResultType resultType) {
		RainbootsMsg msg = null;
		if (reqType == MsgType.CONNECT || reqType == MsgType.PING) {
			msg = RainbootsMsg.newBuilder()
					.setVer(RainbootsContext.PROTO_VER)
					.setAlpha(RainbootsContext.PUSH_DEFAULT_ALPHA)
					.setChksum(0)
					.setType(reqType).build();
		} else if (reqType == MsgType.REQUEST) {
			PushResponse res = PushResponse.newBuilder()
					.setResult(resultType).build();
			msg = RainbootsMsg.newBuilder()
					.setVer(RainbootsContext.PROTO_VER)
					.setAlpha(RainbootsContext.PUSH_DEFAULT_ALPHA)
					.setChksum(res.getSerializedSize())
					.setType(MsgType.RESPONSE)
					.setPushResponse(res).build();
		}

		ctx.writeAndFlush(msg);
	}
	
	/**
	 * Attached to the close future when a CONNECT is handled. The two-argument remove drops the
	 * entry only if it still maps to the closing channel, so a newer channel registered under the
	 * same id is kept.
	 */
	private final ChannelFutureListener channelRemover = new ChannelFutureListener() {

		@Override
		public void operationComplete(ChannelFuture future) throws Exception {
			String pushServerId = future.channel().attr(RainbootsContext.PUSH_SERVER_ID_KEY).get();
			if (pushServerId != null) {
				logger.info("disconnect push client {} disconnect", pushServerId);
				channels.remove(pushServerId, future.channel());
			}
			serverMetrics.decreamentPushSendChannel();
		}
	};
	
}
