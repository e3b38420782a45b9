/*
 * One audio chunk, with a sequence number that starts at 1 and an end flag that starts false.
 */
package com.tencent.taisdk;

public class TAIOralEvaluationData {

    public byte[] audio;
    public long length;
    public int seqId = 1;
    public boolean bEnd = false;

}
