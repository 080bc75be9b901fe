/*
 * Sends HTTP requests to a JSON server on AsyncTask worker threads and reports the parsed reply
 * through a Callback. Both request overloads build a task, execute it and wrap it in RPCTaskImpl,
 * so callers can only cancel it. Each task's doWork returns a two-slot array holding a success
 * flag and either the reply JSONObject or an error string. onPostExecute sends that array to
 * onSuccess only when the reply has errno 0, and otherwise to onFailure. The static token and
 * GET/POST flag are shared by every request: the token is copied into a task when the task is
 * created, while the service-style task reads the method flag only when its background work runs.
 */
package com.quararex.tuita.controller;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.quararex.http.HttpClient;
import com.quararex.util.JavaScriptUtil;
import com.quararex.util.StringUtil;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONObject;

public class RPC
{
    static final String LOG_TAG = "RPC";
    
    /**
     * Must be set through setToken before request is called, because each task copies the value in
     * its constructor and later changes do not reach it.
     */
    private static String mToken = null;
    /**
     * true makes RequestTask use GET and false makes it use POST. SimpleRequestTask ignores this
     * flag and uses the one passed to it.
     */
    private static boolean mGet = false;

    public static void setToken(String token)
    {
        mToken = token;
    }
    
    public static void setMethod(boolean gets)
    {
        mGet = gets;
    }
    
    /**
     * 非阻塞接口<br>
     * RPC服务请求<br>
     * @param rpcUrl RPC接口url，不含ServiceName，apiName
     * @param serviceName 服务名称
     * @param apiName Api名称
     * @param params 请求参数Json对象
     * @param timeout 超时
     * @param cb 请求回调函数 errno!=0也视为失败，回调onFailure，errno==0视为成功，回调onSuccess
     * @return RPCTask对象
     */
    public static RPCTask request(String rpcUrl, String serviceName, String apiName,JSONObject params,int timeout,Callback cb)
    {
        RPCTask task = null;
        try
        {
            // execute throws RejectedExecutionException when the AsyncTask executor cannot accept
            // the task. The exception is only logged and null is returned, so callers must check
            // the result before cancelling.
            task = new RPCTaskImpl( new RequestTask(rpcUrl, serviceName, apiName, params, mToken, timeout, cb).execute() );
        }
        catch (RejectedExecutionException ex)
        {
            ex.printStackTrace();
            Log.d(LOG_TAG, ex.getMessage());
        }
        return task;
    }

    /**
     * Each non-empty segment is added after a slash: ("base", "svc", "api") gives "base/svc/api",
     * and a null or empty serviceName gives "base/api". rpcUrl is used as given, so a trailing
     * slash on it yields a doubled slash.
     */
    public static String buildRpcUrl(String rpcUrl, String serviceName, String apiName){
        StringBuilder url = new StringBuilder(rpcUrl);
        if(!TextUtils.isEmpty(serviceName)){
            url.append("/").append(serviceName);
        }
        if(!TextUtils.isEmpty(apiName)){
            url.append("/").append(apiName);
        }
        return url.toString();
    }

    /**
     * 使用Url直接调用接口(都在GET,POST中提交)<br>
     * @param url 接口地址
     * @param params 参数
     * @param timeout 超时时间
     * @param addToken 是否加入token
     * @param getRequest get请求<br>
     * true为get<br>
     * false为post
     * @param cb 回调
     * @return RPCTask接口
     */
    public static RPCTask request(String url,JSONObject params,int timeout,boolean addToken,boolean getRequest,Callback cb)
    {
        RPCTask task = null;
        try
        {
            // With addToken false the task gets a null token and sends no token parameter. As in
            // the service form, null is returned if execution is rejected.
            task = addToken ?  new RPCTaskImpl(new SimpleRequestTask(url, params, mToken, getRequest, timeout, cb).execute()) :
                new RPCTaskImpl(new SimpleRequestTask(url, params, null, getRequest, timeout, cb).execute());
        }
        catch (RejectedExecutionException ex)
        {
            ex.printStackTrace();
            Log.d(LOG_TAG, ex.getMessage());
        }
        return task;
    }
    
    /**
     * Exposes only cancelling and the cancelled state of the underlying AsyncTask. cancel(true)
     * may also interrupt the worker thread.
     */
    public static interface RPCTask
    {
        boolean cancel(boolean b);

        boolean isCancelled();
    }
    
