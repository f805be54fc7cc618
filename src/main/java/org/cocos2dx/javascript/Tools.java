/*
 * Static helpers called from the script side: they record microphone audio to an MP3 file, upload
 * it on a background thread, and report the result back through evalString. They also play sounds
 * from a URI or file path and report network and battery strings. All state is static and shared:
 * one recorder, one player, the current file and the start/stop timestamps. A recording is
 * expected to go newRecord, then stopRecord, then uploadCurFile, because the upload callback
 * computes the length from the timestamps those calls set.
 */
package org.cocos2dx.javascript;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;

import com.czt.mp3recorder.MP3Recorder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Tools {
	
	public  static int audioSource = MediaRecorder.AudioSource.MIC;
	public  static int sampleRateInHz = 44100;
	public  static int channelConfig = AudioFormat.CHANNEL_IN_STEREO;
	public  static int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
	public  static int bufferSizeInBytes = 0;

	static MediaPlayer mediaPlayer;
	
	public static MP3Recorder mRecorder=null;
	
	public static File cur_voive_file;
	
	/**
	 * Shared by every upload; uploadFile registers it again on the singleton UploadUtil each time.
	 */
	public static UploadUtil.OnUploadProcessListener onVoiceUploadProcessListener = new UploadUtil.OnUploadProcessListener(){

		@Override
		public void initUpload(int fileSize) {
			
		}

		@Override
		public void onUploadDone(int responseCode, String message) {
			// Only a successful upload reaches the script; any other code is dropped without a
			// callback.
			if(responseCode == UploadUtil.UPLOAD_SUCCESS_CODE)
			{
				String uri =null;
				try {
					JSONObject jsonObject = new JSONObject(message);
					uri = jsonObject.optString("url");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Milliseconds between start and stop; for example start 1000 and stop 4500 gives
				// "3500". If stop never ran, EndTime is 0 and the value is negative.
				String mp3length = EndTime-BeginTime + "";
				// If the message fails to parse, uri stays null and the script receives the quoted
				// string "null".
				AppActivity.app.evalString("$.OnOverRecord("+ mp3length +","+JSONObject.quote(String.valueOf(uri))+");");
			}
		}

		@Override
		public void onUploadProcess(int uploadSize) {
		}
		
	};
	
	public static Long BeginTime=0L;
	public static Long EndTime=0L;
	
	/**
	 * Probes the microphone by starting a throwaway 44100 Hz stereo 16-bit AudioRecord. The
	 * recording state decides the result, not the caught exception, and the record is released on
	 * both paths. As a side effect it also sets bufferSizeInBytes.
	 */
	public static boolean isHasPermission()
	//检查是否能够录音
	{
	bufferSizeInBytes = AudioRecord.getMinBufferSize(sampleRateInHz,
	channelConfig, audioFormat);
	AudioRecord audioRecord = new AudioRecord(audioSource, sampleRateInHz,
	channelConfig, audioFormat, bufferSizeInBytes);
	
	try {
		audioRecord.startRecording();
	} catch (IllegalStateException e) {
		e.printStackTrace();
	}

	if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
		audioRecord.release();
		return false;
	} else {
		//释放资源
		audioRecord.stop();
		audioRecord.release();
		return true;
	}
	}
	
	public static String uploadImg() {
		return "";
	}
	
	public static File getCurVoiveFileString(String f) {
		// Places the file in a game_voive folder under the public Pictures directory and stores it
		// in cur_voive_file, which uploadCurFile reads later.
		cur_voive_file = new File(Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_PICTURES) + "/game_voive",
				f);
		if (!cur_voive_file.getParentFile().exists())
			cur_voive_file.getParentFile().mkdirs();
		// Creation errors are swallowed, so the returned File may not exist on disk.
		try {
			if (!cur_voive_file.exists())
				cur_voive_file.createNewFile();
		} catch (Exception e) {

		}
		return cur_voive_file;
	}
	
	public static void newRecordVoive(String f) {
		// Does nothing while a recording is live or if the probe fails, so a second call never
		// replaces the running recorder.
		if(mRecorder==null&&isHasPermission())
		{
			mRecorder=new MP3Recorder(getCurVoiveFileString(f));
			beginRecordVoive();
		}
	}
	
	public static void beginRecordVoive() {
		if(mRecorder!=null)
		{
			try {
				mRecorder.start();
				// The timestamp is taken only after start succeeds, and EndTime is cleared so a
				// stale stop time cannot be used.
				BeginTime= new Date().getTime();
				EndTime=0L;
			} catch (IOException e) {
				e.printStackTrace();
				// The recorder is dropped so that a later new-record call can try again.
				mRecorder=null;
			}
		}
	}
	
	public static void stopRecordVoive(String f) {
		if(mRecorder!=null)
		{
			mRecorder.stop();
			EndTime= new Date().getTime();
			mRecorder=null;
		}
	}
	
	
	/**
	 * Duplicates the Voive methods and shares the same recorder and timestamps, so the two sets
	 * can be mixed.
	 */
	public static void newRecordVoice(String f) {
		if(mRecorder==null&&isHasPermission())
		{
			mRecorder=new MP3Recorder(getCurVoiveFileString(f));
			beginRecordVoice();
		}
	}
	
	public static void beginRecordVoice() {
		if(mRecorder!=null)
		{
			try {
				mRecorder.start();
				BeginTime= new Date().getTime();
				EndTime=0L;
			} catch (IOException e) {
				e.printStackTrace();
				mRecorder=null;
			}
		}
	}
	
	public static void stopRecordVoice(String f) {
		if(mRecorder!=null)
		{
			mRecorder.stop();
			EndTime= new Date().getTime();
			mRecorder=null;
		}
	}
	
	
	/**
	 * The argument is ignored; the last file built by getCurVoiveFileString is sent on a new
	 * thread.
	 */
	static void uploadCurFile(String f) {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				if(cur_voive_file!=null)
					uploadFile(cur_voive_file.getPath());
			}
		}).start();
	}
	
	static void getRealVolume(String a) {
		if(mRecorder!=null)	
		{
			int last =mRecorder.getRealVolume();
			AppActivity.app.evalString("$.OnVolume(\""+ last +"\");");
		}
	}
	
	/**
	 * Returns an empty string when no recording is active.
	 */
	static String getRealVolumeStr(String a) {
		String s ="";
		if(mRecorder!=null)	
		{
			int last =mRecorder.getRealVolume();
			s = last+"";
		}
		
		return s;
	}
	
	static void getMaxVolume(String a) {
		if(mRecorder!=null)	
		{
			int max = mRecorder.getMaxVolume();
			AppActivity.app.evalString("$.OnVolume(\""+ max +"\");");
		}
	}
	
	/**
	 * Treats the string as a URI first. If that throws and the string starts with "/", it opens
	 * the path and passes the file descriptor. Any failure releases the player and leaves the
	 * shared field null, which callers test.
	 */
	static MediaPlayer createMediaplayer(String uri)
    {
		mediaPlayer = new MediaPlayer();
        try {
            // Uri type
            try
            {
                Uri uriRes = Uri.parse(uri);
                mediaPlayer.setDataSource(AppActivity.app, uriRes);
            }
            // absolute file path
            catch(Exception e)
            {
                if (uri.startsWith("/"))
                {
                    try (FileInputStream fis = new FileInputStream(uri)) {
                        mediaPlayer.setDataSource(fis.getFD());
                    }
                }
            }

            mediaPlayer.prepare();
        } catch (Exception e) {
        	if (mediaPlayer != null)
        		mediaPlayer.release();
        	mediaPlayer = null;
        }
        return mediaPlayer;
    }
	
	
	
	
    public static void playVoive(String v){
    	// Releases any previous player before creating a new one, so only one plays at a time.
    	stopVoive(v);
    	if (createMediaplayer(v) != null)
    		mediaPlayer.start();
    }
    public static void stopVoive(String v){
    	if (mediaPlayer != null) 
        { 
    		if(mediaPlayer.isPlaying()){
    			mediaPlayer.stop(); 
    		}
    		
			mediaPlayer.release(); 
			mediaPlayer = null;
        }
    }
    
    public static void playVoice(final String v){
    	new Thread(new Runnable() {
			
			@Override
			public void run() {
				stopVoive(v);
				if (createMediaplayer(v) != null)
					mediaPlayer.start();
		    	// Runs whether or not a player was created.
		    	AppActivity.app.evalString("$.huifuMusic();");
			}
		}).start();
    }
    public static void stopVoice(String v){
    	if (mediaPlayer != null) 
        { 
    		if(mediaPlayer.isPlaying()){
    			mediaPlayer.stop(); 
    		}
    		
			mediaPlayer.release(); 
			mediaPlayer = null;
        }
    }

	/**
	 * Returns a player with its source set but not prepared; set-up errors are only printed.
	 */
	public static MediaPlayer createMp3(String v){
		MediaPlayer mp = new MediaPlayer();
		mp.reset();
		try {
			mp.setDataSource(v);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if(mp.isPlaying()){
			mp.stop(); 
		}
		return mp;
	}

    
    /**
     * Sends the file as form field "file" with type audio/mp3 and no extra parameters. The outcome
     * arrives in onVoiceUploadProcessListener.
     */
    static void uploadFile(String uploadFile) {
		UploadUtil uploadUtil = UploadUtil.getInstance();
		uploadUtil.setOnUploadProcessListener(onVoiceUploadProcessListener);  //设置监听器监听上传状态
		
		Map<String, String> params = new HashMap<String, String>();
		String url = "http://voice.example/uploadVoice.php";
		uploadUtil.uploadFile( uploadFile,"file",url,params,"audio/mp3");
	}

    public static void getWifi(){
    	if(AppActivity.app!=null){
			String net= ListenNetStateBroadcastReceiver.GetNet(AppActivity.app);

			AppActivity.app.evalString("$.OnWifiAndPower("+"\""+net+"\""+");");
    	}
    }
	public static String WifiAndPowerStr(String v ){
		// Joins the two values as "power|network".
		return AppActivity.getPowerStr("")+"|"+getWifiStr("");
	}
	
	public static String getWifiStr(String v ){
		if(AppActivity.app!=null){
			return ListenNetStateBroadcastReceiver.GetNet(AppActivity.app);
		}
		return "";
	}

	/**
	 * Scans every installed package for an exact name match; a null list yields false.
	 */
	public static boolean isWeixinAvilible(Context context) {
		final PackageManager packageManager = context.getPackageManager();// 获取packagemanager
		List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);// 获取所有已安装程序的包信息
		if (pinfo != null) {
			for (int i = 0; i < pinfo.size(); i++) {
				String pn = pinfo.get(i).packageName;
				if (pn.equals("com.tencent.mm")) {
					return true;
				}
			}
		}
		return false;
	}
	
}
