/*
 * One entry in TAIMathCorrectionRet.items; rect starts as an empty box at the origin, so it is not
 * null before it is filled.
 */
package com.tencent.taisdk;

import android.graphics.Rect;

public class TAIMathCorrectionItem {

    public boolean result = false;
    public float itemConf;
    public Rect rect = new Rect(0, 0, 0, 0); //left, top, right, bottom
    public String formula;
    public String answer;
    public String expressionType;

}
