/*
 * Bridges Unity scripts to the adPlay ad library. init stores the activity in the only shared
 * field and registers a listener that forwards each of the four ad events to Unity under the same
 * name. The other static methods pass their arguments straight through to adPlay and return its
 * answer where there is one.
 */
package ir.garnoRen.Unity;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import ir.garnoRen.plugin.adPlay;
import ir.garnoRen.plugin.adPlayListener;

public class UniyInterface {
	static Activity mActivity=null;
	
	public static void sendUnityMessage(String msg)
	{
		// Calls the method named msg, with an empty string argument, on the Unity GameObject named
		// adPlay. The Unity scene therefore needs that object with methods matching the event
		// names.
		UnityPlayer.UnitySendMessage("adPlay", msg,"" );
	}
	
	public static void init(Activity _mActivity,String _appId,String _devId){
		mActivity=_mActivity;
		
		adPlay.init(mActivity, _appId, _devId, new adPlayListener() {
			
			@Override
			public void onVideoComplete() {
				sendUnityMessage("onVideoComplete");
			}
			
			@Override
			public void onInstallationComplete() {
				sendUnityMessage("onInstallationComplete");
			}
			
			@Override
			public void onAdFail() {
				sendUnityMessage("onAdFail");
			}
			
			@Override
			public void onAdAvailable() {
				sendUnityMessage("onAdAvailable");
			}
		});
	}
	
	public static void setAutoDialogueDisplay(boolean state)
    {
		adPlay.setAutoDialogueDisplay(state);
    }
	
	public static void setAutoDownlaodContents(boolean state)
    {
		adPlay.setAutoDownlaodContents(state);
    }
	
	public static void showAdIfAvailable(boolean showDialogue)
    {
		adPlay.showAdIfAvailable(showDialogue);
    }
	
	public static void doAutoRequestAndShowJob()
    {
		adPlay.doAutoRequestAndShowJob();
    }
	
	public static void setTestMode(boolean state)
    {
		adPlay.setTestMode(state);
    }
	
	public static boolean checkAdAvailibility()
    {
		return adPlay.checkAdAvailibility();
    }
}
