/*
 * WebView subclass that serves as a JavaScript bridge. Each constructor installs its own page,
 * chrome and download clients, enables JavaScript and DOM storage, and registers named bridge
 * handlers. Most handlers parse the JSON payload into a string map and pass it, together with the
 * handler name and the JavaScript callback, to a JeWebViewController. That controller must
 * therefore be set with setJeWebViewController before the page calls the bridge. The controller
 * also receives progress and title updates through the two update methods, and destroy tears the
 * view down before releasing it.
 */
package com.renlelia.qixin.browser;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.github.lzyzsd.jsbridge.BridgeHandler;
import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.github.lzyzsd.jsbridge.CallBackFunction;
import com.github.lzyzsd.jsbridge.DefaultHandler;

import java.util.Map;

public class JeWebView extends BridgeWebView {


    private static final String TAG = JeWebView.class.getSimpleName();

    public int mAction;

    private JeWebViewClient webViewClient;
    private JeWebChromeClient webChromeClient;
    private JeDownloadListener downloadListener;


    private Context mContext;

    /**
     * When true, update(String, String) does not forward page titles, so the controller's title is
     * left as set elsewhere.
     */
    private boolean issCustomTitle;

    /**
     * Null until setJeWebViewController is called. The forwarding handlers and both update methods
     * dereference it.
     */
    private JeWebViewController webviewController = null;

    /**
     * All three constructors do the same work. The three clients must be created before
     * initWebView installs them, and the handlers are registered last.
     */
    public JeWebView(Context context) {
        super(context);
        mContext = context;
        webViewClient = new JeWebViewClient(this);
        webChromeClient = new JeWebChromeClient(this);
        downloadListener = new JeDownloadListener(mContext);
        initWebView();
        initWebSettings();
        initHandler();
    }

