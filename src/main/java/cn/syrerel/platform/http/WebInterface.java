/*
 * Runs DataHandler requests on a shared fixed thread pool and reports the results through a
 * DataListener. executeHttpRequest wraps the address, handler and listener in a WorkThread and
 * queues it. The worker builds a GET or POST from the handler and executes it with 30-second
 * timeouts, then feeds the body into handler.handlerMessage before calling receiveData. Timeouts
 * and other failures are reported from inside the request step. Every listener callback runs on a
 * pool thread, not on the caller's thread.
 */
package cn.syrerel.platform.http;

import android.text.TextUtils;

import cn.syrerel.platform.util.LogUtil;

import java.net.SocketTimeoutException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public class WebInterface {

    private static final String TAG = "WorkThread";
    /**
     * Value in milliseconds, applied both to connecting and to waiting for data, so a request can
     * wait up to 30 s at each stage.
     */
    private static final int TIME_OUT = 30000;
    /**
     * Example: a 4-core device gets a pool of 8 threads, and further requests queue until one of
     * them finishes.
     */
    private static final int DEFAULT_WORKTHREAD_COUNT = Runtime.getRuntime().availableProcessors() * 2;
    private static WebInterface instance = null;
    private ExecutorService workPool;

    private WebInterface() {
        workPool = Executors.newFixedThreadPool(DEFAULT_WORKTHREAD_COUNT);
    }
    
    /**
     * Creates the instance on the first call; later calls return the same instance and its pool.
     */
    public static WebInterface getInstance() {
        if (instance == null) {
            instance = new WebInterface();
        }
        return instance;
    }

    /**
     * Returns at once; the outcome arrives only through the listener.
     */
    public void executeHttpRequest(String address, DataHandler handler, DataListener listener) {    	
        WorkThread thread = new WorkThread(address, handler, listener);
    	workPool.execute(thread);
    }

    private class WorkThread implements Runnable {        
    	
    	private DataHandler dataHandler;
    	private DataListener listener;
        private String url;

        public WorkThread(String url, DataHandler handler, DataListener listener) {
            this.url = url;
            this.listener = listener;
            dataHandler = handler;
        }

        private byte[] executeHttpMethod() {
            HttpClient httpclient = null;        
            byte[] result = null;
            try {
                BasicHttpParams httpParams = new BasicHttpParams();                 
                HttpConnectionParams.setConnectionTimeout(httpParams, TIME_OUT);
                HttpConnectionParams.setSoTimeout(httpParams, TIME_OUT);
                httpclient = new DefaultHttpClient(httpParams);
                
                HttpUriRequest request = null;                        
                // The method match is exact and case-sensitive. Any other value leaves request
                // null, so execute fails into the generic catch and the listener gets errorNotify.
                String method = dataHandler.getMethod();
                if ("GET".equals(method)) {
                    String query = dataHandler.getQueryString();
                    if (!TextUtils.isEmpty(query)) {
                        // Rewrites the url field itself; each WorkThread is queued once, so the
                        // suffix is added only once.
                        url = String.format("%s?%s", url, query); 
                    }
                    LogUtil.log(TAG, url);
                    request = new HttpGet(url);  
                } else if ("POST".equals(method)) {
                    HttpPost post = new HttpPost(url);
                    // A POST_PARAM_STRING handler sends the query string as the raw body, while a
                    // POST_PARAM_LIST handler sends form pairs.
                    if(dataHandler.getPostParamType() == DataHandler.POST_PARAM_STRING) {
                        String query = dataHandler.getQueryString();
                        if (!TextUtils.isEmpty(query)) {
                            StringEntity entity = new StringEntity(query, "UTF-8");
                            post.setEntity(entity);
                        }
                    } else {
                        List<NameValuePair> queryList = dataHandler.getQueryList();
                        // Both checks are needed because getQueryList returns null when no
                        // parameters were set and an empty list when every pair was filtered out.
                        // In either case the POST goes out with no body.
                        if (queryList != null && !queryList.isEmpty()) {                            
                            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(queryList, "UTF-8");
                            post.setEntity(entity);
                        }
                    }
                    LogUtil.log(TAG, url); 
                    request = post;
                }                    
                HttpResponse response = httpclient.execute(request);
                // The status code is not inspected, so any body that comes back, whatever the
                // status, is handed on for parsing.
                result = EntityUtils.toByteArray(response.getEntity());
            } catch (ConnectTimeoutException e) {
                if (listener != null) {
                    listener.timeoutNotify(dataHandler);
                }
                LogUtil.log(e);
            } catch (SocketTimeoutException e) {
                if (listener != null) {
                    listener.timeoutNotify(dataHandler);
                }
                LogUtil.log(e);
            } catch (Exception e) {
                if (listener != null) {
                    listener.errorNotify(dataHandler);
                }
                LogUtil.log(e);
            } finally {                
                try {
                    // Shuts down the connections of this per-request client. Any Throwable here,
                    // including a null client when construction failed, is swallowed, so it cannot
                    // mask the outcome already reported.
                    httpclient.getConnectionManager().shutdown();
                } catch (Throwable e) {                    
                }
            }
            return result;
        }

        /**
         * Drops the handler and listener references once the task ends.
         */
        private void release() {
            dataHandler = null;
            listener = null;
        }

        @Override
        public void run() {
            long start = System.currentTimeMillis();
            byte[] result = executeHttpMethod();
            // Without a listener the response is never parsed into the handler, so a caller that
            // polls the handler finds no data.
            if (listener == null) {
                release();
                return;
            }
            
            long end = System.currentTimeMillis();
            LogUtil.log(TAG, "time = %d", end - start);        
            
            // A null result means the failure was already reported in executeHttpMethod, so
            // receiveData is skipped. A JSON failure inside handlerMessage still reaches
            // receiveData, with success false.
            if(result != null) {
                dataHandler.handlerMessage(result, 0, result.length);
                listener.receiveData(dataHandler);
            } 
            release();
        }
    }
}