    /**
     * Each hook is empty, so subclasses override only what they need. After a cancel, onCancelled
     * replaces both onSuccess and onFailure.
     */
    public static abstract class Callback
    {
        public void onSuccess(JSONObject result)
        {
            
        }
        
        public void onCancelled()
        {
            
        }
        
        public void onFailure(String errMsg)
        {
            
        }
    }
    
    static class SimpleRequestTask extends AsyncTask<Object, Object, Object>
    {
        private String mUrl = null;
        private JSONObject mParams = null;
        private String mToken = null;
        private int mTimeout = 3000;
        private Callback mCb = null;
        /**
         * true selects GET and false POST, taken from the getRequest argument of the URL-based
         * request overload.
         */
        private boolean mDoRequest = false;
        
        public SimpleRequestTask(String url, JSONObject params, String token,boolean request, int timeout, Callback cb)
        {
            mCb = cb;
            mUrl = url;
            mParams = params;
            mToken = token;
            mDoRequest = request;
            mTimeout = timeout;
        }
        
        /**
         * Returns {true, JSONObject} when the reply parsed and {false, "RPC Failed"} otherwise.
         * Network errors, parse errors and a null params object all end in the catch below.
         */
        public Object doWork(Object... params)
        {
            Object[] obj = new Object[2];
            obj[0] = false;
            JSONObject jsObj = null;
            
            String res = "";
            
            try
            {
                HttpClient client = new HttpClient();
                // The connect timeout is half the total in whole milliseconds: 3000 gives 1500 for
                // connecting and 3000 for the socket, and 5 gives 2 and 5.
                client.setConnectTimeout(mTimeout / 2);
                client.setSocketTimeout(mTimeout);
                
                // A null token means the caller asked for no token. An empty string would still be
                // sent as a token parameter.
                if( mToken != null )
                {
                    client.addParam("token", mToken);
                }
                
                // Every JSON value is sent as its toString text, so nested objects or arrays go
                // out as JSON text. A key whose value cannot be read is logged and skipped without
                // failing the request.
                Iterator iter = mParams.keys();
                while( iter.hasNext() )
                {
                    String key = (String) iter.next();
                    
                    try
                    {
                        String value = mParams.get(key).toString();
                        client.addParam(key, value);
                    }
                    catch(Exception ex)
                    {
                        ex.printStackTrace();
                    }
                    
                }
                
                Map<String, Object> map;

                if(mDoRequest){
                    map = client.doGetRequest(mUrl);
                }else{
                    map = client.doPostRequest(mUrl);
                }

                // The raw content is kept so that the catch block can log what the server returned
                // when parsing fails.
                res = (String) map.get("content");
                String content = JavaScriptUtil.trimJsonObject((String) map.get("content"));
                jsObj = new JSONObject(content);
                obj[0] = true;
                obj[1] = jsObj;
                
            }
            catch (Exception e)
            {
                e.printStackTrace();
                Log.e(LOG_TAG, "server return malformed:" + res);
                obj[1] = "RPC Failed";
            }
            
            return obj;
        }
        
        @Override
        protected Object doInBackground(Object... params)
        {
            return doWork(params);
        }
        
        /**
         * AsyncTask calls this instead of onPostExecute after cancel, so the callback gets
         * onCancelled and neither success nor failure.
         */
        @Override
        protected void onCancelled()
        {
            super.onCancelled();
            
            if( mCb != null )
            {
                mCb.onCancelled();
            }
        }

        @Override
        protected void onPostExecute(Object result)
        {
            super.onPostExecute(result);
            Object[] res = (Object[]) result;
            
            if( mCb != null )
            {
                try
                {
                    Boolean suc = (Boolean) res[0];
                    // When doWork failed, res[1] is a String, so this cast throws and the catch
                    // passes that string to onFailure. A parsed reply without an integer errno
                    // also lands in the catch, and its text goes to onFailure.
                    int errno = ((JSONObject) res[1]).getInt("errno");
                    
                    // Success needs both a parsed reply and errno 0. Any other errno passes the
                    // whole reply, as text, to onFailure.
                    if( suc && errno == 0 )
                    {
                        mCb.onSuccess((JSONObject) res[1]);
                    }
                    else
                    {
                        mCb.onFailure(StringUtil.toString(res[1]));
                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                    
                    mCb.onFailure(StringUtil.toString(res[1]));
                }
            }
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Object... values)
        {
            super.onProgressUpdate(values);
        }
    }
    
