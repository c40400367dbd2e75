/*
 * Stand-in for the Cocos2d-x engine's activity, which is not rebuilt here: a plain Activity,
 * with none of the engine's GL view, so that the game's activity can start. As the engine's
 * view does, it takes the Back and Menu key-downs, so that the game answers them itself.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.view.KeyEvent;

public class Cocos2dxActivity extends Activity {
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
