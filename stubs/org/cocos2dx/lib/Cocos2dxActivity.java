/*
 * Stand-in for the Cocos2d-x engine's activity, which is not rebuilt here: a plain Activity,
 * with none of the engine's GL view, so that the game's activity can start.
 */
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxActivity extends Activity {
}
