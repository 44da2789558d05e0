/*
 * Records Speex voice clips into a folder on external storage, uploads each one as a multipart
 * POST, and plays clips back either from local files or after downloading them. Recording start
 * and stop must run on the main thread; the recorder itself runs on a two-thread scheduled
 * executor, and a MaxTimeStopRecordTask stops it after maxTimer seconds. Either stopping path
 * schedules UploadSpeexSoundTask. That task posts the file and passes the server's reply to the
 * listener once. It then copies the recording under the reply's last path segment, so a later
 * playback of that URL finds the clip locally. The mutex guards recorder, player, executor and
 * timeout-task changes shared by the UI thread and executor threads.
 */
package com.jalnezo.lib.speech;

import android.annotation.SuppressLint;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import cn.pelletia.nanive.crossplatform.RuntimeData;

import com.jalnezo.lib.speech.recorder.SpeexPlayer;
import com.jalnezo.lib.speech.recorder.SpeexRecorder;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.UUID;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SpeechManager {
	/**
	 * Message code the timeout task sends so the handler shows its toast on the main thread.
	 */
	private static final int RECORD_TIME_OUT                                           = 9521;
	private static final String H_98GAME_VOICE_PATH                                    = "/.examplegame/voice/";

	private static final String CHARSET      = "UTF-8";

	/**
	 * Generated once per class load and shared by every upload; it is both declared in the
	 * Content-Type header and written between body parts.
	 */
	private static final String BOUNDARY     = UUID.randomUUID().toString();
	private static final String PREFIX       = "--";
	private static final String LINE_END     = "\r\n";
	private static final String CONTENT_TYPE                                           = "multipart/form-data";

	private static final String REQUEST_URL                                            = "http://voice.resource.examplegame.example/upload/post.php";
	
	
	/**
	 * Milliseconds; applied only to the upload connection, while the download keeps the connection
	 * defaults.
	 */
	private int readTimeOut                                            = 10 * 1000;
	private int connectTimeout                                         = 10 * 1000;
	
	private SpeechListner listener;
	private final Object mutex                                         = new Object();
	SpeexRecorder recorderInstance                                     = null;
	SpeexPlayer splayer                                                = null;
	
	private boolean isPlaying                                          = false;
	private boolean isRecording                                        = false;
	private MyHandler handler;
	/**
	 * Seconds, because it is scheduled with TimeUnit.SECONDS; it matches the 30-second limit named
	 * in the timeout toast.
	 */
	private long maxTimer                                              = 30;
	private MaxTimeStopRecordTask maxTask;
	private String recordFileName;
	private String recordFullPathFileName;
	private String filePath;
	private ScheduledThreadPoolExecutor executor;
	private long doStartTime;
	public SpeechManager() {
    }
	
	 /**
	  * Instantiated in doStartRecordingAction after checkThread, so it belongs to the main looper
	  * and can show toasts for the executor's timeout task.
	  */
	 @SuppressLint("HandlerLeak")
		private class MyHandler extends Handler{

			@Override
			public void handleMessage(Message msg) {
				
				switch(msg.what)
				{
				case RECORD_TIME_OUT:
					Toast.makeText(RuntimeData.getInstance().getAppContext(), "语音录制时间不能超过30秒，正在上传，请稍后 ... ", Toast.LENGTH_SHORT).show();
					break;
				}
			}
	    };
	    
	private void checkThread() throws Exception {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			Throwable throwable = new Throwable(
					"Warning: A WebView method was called on thread '"
							+ Thread.currentThread().getName() + "'. "
							+ "All WebView methods "
							+ "must be called on the UI thread. "
							+ "Future versions of WebView may not support use on other threads.");
			throw new Exception(throwable);
		}		
	}
	
	private String formatUrlGetFilename(String path )
	{
		if(path != null)
		{
			String str[] = path.split("/");
			if(str.length > 1)
			{
				return str[str.length -1];
			}
			return "";
		}
		else
		{
			return "";
		}
	}
	
	/**
	 * The listener is cleared after its first delivery, so each doStartRecordingAction yields at
	 * most one success callback.
	 */
	private void sendUserSpeakPacket(String url)
	{
		if(listener != null)
		{
			listener.speakchatUploadSuccess(url);
			listener = null;
		}
	
	}
	
	/**
	 * Replays the most recent recording from its local file; does nothing while a flag is set or
	 * when that file is absent.
	 */
	public void doStartPlayingAction() throws Exception
	{
		if(!isPlaying && !isRecording)
		{
			if(recordFullPathFileName != null && new File(recordFullPathFileName).exists())
			{
		    synchronized(mutex){
				splayer = new SpeexPlayer(recordFullPathFileName);
				splayer.startPlay();
		    }
			}
		}
	}
	
	/**
	 * Looks for a cached copy named by the URL's last segment; on a miss the download task fetches
	 * the clip and plays it itself when done.
	 */
	public void doStartPlayingAction(String remoteUrl) throws Exception{

		if(!isPlaying && !isRecording)
		{
			Log.d("cccc", "doStartPlayingAction");
			// Computed lazily and shared with recording, so whichever path runs first creates the
			// voice folder.
			if(filePath == null)
			{	
			   filePath = Environment.getExternalStorageDirectory().getAbsolutePath()
						+ H_98GAME_VOICE_PATH;
			   File cacheFileDir = new File(filePath);
				if (!cacheFileDir.exists()){
					cacheFileDir.mkdirs();
				}
			   
			
		 }
			
			String name = formatUrlGetFilename(remoteUrl);
			String localFileName = filePath + name ;
			File fileExist = new File(localFileName);
			if(fileExist.exists())
			{
				synchronized(mutex){
					splayer = new SpeexPlayer(localFileName);
					splayer.startPlay();
				 }
			}
			else
			{
				synchronized(mutex){
					// the executor is otherwise only created when recording starts
					if(executor == null)
						executor = new ScheduledThreadPoolExecutor(2);
				}
				executor.execute(new DownloadSpeexSoundTask(remoteUrl));
			
			}
			
		}
	}
	
	/**
	 * A call while already recording is ignored. The listener is replaced before checkThread, so a
	 * call off the main thread still swaps the listener before throwing.
	 */
	public void doStartRecordingAction(SpeechListner listener) throws Exception{
		
		if(!isRecording)
		{
			this.listener = listener;
		
			checkThread();
			handler = new MyHandler();
			if(filePath == null)
			{	
			   filePath = Environment.getExternalStorageDirectory().getAbsolutePath()
						+ H_98GAME_VOICE_PATH;
			   File cacheFileDir = new File(filePath);
				if (!cacheFileDir.exists()){
					cacheFileDir.mkdirs();
				}
			   
			
		    }
			doStartTime = System.currentTimeMillis();
			// Named by start time in milliseconds, e.g. a start at 1234 ms gives "1234.spx" inside
			// filePath.
			recordFileName = doStartTime + ".spx";
			recordFullPathFileName = filePath + recordFileName;
			synchronized(mutex){
			     if(executor == null)
			    	 executor = new ScheduledThreadPoolExecutor(2);
				  recorderInstance = new SpeexRecorder(recordFullPathFileName);
				  
				  // The previous timeout task is disabled and dequeued so it cannot stop this new
				  // recording early.
				  if(maxTask != null)
				  {
					  maxTask.canDoTask = false;
					  executor.remove(maxTask);
					  maxTask = null;
				  }
				  maxTask = new MaxTimeStopRecordTask();
				  executor.execute(recorderInstance);
				  recorderInstance.setRecording(true);
				  isRecording = true;
				  // Fires after maxTimer seconds unless doStopRecordingAction disables and removes
				  // it first.
				  executor.schedule(maxTask, maxTimer, TimeUnit.SECONDS);
				 }
		}
	}
	
	
	
     public  void doStopRecordingAction() throws Exception{
    	 
    	 // Does nothing when the timeout task has already stopped the recording.
    	 if(isRecording)
 		{
    		 Log.d("cccc", "doStopRecordingAction");
    		 checkThread();
    		 synchronized(mutex){
    			 recorderInstance.setRecording(false);
 				isRecording = false;
 				executor.remove(recorderInstance);
 				 if(maxTask != null)
			     {
				  maxTask.canDoTask = false;
				  executor.remove(maxTask);
				  maxTask = null;
			     }
    		    }
    		 // A clip stopped under 2000 ms after start is not uploaded, and its listener is
    		 // dropped; stopping at 1500 ms takes this branch.
    		 if(System.currentTimeMillis() - doStartTime < 2000)//录音时间不足两秒取消上传
    		 {
    			  Toast.makeText(RuntimeData.getInstance().getAppContext(), "语音录制时间不能少于2秒，请重新录制！", Toast.LENGTH_SHORT).show();
    			  listener = null;
    		 }
    		 else
    		 {
   			  // The upload runs on the executor 500 ms later, off the main thread.
   			  executor.schedule(new UploadSpeexSoundTask(), 500, TimeUnit.MILLISECONDS);
   			  Log.d("cccc", "doStopRecordingAction222222222");
    		 }
 			
 		}	
    }

     /**
      * Reads recordFileName and recordFullPathFileName when it runs, not when it is scheduled, so
      * a recording started in between changes which file is sent.
      */
     private class UploadSpeexSoundTask implements Runnable{


 		@Override
 		public void run() {
 		
        	  if(recordFullPathFileName != null)
        	  {
         	  File srcSpeexFile = new File(recordFullPathFileName);
         	  if  (srcSpeexFile.exists()){
         	  try {
         		  URL url = new URL(REQUEST_URL);
         		  HttpURLConnection conn = (HttpURLConnection)url.openConnection();
         		  conn.setReadTimeout(readTimeOut);
         		  conn.setConnectTimeout(connectTimeout);
         		  conn.setDoInput(true); 
         		  conn.setDoOutput(true); 
         
         		  conn.setUseCaches(false);
         		  conn.setRequestMethod("POST");
         		  conn.setRequestProperty("Charset", "UTF-8");
         		  conn.setRequestProperty("connection", "keep-alive");
         		  conn.setRequestProperty("user-agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1)");
         		  conn.setRequestProperty("Content-Type",  CONTENT_TYPE + ";boundary=" + BOUNDARY);
         		  
         		  DataOutputStream dos = new DataOutputStream( conn.getOutputStream());
         		  
         		  
         		  StringBuffer sb = new StringBuffer();
         		  // The first part sends the file name as text under field ufile; the second part
         		  // reuses that field name with the file bytes, and the body ends with the closing
         		  // delimiter.
         		  sb.append(PREFIX)
         		    .append(BOUNDARY)
         		    .append(LINE_END);
         		  String bizName = "ufile";
         		  sb.append("Content-Disposition: form-data; name=\"" + bizName + "\"" + LINE_END
         		       + LINE_END);
         		  sb.append(recordFileName + LINE_END);
         		  dos.write(sb.toString().getBytes());
         		  //写文件
         		  StringBuffer fileSb = new StringBuffer();
         		  fileSb.append(PREFIX)
         		      .append(BOUNDARY)
         		      .append(LINE_END);
         		  String content = "Content-Disposition:form-data; name=\"ufile\"; filename=\"" + recordFileName + "\""  + LINE_END
         		  	       + "Content-Type:spx" + LINE_END
         		  	       + LINE_END;
         		  fileSb.append(content);
         		  dos.write(fileSb.toString().getBytes());
         		  InputStream is = new FileInputStream(srcSpeexFile);
         		  byte[] bytes = new byte[1024];
         		  Log.i("CCCC", "fileavailable====="+ is.available());
         		  int len = 0;
         		  while((len=is.read(bytes))!=-1)
         		  {
         		   dos.write(bytes, 0, len);
         		  }
         		  is.close();
         		  dos.write(LINE_END.getBytes());
         		  byte[] end_data = (PREFIX+BOUNDARY+PREFIX+LINE_END).getBytes();
         		  dos.write(end_data);
         		  dos.flush();
         		  //获得服务器的响应结果和状态码
         		  int res = conn.getResponseCode();
         		  // Only a 200 reply is read, one byte per char, so the reply is treated as
         		  // single-byte text.
         		  if(res==200)
         		  {
         		   InputStream input =  conn.getInputStream();
         		   StringBuffer sb1= new StringBuffer();
         		   int ss ;
         		   while((ss=input.read())!=-1)
         		   {
         		    sb1.append((char)ss);
         		   }
         		   String result = sb1.toString();
         		 

         		   Log.d("cccc", result);
					
          		   if(result != null)
          		   {
          			   // The reply is handled as the clip's URL: the listener receives it, and the
          			   // recording is copied into filePath under its last segment, which is the
          			   // name doStartPlayingAction(String) checks before downloading.
          			   sendUserSpeakPacket(result);
          			   String name = formatUrlGetFilename(result);
             		   FileOutputStream fos = new FileOutputStream(new File(filePath, name));
             		 
            		    InputStream fis = new FileInputStream(srcSpeexFile);
             		 
            		    //实现文件的copy
             		    int n = 0;
             		    while((n = fis.read(bytes))!=-1)  
             		    {
             		    	 fos.write(bytes, 0, n);
             		    }
             		    fis.close();
             		    fos.flush();
             		    fos.close();  
          		   }
         		}

         	  } catch (FileNotFoundException e) {
         		   e.printStackTrace();
         	  } catch (MalformedURLException e) {
         		   e.printStackTrace();
         	  } catch (IOException e) {
         		   e.printStackTrace();
         	  }
         	}
        	  }
 		}
     }
     
     /**
      * Saves the clip into the voice folder under the URL's last segment, then plays it from
      * there.
      */
     private  class DownloadSpeexSoundTask implements Runnable{
    	 
    	 private String downloadURL; 
    	 
    	 public DownloadSpeexSoundTask(String downloadURL) {
			this.downloadURL = downloadURL;
		}
    	 
 		@Override
 		public void run() {
 			InputStream ins = null;
 			File partial = null;
 			
        	  
         	  try {
         		  URL url = new URL(downloadURL);  
	        		  HttpURLConnection conn =(HttpURLConnection) url.openConnection();
	        		  conn.setRequestProperty("accept", "*/*");   
	        		  conn.setRequestProperty("connection", "Keep-Alive");   
	        		  conn.setRequestProperty("user-agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");   
	        		  conn.connect();   
	        		  
	        		  if(conn.getResponseCode()==200)    
	        		  {
	        		   ins = conn.getInputStream();  
	        		   String voiceDir = Environment.getExternalStorageDirectory().getAbsolutePath() + H_98GAME_VOICE_PATH;
	        		   String  name = formatUrlGetFilename(downloadURL);
        		
	        		   File file =new File(voiceDir,name);
	        		  
	        		   // Set while the file is being written and cleared after close, so an
	        		   // exception mid-copy deletes the incomplete file and it is never taken for
	        		   // a cached clip.
	        		   partial = file;
	        		   FileOutputStream fos =new FileOutputStream( file);   
	        		   byte[] buf = new byte[1024];
	        		  
	        		   int len=0;
	        		   while((len=ins.read(buf))!=-1 )
	        		   {
	        		    fos.write(buf, 0, len);
	        		   }
	        		   fos.flush();   
	        		   fos.close();     
	        		   partial = null;
        		   
	        		   if(file.exists())
	        		   {
	        			   splayer = new SpeexPlayer(voiceDir + name);
						   splayer.startPlay();
	        		   }
	        		  }
         	  } catch (Exception e) {
     			System.out.println("发送GET请求出现异常！" + e);

     			e.printStackTrace();
     			if (partial != null) {
     				partial.delete();
     			}

     			// 使用finally块来关闭输入流

     		} finally {

     			try {

     				if (ins != null) {

     					ins.close();

     				}

     			} catch (Exception ex) {

     				ex.printStackTrace();

     			}

     		}
         		
        }  
     }
     
     
    /**
     * canDoTask lets start and stop neutralise an instance that is already queued, even if removal
     * from the executor misses it.
     */
    private class MaxTimeStopRecordTask implements Runnable{
    	
       public boolean canDoTask                      = true;
	   public void run() {
		   
		  if(isRecording && canDoTask)
		  {
		synchronized(mutex){
			  recorderInstance.setRecording(false);
			  isRecording = false;
			  executor.remove(recorderInstance);
			  // Runs on an executor thread, so the toast goes through the main-thread handler; the
			  // listener hears of the timeout before the upload is scheduled 50 ms later.
			  handler.sendEmptyMessage(RECORD_TIME_OUT);
			  if(listener != null)
	      		listener.recordingActionTimeOut();
			  executor.schedule(new UploadSpeexSoundTask(), 50, TimeUnit.MILLISECONDS);
			
		}
		  }
		
	}
	   
    }

}
