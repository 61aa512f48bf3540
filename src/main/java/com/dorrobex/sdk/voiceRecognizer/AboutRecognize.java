/*
 * Runs dictation through a speech recognizer for a module object that keeps one callback context
 * per event. setParameters sets endpoint detection, timeouts, sample rate, language and accent,
 * and startSpeechRecognizer optionally saves the recording to a file in the external cache
 * directory before listening. Listener events are passed to the module's stored contexts: result
 * text is pulled out of the returned JSON and, unless realTime is set, gathered in totalWord until
 * the last segment. Volume changes also redraw each dialog view the module holds.
 */
package com.dorrobex.sdk.voiceRecognizer;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 语音识别引擎
 */
public class AboutRecognize {
	private static final String TAG = "AboutRecognize";
	UzVoiceRecognizer mUZModule;
	SpeechRecognizer mIat;
	public AboutRecognize(UzVoiceRecognizer uZModule){
		mUZModule = uZModule;
		mIat = SpeechRecognizer.createRecognizer(uZModule.getContext(), new InitListener() {
			@Override
			public void onInit(int code) {
				Log.d(TAG, "SpeechRecognizer init() code = " + code);
				if (code != 0) {
			        	showTip("初始化失败，错误码："+code);
			    }
			}
		});
	}
	/**
	 * With config present each key falls back to its own default when missing, and all values are
	 * passed as strings without range checks.
	 */
	public void setParameters(UZModuleContext moduleContext) throws Exception{
		String vadbos = "5000";
		String vadeos ="5000";
		String timeout = "30000";
		String netTimeout = "20000";
		String rate = "16000";
		String language = "zh_cn";
		String accent = "mandarin";
		if(!moduleContext.isNull("config")){
			JSONObject configObj = moduleContext.optJSONObject("config");
			vadbos = configObj.optString("vadbos", "5000");
			vadeos = configObj.optString("vadeos", "5000");
			timeout = configObj.optString("timeout", "30000");
			netTimeout = configObj.optString("netTimeout", "20000");
			rate = configObj.optString("rate", "16000");
			language = configObj.optString("language", "zh_cn");
			accent = configObj.optString("accent", "mandarin");
		}
		mIat.setParameter("vad_bos", vadbos);
		//设置语音后端点检测。静音超时时间，即用户多长时间不说话则当做超时处理
		mIat.setParameter("vad_eos", vadeos);
		mIat.setParameter("speech_timeout", timeout);
		mIat.setParameter("timeout", netTimeout);
		mIat.setParameter("sample_rate", rate);
		// Only zh_cn and en_us are applied; any other language leaves the language and accent
		// parameters as they were, and en_us clears the accent by passing null.
		if(TextUtils.equals(language, "zh_cn")){
			mIat.setParameter("language", language);
			mIat.setParameter("accent", accent);
		}else if(TextUtils.equals(language, "en_us")){
			mIat.setParameter( "language", language);
			mIat.setParameter("accent", null);
		}
	}
	/**
	 * 开始语音识别
	 */
	public void startSpeechRecognizer(UZModuleContext moduleContext) throws Exception{
		if(!moduleContext.isNull("audioFileName")){
			String audioFileName = moduleContext.optString("audioFileName","");
			// An empty or rejected name leaves asr_audio_path unchanged by this call.
			if(!TextUtils.isEmpty(audioFileName)){
				String path = resolveAudioPath(audioFileName);
				if(path != null){
					mIat.setParameter("asr_audio_path", path);
				}
			}
		}
		mIat.startListening(mRecoListener);
	}
	/**
	 * 停止语音识别
	 */
	public void stopSpeechRecognizer()throws Exception{
		mIat.stopListening();
	}
	/**
	 * 取消语音识别
	 */
	public void cancelSpeechRecognizer()throws Exception{
		mIat.cancel();
		// Cancelling signals the recognizeCancel context; stopping sends no callback of its own
		// and lets the listener report the end.
		mUZModule.donothingCallback(mUZModule.mModuleContext_recognizeCancel);
	}
	/**
	 * 是否正在语音识别
	 */
	public boolean isSpeechRecognizer()throws Exception{
		return mIat.isListening();
	}
	/**
	 * 监听器回调函数定义
	 */
	private RecognizerListener mRecoListener = new RecognizerListener() {
		//听写结果回调接口 (返回Json 格式结果)；
		//isLast 等于 true 时会话结束。
		@Override
		public void onResult(RecognizerResult results, boolean isLast) {
			recognizeResultCallback(mUZModule.mModuleContext_recognizeResult, isLast, results.getResultString());
		}

		//开始录音
		@Override
		public void onBeginOfSpeech() {
			mUZModule.donothingCallback(mUZModule.mModuleContext_beginOfSpeech);
		}

		//停止录音
		@Override
		public void onEndOfSpeech() {
			mUZModule.donothingCallback(mUZModule.mModuleContext_onEndOfSpeech);
		}

		//错误回调接口
		@Override
		public void onError(SpeechError error) {
			// The error code fills both the code and type slots.
			mUZModule.onErrorCallback(mUZModule.mModuleContext_onError, error.getErrorCode(), error.getErrorCode(), error.getMessage());
		}
		//回调接口 (开发中暂不使用)
		@Override
		public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
		}
		
