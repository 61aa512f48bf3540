/*
 * Connects page script calls to the iFlytek speech SDK for speech recognition, text reading and
 * synthesis, and wakeup, and also manages on-screen volume HUD views. Call createUtility first: it
 * starts SpeechUtility and builds the recognize, read and wakeup helpers, and every other command
 * checks its helper and replies "... is null" while that helper is missing. Event subscriptions
 * are kept as one module context per event name in public fields, set by addEventListener and
 * cleared by removeEventListener. Most commands reply with a {status, msg} object, while state
 * queries reply with a single boolean key. HUD views are tracked by string id in dialogViews from
 * addHUD until closeHUD.
 */
package com.dorrobex.sdk.voiceRecognizer;

import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.View;

import com.iflytek.cloud.SpeechUtility;
import com.uzmap.pkg.uzcore.UZCoreUtil;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UzVoiceRecognizer extends UZModule {
    /**
     * Maps each id string returned by addHUD to its view. Only closeHUD removes an entry; hideHUD
     * and showHUD change visibility but keep the entry, so recognizeStop still reaches hidden
     * HUDs.
     */
    private Map<String, RecognizerDialogView> dialogViews = new HashMap<String, RecognizerDialogView>();
    /**
     * Stays null until createUtility succeeds, and so do the other two helpers. Each command
     * method tests its helper before use.
     */
    private AboutRecognize mAboutRecognize = null;
    /**
     * One context per event name, or null when nobody listens. A second addEventListener for the
     * same name replaces the earlier context, so each event has at most one listener.
     */
    public UZModuleContext mModuleContext_recognizeResult;
    public UZModuleContext mModuleContext_volume;
    public UZModuleContext mModuleContext_beginOfSpeech;
    public UZModuleContext mModuleContext_onError;
    public UZModuleContext mModuleContext_onEndOfSpeech;
    public UZModuleContext mModuleContext_recognizeCancel;
    public UZModuleContext mModuleContext_readBegin;
    public UZModuleContext mModuleContext_readBufferProgress;
    public UZModuleContext mModuleContext_readCancel;
    public UZModuleContext mModuleContext_readComplete;
    public UZModuleContext mModuleContext_readPause;
    public UZModuleContext mModuleContext_readResumed;
    public UZModuleContext mModuleContext_readProgress;
    public UZModuleContext mModuleContext_onWakeupError;
    public UZModuleContext mModuleContext_wakeupResult;
    public UZModuleContext mModuleContext_wakeupVolume;
    public UZModuleContext mModuleContext_beginOfWakeupSpeech;
    public UZModuleContext mModuleContext_onEndOfWakeupSpeech;

    private AboutRead mAboutRead = null;
    private AboutWakeup mAboutWakeup;

    public UzVoiceRecognizer(UZWebView webView) {
        super(webView);
    }

    /**
     * Builds the comma-separated init string, for example android_appid "abc" gives
     * "appid=abc,engine_mode=msc,force_login=true". Calling this again replaces all three helpers
     * with new instances.
     */
    public void jsmethod_createUtility(UZModuleContext moduleContext) {
        try {
            StringBuffer param = new StringBuffer();
            String android_appid =moduleContext.optString("android_appid","");
            param.append("appid=" + android_appid);
            param.append(",");
            param.append("engine_mode=msc");
            param.append(",");
            param.append("force_login=true");
            SpeechUtility mSpeechUtility = SpeechUtility.createUtility(context(), param.toString());
            // On a null utility the method returns before any helper is built, so later commands
            // keep failing with "is null". The success reply goes out before the helpers are
            // constructed, so if a constructor throws, the catch sends a second, failing reply to
            // the same context.
            if (mSpeechUtility == null) {
                errCallback(moduleContext, "createUtility失败");
                return;
            } else {
                sucCallback(moduleContext, "成功");
            }
            mAboutRecognize = new AboutRecognize(this);
            mAboutRead = new AboutRead(this);
            mAboutWakeup = new AboutWakeup(this);
        } catch (Exception e) {
            e.printStackTrace();
            errCallback(moduleContext, "失败：" + e.getMessage());
        }
    }

    /**
     * Sends no reply of its own. The context is kept, and later replies for that event go through
     * it. Names that mAddCallback does not list are ignored without a reply.
     */
    public void jsmethod_addEventListener(UZModuleContext moduleContext) {
        String name = moduleContext.optString("name");
        mAddCallback(name, moduleContext);
    }

    /**
     * Sends no reply. Clearing an event that was never set leaves it null.
     */
    public void jsmethod_removeEventListener(UZModuleContext moduleContext) {
        String name = moduleContext.optString("name");
        mRemoveCallback(name);
    }

    /**
     * Replies {status:true, msg:""} only after setParameters returns. Any exception from the
     * helper becomes {status:false, msg:<exception message>} on the same context.
     */
    public void jsmethod_recognizeConfig(UZModuleContext moduleContext) {
        if (mAboutRecognize != null) {
            try {
                mAboutRecognize.setParameters(moduleContext);
                sucCallback(moduleContext, "");
            } catch (Exception e) {
                e.printStackTrace();
                errCallback(moduleContext, e.getMessage());
            }
        } else {
            errCallback(moduleContext, "mAboutRecognize is null");
        }
    }

    public void jsmethod_recognizeStart(UZModuleContext moduleContext) {
        if (mAboutRecognize != null) {
            try {
                mAboutRecognize.startSpeechRecognizer(moduleContext);
                sucCallback(moduleContext, "");
            } catch (Exception e) {
                e.printStackTrace();
                errCallback(moduleContext, e.getMessage());
            }
        } else {
            errCallback(moduleContext, "mAboutRecognize is null");
        }
    }

    /**
     * The recognizer is stopped before the HUDs, so the HUD stop runs only if the recognizer stop
     * did not throw.
     */
    public void jsmethod_recognizeStop(UZModuleContext moduleContext) {
        if (mAboutRecognize != null) {
            try {
                mAboutRecognize.stopSpeechRecognizer();
                // Every HUD in dialogViews is stopped, including hidden ones, whichever
                // recognizer call it was added for.
                if (dialogViews != null && dialogViews.size() > 0) {
                    Iterator<Map.Entry<String, RecognizerDialogView>> iter = dialogViews.entrySet().iterator();
                    while (iter.hasNext()) {
                        Map.Entry<String, RecognizerDialogView> entry = iter.next();
                        RecognizerDialogView dialogView = entry.getValue();
                        dialogView.stop();
                    }
                }
                sucCallback(moduleContext, "");
            } catch (Exception e) {
                e.printStackTrace();
                errCallback(moduleContext, e.getMessage());
            }
        } else {
            errCallback(moduleContext, "mAboutRecognize is null");
        }
    }

    public void jsmethod_recognizeCancel(UZModuleContext moduleContext) {
        if (mAboutRecognize != null) {
            try {
                mAboutRecognize.cancelSpeechRecognizer();
                sucCallback(moduleContext, "");
            } catch (Exception e) {
                e.printStackTrace();
                errCallback(moduleContext, e.getMessage());
            }
        } else {
            errCallback(moduleContext, "mAboutRecognize is null");
        }
    }

    /**
     * Unlike the command methods, the reply is {listening:<bool>} with no status or msg key.
     */
    public void jsmethod_recogizeListening(UZModuleContext moduleContext) {
        if (mAboutRecognize != null) {
            try {
                boolean listening = mAboutRecognize.isSpeechRecognizer();
                JSONObject resultObj = new JSONObject();
                resultObj.put("listening", listening);
                moduleContext.success(resultObj, true);
            } catch (Exception e) {
                e.printStackTrace();
                errCallback(moduleContext, e.getMessage());
            }
        } else {
            errCallback(moduleContext, "mAboutRecognize is null");
        }
    }

    /**
     * 朗读配置
     *
     * @param moduleContext
     */
    public void jsmethod_readConfig(UZModuleContext moduleContext) {
        // Follows the same pattern as recognizeConfig: the helper runs first, and the reply is
        // sent only if it does not throw.
        if (mAboutRead != null) {
            try {
                mAboutRead.setParameters(moduleContext);
                sucCallback(moduleContext, "");
            } catch (Exception e) {
                e.printStackTrace();
                errCallback(moduleContext, e.getMessage());
            }
        } else {
            errCallback(moduleContext, "mAboutRead is null");
        }
    }

    /**
     * 读
     *
     * @param moduleContext
     */
    public void jsmethod_startRead(UZModuleContext moduleContext) {
        if (mAboutRead != null) {
            try {
                mAboutRead.startRead(moduleContext);
                sucCallback(moduleContext, "");
            } catch (Exception e) {
                e.printStackTrace();
                errCallback(moduleContext, e.getMessage());
            }
        } else {
            errCallback(moduleContext, "mAboutRead is null");
        }
    }

    /**
     * 合成
     *
     * @param moduleContext
     */
    public void jsmethod_startSynthesize(UZModuleContext moduleContext) {
        if(mAboutRead != null) {
            try {
                mAboutRead.startSynthesize(moduleContext);
            }catch (Exception e){
                e.printStackTrace();
                errCallback(moduleContext, e.getMessage());
            }
        }else{
            errCallback(moduleContext, "mAboutRead is null");
        }
    }

    /**
     * Pause, resume and stop each send a plain success reply once the helper call returns. They do
     * not report whether anything was actually being read.
     */
    public void jsmethod_pauseRead(UZModuleContext moduleContext) {
        if (mAboutRead != null) {
            try {
                mAboutRead.pauseRead();
                sucCallback(moduleContext, "");
            } catch (Exception e) {
                e.printStackTrace();
                errCallback(moduleContext, e.getMessage());
            }
        } else {
            errCallback(moduleContext, "mAboutRead is null");
        }
    }

    public void jsmethod_resumeRead(UZModuleContext moduleContext) {
        if (mAboutRead != null) {
            try {
                mAboutRead.resumeRead();
                sucCallback(moduleContext, "");
            } catch (Exception e) {
                e.printStackTrace();
                errCallback(moduleContext, e.getMessage());
            }
        } else {
            errCallback(moduleContext, "mAboutRead is null");
        }
    }

    public void jsmethod_stopRead(UZModuleContext moduleContext) {
        if (mAboutRead != null) {
            try {
                mAboutRead.stopRead();
                sucCallback(moduleContext, "");
            } catch (Exception e) {
                e.printStackTrace();
                errCallback(moduleContext, e.getMessage());
            }
        } else {
            errCallback(moduleContext, "mAboutRead is null");
        }
    }

    /**
     * Replies {reading:<bool>}, which mirrors the recognizer and wakeup listening queries.
     */
    public void jsmethod_isReading(UZModuleContext moduleContext) {
        if (mAboutRead != null) {
            try {
                boolean reading = mAboutRead.isReading();
                JSONObject resultObj = new JSONObject();
                resultObj.put("reading", reading);
                moduleContext.success(resultObj, true);
            } catch (Exception e) {
                e.printStackTrace();
                errCallback(moduleContext, e.getMessage());
            }
        } else {
            errCallback(moduleContext, "mAboutRead is null");
        }
    }

    /**
     * 语音唤醒
     *
     * @param moduleContext
     */
    public void jsmethod_wakeupConfig(UZModuleContext moduleContext) {
        if (mAboutWakeup != null) {
            try {
                mAboutWakeup.wakeupConfig(moduleContext);
                JSONObject result=new JSONObject();
                result.put("status",true);
                moduleContext.success(result,false);
            } catch (Exception e) {
                e.printStackTrace();
                errCallback(moduleContext, e.getMessage());
            }
        } else {
            errCallback(moduleContext, "mAboutWakeup is null");
        }
    }

    /**
     * The helper's integer result is sent as the msg text, so a return of 0 reaches the script as
     * msg "0" with status true. The numeric result is not interpreted here.
     */
    public void jsmethod_wakeupStart(UZModuleContext moduleContext) {
        if (mAboutWakeup != null) {
            try {
                int ret = mAboutWakeup.startWakeup();
                sucCallback(moduleContext, ret + "");
            } catch (Exception e) {
                e.printStackTrace();
                errCallback(moduleContext, e.getMessage());
            }
        } else {
            errCallback(moduleContext, "mAboutWakeup is null");
        }
    }

    public void jsmethod_wakeupStop(UZModuleContext moduleContext) {
        if (mAboutWakeup != null) {
            try {
                mAboutWakeup.stopWakeup();
                sucCallback(moduleContext, "");
            } catch (Exception e) {
                e.printStackTrace();
                errCallback(moduleContext, e.getMessage());
            }
        } else {
            errCallback(moduleContext, "mAboutWakeup is null");
        }
    }

    public void jsmethod_wakeupCancel(UZModuleContext moduleContext) {
        if (mAboutWakeup != null) {
            try {
                mAboutWakeup.cancelWakeup();
                sucCallback(moduleContext, "");
            } catch (Exception e) {
                e.printStackTrace();
                errCallback(moduleContext, e.getMessage());
            }
        } else {
            errCallback(moduleContext, "mAboutWakeup is null");
        }
    }

    /**
     * Replies {listening:<bool>} from the wakeup helper, in the same shape as the recognizer
     * query.
     */
    public void jsmethod_wakeupIsListening(UZModuleContext moduleContext) {
        if (mAboutWakeup != null) {
            try {
                boolean listening = mAboutWakeup.listening();
                JSONObject resultObj = new JSONObject();
                resultObj.put("listening", listening);
                moduleContext.success(resultObj, true);
            } catch (Exception e) {
                e.printStackTrace();
                errCallback(moduleContext, e.getMessage());
            }
        } else {
            errCallback(moduleContext, "mAboutWakeup is null");
        }
    }

    // 语音音量反馈
    RecognizerDialogView mRecognizerDialogView = null;
    /**
     * Last id handed out, in milliseconds. Ids only grow within one module instance.
     */
    private long lastHudId = 0;

    /**
     * Only target "recognizer" builds a view and replies. Target "wakeup" or any other value
     * creates nothing and sends no reply, although it still advances lastHudId.
     */
    public void jsmethod_addHUD(UZModuleContext moduleContext) {
        // The id is the current time in milliseconds as a decimal string, moved on past the last
        // id given, so two HUDs added within the same millisecond still get different ids.
        lastHudId = Math.max(System.currentTimeMillis(), lastHudId + 1);
        String id = "" + lastHudId;
        String target = moduleContext.optString("target", "recognizer");
        String orientation = moduleContext.optString("orientation", "right_left");
        if (target.equals("recognizer")) {
            mRecognizerDialogView = new RecognizerDialogView(context(), null);
            dialogViews.put(id, mRecognizerDialogView);
            JSONArray alphaArr = moduleContext.optJSONArray("alphas");
            mRecognizerDialogView.setAlphas(alphaArr);
            JSONArray gradientColors = moduleContext.optJSONArray("gradientColors");
            mRecognizerDialogView.setGradientColors(gradientColors);
            // Only the exact value "left_right" gives LEFT_RIGHT. The default "right_left" and any
            // other value give RIGHT_LEFT.
            if (orientation.equals("left_right")) {
                mRecognizerDialogView.setmOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
            } else {
                mRecognizerDialogView.setmOrientation(GradientDrawable.Orientation.RIGHT_LEFT);
            }
            // A missing bg defaults to "rgba(0,0,0,0)", a fully transparent background.
            int bgColor = UZCoreUtil.parseColor(moduleContext.optString("bg", "rgba(0,0,0,0)"));
            mRecognizerDialogView.setBackgroundColor(bgColor);
            // The view is registered in dialogViews before placement, so recognizeStop can reach
            // it even if placement fails. Placement is handed to Utill together with the call's
            // parameters.
            new Utill(this).insertView(mRecognizerDialogView, moduleContext);
            JSONObject jsonObj = new JSONObject();
            // If putting the id fails, the exception is only printed and the reply is still sent,
            // then without an id.
            try {
                jsonObj.put("id", id);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            moduleContext.success(jsonObj, false);
        } else if (target.equals("wakeup")) {
        }

    }

    /**
     * Returns the live map, so any change a caller makes is seen by recognizeStop and the HUD
     * commands.
     */
    public Map<String, RecognizerDialogView> getDialogViews() {
        return dialogViews;
    }

    /**
     * Sends no reply. An empty or unknown id is ignored, and the hidden view keeps its id and can
     * be shown again.
     */
    public void jsmethod_hideHUD(UZModuleContext moduleContext) {
        String id = moduleContext.optString("id", "");
        if (!TextUtils.isEmpty(id) && dialogViews.get(id) != null) {
            dialogViews.get(id).setVisibility(View.GONE);
        }
    }

    /**
     * Sends no reply, and like hideHUD it ignores an empty or unknown id.
     */
    public void jsmethod_showHUD(UZModuleContext moduleContext) {
        String id = moduleContext.optString("id", "");
        if (!TextUtils.isEmpty(id) && dialogViews.get(id) != null) {
            dialogViews.get(id).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sends no reply. After closing, the id is gone for good, so showHUD and hideHUD ignore it.
     * mRecognizerDialogView may still point to the closed view if it was the newest one.
     */
    public void jsmethod_closeHUD(UZModuleContext moduleContext) {
        String id = moduleContext.optString("id", "");
        if (!TextUtils.isEmpty(id) && dialogViews.get(id) != null) {
            // The view is removed from the window and from dialogViews.
            removeViewFromCurWindow(dialogViews.remove(id));
        }
    }

    /**
     * A switch on a String throws NullPointerException when name is null. A name that matches no
     * case changes nothing.
     */
    private void mAddCallback(String name, UZModuleContext moduleContext) {
        switch (name) {
            //========================audio ai event start==============================================
            case "recognizeResult":
                mModuleContext_recognizeResult = moduleContext;
                break;
            case "volume":
                mModuleContext_volume = moduleContext;
                break;
            case "beginOfSpeech":
                mModuleContext_beginOfSpeech = moduleContext;
                break;
            case "onError":
                mModuleContext_onError = moduleContext;
                break;
            case "onEndOfSpeech":
                mModuleContext_onEndOfSpeech = moduleContext;
                break;
            case "recognizeCancel":
                mModuleContext_recognizeCancel = moduleContext;
                break;
            case "readBegin":
                mModuleContext_readBegin = moduleContext;
                break;
            case "readBufferProgress":
                mModuleContext_readBufferProgress = moduleContext;
                break;
            case "readCancel":
                mModuleContext_readCancel = moduleContext;
                break;
            case "readComplete":
                mModuleContext_readComplete = moduleContext;
                break;
            case "readPause":
                mModuleContext_readPause = moduleContext;
                break;
            case "readResumed":
                mModuleContext_readResumed = moduleContext;
                break;
            case "readProgress":
                mModuleContext_readProgress = moduleContext;
                break;
            //========================audio ai event end==============================================
            //========================A-wake event start========================
            case "onWakeupError":
                mModuleContext_onWakeupError = moduleContext;
                break;
            case "wakeupResult":
                mModuleContext_wakeupResult = moduleContext;
                break;
            case "wakeupVolume":
                mModuleContext_wakeupVolume = moduleContext;
                break;
            case "beginOfWakeupSpeech":
                mModuleContext_beginOfWakeupSpeech = moduleContext;
                break;
            case "onEndOfWakeupSpeech":
                mModuleContext_onEndOfWakeupSpeech = moduleContext;
                break;
            //========================A-wake event end========================
        }
    }

    /**
     * Handles the same event names as mAddCallback. Setting a field to null is enough to stop
     * later replies for that event, since each field holds at most one context.
     */
    private void mRemoveCallback(String name) {
        switch (name) {
            case "recognizeResult":
                mModuleContext_recognizeResult = null;
                break;
            case "volume":
                mModuleContext_volume = null;
                break;
            case "beginOfSpeech":
                mModuleContext_beginOfSpeech = null;
                break;
            case "onError":
                mModuleContext_onError = null;
                break;
            case "onEndOfSpeech":
                mModuleContext_onEndOfSpeech = null;
                break;
            case "recognizeCancel":
                mModuleContext_recognizeCancel = null;
                break;
            case "readBegin":
                mModuleContext_readBegin = null;
                break;
            case "readBufferProgress":
                mModuleContext_readBufferProgress = null;
                break;
            case "readCancel":
                mModuleContext_readCancel = null;
                break;
            case "readComplete":
                mModuleContext_readComplete = null;
                break;
            case "readPause":
                mModuleContext_readPause = null;
                break;
            case "readResumed":
                mModuleContext_readResumed = null;
                break;
            case "readProgress":
                mModuleContext_readProgress = null;
                break;
            case "onWakeupError":
                mModuleContext_onWakeupError = null;
                break;
            case "wakeupResult":
                mModuleContext_wakeupResult = null;
                break;
            case "wakeupVolume":
                mModuleContext_wakeupVolume = null;
                break;
            case "beginOfWakeupSpeech":
                mModuleContext_beginOfWakeupSpeech = null;
                break;
            case "onEndOfWakeupSpeech":
                mModuleContext_onEndOfWakeupSpeech = null;
                break;
        }
    }

    /**
     * Builds {status:true, msg}. A null context is skipped, and a failure while building or
     * sending is only printed.
     */
    private void sucCallback(UZModuleContext moduleContext, String msg) {
        if (moduleContext != null) {
            try {
                JSONObject sucObj = new JSONObject();
                sucObj.put("status", true);
                sucObj.put("msg", msg);
                moduleContext.success(sucObj, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Failures go through success() as well, with status false, so the script must check status
     * rather than rely on a separate error channel.
     */
    private void errCallback(UZModuleContext moduleContext, String msg) {
        if (moduleContext != null) {
            try {
                JSONObject errObj = new JSONObject();
                errObj.put("status", false);
                errObj.put("msg", msg);
                moduleContext.success(errObj, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends a reply whose body is null to a non-null context. It carries no status or msg.
     */
    public void donothingCallback(UZModuleContext moduleContext) {
        if (moduleContext != null) {
            moduleContext.success(null, false);
        }
    }

    /**
     * Nests the details as {error:{code, type, msg}} with no top-level status key, a different
     * shape from errCallback. For example, code 5, type 1 and msg "x" give {error:{code:5, type:1,
     * msg:"x"}}.
     */
    public void onErrorCallback(UZModuleContext moduleContext, int code, int type, String msg) {
        if (moduleContext != null) {
            try {
                JSONObject sucObj = new JSONObject();
                JSONObject errorObj = new JSONObject();
                errorObj.put("code", code);
                errorObj.put("type", type);
                errorObj.put("msg", msg);
                sucObj.put("error", errorObj);
                moduleContext.success(sucObj, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
