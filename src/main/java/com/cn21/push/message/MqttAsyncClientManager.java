package com.cn21.push.message;

/**
 * The receivers' name of com.cn21.push.mqtt.MqttAsyncClientManager; getInstance() gives the same
 * single connection.
 */
public class MqttAsyncClientManager extends com.cn21.push.mqtt.MqttAsyncClientManager {
}
