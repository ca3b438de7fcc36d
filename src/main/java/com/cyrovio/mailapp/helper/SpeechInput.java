/*
 * Wraps a speech recognizer for dictation, either behind its dialog or in the background, and
 * hands the assembled text to a RecognizerCallback. The constructor creates the recognizer with
 * fixed Mandarin dictation settings and, unless background is set, a dialog. startRecognition
 * clears earlier text and starts the dialog if there is one, otherwise the recognizer. Both result
 * listeners parse each result's JSON into words and store them under the result's sn field in an
 * insertion-ordered map. They then rejoin all entries and pass the text on only with the last
 * result.
 */
package com.cyrovio.mailapp.helper;

import android.content.Context;
import android.os.Bundle;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.ui.RecognizerDialog;
import com.iflytek.cloud.ui.RecognizerDialogListener;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import com.cn21.android.utils.CommonUtils;

public class SpeechInput {
	/**
	 * 语音识别
	 */
	private SpeechRecognizer recognizer;
	
	private Context context;
	
	private RecognizerCallback callback;
	
	/**
	 * Latest joined text, delivered only through the callback.
	 */
	private String recognizedText = "";
	
	// 存储所有识别的文字
	private HashMap<String, String> resultMap = new LinkedHashMap<String, String>();
	
	// 听写Dialog，后台识别时为null
	private RecognizerDialog recognizerDialog;
	
	public SpeechInput(Context context, RecognizerCallback callback, boolean background){
		this.context = context;
		this.callback = callback;
		
		// 初始化识别无UI识别对象
		recognizer = SpeechRecognizer.createRecognizer(this.context, initListener);

		recognizer.setParameter("domain", "iat");
		recognizer.setParameter("language", "zh_cn");
		recognizer.setParameter("accent", "mandarin ");
		recognizer.setParameter("vad_bos", "5000");
		recognizer.setParameter("vad_eos", "2000");
		recognizer.setParameter("asr_ptt", "0");
		
		// In background mode no dialog exists, so startRecognition calls the recognizer directly
		// with recognizerListener.
		if(!background){
			// 初始化听写Dialog
			recognizerDialog = new RecognizerDialog(this.context, initListener);
			recognizerDialog.setListener(mRecognizerDialogListener);
		}
	}
	
	/**
	 * Shared by the recognizer and the dialog. Any nonzero code shows a toast containing that
	 * code.
	 */
	private InitListener initListener = new InitListener() {

		@Override
		public void onInit(int code) {
			// 0 表示初始化成功
			if (code != 0) {
				CommonUtils.showShortToast(SpeechInput.this.context, "初始化失败，错误码："+code);
			}
		}
	};
	
	/**
	 * 结束监听
	 */
	public void stopRecognition(){
    	recognizer.stopListening();
	}
	
	/**
	 * 开始监听
	 */
	public void startRecognition(){
		// Each session starts with no text left from the one before.
		resultMap.clear();
		if(recognizerDialog != null){
			recognizerDialog.show();
		}else{
			recognizer.startListening(recognizerListener);
		}
	}
	
	RecognizerListener recognizerListener = new RecognizerListener() {

		@Override
		public void onBeginOfSpeech() {
		}

		@Override
		public void onError(SpeechError error) {
			// Errors reach the callback only in background mode; the dialog listener's onError
			// does nothing.
			callback.onError2(error.getErrorCode());
		}

		@Override
		public void onEndOfSpeech() {
		}

		@Override
		public void onResult(RecognizerResult result, boolean isLast) {
			// sn stays null if the JSON does not parse, and the text is then stored under a null
			// key.
			String text = parseResult(result.getResultString());
			
			String sn = null;
			JSONObject obj;
			try {
				obj = new JSONObject(result.getResultString());
				sn = obj.optString("sn");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// Entries last for one session. The delivered text joins everything stored so far,
			// in first-insert order, and a repeated sn replaces its earlier text in place.
			resultMap.put(sn, text);

			StringBuffer resultBuffer = new StringBuffer();
			for (Map.Entry<String, String> entry : resultMap.entrySet()) {
				resultBuffer.append(entry.getValue());
			}
			recognizedText = resultBuffer.toString();
			// Partial results only update recognizedText; the callback fires once, on the last
			// result.
			if(isLast){
				callback.onResult2(recognizedText);
			}
		}

		@Override
		public void onVolumeChanged(int volume, byte[] data) {
			callback.onVolumeChanged2(volume);
		}

		@Override
		public void onEvent(int eventType,int arg1,int arg2, Bundle obj) {
			// 保留方法，暂时不用
		}
	};
	
	/**
	 * 听写UI监听器
	 */
	private RecognizerDialogListener mRecognizerDialogListener = new RecognizerDialogListener() {
		public void onResult(RecognizerResult results, boolean isLast) {
			String text = parseResult(results.getResultString());
			
			String sn = null;
			// 读取json结果中的sn字段
			JSONObject obj;
			try {
				obj = new JSONObject(results.getResultString());
				sn = obj.optString("sn");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			resultMap.put(sn, text);

			StringBuffer resultBuffer = new StringBuffer();
			for (Map.Entry<String, String> entry : resultMap.entrySet()) {
				resultBuffer.append(entry.getValue());
			}
			
			recognizedText = resultBuffer.toString();

			// Unlike the background listener, this one checks callback for null before delivering.
			if(isLast && callback!=null && recognizedText!=null){
				callback.onResult2(recognizedText);
			}
		}

		public void onError(SpeechError error) {
		}
	};
	
	/**
	 * Only onResult2 must be implemented. The error and volume hooks do nothing by default, and
	 * only the background listener calls them.
	 */
	public static abstract class RecognizerCallback{
		protected abstract void onResult2(String text);
		protected void onError2(int errCode){};
		protected void onVolumeChanged2(int volume){};
	}
	
	/**
	 * 解析语音json
	 */
	public static String parseResult(String resultString) {
		StringBuffer ret = new StringBuffer();
		try {
			JSONTokener tokener = new JSONTokener(resultString);
			JSONObject joResult = new JSONObject(tokener);

			// Expects a ws array whose entries each hold a cw array, and takes the first
			// candidate's w for each word. A parse error stops the loop and returns the words read
			// so far; malformed input gives an empty string.
			JSONArray words = joResult.getJSONArray("ws");
			for (int i = 0; i < words.length(); i++) {
				// 采用第一个结果
				JSONArray items = words.getJSONObject(i).getJSONArray("cw");
				JSONObject obj = items.getJSONObject(0);
				ret.append(obj.getString("w"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret.toString();
	}
	
}
