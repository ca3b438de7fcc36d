package com.cn21.android.utils.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.fsck.k9.K9;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class SearchHistoryStore {
    /**
     * Newest entry first. currentHistory is modified in place. An empty search returns the input
     * unchanged and saves nothing.
     */
    public static synchronized List<String> addSearchHistory (List<String> currentHistory, String searchString) {
        if (TextUtils.isEmpty(searchString)) {
            return currentHistory;
        }
        
        String filter = searchString;
        List<String> newHistory = new ArrayList<String>();
        if (currentHistory != null) {
            // Only the first overlapping entry is merged. Removing inside the for-each does not
            // throw only because break follows at once.
            for (String historyItem : currentHistory) {
                if (historyItem == null) {
                    continue;
                } else if (historyItem.contains(filter)) {
                    // 前面已有历史搜索记录更长的，先删掉，再重新添加
                    currentHistory.remove(historyItem);
                    // The longer entry wins: searching "ab" while "abc" is stored moves "abc" to
                    // the front.
                    filter = historyItem;
                    break;
                } else if (filter.contains(historyItem)) {
                    //合并
                    currentHistory.remove(historyItem);
                    break;
                }
            }
            
            // Drops the oldest entry when 20 or more remain, so a list of at most 20 stays at most
            // 20 after the new front entry.
            if (currentHistory.size() >= 20) {
                currentHistory.remove(currentHistory.size() - 1);
            }
        }
        
        newHistory.add(filter);
        if (currentHistory != null) {
            newHistory.addAll(currentHistory);
        }
        
        // 写入设置文件
        Gson parser = new Gson();
        String searchHistoryJson = parser.toJson(newHistory);
        
        SharedPreferences pref = K9.app.getSharedPreferences("MESSAGE_SEARCH_INFO",
            Context.MODE_PRIVATE);
        // Locks the preferences object as well as the class-level synchronized methods.
        synchronized (pref) {
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("message_search_history_data", searchHistoryJson);
            editor.commit();
        }
        
        return newHistory;
    }
    
    public static synchronized List<String> loadSearchHistory() {
        // 读取历史搜索文件
        Gson parser = new Gson();
        
        SharedPreferences pref = K9.app.getSharedPreferences("MESSAGE_SEARCH_INFO", Context.MODE_PRIVATE);
        
        String searchHistoryJson = null;
        synchronized (pref) {
            searchHistoryJson = pref.getString("message_search_history_data",
                null);
        }
        
        List<String> searchHistoryList = null;
        try {
            Type listType = new TypeToken<ArrayList<String>>() {
            }.getType();
            // A missing key gives null from Gson, and so does the "" written by
            // clearSearchHistory; both become an empty list. Malformed JSON falls to the catch.
            searchHistoryList = parser.fromJson(searchHistoryJson, listType);
            if (searchHistoryList == null) {
                searchHistoryList = new ArrayList<String>();
            }
        } catch (Exception e) {
            searchHistoryList = new ArrayList<String>();
        }
        
        return searchHistoryList;
    }
    
    public static synchronized void clearSearchHistory() {
        SharedPreferences pref = K9.app.getSharedPreferences("MESSAGE_SEARCH_INFO", Context.MODE_PRIVATE);
        
        synchronized (pref) {
            SharedPreferences.Editor editor = pref.edit();
            // Stores "" instead of removing the key. loadSearchHistory reads that as an empty
            // history.
            editor.putString("message_search_history_data", "");
            editor.commit();
        }
    }
}
