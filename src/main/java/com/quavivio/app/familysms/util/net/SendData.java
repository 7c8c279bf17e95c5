/*
 * Carries one outgoing request: the bytes to write, the message id and protocol number a reply is
 * matched on, and transient retry state kept by the sender.
 */
package com.quavivio.app.familysms.util.net;

import java.io.Serializable;

public class SendData implements Serializable {
    private static final long serialVersionUID = -7813075050613089469L;


    /**
     * 流水号
     * */
    public int messageId;
    /**
     * 协议号
     */
    public int protocolNo;
    public byte[] data;
    /**
     * 数据发送次数,到一定次数后放弃发送
     */
    public transient int tryTimes = 0;
    /**UI上的标识，成功发送多此只算一个客户端请求
     * */
    public transient int clientCode;

    /**
     * Set when a matching reply arrives; the sender then removes the entry from the queue.
     */
    public transient boolean isSuccessed = false;
    /**
     * 发送的时间戳，用于超时重发
     */
    public transient long sendTimestamp = 0;
    /**
     * 标识是从短信流程来的短信
     * */
    public boolean isFromSms = false;

	@Override
	public String toString() {
		return "SendData [tryTimes=" + tryTimes + ", messageId=" + messageId
				+ ", protocolNo=" + protocolNo + ", clientCode=" + clientCode
				+ ", isSuccessed=" + isSuccessed + ", sendTime="
				+ sendTimestamp + "]";
	}
    
}
