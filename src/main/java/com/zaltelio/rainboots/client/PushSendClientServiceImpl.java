package com.zaltelio.rainboots.client;

import com.zaltelio.rainboots.context.RainbootsContext;
import com.zaltelio.rainboots.proto.messages.PushProtos;
import com.zaltelio.rainboots.proto.messages.PushProtos.MsgType;
import com.zaltelio.rainboots.proto.messages.PushProtos.PushRequest;
import com.zaltelio.rainboots.proto.messages.PushProtos.PushResponse;
import com.zaltelio.rainboots.proto.messages.PushProtos.RainbootsMsg;
import com.zaltelio.rainboots.server.handler.PushSendServerHandler;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;
import io.netty.handler.codec.protobuf.ProtobufDecoder;
import io.netty.handler.codec.protobuf.ProtobufEncoder;
import io.netty.util.HashedWheelTimer;
import io.netty.util.Timeout;
import io.netty.util.Timer;
import io.netty.util.TimerTask;

import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.StringUtils;

public class PushSendClientServiceImpl implements PushSendClientService {
	public static final String DEFAULT_SERVER_ID = "01";
	private static final String HANDLER = "handler";
	private static final String PROTOBUF_ENCODER = "protobufEncoder";
	private static final String FRAME_ENCODER = "frameEncoder";
	private static final String PROTOBUF_DECODER = "protobufDecoder";
	private static final String FRAME_DECODER = "frameDecoder";
	private static final String IDLE_HANDLER = "idleHandler";

	final static Logger logger = LoggerFactory.getLogger(PushSendClientServiceImpl.class);
	private String myServerId;

	final ConcurrentHashMap<String, Channel> channels = new ConcurrentHashMap<String, Channel>();
	private NioEventLoopGroup workerGroup = new NioEventLoopGroup();
	private Bootstrap bootstrap = new Bootstrap();
	private final Lock lock = new ReentrantLock();
	private ProtobufEncoder protobufEncodeer = new ProtobufEncoder();
	private LengthFieldPrepender lengthFieldPrepender = new LengthFieldPrepender(4);
	private ProtobufDecoder protobufDecoder = new ProtobufDecoder(PushProtos.RainbootsMsg.getDefaultInstance());
	@Autowired
	private PushSendServerHandler pushSendServerHandler;
	// ps서버 요청일경우 on, 메시지 발송서버 요청일 경우 off
	boolean isServerMode = true;

	private final Queue<PushSendCallback> pushSendCallbacks = new ConcurrentLinkedQueue<PushSendCallback>();
	private Map<String, String> serverMap = new ConcurrentHashMap<String, String>();
	private String activeServerId = DEFAULT_SERVER_ID;
	private static final int DEFALUT_SEND_TIMEOUT_MILIS = 1000*6;
	private long sendTimeoutMilis;
	private Timer timer = new HashedWheelTimer();

	/**
	 * <pre>
	 * serverId는 default serverId(01)으로 설정된다.
	 * @param hosts Push Server IP와 Port 정보를 가진 String "IP:Port" (ex : "127.0.0.1:6000,127.0.0.1:6001")
	 * </pre>
	 */
	public PushSendClientServiceImpl(String hosts) {
		this(hosts, DEFAULT_SERVER_ID, DEFALUT_SEND_TIMEOUT_MILIS, false);
	}
	
	/**
	 * <pre>
	 * serverId는 default serverId(01)으로 설정된다.
	 * @param hosts Push Server IP와 Port 정보를 가진 String "IP:Port" (ex : "127.0.0.1:6000,127.0.0.1:6001")
	 * @param timeout Maximum response time
	 * </pre>
	 */
	public PushSendClientServiceImpl(String hosts, long timeout) {
		this(hosts, DEFAULT_SERVER_ID, timeout, false);
	}

	/**
	 * <pre>
	 * 요청 서버ID 정보를 설정하면 Server Mode로 동작한다. 
	 * @param hosts Push Server IP와 Port 정보를 가진 String "IP:Port" (ex : "127.0.0.1:6000,127.0.0.1:6001")
	 * @param serverId 요청 발생 서버ID(ex : "01", "02"...)
	 * </pre>
	 */
	public PushSendClientServiceImpl(String hosts, String serverId) {
		this(hosts, serverId, DEFALUT_SEND_TIMEOUT_MILIS, true);
	}
	