    /**
     * Constructor used for layout inflation; setup is identical to the single-argument
     * constructor.
     */
    public JeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        webViewClient = new JeWebViewClient(this);
        webChromeClient = new JeWebChromeClient(this);
        downloadListener = new JeDownloadListener(mContext);
        initWebView();
        initWebSettings();
        initHandler();
    }

    /**
     * Same setup again, with a default style attribute passed to the platform.
     */
    public JeWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        webViewClient = new JeWebViewClient(this);
        webChromeClient = new JeWebChromeClient(this);
        downloadListener = new JeDownloadListener(mContext);
        initWebView();
        initWebSettings();
        initHandler();
    }

    /**
     * DefaultHandler answers JavaScript calls that name no handler. Each named handler below
     * receives the raw JSON string and a callback for the reply.
     */
    private void initHandler() {
        setDefaultHandler(new DefaultHandler());

        this.registerHandler(JsFunction.MAKE_CALL, new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                // The payload must be a JSON object whose values read as strings. For example,
                // {"callNumber":"123"} gives a map whose callNumber entry is 123; that entry is
                // logged and the whole map is forwarded.
                Map<String, String> map = JSON.parseObject(data, new TypeReference<Map<String, String>>() {
                });
                Log.i(TAG, "makeCallToNumber:" + data);

                String number = map.get("callNumber");
                Log.i(TAG, "makeCallToNumber:" + number);
                // The handler name is passed along so that a single controller method can route
                // every kind of request.
                getJeWebViewController().onHandleMessage(map, JsFunction.MAKE_CALL, function);
            }

        });
        this.registerHandler(JsFunction.SEND_SMS, new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                Map<String, String> map = JSON.parseObject(data, new TypeReference<Map<String, String>>() {
                });
                Log.i(TAG, "sendSmsToNumber:" + data);

                // SMS requests read the same callNumber key as calls. The full map is forwarded,
                // so the controller can read any other keys in it.
                String number = map.get("callNumber");
                Log.i(TAG, "sendSmsToNumber:" + number);
                getJeWebViewController().onHandleMessage(map, JsFunction.SEND_SMS, function);
            }
        });

        this.registerHandler(JsFunction.OPEN_CAMERA, new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                Log.i(TAG, "openCamera:" + data);
                // The payload is logged before parsing, so it still appears in the log if the JSON
                // is rejected.
                Map<String, String> map = JSON.parseObject(data, new TypeReference<Map<String, String>>() {
                });
                getJeWebViewController().onHandleMessage(map, JsFunction.OPEN_CAMERA, function);

            }
        });

        this.registerHandler(JsFunction.OPEN_ALBUM, new BridgeHandler() {


            @Override
            public void handler(String data, CallBackFunction function) {
                Map<String, String> map = JSON.parseObject(data, new TypeReference<Map<String, String>>() {
                });
                getJeWebViewController().onHandleMessage(map, JsFunction.OPEN_ALBUM, function);

            }
        });

        this.registerHandler(JsFunction.OPEN_VIDEO, new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                Log.i(TAG, "openVideo:" + data);
                Map<String, String> map = JSON.parseObject(data, new TypeReference<Map<String, String>>() {
                });
                getJeWebViewController().onHandleMessage(map, JsFunction.OPEN_VIDEO, function);

            }
        });

        this.registerHandler(JsFunction.EXIT_WEBAPP, new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                Log.i(TAG, "exitWebApp:" + data);
                Map<String, String> map = JSON.parseObject(data, new TypeReference<Map<String, String>>() {
                });
                getJeWebViewController().onHandleMessage(map, JsFunction.EXIT_WEBAPP, function);
            }
        });

        this.registerHandler(JsFunction.SHOW_BAR, new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                Log.i(TAG, "showBar:" + data);
                Map<String, String> m = JSON.parseObject(data, new TypeReference<Map<String, String>>() {
                });
                getJeWebViewController().onHandleMessage(m, JsFunction.SHOW_BAR, function);
            }
        });

        this.registerHandler(JsFunction.SET_BAR_COLOR, new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                Log.i(TAG, "setBarColor:" + data);
                Map<String, String> m = JSON.parseObject(data, new TypeReference<Map<String, String>>() {
                });
                getJeWebViewController().onHandleMessage(m, JsFunction.SET_BAR_COLOR, function);
            }
        });

        this.registerHandler(JsFunction.SET_WEB_TITLE, new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                Log.i(TAG, "setWebTitle:" + data);
                Map<String, String> m = JSON.parseObject(data, new TypeReference<Map<String, String>>() {
                });
                getJeWebViewController().onHandleMessage(m, JsFunction.SET_WEB_TITLE, function);
            }
        });


        this.registerHandler(JsFunction.MAIN_BAR_RE, new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {


            }
        });

        // This handler only logs the payload; nothing is passed to the controller and the callback
        // gets no reply.
        this.registerHandler(JsFunction.MAIN_BAR, new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                Log.i(TAG, "mainbar:" + data);
            }
        });

        this.registerHandler(JsFunction.OPEN_CONTACT, new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                Log.i(TAG, "openContact:" + data);
                Map<String, String> m = JSON.parseObject(data, new TypeReference<Map<String, String>>() {
                });
                getJeWebViewController().onHandleMessage(m, JsFunction.OPEN_CONTACT, function);
            }
        });

        this.registerHandler(JsFunction.OPEN_CONTACT_ITEM, new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                Log.i(TAG, "openContactItem:" + data);
                Map<String, String> m = JSON.parseObject(data, new TypeReference<Map<String, String>>() {
                });
                getJeWebViewController().onHandleMessage(m, JsFunction.OPEN_CONTACT_ITEM, function);
            }
        });

        this.registerHandler(JsFunction.OPEN_DATE, new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                Log.i(TAG, "openDate:" + data);
                Map<String, String> m = JSON.parseObject(data, new TypeReference<Map<String, String>>() {
                });
                getJeWebViewController().onHandleMessage(m, JsFunction.OPEN_DATE, function);

            }
        });

        this.registerHandler(JsFunction.OPEN_URL, new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                Log.i(TAG, "openUrl:" + data);
                Map<String, String> m = JSON.parseObject(data, new TypeReference<Map<String, String>>() {
                });
                getJeWebViewController().onHandleMessage(m, JsFunction.OPEN_URL, function);

            }
        });

        this.registerHandler(JsFunction.OPEN_MAIL, new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                Log.i(TAG, "openMail:" + data);
                Map<String, String> m = JSON.parseObject(data, new TypeReference<Map<String, String>>() {
                });
                getJeWebViewController().onHandleMessage(m, JsFunction.OPEN_MAIL, function);
            }
        });

        // setGps and getLocation forward without logging. The map is all that is passed, so the
        // controller alone interprets its keys.
        this.registerHandler(JsFunction.SET_GPS, new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                Map<String, String> m = JSON.parseObject(data, new TypeReference<Map<String, String>>() {
                });
                getJeWebViewController().onHandleMessage(m, JsFunction.SET_GPS, function);
            }
        });

        this.registerHandler(JsFunction.GET_LOCATION, new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                Map<String, String> m = JSON.parseObject(data, new TypeReference<Map<String, String>>() {
                });
                getJeWebViewController().onHandleMessage(m, JsFunction.GET_LOCATION, function);
            }
        });

    }

    public JeWebViewController getJeWebViewController() {
        return webviewController;
    }

    /**
     * Replaces the controller used by every forwarding handler and by both update methods; calls
     * made after this go to the new controller.
     */
    public void setJeWebViewController(JeWebViewController browserController) {
        webviewController = browserController;
    }

    /**
     * Controls whether update(String, String) forwards page titles; the flag is false until set.
     */
    public void setCustomTitleFlag(boolean flag) {
        issCustomTitle = flag;
    }

    public void setAction(int action) {
        mAction = action;
    }

    /**
     * Must run after the three client fields are assigned, or null clients would be installed.
     */
    private synchronized void initWebView() {
        setWebViewClient(webViewClient);
        setWebChromeClient(webChromeClient);
        setDownloadListener(downloadListener);
    }

    /**
     * JavaScript must be on for the bridge to work. Wide viewport plus overview mode lays pages
     * out at their declared width and zooms out to fit the screen.
     */
    private synchronized void initWebSettings() {
        getSettings().setJavaScriptEnabled(true);
        getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        getSettings().setDomStorageEnabled(true);
        getSettings().setUseWideViewPort(true);
        getSettings().setLoadWithOverviewMode(true);
    }

    /**
     * Passes the load progress value straight to the controller.
     */
    public synchronized void update(int progress) {
        webviewController.updateProgress(progress);
    }

    /**
     * The url argument is ignored. Only the title is forwarded, and only while the custom title
     * flag is false.
     */
    public synchronized void update(String title, String url) {
        if (!issCustomTitle) {
            webviewController.updateTitle(title);
        }
    }


    /**
     * Stops loading and pauses first so no further page work runs, then clears history and hides
     * and empties the view. The platform destroy comes last because the view must not be used
     * after it.
     */
    @Override
    public synchronized void destroy() {
        stopLoading();
        onPause();
        clearHistory();
        setVisibility(View.GONE);
        removeAllViews();
        destroyDrawingCache();
        super.destroy();
    }
}
