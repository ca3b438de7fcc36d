/*
 * Reads the taskqueueconfig.json asset and parses it with Gson as a list of ConfigData entries. It
 * returns those entries in a map keyed by their mailbox field. An unreadable or empty file yields
 * an empty map instead of an exception.
 */
package com.cn21.android.threadpool;

import android.text.TextUtils;

import com.google.gson.Gson;

import com.fsck.k9.K9;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.IOUtils;

/**
 * 线程池配置读取类，线程池配置文件为taskqueueconfig.json，
 * 里面设置各个通道key及各通道绑定的thread数量，
 * 读取时，将数据保存在map中
 * 
 */
public class TaskQueueConfiguration {
    public static HashMap<String, ConfigData> getTaskQueueConfig(){
	HashMap<String, ConfigData>map = new HashMap<String, TaskQueueConfiguration.ConfigData>();
	
	String taskQueueConfigJsonString = "";
	try {
	    taskQueueConfigJsonString = getTaskQueueConfigJsonString();
        } catch (IOException e) {
	    e.printStackTrace();
        }
	
	// An IOException leaves the text empty, so the method returns an empty map.
	if (TextUtils.isEmpty(taskQueueConfigJsonString)) {
	    return map;
	}

	Gson parser = new Gson();
	List<ConfigData> datas = parser.fromJson(taskQueueConfigJsonString,
	        new TypeToken<List<ConfigData>>() {}.getType());
	if (datas != null && !datas.isEmpty()) {
	    for (ConfigData data : datas) {
		// Entries with the same mailbox overwrite earlier ones, so the last one in the file wins.
		map.put(data.mailbox, data);
	    }
	}
	
	return map;
    }
    
    public static String getTaskQueueConfigJsonString() throws IOException{
	List<String> readLines = IOUtils.readLines(K9.app.getAssets().open(
	        "taskqueueconfig.json"));
	StringBuffer sb = new StringBuffer();
	for (String s : readLines) {
	    // Each line is rejoined with a newline, so non-empty text always ends in one trailing
	    // newline.
	    sb.append(s).append("\n");
	}

	return sb.toString();
    }

    public class ConfigData {
	public String mailbox;
	public int count;
	public int affinity;
    }
}
