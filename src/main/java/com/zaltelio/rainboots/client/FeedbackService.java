/*
 * A blocking request/response client that keeps one TCP connection to a feedback server and
 * exchanges length-prefixed protobuf messages over it. request() connects on first use, queues a
 * FeedbackCallback, writes the request under the lock, and then waits on that callback until a
 * response arrives. The event loop completes callbacks in FIFO order from the shared queue, so
 * each response is matched to the oldest outstanding request. If the channel goes inactive or
 * throws, responseServerError drops the channel and answers every waiting caller with
 * SERVER_ERROR; a request that could not be written is answered with SERVER_ERROR alone.
 */
package com.zaltelio.rainboots.client;

import com.zaltelio.rainboots.context.RainbootsContext;
import com.zaltelio.rainboots.proto.messages.FeedbackProtos;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;
import io.netty.handler.codec.protobuf.ProtobufDecoder;
import io.netty.handler.codec.protobuf.ProtobufEncoder;
import io.netty.handler.timeout.IdleStateHandler;

import java.net.ConnectException;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * FeedbackService TCP/IP 연결을 맺어서 반응 데이터를 받아오는 기능
 * 요청후 응답을 받는다
 */
public class FeedbackService {

    /**
     * Package-visible and static so the nested FeedbackCallback can log through it.
     */
    static final Logger logger = LoggerFactory.getLogger(FeedbackService.class);

    private final int port;
    private final String host;

    /**
     * Null means "not connected": connect() sets it on success, responseServerError clears it, and
     * request() reconnects whenever it finds null.
     */
    private volatile Channel feedbackChannel;
    private NioEventLoopGroup workerGroup;
    /**
     * Volatile because Netty event loop threads write it while caller threads read it.
     */
    private volatile boolean isRunning = false;

    /**
     * Holding the lock while adding the callback and writing keeps the queue order equal to the
     * wire order, which the FIFO matching of responses depends on.
     */
    private final Lock lock = new ReentrantLock();

    /**
     * Holds one entry per outstanding request, in send order; each inbound response or server
     * error completes the head entry.
     */
    private final Queue<FeedbackCallback> callbacks = new ConcurrentLinkedQueue<>();

    public FeedbackService(String host, int port) {
        logger.debug("host " + host + " port :" + port);
        this.host = host;
        this.port = port;
    }

    public void setRunning(boolean isRun) {
        logger.debug("set is running : {}", isRun);
        this.isRunning = isRun;
    }

    /**
     * With no channel this returns false even if the flag was left true.
     */
    public boolean isRunning() {
        logger.debug("host {} is Runnin : {}", host, isRunning);
        if (feedbackChannel == null) {
            return false;
        }
        return isRunning;
    }

