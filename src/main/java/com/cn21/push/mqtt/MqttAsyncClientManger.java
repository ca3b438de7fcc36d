package com.cn21.push.mqtt;

/**
 * The older name of MqttAsyncClientManager; getInstance() gives the same single connection.
 */
public class MqttAsyncClientManger extends MqttAsyncClientManager {
}
