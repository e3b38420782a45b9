/*
 * Request settings for math correction, extending the shared credentials. The image can come as
 * raw bytes in imageData or as a url. The flags and pdfPageIndex have defaults, so only the image
 * and credentials need setting.
 */
package com.tencent.taisdk;

import java.util.Arrays;

public class TAIMathCorrectionParam extends TAICommonParam {

    public String hcmAppId = "default";
    public String sessionId = ""; //会话ID
    /**
     * Transient, so Java serialization leaves it out, and so does Gson under its default settings.
     */
    public transient byte[] imageData; //图片二进制数据
    public String url = ""; //图片url
    public boolean supportHorizontalImage = false;
    public boolean rejectNonArithmeticImage = false;
    public boolean enableDispRelatedVertical = false;
    public boolean enableDispMidresult = false;
    public boolean enablePdfRecognize = true;
    public int pdfPageIndex = 0;

    public int laTex = 0;

    @Override
    public String toString() {
        // Arrays.toString writes out every byte of imageData, so this text grows with the image
        // size; a null array prints as null.
        return "TAIMathCorrectionParam{" +
                "hcmAppId='" + hcmAppId + '\'' +
                ", sessionId='" + sessionId + '\'' +
                ", imageData=" + Arrays.toString(imageData) +
                ", url='" + url + '\'' +
                ", supportHorizontalImage=" + supportHorizontalImage +
                ", rejectNonArithmeticImage=" + rejectNonArithmeticImage +
                ", enableDispRelatedVertical=" + enableDispRelatedVertical +
                ", enableDispMidresult=" + enableDispMidresult +
                ", enablePdfRecognize=" + enablePdfRecognize +
                ", pdfPageIndex=" + pdfPageIndex +
                ", laTex=" + laTex +
                '}';
    }
}
