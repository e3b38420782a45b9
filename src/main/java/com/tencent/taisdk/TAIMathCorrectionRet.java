/*
 * Result passed to onSuccess: the session id and the list of recognized items.
 */
package com.tencent.taisdk;

import java.util.List;

public class TAIMathCorrectionRet {

    public String sessionId;    //会话ID
    public List<TAIMathCorrectionItem> items;

}
