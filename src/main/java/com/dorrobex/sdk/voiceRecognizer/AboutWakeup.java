/*
 * Sets up keyword wake-up for a module object that keeps one callback context per event.
 * wakeupConfig re-fetches the wake-up engine, turns the caller's word resource path into an asset
 * or file resource path, and sets threshold, mode, keep-alive and resource; startWakeup then
 * listens with parameters set there. The listener passes results, errors, begin-of-speech and
 * volume to the module's matching contexts.
 */
package com.dorrobex.sdk.voiceRecognizer;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.VoiceWakeuper;
import com.iflytek.cloud.WakeuperListener;
import com.iflytek.cloud.WakeuperResult;
import com.iflytek.cloud.util.ResourceUtil;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONObject;

/**
 * 关键词唤醒
 */
public class AboutWakeup {
	UzVoiceRecognizer mUZModule;
	VoiceWakeuper mIvw;
	public AboutWakeup(UzVoiceRecognizer uZModule){
		mUZModule = uZModule;
		// Created with no init listener, so the result of initialization is not checked here.
		mIvw = VoiceWakeuper.createWakeuper(mUZModule.getContext(), null);
	}
	public void wakeupConfig(UZModuleContext moduleContext){
		mIvw = VoiceWakeuper.getWakeuper();
		// android_wordPath takes precedence and wordPath is used only when it is empty.
		String androidWordPath = moduleContext.optString("android_wordPath","");
		String wordPath = moduleContext.optString("wordPath","");
		String tempPath = "";
		if(!TextUtils.isEmpty(androidWordPath)){
			tempPath = mUZModule.makeRealPath(androidWordPath);
		}else{
			tempPath = mUZModule.makeRealPath(wordPath);
		}
		Log.e("tempPath", tempPath);
		String resPath = "";
		// A path inside android_asset is cut to start at widget and used as an asset-relative
		// resource.
		if(tempPath.contains("android_asset")){
			// 提取assets相对路径
			tempPath = tempPath.substring(tempPath.indexOf("widget"));
			resPath = ResourceUtil.generateResourcePath(mUZModule.getContext(), ResourceUtil.RESOURCE_TYPE.assets, tempPath);
		}else{
			// 去掉路径前7个字符的前缀，得到绝对路径
			tempPath = tempPath.substring(7);
			resPath = ResourceUtil.generateResourcePath(mUZModule.getContext(), ResourceUtil.RESOURCE_TYPE.path, tempPath);
		}
		
		//唤醒门限值，根据资源携带的唤醒词个数按照“id:门限;id:门限”的格式传入
		//默认值为-20
		
		mIvw.setParameter("params", null);
		
		// The default threshold covers two word ids, 0 and 1, at -20 each.
		mIvw.setParameter("ivw_threshold", moduleContext.optString("threshold","0:-20;1:-20"));
		// 设置唤醒模式
		mIvw.setParameter("sst", "wakeup");
		// 设置持续进行唤醒
		mIvw.setParameter("keep_alive", keep_alive);
		// 设置唤醒资源路径
		mIvw.setParameter("ivw_res_path", resPath);

	}
	/**
	 * 开始唤醒语音识别
	 */
	public int startWakeup()throws Exception{
		// Returns the engine's start result code to the caller unchanged.
		return mIvw.startListening(mWakeuperListener);
	}
	/**
	 * 停止唤醒语音识别
	 */
	public void stopWakeup()throws Exception{
		mIvw.stopListening();
		mUZModule.donothingCallback(mUZModule.mModuleContext_onEndOfWakeupSpeech);
	}
	/**
	 * 取消唤醒语音识别
	 */
	public void cancelWakeup()throws Exception{
		mIvw.cancel();
	}
	/**
	 * 是否正在唤醒语音识别
	 */
	public boolean listening()throws Exception{
		return mIvw.isListening();
	}
	/**
	 * Initialized with the other instance fields before the constructor body runs, so wakeupConfig
	 * always sees 1.
	 */
	private String keep_alive = "1";
	private WakeuperListener mWakeuperListener = new WakeuperListener() {
		@Override
		public void onResult(WakeuperResult result) {
			String text = result.getResultString();
			wakeupResultCallback(mUZModule.mModuleContext_wakeupResult, text);
		}

		@Override
		public void onError(SpeechError error) {
			mUZModule.onErrorCallback(mUZModule.mModuleContext_onWakeupError, error.getErrorCode(), error.getErrorCode(), error.getMessage());
		}

		@Override
		public void onBeginOfSpeech() {
			mUZModule.donothingCallback(mUZModule.mModuleContext_beginOfWakeupSpeech);
		}

		@Override
		public void onEvent(int eventType, int isLast, int arg2, Bundle obj) {
			// 读取事件附带的识别结果
			if( 22001 == eventType ){
	            RecognizerResult result = (RecognizerResult)obj.get("rec_result");
	        }
		}

		@Override
		public void onVolumeChanged(int volume) {
			wakeupVolumeCallback(mUZModule.mModuleContext_wakeupVolume, volume);
		}
	};

	/**
	 * The result string must parse as a JSON object; otherwise the error is printed and no
	 * wakeupResult is sent.
	 */
	public void wakeupResultCallback(UZModuleContext moduleContext,String result){
		if(moduleContext != null){
			try{
				JSONObject sucObj = new JSONObject();
				sucObj.put("wakeupResult", new JSONObject(result));
				moduleContext.success(sucObj, false);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	public void wakeupVolumeCallback(UZModuleContext moduleContext,int volume){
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
