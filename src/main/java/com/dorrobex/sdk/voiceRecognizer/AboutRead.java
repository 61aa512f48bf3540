/*
 * Drives a speech synthesizer on behalf of a module object that keeps one callback context per
 * playback event. setParameters puts voice, speed, pitch, volume and sample rate on the engine,
 * and startRead or startSynthesize then choose the cloud engine, an optional output file in the
 * external cache directory, and the text. Engine events reach mSynListener, which hands each one
 * to its matching context on the module.
 */
package com.dorrobex.sdk.voiceRecognizer;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SynthesizerListener;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

/**
 *  文本朗读引擎
 */
public class AboutRead {
	private static final String TAG = "AboutRead";
	UzVoiceRecognizer mUZModule;
	SpeechSynthesizer mTts;
	public AboutRead(UzVoiceRecognizer uZModule){
		mUZModule = uZModule;
		// The init listener only logs the result code; a nonzero code goes to showTip, whose body
		// is empty.
		mTts = SpeechSynthesizer.createSynthesizer(uZModule.getContext(), new InitListener() {
			
			@Override
			public void onInit(int code) {
				Log.d(TAG, "SpeechRecognizer init() code = " + code);
				if (code != 0) {
			        	showTip("初始化失败,错误码："+code);
			    }
			}
		});
	}
	/**
	 * Without config all five defaults apply; with config each missing key falls back on its own,
	 * so {"speed":"80"} gives speed 80 and keeps volume 50, pitch 50, rate 16000 and voice
	 * xiaoyan.
	 */
	public void setParameters(UZModuleContext moduleContext) throws Exception{
		String speed = "50";
		String volume = "50";
		String pitch = "50";
		String rate =  "16000";
		String voice = "xiaoyan";
		if(!moduleContext.isNull("config")){
			JSONObject configObj = moduleContext.optJSONObject("config");
			speed = configObj.optString("speed", "50");
			volume = configObj.optString("volume", "50");
			pitch = configObj.optString("pitch", "50");
			rate = configObj.optString("rate", "16000");
			voice = configObj.optString("voice", "xiaoyan");
		}
		//设置发音人
		mTts.setParameter("voice_name", voice);
		//设置合成语速
		mTts.setParameter("speed", speed);
		//设置合成音调
		mTts.setParameter("pitch", pitch);
		//设置合成音量
		mTts.setParameter("volume", volume);
		//设置采样率
		mTts.setParameter("sample_rate", rate);
	}
	/**
	 * 开始朗读
	 */
	public void startRead(UZModuleContext moduleContext) throws Exception{
		// 设置云端合成引擎
		mTts.setParameter("engine_type", "cloud");
		// 设置音频保存路径，保存音频格式支持pcm、wav
		if(!moduleContext.isNull("audioFileName")){
			String audioFileName = moduleContext.optString("audioFileName","");
			// An empty name is handled like an absent one, so this call sets neither an audio path
			// nor a format.
			if(!TextUtils.isEmpty(audioFileName)){
				String path = resolveAudioPath(audioFileName);
				if(path != null){
					// Only a .pcm suffix selects PCM; any other suffix, such as .mp3 or none, is
					// written as WAV.
					if(path.endsWith(".pcm")){
						mTts.setParameter("audio_format", "pcm");
					}else{
						mTts.setParameter("audio_format", "wav");
					}
					mTts.setParameter("tts_audio_path", path);
				}
			}
		}
		String defaultText = "科大讯飞，让世界聆听我们的声音";
		mTts.startSpeaking(moduleContext.optString("readString",defaultText), mSynListener);
	}
	/**
	 * Unlike startRead, this always targets a file: a missing audioFileName becomes the current
	 * epoch milliseconds plus .wav, such as 1234567890123.wav.
	 */
	public void startSynthesize(UZModuleContext moduleContext) {
		// 设置云端合成引擎
		mTts.setParameter("engine_type", "cloud");
		// 设置音频保存路径，保存音频格式支持pcm、wav
		String audioFileName = "";
		if(!moduleContext.isNull("audioFileName")){
			audioFileName = moduleContext.optString("audioFileName",System.currentTimeMillis()+".wav");
		}else{
			audioFileName = System.currentTimeMillis()+".wav";
		}
			
		String path = resolveAudioPath(audioFileName);
		// A rejected name ends the call with no synthesis and no callback; an empty audioFileName
		// resolves to the cache directory itself and fails the containment check this way.
		if(path == null){
			return;
		}
		if(path.endsWith(".pcm")){
			mTts.setParameter("audio_format", "pcm");
		}else{
			mTts.setParameter("audio_format", "wav");
		}
		mTts.setParameter("tts_audio_path", path);
		String defaultText = "科大讯飞，让世界聆听我们的声音";
		mTts.synthesizeToUri(moduleContext.optString("readString",defaultText), path, mSynListener);
	}
	/**
	 * 暂停朗读
	 */
	public void pauseRead() throws Exception{
		mTts.pauseSpeaking();
	}
	/**
	 * 恢复朗读
	 */
	public void resumeRead() throws Exception{
		mTts.resumeSpeaking();
	}
	/**
	 * 停止朗读
	 */
	public void stopRead() throws Exception{
		mTts.stopSpeaking();
		// Stopping also signals the readCancel context, while pause and resume are reported
		// through the listener events instead.
		mUZModule.donothingCallback(mUZModule.mModuleContext_readCancel);
	}
	/**
	 * 判断是否正在朗读
	 */
	public boolean isReading() throws Exception{
		return mTts.isSpeaking();
	}
	/**
	 * Buffer progress forwards only percent and info, dropping the positions, and onEvent is
	 * ignored.
	 */
	private SynthesizerListener mSynListener = new SynthesizerListener() {
		@Override
		public void onSpeakResumed() {
			mUZModule.donothingCallback(mUZModule.mModuleContext_readResumed);
		}
		@Override
		public void onSpeakProgress(int percent, int beginPos, int endPos) {
			// readProgressCallback takes beginPos and endPos before the percent, so the order
			// differs from this callback's.
			readProgressCallback(mUZModule.mModuleContext_readProgress, beginPos, endPos, percent);
		}
		@Override
		public void onSpeakPaused() {
			mUZModule.donothingCallback(mUZModule.mModuleContext_readPause);
		}
		@Override
		public void onSpeakBegin() {
			mUZModule.donothingCallback(mUZModule.mModuleContext_readBegin);
		}
		@Override
		public void onCompleted(SpeechError error) {
			readCompleteCallback(mUZModule.mModuleContext_readComplete, error);
		}
		@Override
		public void onBufferProgress(int percent, int beginPos, int endPos,
				String info) {
			readBufferProgressCallback(mUZModule.mModuleContext_readBufferProgress, percent, info);
		}
		@Override
		public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
			
		}
	};
	private void showTip(final String str ) {
	}
	/**
	 * Joins the external cache directory with the name and keeps the result only if its canonical
	 * form lies strictly below the directory: a.wav and sub/a.wav pass, while ../a.wav or an
	 * IOException yields null. The joined path, not the canonical one, is returned.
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
	 * Sends {error:{code,type,msg}, readComplete:{audioFilePath}}, where a null error is reported
	 * as code 0, type 0, msg ok and otherwise both code and type carry the error code.
	 * audioFilePath is read back from the engine's tts_audio_path parameter.
	 */
	public void readCompleteCallback(UZModuleContext moduleContext, SpeechError error){
		if(moduleContext != null){
			try{
				JSONObject sucObj = new JSONObject();
				JSONObject readComplete = new JSONObject();
			
				readComplete.put("audioFilePath", mTts.getParameter("tts_audio_path"));
				JSONObject errorObj = new JSONObject();
				if(error != null){
					errorObj.put("code", error.getErrorCode());
					errorObj.put("type", error.getErrorCode());
					errorObj.put("msg", error.getMessage());
					
					sucObj.put("error", errorObj);
				}else{
					errorObj.put("code", 0);
					errorObj.put("type", 0);
					errorObj.put("msg", "ok");
					
					sucObj.put("error", errorObj);
				}
				sucObj.put("readComplete", readComplete);
				moduleContext.success(sucObj, false);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	/**
	 * Sends {readBufferProgress:{progress,msg}}; with a null context the event is dropped.
	 */
	public void readBufferProgressCallback(UZModuleContext moduleContext,int progress,String msg){
		if(moduleContext != null){
			try{
				JSONObject sucObj = new JSONObject();
				JSONObject readBufferProgress = new JSONObject();
				
				readBufferProgress.put("progress", progress);
				readBufferProgress.put("msg", msg);
				
				sucObj.put("readBufferProgress", readBufferProgress);
				moduleContext.success(sucObj, false);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	/**
	 * Sends {readProgress:{beginPos,endPos,progress}} to the given context, if any.
	 */
	public void readProgressCallback(UZModuleContext moduleContext,int beginPos,int endPos,int progress){
		if(moduleContext != null){
			try{
				JSONObject sucObj = new JSONObject();
				JSONObject readProgress = new JSONObject();
				
				readProgress.put("beginPos", beginPos);
				readProgress.put("endPos", endPos);
				readProgress.put("progress", progress);
				
				sucObj.put("readProgress", readProgress);
				moduleContext.success(sucObj, false);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
}
