/*
 * Turns audio-becoming-noisy, headset-plug and media-button broadcasts into action-tagged intents
 * sent to MusicPlayerService through startService.
 */
package com.pribenix.iriveron.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

public class RemoteControlReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Headset-plug broadcasts arrive for both plugging in and unplugging, and no state extra
		// is checked, so either one sends Pause.
		if(intent.getAction().equals(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY) || 
				(intent.getAction().equals(android.content.Intent.ACTION_HEADSET_PLUG)) ){
			Intent intent_service = new Intent(context,MusicPlayerService.class);
			intent_service.setAction("Pause");
			context.startService(intent_service);
		}
		
		else if (intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON))
		{
			KeyEvent event = ((KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT));
			// Only key-down events act, so a press and its matching release trigger one action.
			if(event.getAction() == KeyEvent.ACTION_DOWN) {
				Intent intent_service = new Intent(context,MusicPlayerService.class);
				switch(event.getKeyCode()) {
					// Play, pause, stop and the headset hook all send the same Pause action.
					case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
					case KeyEvent.KEYCODE_MEDIA_PAUSE:
					case KeyEvent.KEYCODE_HEADSETHOOK:
					case KeyEvent.KEYCODE_MEDIA_PLAY:
					case KeyEvent.KEYCODE_MEDIA_STOP:
						intent_service.setAction("Pause");
						break;						
					case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
						intent_service.setAction("PlayPrevious");
						break;
					case KeyEvent.KEYCODE_MEDIA_NEXT:
						intent_service.setAction("PlayNext");
						break;
					// Other keys return before startService, so nothing is sent for them.
					default:
						return;
				}
				context.startService(intent_service);
			}
		}
	}
}