	/**
	 * <pre>
	 * 요청 서버ID 정보를 설정하면 Server Mode로 동작한다. 
	 * @param hosts Push Server IP와 Port 정보를 가진 String "IP:Port" (ex : "127.0.0.1:6000,127.0.0.1:6001")
	 * @param serverId 요청 발생 서버ID(ex : "01", "02"...)
	 * @param timeout Maximum response time
	 * </pre>
	 */
	public PushSendClientServiceImpl(String hosts, String serverId, long timeout) {
		this(hosts, serverId, timeout, true);
	}

	/**
	 * Server ids are assigned by position in the comma-separated list, one-based and two digits:
	 * "a:6000,b:6001" gives "01" -> "a:6000" and "02" -> "b:6001".
	 */
	public PushSendClientServiceImpl(String hosts, String serverId, long timeout, boolean serverMode) {
		sendTimeoutMilis = timeout;
		String[] servers = hosts.split(",");

		for (int i = 0; i < servers.length; i++) {
			logger.info("construct [{}, {}]", String.format("%02d", i+1), servers[i]);
			serverMap.put(String.format("%02d", i+1), servers[i]);
		}

		myServerId = serverId;
		isServerMode = serverMode;
	}

	/**
	 * 초기화
	 */
	@Override
	public void init() {
		this.bootstrap
		.group(workerGroup)
		.channel(NioSocketChannel.class)
		.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 3000)
		.option(ChannelOption.SO_KEEPALIVE, false)
		.option(ChannelOption.TCP_NODELAY, true)
		.handler(new ChannelInitializer<SocketChannel>() {
			@Override
			protected void initChannel(SocketChannel ch) throws Exception {
				ChannelPipeline pipeline = ch.pipeline();
				// Frames are a 4-byte length followed by the protobuf body; the length is stripped
				// before decoding, matching the 4-byte LengthFieldPrepender on the outbound side.
				pipeline.addLast(PushSendClientServiceImpl.FRAME_DECODER, new LengthFieldBasedFrameDecoder(
						8096000, // maxFrameSize
						0, // lengthFieldOffset
						4, // lengthFieldLength
						0, // lengthAdjustment
						4));// initialBytesToStrip
				// The protobuf codec and LengthFieldPrepender instances are shared across every
				// channel this bootstrap creates.
				pipeline.addLast(PROTOBUF_DECODER, protobufDecoder);
				pipeline.addLast(FRAME_ENCODER, lengthFieldPrepender);
				pipeline.addLast(PROTOBUF_ENCODER, protobufEncodeer);
				pipeline.addLast(IDLE_HANDLER, new PushClientIdleHandler(900, 600, 0));

				pipeline.addLast(HANDLER,
						new SimpleChannelInboundHandler<PushProtos.RainbootsMsg>() {
					/*
					 * rainboots server의 response
					 */
					@Override
					protected void channelRead0(ChannelHandlerContext ctx, RainbootsMsg msg)
							throws Exception {
						if (msg.getType() == MsgType.RESPONSE) {
							// A request that timed out keeps its callback queued for this late response;
							// null means no request is waiting.
							PushSendCallback callback = pushSendCallbacks.poll();
							if (callback != null) {
								callback.handle(msg.getPushResponse());
							}
							else {
								logger.info("PushSendCallback is null msg : {}",msg.toString());
							}
						} else if (msg.getType() == MsgType.REQUEST) {
							logger.info("msg type : {}", msg.toString());
							if (msg.getPushRequest() != null) {
								// rainboots server to rainboots-send-server
								pushSendServerHandler.writePublishMsg(null,
										msg.getPushRequest());
							}
						}
					}

					/*
					 * 예외처리, 방어로직
					 */
					@Override
					public void exceptionCaught(ChannelHandlerContext ctx,
							Throwable cause) throws Exception {
						super.exceptionCaught(ctx, cause);
						logger.error("push service is exception : {}", cause.toString());
						
						// 예외 발생 callback 처리
			            writeServerErrorSendCallback(PushProtos.PushResponse.ResultType.SERVER_ERROR);
			            ctx.close();				
					}

					
					/*
					 * channelInactive 이벤트 처리
					 */
                    @Override
                    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
                        super.channelInactive(ctx);
                        writeServerErrorSendCallback(PushProtos.PushResponse.ResultType.SERVER_ERROR);
                    }

				});
			}
		});

		// Connection failures are logged rather than thrown, so init() returns normally even when
		// no server is reachable.
		try {
			this.connect();
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("exception : {}", e);
		}
	}

	/*
	 * 서버 아이디로 connect로직 수행
	 */
	@Override
	public Channel connect(String serverId) {
		// In server mode the entry matching this server's own id is its own address, so no
		// connection is made to it and null is returned.
		if (isServerMode && serverId.equals(myServerId)) {
			logger.info("Skip local server connection [ip:{}, id:{}]", serverMap.get(serverId), serverId);
			return null;
		}
		
		return pushServerConnect(serverId);
	}

	/*
	 * 서버맵 정보를 이용해 connect로직 수행
	 */
	@Override
	public void connect() {
		Set<String> serverIds = serverMap.keySet();
		for (String id : serverIds) {
			if (channels.get(id) != null && channels.get(id).isActive()) {
				logger.info("{} push server is already connected!",id);				
			} else {
				connect(id);
			}
		}
	}

	/*
	 * 실제 nio connect 수행하는 메소드
	 * if serverMode, requestConnect 호출
	 */
	private Channel pushServerConnect(String remoteServerId) {
		Channel connectChannel = null;
		try {
			// connect
			String[] pushServerInfos = serverMap.get(remoteServerId).split(":");
			connectChannel = bootstrap.connect(pushServerInfos[0], Integer.parseInt(pushServerInfos[1]))
					.sync().channel();

			// The channel is tagged with the remote server's id, its key in channels; channelRemover
			// reads the same attribute when the channel closes.
			connectChannel.attr(RainbootsContext.PUSH_SERVER_ID_KEY).set(remoteServerId);
			connectChannel.closeFuture().addListener(channelRemover);

			channels.put(remoteServerId, connectChannel);
			logger.info("{} push server channels : {}", remoteServerId, channels.get(remoteServerId).toString());

			if (isServerMode) {
				// Tells the remote push server which id and address this server uses; the address
				// comes from the local entry in serverMap.
				PushProtos.Connect connectBuf = PushProtos.Connect.newBuilder()
						.setServerId(myServerId)
						.setServerIp(serverMap.get(myServerId))
						.build();
				requestConnect(connectBuf, remoteServerId);
			}

			return connectChannel;
		} catch (Exception e) {
			if (e instanceof java.net.ConnectException) {
				logger.error("host : {} connection fail", serverMap.get(remoteServerId));
			}
			else {
				logger.error("client error",e);
			}
			return null;
		}
	}

	@Override
	public boolean isActive() {
		boolean isActive = false;
		// Keeps the current active id while it works; otherwise the first live server found
		// becomes active. Returns false when none is live, and activeServerId stays unchanged.
		if (!isActive(this.activeServerId)) {
			for (String id : serverMap.keySet()) {
				isActive = isActive(id);
				if (isActive) {
					this.activeServerId = id;
					break;
				}
			}
			
			return isActive;
		}
		
		return true;
	}

	@Override
	public boolean isActive(String serverId) {
		if (channels.get(serverId) == null) {
			return false;
		} else {
			return channels.get(serverId).isActive();
		}
	}
	
	/*
	 * 기본serverId(01)로 request 요청(Outside request) 
	 */
	@Override
	public PushResponse request(PushRequest pushRequest) {
		if (!StringUtils.isEmpty(activeServerId)) {
			return request(pushRequest, this.activeServerId);
		}
		else {
			return request(pushRequest, DEFAULT_SERVER_ID);
		}
	}

	@Override
	public PushResponse request(PushRequest pushRequest, String serverId) {
		Channel connectChannel = channels.get(serverId);
		if (connectChannel == null || !connectChannel.isActive()) {
			logger.info("server channel is null [id:{}, ip:{}]", serverId, serverMap.get(serverId));
			connect(serverId);
			connectChannel = channels.get(serverId);
			
			/**
			 * serverId의 channel이 죽어있으면 client가 가진 channel 중 살아있는 Server를 찾아 메시지를 전송하게 된다. 
			 */
			if (!isServerMode && (connectChannel == null || !connectChannel.isActive())) {
				for (String id : channels.keySet()) {
					if (channels.get(id).isActive()) {
						serverId = id;
						logger.info("change send server [id:{}, ip:{}]", serverId, serverMap.get(serverId));
						break;
					}
				}
			}
		} else {
			logger.info("server channel is alive [id:{}, ip:{}]", serverId, serverMap.get(serverId));
		}
		
		PushResponse res = null;
		if (!isServerMode) {
			Timeout timeout = null;
			try {
				// The lock serialises client-mode requests so that at most one callback is queued
				// by this method at a time, keeping the FIFO pairing with responses simple.
				lock.lock();
				PushSendCallback sendCallback = new PushSendCallback();
				// The callback is queued before the write so a response that arrives quickly still
				// finds it at the head of the queue.
				pushSendCallbacks.add(sendCallback);
				boolean isWrited = writeRequest(pushRequest, serverId);
				
				// Timeout Job 생성
				if (isWrited) {
					// Only a successful write schedules the timeout; if the write failed,
					// writeRequest already completed the callback, so get() below does not block.
					// The timeout answers this request alone and leaves its callback queued, so a
					// late response still reaches it and not the next request's callback.
					timeout = timer.newTimeout(new TimerTask() {
						@Override
						public void run(Timeout timeout) throws Exception {
							sendCallback.handle(PushProtos.PushResponse.newBuilder()
									.setResult(PushProtos.PushResponse.ResultType.SERVER_ERROR).build());
						}
					}, sendTimeoutMilis, TimeUnit.MILLISECONDS);
				}
				
				res = sendCallback.get();
			} finally {
				lock.unlock();
				
				// Timeout Job 취소
				if (timeout != null) {
					try {
						// Cancelling after get() returns stops the timer from failing the next
						// request's callback; the exception is ignored because the outcome is no
						// longer needed.
						timeout.cancel();
					} catch (Exception e) {
					}
				}
			}
		} else {
			// In server mode the call does not wait for a reply; a successful write is reported as
			// SUCCESS at once.
			boolean isWrited = writeRequest(pushRequest, serverId);
			
			if (isWrited) {
				res = PushProtos.PushResponse.newBuilder()
						.setResult(PushProtos.PushResponse.ResultType.SUCCESS)
						.build();
			} else {
				res = PushProtos.PushResponse.newBuilder()
						.setResult(PushProtos.PushResponse.ResultType.SERVER_ERROR)
						.build();
			}
		}
		
		return res;
	}

	@Override
	public boolean requestConnect(PushProtos.Connect connectBuf) {
		return requestConnect(connectBuf, DEFAULT_SERVER_ID);
	}

	// 푸시서버에게 serverId를 알려줌
	@Override
	public boolean requestConnect(PushProtos.Connect connectBuf, String serverId) {
		if (!this.isServerMode) {
			logger.error("Connect message is must use rainboots server mode [serverId:{}]", serverId);
			return false;
		}

		Channel connectChannel = channels.get(serverId);
		try {
			// A missing channel returns false without touching the callback queue; only an
			// exception during the write does that.
			if (connectChannel == null) {
				logger.info("{} server connect fail", connectBuf.getServerIp());
				return false;
			}
			else {
				// 요청 메시지 생성
				PushProtos.RainbootsMsg request = PushProtos.RainbootsMsg.newBuilder()
						.setType(MsgType.CONNECT)
						.setAlpha(RainbootsContext.PUSH_DEFAULT_ALPHA)
						.setVer(RainbootsContext.PROTO_VER)
						.setChksum(connectBuf.getSerializedSize())
						.setConnect(connectBuf).build();
				logger.debug("request connect [host:{}, serverId:{}]", serverMap.get(serverId), serverId);
				connectChannel.writeAndFlush(request);
			}
		} catch (Exception e) {
			logger.error("exception in PushService.request() : {}", e);
			e.printStackTrace();
			/*
			 * 내부에서 connect로직 수행으로 인해, 에러가 발생하면 callback 정보가 중첩됨
			 * 전송간 예외 발생하는 케이스에 대한 테스트와 대책 고민 필요
			 */
			// 예외 발생 callback 처리
            writeServerErrorSendCallback(PushProtos.PushResponse.ResultType.SERVER_ERROR);
			return false;
		}

		return true;
	}

	// send-lib to ps-lib
	private boolean writeRequest(PushProtos.PushRequest pushRequest, String serverId) {
		boolean isWritable = false;
		try {
			Channel connectChannel = channels.get(serverId);
			// 요청 메시지 생성
			PushProtos.RainbootsMsg request = PushProtos.RainbootsMsg.newBuilder()
					.setAlpha(RainbootsContext.PUSH_DEFAULT_ALPHA)
					.setVer(RainbootsContext.PROTO_VER)
					.setChksum(pushRequest.getSerializedSize())
					.setType(MsgType.REQUEST)
					.setPushRequest(pushRequest)
					.build();

			if (connectChannel != null && connectChannel.isActive()) {
				connectChannel.writeAndFlush(request);
			} else {
				// 예외 발생 callback 처리
				writeServerErrorSendCallback(PushProtos.PushResponse.ResultType.SERVER_ERROR);
				return isWritable;
			}
		} catch (Exception e) {
			logger.error("exception : {}", e);
			return isWritable;
		}
		
		// True means the request was handed to an active channel; with a missing or inactive
		// channel the error callback has been fired and false returned.
		isWritable = true;
		return true;
	}

	/*
	 * PushServer 전체 disconnect
	 */
	@Override
	public void disconnect() {
		for (String id : serverMap.keySet()) {
			disconnect(id);
		}
	}

	/*
	 * PushServer serverId disconnect
	 */
	@Override
	public void disconnect(String serverId) {
		logger.info("push client {} channel disconnect !!!!", serverId);
		Channel connectChannel = channels.get(serverId);
		if (connectChannel != null) {
			connectChannel.disconnect();
			// Waiting for the close lets channelRemover take the channel out of the map first.
			connectChannel.close().syncUninterruptibly();
			connectChannel = null;
		}

		if (workerGroup != null) {
			// The shared event loop group is shut down only once no channel remains in the map,
			// which depends on channelRemover having removed closed channels.
			if (channels.isEmpty()) {
				workerGroup.shutdownGracefully();
				timer.stop();
			}			
		}
	}
	
	/**
	 * Completes every pending callback with an error result; with an empty queue nothing
	 * happens. Called from exceptionCaught, channelInactive, writeRequest and requestConnect,
	 * when no response is coming for any request that waits.
	 */
	final void writeServerErrorSendCallback(PushProtos.PushResponse.ResultType errorType) {
        PushProtos.PushResponse res = PushProtos.PushResponse.newBuilder()
                .setResult(errorType)
                .build();		
        
        PushSendCallback callback;
        while ((callback = pushSendCallbacks.poll()) != null) {
        	callback.handle(res);
        }
	}

	/*
	 * channel이 inActive가 된 경우 처리
	 */
	private final ChannelFutureListener channelRemover = new ChannelFutureListener() {
		@Override
		public void operationComplete(ChannelFuture future) throws Exception {
			// remove(key, value) removes the entry only if it still holds this exact channel, so a
			// newer channel already stored under the id is kept.
			String pushServerId = future.channel().attr(RainbootsContext.PUSH_SERVER_ID_KEY).get();
			if (pushServerId != null) {
				logger.info("push client {} channel is disconnect", pushServerId);
				channels.remove(pushServerId, future.channel());
			}
		}
	};

	/**
	 * One-shot rendezvous between the requesting thread and the response path; handle() stores the
	 * response and releases the single waiter blocked in get().
	 */
	static class PushSendCallback {
		private final CountDownLatch latch = new CountDownLatch(1);
		private PushResponse response;

		public PushSendCallback() {
		}

		/**
		 * Blocks until handle() is called once; there is no time limit here, so the caller depends
		 * on a response, a channel error or the timer task to release it. If interrupted, it
		 * keeps the thread's interrupt and returns whatever response is set, which may be null.
		 */
		public PushResponse get() {
			try {
				latch.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}

			return this.response;
		}

		public void handle(PushResponse res) {
			this.response = res;
			latch.countDown();
		}
	}

}
