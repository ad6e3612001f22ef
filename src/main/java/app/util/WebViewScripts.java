package app.util;

import android.webkit.WebView;

import java.util.Locale;

/**
 * JavaScript를 실행할 수 있는 함수
 */
abstract public class WebViewScripts {

    /**
     * 작은따옴표 JavaScript 문자열 안에 넣을 값을 이스케이프
     *
     * @param value 원본 값
     * @return 이스케이프된 값 (null이면 null)
     */
    private static String escapeJs(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * JavaScript > callAjaxResult 실행
     *
     * @param webView : 안드로이드 webView
     * @param hash    : 결과값 해쉬
     */
    public static void callAjaxResult(WebView webView, String hash) {
        if (webView == null) {
            return;
        }
        String script = String.format("javascript:ajaxResult('%s');", escapeJs(hash));
        webView.loadUrl(script);
    }

    /**
     * JavaScript > startStreaming 실행
     *
     * @param webView : 안드로이드 webView
     */
    public static void callStartStreaming(WebView webView) {
        if (webView == null) {
            return;
        }
        String script = String.format("javascript:startStreaming();");
        webView.loadUrl(script);
    }


    /**
     * JavaScript > callDownFail 실행
     *
     * @param webView : 안드로이드 webView
     */
    public static void callDownFail(WebView webView) {
        if (webView == null) {
            return;
        }

        String script = String.format("javascript:downFail();");
        webView.loadUrl(script);
    }

    /**
     * JavaScript > callDownSuccess 실행
     *
     * @param webView : 안드로이드 webView
     */
    public static void callDownSuccess(WebView webView) {
        if (webView == null) {
            return;
        }

        String script = String.format("javascript:downSuccess();");
        webView.loadUrl(script);

    }

    /**
     * JavaScript > marketVersionResult 실행
     *
     * @param webView : 안드로이드 webView
     * @param version 버전
     */
    public static void callMarketVersionResult(WebView webView, String version) {
        if (webView == null) {
            return;
        }

        String script = String.format("javascript:marketVersionResult('%s');", escapeJs(version));
        webView.loadUrl(script);

    }

    /**
     * JavaScript > callGps 실행
     *
     * @param webView   : 안드로이드 webView
     * @param latitude  위도값
     * @param longitude 경도값
     */
    public static void callGps(WebView webView, double latitude, double longitude) {
        if (webView == null) {
            return;
        }

        String script = String.format(Locale.US, "javascript:getGps(%f, %f);", latitude, longitude);
        webView.loadUrl(script);
    }

    /**
     * JavaScript > show 실행
     *
     * @param webView : 안드로이드 webView
     * @param view    view 명
     * @param time    시간
     */
    public static void callShow(WebView webView, String view, long time) {
        if (webView == null) {
            return;
        }
        String script = String.format("javascript:show('%s', %d);", escapeJs(view), time);
        webView.loadUrl(script);
    }
}