    /**
     * Works like SimpleRequestTask, but builds the URL from service and API names, requires a
     * token, and takes GET or POST from the static setMethod flag.
     */
    static class RequestTask extends AsyncTask<Object, Object, Object>
    {
        private String mUrl = null;
        private String mService = null;
        private String mApi = null;
        private JSONObject mParams = null;
        private String mToken = null;
        private int mTimeout = 3000;
        private Callback mCb = null;
        
        public RequestTask(String url, String service, String api, JSONObject params, String token, int timeout, Callback cb)
        {
            mCb = cb;
            mUrl = url;
            mService = service;
            mApi = api;
            mParams = params;
            mToken = token;
            mTimeout = timeout;
        }
        
        public Object doWork(Object... params)
        {
            Object[] obj = new Object[2];
            obj[0] = false;
            JSONObject jsObj = null;
            
            String res = "";
            
            try
            {
                HttpClient client = new HttpClient();
                client.setConnectTimeout(mTimeout / 2);
                client.setSocketTimeout(mTimeout);
                
                // Without a non-empty token no request is sent: slot 1 is set to the failure text
                // before UncaughtExceptionController.thorowException is called, and the failure
                // array is then returned.
                if( mToken != null && !TextUtils.isEmpty(mToken))
                {
                    client.addParam("token", mToken);
                }else{
                    obj[1] = "RPC Failed";
                    UncaughtExceptionController.thorowException();
                    return obj;
                }
                
                Iterator iter = mParams.keys();
                while( iter.hasNext() )
                {
                    String key = (String) iter.next();
                    
                    try
                    {
                        String value = mParams.get(key).toString();
                        client.addParam(key, value);
                    }
                    catch(Exception ex)
                    {
                        ex.printStackTrace();
                    }
                    
                }
                
                Map<String, Object> map;

                // The shared static flag is read at run time, so setMethod also affects requests
                // still waiting to run. The target URL is the base joined with the service and API
                // names by buildRpcUrl.
                if(mGet){
                    map = client.doGetRequest(buildRpcUrl(mUrl, mService, mApi));
                }else{
                    map = client.doPostRequest(buildRpcUrl(mUrl, mService, mApi));
                }

                res = (String) map.get("content");
                String content = JavaScriptUtil.trimJsonObject((String) map.get("content"));
                jsObj = new JSONObject(content);
                obj[0] = true;
                obj[1] = jsObj;
                
            }
            catch (Exception e)
            {
                e.printStackTrace();
                Log.e(LOG_TAG, "server return malformed:" + res);
                obj[1] = "RPC Failed";
            }
            
            return obj;
        }
        
        @Override
        protected Object doInBackground(Object... params)
        {
            return doWork(params);
        }
        
        @Override
        protected void onCancelled()
        {
            super.onCancelled();
            
            if( mCb != null )
            {
                mCb.onCancelled();
            }
        }

        /**
         * Routes results to the callback the same way as SimpleRequestTask: errno 0 on a parsed
         * reply means success, and anything else, including a String payload, goes to onFailure.
         */
        @Override
        protected void onPostExecute(Object result)
        {
            super.onPostExecute(result);
            Object[] res = (Object[]) result;
            
            if( mCb != null )
            {
                try
                {
                    Boolean suc = (Boolean) res[0];
                    int errno = ((JSONObject) res[1]).getInt("errno");
                    
                    if( suc && errno == 0 )
                    {
                        mCb.onSuccess((JSONObject) res[1]);
                    }
                    else
                    {
                        mCb.onFailure(StringUtil.toString(res[1]));
                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                    
                    mCb.onFailure(StringUtil.toString(res[1]));
                }
            }
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Object... values)
        {
            super.onProgressUpdate(values);
        }
    }
    
    /**
     * Hides the AsyncTask so that callers can only cancel it and ask whether it was cancelled.
     */
    static class RPCTaskImpl implements RPCTask
    {
        /**
         * Held as a raw AsyncTask so that one wrapper type serves both task classes.
         */
        AsyncTask mAsyncTask = null;
        
        public RPCTaskImpl(AsyncTask task)
        {
            mAsyncTask = task;
        }
        
        @Override
        public boolean cancel(boolean b)
        {
            return mAsyncTask.cancel(b);
        }

        @Override
        public boolean isCancelled()
        {
            return mAsyncTask.isCancelled();
        }
    }
}
