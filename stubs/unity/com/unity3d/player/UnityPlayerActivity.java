// Stand-in for Unity's UnityPlayerActivity: a plain Activity that the app's MainActivity extends;
// Unity's own view and engine are not here.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
