/*
 * Runs TAIMathCorrection against the service started by CloudStub with a drawn PNG that has two
 * written lines. Each test waits for the callback through correct. The tests check the items and
 * rectangles returned, signing under a non-English default locale, and the shared executor. They
 * also cover refusal of a param without appId, the server error for a wrong key, and a request
 * signed outside the library.
 */
package com.tencent.taisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;

import com.tencent.taisdkinner.HmacSigner;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.apache.commons.codec.binary.Hex;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric provides the Android application context that CloudStub puts into each param.
 */
@RunWith(RobolectricTestRunner.class)
public class TAIMathCorrectionTest {

    /** Waits for the callback and gives what it got: a TAIMathCorrectionRet or a TAIError. */
    private static Object correct(TAIMathCorrectionParam param) throws Exception {
        // Completed by whichever callback fires first; any later completion is ignored.
        CompletableFuture<Object> result = new CompletableFuture<>();
        new TAIMathCorrection().mathCorrection(param, new TAIMathCorrectionCallback() {
            @Override
            public void onSuccess(TAIMathCorrectionRet ret) {
                result.complete(ret);
            }

            @Override
            public void onError(TAIError error) {
                result.complete(error);
            }
        });
        // Waits at most 20 seconds, after which get throws a TimeoutException and the test fails.
        return result.get(20, TimeUnit.SECONDS);
    }

    private static TAIMathCorrectionParam homework() throws Exception {
        BufferedImage image = new BufferedImage(200, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 200, 120);
        g.setColor(Color.BLACK);
        g.fillRect(10, 10, 50, 10);   // line 1: two marks
        g.fillRect(80, 12, 20, 6);
        g.fillRect(30, 60, 110, 15);  // line 2
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        TAIMathCorrectionParam param = CloudStub.signedIn(new TAIMathCorrectionParam());
        param.sessionId = "math-session";
        param.imageData = png.toByteArray();
        return param;
    }

    @Test
    public void correctsEachWrittenLine() throws Exception {
        Object result = correct(homework());
        TAIMathCorrectionRet ret = (TAIMathCorrectionRet) result;
        assertEquals("math-session", ret.sessionId);
        assertEquals(2, ret.items.size());
        assertEquals(new Rect(10, 10, 100, 20), ret.items.get(0).rect);
        assertEquals(new Rect(30, 60, 140, 75), ret.items.get(1).rect);
        assertFalse(ret.items.get(0).result);
    }

    @Test
    public void signsWithAsciiDigitsInAnyLocale() throws Exception {
        Locale locale = Locale.getDefault();
        // Switches the default locale for this test only; finally restores it so later tests are
        // not affected, and the correction must still succeed.
        Locale.setDefault(Locale.forLanguageTag("ar-EG"));
        try {
            Object result = correct(homework());
            assertTrue(String.valueOf(result), result instanceof TAIMathCorrectionRet);
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void requestsShareOnePool() {
        // Two calls give the same executor instance, so requests share one pool.
        assertSame(TAIManager.getInstance().executorService(), TAIManager.getInstance().executorService());
    }

    @Test
    public void paramWithoutAppIdIsRefused() throws Exception {
        TAIMathCorrectionParam param = homework();
        param.appId = null;
        TAIError error = (TAIError) correct(param);
        assertEquals(TAIErrCode.PARAM, error.code);
    }

    @Test
    public void wrongSecretKeyGivesServerError() throws Exception {
        TAIMathCorrectionParam param = homework();
        // The secretId stays valid, so the request reaches the service and fails its check there,
        // giving a SERVER error that carries the service's message and a non-empty request id.
        param.secretKey = "wrong";
        TAIError error = (TAIError) correct(param);
        assertEquals(TAIErrCode.SERVER, error.code);
        assertEquals("The provided credentials could not be validated.", error.desc);
        assertNotNull(error.requestId);
        assertFalse(error.requestId.isEmpty());
    }

    @Test
    public void externalSignatureIsAccepted() throws Exception {
        TAIMathCorrectionParam param = homework();
        // The same timestamp feeds the string to sign, the date in the key and the param; if they
        // differed, the signature would not match.
        long timestamp = System.currentTimeMillis() / 1000;
        String stringToSign = new TAIMathCorrection().getStringToSign(timestamp);
        // TC3-HMAC-SHA256 key chain: the UTC day of the timestamp, then the service name, then
        // "tc3_request", each keyed by the previous HMAC.
        SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd");
        date.setTimeZone(TimeZone.getTimeZone("UTC"));
        byte[] key = HmacSigner.hmacSha256(("TC3" + CloudStub.SECRET_KEY).getBytes(StandardCharsets.UTF_8),
                date.format(new Date(timestamp * 1000)));
        key = HmacSigner.hmacSha256(key, "hcm");
        key = HmacSigner.hmacSha256(key, "tc3_request");
        param.signature = Hex.encodeHexString(HmacSigner.hmacSha256(key, stringToSign));
        param.timestamp = timestamp;
        // With no secret key the library can only send the signature supplied here.
        param.secretKey = null;
        Object result = correct(param);
        assertTrue(String.valueOf(result), result instanceof TAIMathCorrectionRet);
        assertEquals(2, ((TAIMathCorrectionRet) result).items.size());
    }
}