    /**
     * Each call reuses the event loop group, or creates one when there is none or it was shut
     * down, and blocks the caller until the connect attempt finishes; on failure it logs and
     * leaves feedbackChannel null rather than throwing.
     */
    public void connect() {

        logger.info("host: {}:{} feedback service init !!!!", host, port);

        Bootstrap b = new Bootstrap();

        if (workerGroup == null || workerGroup.isShuttingDown()) {
            workerGroup = new NioEventLoopGroup();
        }

        b.group(workerGroup).channel(NioSocketChannel.class).handler(new ChannelInitializer<SocketChannel>() {

            @Override
            protected void initChannel(SocketChannel ch) throws Exception {
                // Inbound frames carry a 4-byte length header, which is stripped before protobuf
                // decoding; frames larger than 1048576 bytes are rejected.
                ChannelPipeline pipeline = ch.pipeline();

                // 이거 응답패킷 크기 체크를 해야함
                pipeline.addLast(RainbootsContext.FRAME_DECODER, new LengthFieldBasedFrameDecoder(1048576, 0, 4, 0, 4));
                // 프로토 버퍼 핸들러
                pipeline.addLast(RainbootsContext.PROTO_BUF_DECODER, new ProtobufDecoder(FeedbackProtos.FeedbackResponse.getDefaultInstance()));
                // Outbound handlers run from the tail backwards, so the protobuf encoder
                // serializes first and this prepender then adds the 4-byte length.
                pipeline.addLast(RainbootsContext.FRAME_ENCODER, new LengthFieldPrepender(4));
                pipeline.addLast(RainbootsContext.PROTO_BUF_ENCODER, new ProtobufEncoder());

                // 5초 읽기 유휴 감지, 연결이 끊어지면 서버 오류로 응답
                pipeline.addLast("idleHandler", new IdleStateHandler(5, 0, 0) {
                    // When the connection drops, the service is marked as stopped and every pending
                    // caller is released with a server error.
                    @Override
                    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
                        super.channelInactive(ctx);
                        isRunning = false;
                        responseServerError();
                    }
                });

                pipeline.addLast(RainbootsContext.HANDLER, new SimpleChannelInboundHandler<FeedbackProtos.FeedbackResponse>() {
                    @Override
                    protected void channelRead0(ChannelHandlerContext ctx, FeedbackProtos.FeedbackResponse msg) throws Exception {
                        logger.debug("channelRead0 :{}", msg);
                        // Each decoded response completes the oldest waiting request, so this
                        // relies on the server answering in request order.
                        callbacks.poll().handle(msg);
                    }

                    @Override
                    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
                        super.exceptionCaught(ctx, cause);
                        logger.error("Exception in FeedbackService : {}", cause);
                        responseServerError();
                        isRunning = false;
                    }
                });
            }
        });

        try {
            // connect
            this.feedbackChannel = b.connect(host, port).sync().channel();
        } catch (Exception e) {
            if (e instanceof ConnectException) {
                logger.error("host : {} connection fail", host);
            } else {
                logger.error("client error", e);
            }
            // 오류 발생시 채널을 생성하지 않는다.
            if (feedbackChannel != null) {
                feedbackChannel.close();
            }
            // Forcing null makes the next request() attempt a fresh connect.
            feedbackChannel = null;
        }

    }

    /**
     * Feedback 서버와 현재 연결이 살아있는지 여부를 반환한다.
     *
     * @return Feedback 서버와 현재 연결이 되어있다면 true, 아니면 false
     */
    public boolean isAcive() {

        if (feedbackChannel == null) {
            return false;
        }

        return feedbackChannel.isActive();
    }

    private static final FeedbackProtos.FeedbackResponse SERVER_ERROR_RESPONSE = FeedbackProtos.FeedbackResponse.newBuilder()
            .setResult(FeedbackProtos.FeedbackResponse.ResultType.SERVER_ERROR).build();

    /**
     * Completes every pending callback: none of them gets an answer on the dropped channel.
     */
    private void responseServerError() {
        // 서버 장애로 disconnect
        if (feedbackChannel != null) {
            feedbackChannel.disconnect();
            feedbackChannel = null;
        }

        // 서버 오류 응답을 콜백으로 전달한다.
        FeedbackCallback callback;
        while ((callback = callbacks.poll()) != null) {
            callback.handle(SERVER_ERROR_RESPONSE);
        }
    }

    /**
     * Example: with no server reachable, connect() leaves the channel null, the callback is
     * queued, nothing is written, and this caller's own callback is then completed, so
     * SERVER_ERROR is returned.
     */
    public FeedbackProtos.FeedbackResponse request(FeedbackProtos.FeedbackRequest request) {
        logger.debug("feedback request!!!");
        FeedbackCallback feedbackCallback = new FeedbackCallback();
        boolean isWritten = false;

        lock.lock();
        try {
            // 현재 연결이 되어 있지 않다면, 연결한다.
            if (feedbackChannel == null) {
                connect();
            }

            callbacks.add(feedbackCallback);
            Channel channel = feedbackChannel;
            if (channel != null && channel.isActive()) {
                channel.writeAndFlush(request).addListener(future -> {
                    if (!future.isSuccess() && callbacks.remove(feedbackCallback)) {
                        feedbackCallback.handle(SERVER_ERROR_RESPONSE);
                    }
                });
                isWritten = true;
            }

        } finally {
            lock.unlock();
        }

        // Nothing was sent, so no response will come for this callback: it alone gets the error
        // response instead of leaving get() waiting.
        if (!isWritten && callbacks.remove(feedbackCallback)) {
            feedbackCallback.handle(SERVER_ERROR_RESPONSE);
        }

        return feedbackCallback.get();
    }


    /**
     * Closing an open channel fires channelInactive, which in turn answers every pending caller
     * with SERVER_ERROR.
     */
    public void disconnect() {
        logger.info("feedback service disconnect !!!!");

        if (feedbackChannel != null) {
            feedbackChannel.close();
        }

        if (workerGroup != null) {
            workerGroup.shutdownGracefully();
        }

    }


    /**
     * One-shot handoff from the event loop thread to the requesting thread; because the latch
     * counts down once, handle() may run before or after get() starts waiting.
     */
    static class FeedbackCallback {

        private final CountDownLatch latch = new CountDownLatch(1);

        private FeedbackProtos.FeedbackResponse response;

        public FeedbackProtos.FeedbackResponse get() {
            try {
                latch.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            logger.debug("FeedbackCallback {}", response);
            return response;
        }

        public void handle(FeedbackProtos.FeedbackResponse response) {
            this.response = response;
            latch.countDown();
        }
    }


}
