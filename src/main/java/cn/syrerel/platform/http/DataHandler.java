/*
 * Carries one HTTP exchange from parameters to parsed result. Callers fill a parameter map through
 * setRequestParam. The request runner then reads the method, the POST body type and either
 * getQueryString or getQueryList to build the request. When bytes come back, handlerMessage
 * decodes them as a UTF-8 JSON envelope and stores the success flag plus either the data object or
 * array, or the error sign and message. The typed getters read from the stored data object and
 * fall back to fixed defaults when it is absent.
 */
package cn.syrerel.platform.http;

import android.text.TextUtils;

import cn.syrerel.platform.util.EvpUtil;
import cn.syrerel.platform.util.LogUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * 该类处理http请求及http返回结果
 *
 */
public class DataHandler {

    /**
     * POST body type that sends the getQueryString result as one string entity; this is also the
     * value held for GET and for any handler with a signing key.
     */
    protected static final int POST_PARAM_STRING = 1;
    /**
     * POST body type that sends the getQueryList pairs as a form entity; the constructor picks it
     * only for a POST without a signing key.
     */
    protected static final int POST_PARAM_LIST = 2;

    /**
     * 签名KEY，用于对请求参数签名，默认为null，不签名
     */    
    private String signKey;
    
    /**
     * http 请求 方法，GET或POST
     */
    private String method;
    
    /**
     * http 请求发送类型，仅针对POST方法
     */
    private int postParamType;
    
    /**
     * 请求参数集合
     */
    private HashMap<String, String> paramMap;

    private JSONArray dataArray; //http请求返回的data array
    private JSONObject dataObject; //http请求返回的data object
    private String errorSign; //http请求失败返回的错误标示
    private String errorMsg; //http请求失败返回的错误信息
    private int requestType; //http请求类型，标示用户区分http请求
    private int contextId; //http请求的上下文ID，标示http请求的来源
    /**
     * Stays false until handlerMessage reads a true isSuccess, so a timed-out or failed request
     * leaves it false.
     */
    private boolean success; //http请求是否成功的标示
    private String responseString; //http请求服务器返回的原始内容

    /**
     * Defaults to a POST without a signing key, which the rule below turns into form pairs.
     */
    public DataHandler(int contextId) {
        this(contextId, "POST");
    }

    public DataHandler(int contextId, String method) {
        this(contextId, method, null);
    }

    public DataHandler(int contextId, String method, String signKey) {
        this.contextId = contextId;
        this.signKey = signKey;
        this.method = method;
        
        // The method test is case-sensitive, so "post" keeps POST_PARAM_STRING. Example: (id,
        // "POST", null) gives POST_PARAM_LIST, while (id, "POST", key) gives POST_PARAM_STRING and
        // the signed query becomes the raw body.
        this.postParamType = POST_PARAM_STRING;
        if(this.signKey == null && "POST".equals(method)) {
            this.postParamType = POST_PARAM_LIST;
        }
    }

    public JSONArray getArray(String name) {
        return dataObject == null ? null : dataObject.optJSONArray(name);
    }

    public boolean getBoolean(String name) {
        return dataObject == null ? false : dataObject.optBoolean(name);        
    }
    
    public int getContextId() {
        return contextId;
    }
    
    public JSONArray getDataArray() {
        return dataArray;
    }

    /**
     * Counts the keys of the data object, or the elements when the response data was an array;
     * returns 0 when handlerMessage stored neither.
     */
    public int getDataLength() {
        if (dataObject != null) {
            return dataObject.length();
        }else if (dataArray != null) {
            return dataArray.length();
        }
        return 0;
    }
    
    public JSONObject getDataObject() {
        return dataObject;
    }

    public String getDataString() {
        if (dataObject != null) {
            return dataObject.toString();
        } else if (dataArray != null) {
            return dataArray.toString();
        } else {
            return null;
        }
    }
    
    /**
     * Returns defMsg when the server sent no message or an empty one, or when no response was
     * parsed.
     */
    public String getErrorMsg(String defMsg) {
        return TextUtils.isEmpty(errorMsg) ? defMsg : errorMsg;
    }
    
    public String getErrorSign() {
        return errorSign;
    }

    /**
     * -1 means there is no data object at all, while a missing key inside an existing object
     * yields 0 from optInt, so callers can tell the two cases apart.
     */
    public int getInt(String name) {
        return dataObject == null ? -1 : dataObject.optInt(name);
    }

    public long getLong(String name) {
        return dataObject == null ? -1 : dataObject.optLong(name);
    }
    
    public String getMethod() {
        return method;
    }

    public JSONObject getObject(String name) {
        return dataObject == null ? null : dataObject.optJSONObject(name);
    }
    
    public int getPostParamType() {
        return postParamType;
    }
    
