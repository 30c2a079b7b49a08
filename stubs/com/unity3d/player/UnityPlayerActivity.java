// Stand-in for the Unity engine's UnityPlayerActivity: the activity that hosts the game.
// Unity is not rebuilt here; this is a plain Activity, nothing more.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
