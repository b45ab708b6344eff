/*
 * One command waiting in a queue, with its reply timeout and send delay. retryCount and delay are
 * mutable, so the queue owner can count retries down and change the delay in place. The
 * three-argument constructor uses a delay of 0.
 */
package com.syrafen.coldchainpad.buzz.buzdelegate.bean;

/**
 * 任务队列中的一条指令: 剩余重试次数, 等待返回的超时(毫秒)和发送前的延时(毫秒)
 */
public class QueuedBean {

    private final String cmd;
    private int retryCount;
    private final long timeout;
    private long delay;

    public QueuedBean(String cmd, int retryCount, long timeout) {
        this(cmd, retryCount, timeout, 0);
    }

    public QueuedBean(String cmd, int retryCount, long timeout, long delay) {
        this.cmd = cmd;
        this.retryCount = retryCount;
        this.timeout = timeout;
        this.delay = delay;
    }

    public String getCmd() {
        return cmd;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public long getTimeout() {
        return timeout;
    }

    public long getDelay() {
        return delay;
    }

    public void setDelay(long delay) {
        this.delay = delay;
    }
}