    /**
     * Returns null when no parameters were set, but an empty list when every pair had an empty
     * name or value, so callers must check for both. Pairs come out in HashMap order, not sorted.
     */
    public List<NameValuePair> getQueryList() {
        if(paramMap == null || paramMap.isEmpty()) {
            return null;
        }
        
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        Set<Map.Entry<String, String>> entrySet = paramMap.entrySet();
        for(Map.Entry<String, String> entry : entrySet) {
            String name = entry.getKey();
            String value = entry.getValue();
            if(!TextUtils.isEmpty(name) && !TextUtils.isEmpty(value)) {
                // UrlEncodedFormEntity encodes the pairs itself
                nameValuePairs.add(new BasicNameValuePair(name, value));
            }
        }
        return nameValuePairs;
    }
    
    /**
     * Returns "" rather than null when nothing was set, so callers test the result with isEmpty.
     */
    public String getQueryString() { 
        if(paramMap == null || paramMap.isEmpty()) {
            return "";
        }
        
        String query = "";      
        // On the signed path the keys are sorted, so the signature and the emitted query follow
        // the same fixed order.
        if(signKey != null) {
            String[] keyArray = paramMap.keySet().toArray(new String[]{});
            Arrays.sort(keyArray);
            
            // Two parallel arrays: the raw values feed the signature and the URL-encoded values go
            // into the query. Example: {b="x y", a="1"} sorts to keys [a, b], raw values [1, x y]
            // and encoded values [1, x+y].
            String[] valueArray = new String[keyArray.length];
            String[] encodedValueArray = new String[keyArray.length];
            for(int i = 0 ; i < keyArray.length ; ++i) {
                // An empty key leaves both of its slots null, while the key itself stays in
                // keyArray.
                if(!TextUtils.isEmpty(keyArray[i])) {
                    valueArray[i] = paramMap.get(keyArray[i]);
                    if(valueArray[i] != null) {
                        try {
                            encodedValueArray[i] = URLEncoder.encode(valueArray[i], "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            // The encoded slot would stay null here, but the Java platform always
                            // supports UTF-8, so this branch does not run.
                            LogUtil.log(e);
                        }
                    } else {
                        // A null value is sent as an empty string in both arrays, so the key still
                        // takes part in the signature.
                        valueArray[i] = "";
                        encodedValueArray[i] = "";
                    }
                }
            }
            
            String sign = EvpUtil.getSign(keyArray, valueArray, signKey);
            query = EvpUtil.httpSignedQuery(keyArray, encodedValueArray, sign);
        } else {
            // The unsigned path passes the whole map to the helper, which then decides the order
            // and the encoding.
            query = EvpUtil.httpGetQuery(paramMap);
        }
        
        return query;
    }

    /**
     * Returns null both for a key that was never set and for a key stored with a null value.
     */
    public String getRequestParam(String key) {
        if(paramMap != null && paramMap.containsKey(key)) {
            return paramMap.get(key);
        }
        return null;
    }
    
    public int getRequestType() {
        return requestType;
    }

    /**
     * Reparses the raw text on every call and returns the whole envelope, including isSuccess and
     * error, not just the data part. It returns null when the response was empty or is not a JSON
     * object.
     */
    public JSONObject getResponseData() {        
        JSONObject data = null;
        if (!TextUtils.isEmpty(responseString)) {
            try {
                data = new JSONObject(responseString);
            } catch (Exception e) {
                LogUtil.log(e);
            }
        }
        return data;
    }
    
    public String getResponseString() {
        return responseString;
    }
    
    public String getString(String name) {
        return dataObject == null ? null : dataObject.optString(name);
    }
    
    public void handlerMessage(byte[] recvMsg, int offset, int length) {
        if (recvMsg == null) {
            return;
        }
        
        try {
            // The text is stored before parsing, so it stays available through getResponseString
            // even when it is not valid JSON.
            responseString = new String(recvMsg, offset, length, "UTF-8");
            LogUtil.log(responseString);
            
            JSONObject data = new JSONObject(responseString);  
            // An empty object {} returns early and leaves success and the data fields unchanged.
            if(data.length() == 0) {
                return;
            }
           
            // A missing isSuccess counts as failure.
            success = data.optBoolean("isSuccess", false);
            if(success) {
                // A data value that is neither an object nor an array, such as a number, leaves
                // both fields null, so getDataString then returns null.
                Object object = data.opt("data");
                if (object instanceof JSONObject) {
                    dataObject = (JSONObject) object;
                } else if(object instanceof JSONArray) {
                    dataArray = (JSONArray) object;
                } 
            } else {
                JSONObject error = data.optJSONObject("error");
                // The error fields are read only when error is a non-empty object. optString
                // yields "" for a missing sign or message, and getErrorMsg then treats that "" as
                // absent.
                if(error != null && error.length() > 0) {
                    errorSign = error.optString("sign");
                    errorMsg = error.optString("message");
                }
            }
        } catch (Exception e) {
            // Non-JSON text is only logged. The worker still calls receiveData afterwards, with
            // success left false.
            LogUtil.log(e);
        }
    }
    
    public boolean isSuccess() {
        return success;
    }
    
    public void setRequestParam(String key, String value) {
        // The map is created on first use, and setting an existing key overwrites its value.
        if(paramMap == null) {
            paramMap = new HashMap<String, String>();
        }        
        paramMap.put(key, value);
    }
    
    public void setRequestType(int type) {
        this.requestType = type;
    }
}
