/*
 * Holds process-wide runtime state in one lazily created instance: the application Context, set by
 * initContext, and an AudioRecord, set by setRecordInstance. Both getters return null until their
 * setter has run, and nothing here creates or releases the recorder.
 */
package cn.pelletia.nanive.crossplatform;

import android.content.Context;
import android.media.AudioRecord;

public class RuntimeData 
{
	private Context mAppContext;
	private AudioRecord recordInstance;	
	private static RuntimeData instance;
	
	private RuntimeData(){
		
	}
	
	public static RuntimeData getInstance(){
		if(instance==null){
			instance=new RuntimeData();
		}
		return instance;
	}

	public Context getAppContext() 
	{
		return mAppContext;
	}
	
	public void initContext(Context context) 
	{
		mAppContext = context;
	}

	public AudioRecord getRecordInstance()
	{
		return recordInstance;
	}

	public void setRecordInstance(AudioRecord recordInstance)
	{
		this.recordInstance = recordInstance;
	}
}
