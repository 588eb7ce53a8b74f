/*
 * The game activity that the download screen opens; everything it does comes from
 * Cocos2dxActivity.
 */
package com.pelvidor.release;

import org.cocos2dx.lib.Cocos2dxActivity;

public class pelvidor extends Cocos2dxActivity {
}
