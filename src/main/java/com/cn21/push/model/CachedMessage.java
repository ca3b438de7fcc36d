/*
 * Receipt record rebuilt from the ACK cache; findCachedMessage fills resultCode, msgId and
 * overdueTime for sendCachedAck.
 */
package com.cn21.push.model;

/**
 * 本地缓存的消息回执信息
 */
public class CachedMessage{
    public int resultCode;
    public long msgId;
    public long overdueTime;
    public long arriveTime;

    @Override
    public String toString() {
        return "arriveTime:"+arriveTime+"--overdueTime:"+overdueTime+"--msgId:"+msgId+"--mCode:"+resultCode;
    }
}