		/**
		 * 音量值发生变化时的回调函数
		 *参数 int volume 音量值
		 *byte[] arg1 语音数据缓存
		 */
		@Override
		public void onVolumeChanged(int volume, byte[] arg1){
			showTip("当前正在说话，音量大小："+ volume);
			// Dialogs are redrawn only when the module's mRecognizerDialogView is set, and then
			// every entry from getDialogViews receives the volume as its line length; the volume
			// callback is sent either way.
			if(mUZModule.mRecognizerDialogView != null){
				Map<String, RecognizerDialogView> map =  mUZModule.getDialogViews();
				if(map.size() > 0){
					for(Map.Entry<String, RecognizerDialogView> entry : map.entrySet()){
						RecognizerDialogView dialog = entry.getValue();
						dialog.setmLineLength(volume);
					}
				}
			}
			volumeCallback(mUZModule.mModuleContext_volume, volume);
		}
	};
	private void showTip(final String str ){
	}
	/**
	 * Same containment rule as in the reader: the joined cache path is returned only if it
	 * canonicalizes strictly inside the cache directory, otherwise null.
	 */
	private String resolveAudioPath(String audioFileName) {
		File baseDir = mUZModule.getContext().getExternalCacheDir();
		String path = baseDir + File.separator + audioFileName;
		try {
			String base = new File(String.valueOf(baseDir)).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			if (!target.startsWith(base + File.separator)) {
				return null;
			}
		} catch (IOException e) {
			return null;
		}
		return path;
	}
	/**
	 * Holds the non-final segments in non-realtime mode and is reset after the final one is sent;
	 * it lives on the instance, so it spans sessions.
	 */
	String totalWord = "";
	/**
	 * 识别结果回调
	 */
	public void recognizeResultCallback(UZModuleContext moduleContext,boolean isLast,String resultObj){
		if(moduleContext != null){
			try{
				Log.e("TAG", "识别结果："+ resultObj);
				StringBuffer sb = new StringBuffer();
				// Joins every w of every cw entry in order, so
				// {"ws":[{"cw":[{"w":"he"}]},{"cw":[{"w":"llo"}]}]} yields hello. If ws is missing
				// or the text is not JSON, the exception is caught and nothing is sent or
				// accumulated.
				JSONObject json = new JSONObject(resultObj);
				JSONArray ws = json.optJSONArray("ws");
				for(int i = 0; i < ws.length(); i++){
					JSONArray cw = ws.optJSONObject(i).optJSONArray("cw");
					for(int j=0; j < cw.length(); j++){
						sb.append(cw.optJSONObject(j).optString("w"));
					}
				}
				// realTime is read from the result context's own call parameters, so each result
				// is sent as it arrives with its own isLast flag.
				boolean realTime = moduleContext.optBoolean("realTime", false);
				if(realTime){
					//返回实时识别结果 遍历json
					JSONObject sucObj = new JSONObject();
					JSONObject recognizeResult = new JSONObject();
					recognizeResult.put("isLast", isLast);
					recognizeResult.put("result", sb.toString());
					recognizeResult.put("audioFilePath", mIat.getParameter("asr_audio_path"));
					sucObj.put("recognizeResult", recognizeResult);
					moduleContext.success(sucObj, false);
				}else{
					//如果返回结果不是实时的则将各段识别结果拼接，在最后一次回调时返回
					if(isLast){
						// Segments he and llo followed by a final segment with no text send hello
						// once, then the buffer is cleared.
						totalWord += sb.toString();
						JSONObject sucObj = new JSONObject();
						JSONObject recognizeResult = new JSONObject();
						recognizeResult.put("isLast", isLast);
						recognizeResult.put("result", totalWord);
						recognizeResult.put("audioFilePath", mIat.getParameter("asr_audio_path"));
						sucObj.put("recognizeResult", recognizeResult);
						moduleContext.success(sucObj, false);
						totalWord = "";
					}else{
						totalWord += sb.toString();
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	/**
	 * 识别音量回调
	 */
	public void volumeCallback(UZModuleContext moduleContext,int volume){
		if(moduleContext != null){
			try{
				JSONObject sucObj = new JSONObject();
				sucObj.put("volume", volume);
				moduleContext.success(sucObj, false);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
}
