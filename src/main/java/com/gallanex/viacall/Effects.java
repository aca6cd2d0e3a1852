/*
 * Runs recorded audio through Sonic at the given speed, pitch and rate, writes the result as a WAV
 * file named tst.wav in the VoiceChanger folder, and plays it. MakeEffects does this work on a new
 * thread. It posts the spinner and play-button changes to the main looper, and its speffect value
 * chooses the playback: plain, an echo from a second player, or a background sound read from
 * effect.wav that a Timer restarts. StopPlaying releases the players, and SendMessage reports the
 * true or false playing state to SoundRecordingActivity's handler. The players, timer, duration
 * and flags are static, so every instance shares them.
 */
package com.gallanex.viacall;

import android.app.ProgressDialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import sonic.Sonic;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class Effects {
	 /**
	  * Set to true when the main player starts. StopPlaying only does its work while this is true.
	  */
	 public static boolean playing=false;
	 /**
	  * Set to true while the background player runs. The looping timer only restarts the
	  * background while this is true, and cancels itself once it is false.
	  */
	 public static boolean backplaying=false;
	 /**
	  * The folder that holds tst.wav (the processed clip) and effect.wav (the background sound).
	  * The no-arg constructor creates it.
	  */
	 public static File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/VoiceChanger");
	
	 /**
	  * Replaced by each MakeEffects call. StopPlaying stops and releases it.
	  */
	 static MediaPlayer mediaPlayer;
	static MediaPlayer background;
	
	static Timer timer;
	
	/**
	 * The Bundle key that SendMessage uses for the status string.
	 */
	public static String MESSAGE="Statues";
	
	
	/**
	 * The preset values stored by the five-argument constructor. MakeEffects uses its own
	 * parameters, not these fields.
	 */
	float pitch = (float) 1.0;
	float rate = (float) 1.0;
	float speed = (float) 1.0;
	String EffectName="";
	/**
	 * Milliseconds of playback counted by the looping timer in 100 ms steps. backElapsed is reset
	 * each time the background restarts.
	 */
	int elapsed=0;
	int backElapsed;
	public List<Effects> effects=new ArrayList<Effects>();
	/**
	 * The length of tst.wav in milliseconds, read after prepare. It sets when the stop is
	 * scheduled.
	 */
	static int duration;
	/**
	 * Chooses the playback branch in MakeEffects: 0 is plain, 1 is echo, and any other value plays
	 * the effect.wav background.
	 */
	int spEffect;
	
/**
 * Creates the folder (mkdir simply returns false if it already exists) and fills the preset list.
 * The arguments are name, speed, pitch, rate and then the playback code.
 */
public Effects(){
	folder.mkdir();
	
	effects.add(new Effects("فتاة", (float)8.0, (float)13.0, (float)13.0, 0));
	effects.add(new Effects("رجل", (float)10.0, (float)8.0, (float)8.0, 0));
	effects.add(new Effects("طبيعي", (float)10.0, (float)10.0, (float)10.0, 0));
	effects.add(new Effects("فضائى", (float)10.0, (float)10.0, (float) 10.0, 2));
	effects.add(new Effects("Chipmunk", (float)13.0, (float)15.0, (float) 13.0, 0));
	effects.add(new Effects("هيليوم", (float)10.0, (float)20.0, (float) 10.0, 0));
	effects.add(new Effects("بطيئ", (float)8.0, (float)5.0, (float)8.0, 0));
	effects.add(new Effects("عميق", (float)10.0, (float)8.5, (float) 8.5, 0));
	effects.add(new Effects("صدى صوت", (float)10.0, (float)10.0, (float) 10.0, 1));
	effects.add(new Effects("\u0625\u0646\u0633\u0627\u0646 \u0627\u0644\u0649", (float)5.0, (float)12.0, (float)10.0, 3));
	effects.add(new Effects("شرير", (float)9.0, (float)7.0, (float) 8.5, 1));
	effects.add(new Effects("Robote Mouse", (float)14.0, (float)23.0, (float) 13.0, 3));
	effects.add(new Effects("Minions", (float)12.0, (float)14.0, (float) 12.0, 0));
	effects.add(new Effects("المواطن المصرى", (float)9.0, (float)18.0, (float)10.0, 4));

}



/**
 * Stores one preset. It neither creates the folder nor fills a list, so the effects list of a
 * preset stays empty.
 */
public Effects(String effectName, float speed, float pitch, float rate, int spEffect){
	
	this.pitch  = pitch;
	this.rate   = rate;
	this.speed  = speed;
	EffectName = effectName;
	this.spEffect = spEffect;
}

/**
 * Returns at once and does the work on a new thread. The stream is drained chunk by chunk through
 * Sonic into tst.wav, the header sizes are patched, and then the file is played in the branch that
 * speffect chooses. The caller is expected to have set SoundRecordingActivity's play state, which
 * the failure path undoes.
 */
public void MakeEffects(final Context con, final InputStream inputStream,final float pitch, final float rate, final float speed, final int speffect) {
	Log.i("Rates", speed+"_____"+pitch+"______"+rate);
	final ProgressDialog pd=new ProgressDialog(con);
	pd.setMessage(con.getResources().getString(R.string.loading));
	pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	final Handler main=new Handler(con.getMainLooper());
	new Thread(new Runnable() {
		
		@Override
		public void run() {
			main.post(new Runnable() {
				public void run() {
					pd.show();
			}});
	
			//Get byte array of the inputstream
			Sonic sonic = new Sonic(8000, 1);
			byte[] modifiedSamples=null;
			byte[] samples = null;
			
			try {
				// The buffer is sized to what available() reports at this moment, so each read
				// takes at most that many bytes.
				samples = new byte[inputStream.available()];
	            
			} catch (IOException e2) {
				e2.printStackTrace();
			}
		
			
			OutputStream os=null;
			try {
				// Each call overwrites the previous tst.wav.
				os = new FileOutputStream(new File(folder.getAbsolutePath()+"/tst.wav"));
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
				// Nothing can be written, so the spinner goes and the play state the caller set is
				// undone.
				main.post(new Runnable() {
					public void run() {
						pd.cancel();
						SoundRecordingActivity.playing = false;
						SoundRecordingActivity.play.setBackgroundResource(R.drawable.ply);
						Toast.makeText(con, e1.getMessage(), Toast.LENGTH_LONG).show();
				}});
				return;
			}
            // BufferedOutputStream for performance
            BufferedOutputStream bos = new BufferedOutputStream(os);
            
            // DataOutputStream to output raw data
            DataOutputStream outFile = new DataOutputStream(bos);

            
            if (inputStream != null) {
            	int bytesRead = 0;
            	int available;
            	boolean writerFirst=true;
            	
				
            	// These are set before any bytes are written, so the whole stream is processed
            	// with the same settings.
            	sonic.setSpeed(speed);
            	sonic.setPitch(pitch);
            	sonic.setRate(rate);
            	
            	
				// A read that returns a positive count feeds Sonic. A count of 0 or -1 flushes
				// Sonic, that last output is drained, and the loop ends. For example, with 16000
				// bytes available, the first pass writes 16000 bytes and the second pass reads -1,
				// flushes and exits.
				do {
            	try {
            	    
					Log.e("Available", inputStream.available()+"");
					Log.e("Available", samples.length+"");
            		
            		bytesRead = inputStream.read(samples, 0, samples.length);
				} catch (IOException e1) {
					e1.printStackTrace();
					return;
				}
            	
                Log.v("1-______bytesRead", bytesRead+"");

                if (bytesRead > 0) {
                    sonic.writeBytesToStream(samples, bytesRead);

                } else {
                    // This will trigger the sonic stream to generate rest of
                    // the samples
                    // in its buffer.
                    sonic.flushStream();

                }
             
              
                // The output count differs from bytesRead whenever speed or rate is not 1, so the
                // write size is taken from here: two bytes for each 16-bit mono sample.
                available = sonic.samplesAvailable() * 2;
                 
                if (available > 0) {
                	modifiedSamples = new byte[available];
                	
                 
                    sonic.readBytesFromStream(modifiedSamples, available);

                    // The 44-byte header is written once, just before the first processed chunk.
                    // Its size fields count that chunk and are rewritten once the file is complete.
                    if(writerFirst)
                    {
                    	
                     // With these values the byte rate is 8000*1*16/8 = 16000 and the block align
                     // is 1*16/8 = 2.
                     long mySampleRate = 8000;
                     long mySubChunk1Size = 16;
                     int myBitsPerSample = 16;
                     int myFormat = 1;
                     long myChannels = 1;
                     long myByteRate = mySampleRate * myChannels * myBitsPerSample/ 8;
                     int myBlockAlign = (int) myChannels * myBitsPerSample / 8;
                     long myDataSize =  available;
                     long myChunk2Size =  myDataSize;
                     // The 36 bytes are the header bytes after the first 8, not counting the data.
                     // For example, a first chunk of 3200 bytes gives 3236 here, which is
                     // rewritten later.
                     long myChunkSize = 36 + myChunk2Size;
                                     try {
                     outFile.writeBytes("RIFF");                                             // 00 - RIFF
                     outFile.write(intToByteArray((int)myChunkSize), 0, 4);   // 04 - how big is the rest of this file?
                     outFile.writeBytes("WAVE");    
                     // 08 - WAVE
                     outFile.writeBytes("fmt ");                                             // 12 - fmt
                     outFile.write(intToByteArray((int)mySubChunk1Size), 0, 4); // 16 - size of this chunk
                     outFile.write(shortToByteArray((short)myFormat), 0, 2);    // 20 - what is the audio format? 1 for PCM = Pulse Code Modulation
                     outFile.write(shortToByteArray((short)myChannels), 0, 2);  // 22 - mono or stereo? 1 or 2?  (or 5 or ???)
                     outFile.write(intToByteArray((int)mySampleRate), 0, 4);    // 24 - samples per second (numbers per second)                    
                     // 28 - bytes per second
                     outFile.write(intToByteArray((int)myByteRate), 0, 4);
                     outFile.write(shortToByteArray((short)myBlockAlign), 0, 2);// 32 - # of bytes in one sample, for all channels
                     outFile.write(shortToByteArray((short)myBitsPerSample), 0, 2);  // 34 - how many bits in a sample(number)?  usually 16 or 24
                     outFile.writeBytes("data");                                             // 36 - data
                     outFile.write(intToByteArray((int)myDataSize), 0, 4);      // 40 - how big is this data chunk
                                    writerFirst=false;
                     } catch (IOException e) {
								e.printStackTrace();
							}
                    }
                    try {
						outFile.write(modifiedSamples, 0, available);
						Log.v("2-______bytesRead", bytesRead+"");
						
					} catch (IOException e) {
						e.printStackTrace();
					}
                }
            	
           
				Log.v("3-______bytesRead", bytesRead+"");
            	}while(bytesRead>0);
				
				// Closing flushes every byte before the header is reopened. outFile.size() still
				// returns the total written, which includes the 44 header bytes.
				try {
					outFile.flush();
					outFile.close();
					// The sizes now count every chunk: the data after the header and the file after
					// the first 8 bytes.
					RandomAccessFile header = new RandomAccessFile(folder.getAbsolutePath()+"/tst.wav", "rw");
					header.seek(4);
					// For example, 44 + 32000 bytes written puts 32036 at offset 4 and 32000 at
					// offset 40.
					header.write(intToByteArray(outFile.size() - 8));
					header.seek(40);
					header.write(intToByteArray(outFile.size() - 44));
					header.close();
					Log.v("4-flush", "===========");
				} catch (IOException e) {
					e.printStackTrace();
				}

				
				
				// A new player is created on each call, and the static field now points to it.
				mediaPlayer = new MediaPlayer();
				SoundRecordingActivity.playing=true;
				
				try {
					FileInputStream fos = new FileInputStream(folder.getAbsolutePath()+"/tst.wav");
					mediaPlayer.setDataSource(fos.getFD());
					mediaPlayer.prepare();
					// The delayed StopPlaying uses this value. It is read after prepare, which is
					// when the length is known.
					duration = mediaPlayer.getDuration();
					main.post(new Runnable() {
						public void run() {
							pd.cancel();
							
					}});
				// Plain playback. StopPlaying is posted to run after duration ms.
				if (speffect == 0) {
					playing =true;					
					backplaying=false;
					SendMessage(true);
					 mediaPlayer.start();
					 

					main.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							Log.v("Time", duration+"");
							StopPlaying();
								
						}
					}, duration);

					
				}else if (speffect ==1){
			
					// Echo: the same clip plays again on a second player slightly later
					preparebackgroundMedia(fos);

					background.getDuration();
					mediaPlayer.start();
					playing=true;
					SendMessage(true);
					
					// The second player starts 100 ms after the first, which gives the echo.
					main.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							background.start();
							backplaying=true;
						}
					}, 100);
				
				    // The stop follows the main clip's length. StopPlaying also stops the echo
				    // player if backplaying is true.
				    main.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						Log.v("Time", duration+"");
						StopPlaying();
							
					}
				}, duration);
				
				}else {
					// effect.wav must already exist, written by InputStreamToFileOutputStream.
					final FileInputStream backgroundvoice = new FileInputStream(folder.getAbsolutePath()+"/effect.wav");
					preparebackgroundMedia(backgroundvoice);
					final int backtime = background.getDuration();				    	       
					mediaPlayer.start();
					background.start();
				    playing=true;
				    backplaying=true;
				    SendMessage(true);
				    elapsed =0;
				    backElapsed=0;
				    timer = new Timer();
				    // Loop the background sound until the main clip has finished
				    timer.schedule(new TimerTask() {
				         @Override
				         public void run() {
				          try {

				        	  if (elapsed < duration) {
				        		  if (backtime < duration) {
				        			  if (backElapsed > backtime) {
				        				  Log.e("Hello", "_____________");
				        				  if (backplaying && background !=null) {				        					 							        					  
				        					  background.stop();
				        					  background.release();		
				        					  preparebackgroundMedia(backgroundvoice);
				        					  background.start();
				        					  backElapsed=0;
				        				  }else{
				        					  // The background was stopped elsewhere, so the timer
				        					  // ends and no restart happens.
				        					  timer.cancel();				        					 
				        				  }

				        					
				        			  }
			        				
				        		  }
							}else {
								timer.cancel();
								Log.v("Time", duration+"");
								StopPlaying();								 	
							}
				        	  
				        	  elapsed+=100;
				        	  backElapsed+=100;

				           
				          } catch (Exception e) {
				           e.printStackTrace();

				          StopPlaying();
				          }
				         }
				        }, 0, 100);
				   
				}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
  
            }
	}
	}).start();
            }

/**
 * Does nothing unless playing is true. It stops and releases the main player and reports false.
 * The background player is released only if it exists and backplaying is true, and that is also
 * where the activity's playing flag is cleared.
 */
public void StopPlaying() {
	
 
  Log.v("playing_____", playing+"");
  if (playing) {
	try {
		mediaPlayer.stop();
		mediaPlayer.release();
        playing=false;
        SendMessage(false);
        
        if (background !=null && backplaying) {
			background.stop();
			background.release();
			backplaying=false;
			SoundRecordingActivity.playing=false;
				}
        
		
	} catch (Exception e) {
		e.printStackTrace();
	}
  
	
	
}
	
 
}

 /**
  * Holds "true" or "false". The posted runnable reads it when the runnable runs.
  */
 String message ="false";
/**
 * Stores the status string, then posts to the activity's handler a runnable that sends a Message
 * whose Bundle maps MESSAGE to that string. The handler therefore receives it on its own thread.
 */
public void SendMessage(boolean statues ) {
	if (statues) {
		message="true";
		
	} else{
		message="false";
	}
	final Handler handler=SoundRecordingActivity.responseHandler;
	handler.post(new Runnable() {
		public void run() {
			

			Log.e("Runnableeee", "Runnableeee");
			Bundle data = new Bundle();
			data.putString(MESSAGE, message);
			Log.v("Message_____", message+"");
			Message msg = Message.obtain();
			msg.setData(data);
			handler.sendMessage(msg);
		 }
	});
	
}

/**
 * Replaces the static background field with a new player prepared from the stream's descriptor.
 * Errors are only printed, which leaves the field holding an unprepared player.
 */
public void preparebackgroundMedia (FileInputStream fos) {
	try {
	
		
		background= new MediaPlayer();
	
		background.setDataSource(fos.getFD());
		background.prepare();
	
	} catch (IllegalArgumentException e) {
		e.printStackTrace();
	} catch (IllegalStateException e) {
		e.printStackTrace();
	} catch (IOException e) {
		e.printStackTrace();
	}

	
}

/**
 * Reads the whole stream into memory and writes it to effect.wav, which the background branch of
 * MakeEffects opens. The returned stream is already closed. It is null if an IOException happens
 * before the file is opened.
 */
public FileOutputStream InputStreamToFileOutputStream( InputStream ins) {
	
	FileOutputStream fos =null;
	
	ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

	byte[] buffer = new byte[1024]; 
	int size=0; 
	try {
		// Only -1 ends the loop. A zero-length read just writes nothing and reads again.
		while ((size=ins.read(buffer, 0, 1024)) >= 0) {
		    outputStream.write(buffer, 0, size);
		}
		ins.close(); 
		buffer=outputStream.toByteArray();
		fos = new FileOutputStream(folder.getAbsolutePath()+"/effect.wav");

		
		fos.write(buffer);

		fos.close();
		  
	} catch (IOException e) {
		e.printStackTrace();
	} 
	
	
	return fos;
}

/**
 * Writes the int in little-endian order, as WAV requires. For example, 16000 (0x3E80) becomes 80
 * 3E 00 00.
 */
public static byte[] intToByteArray(int data) {
    byte[] result = new byte[4];
    result[0] = (byte) ((data >> 0) & 0xFF);
    result[1] = (byte) ((data >> 8) & 0xFF);
    result[2] = (byte) ((data >> 16) & 0xFF);
    result[3] = (byte) ((data >> 24) & 0xFF);
    return result;
}

/**
 * Writes the short in little-endian order. For example, 16 becomes 10 00.
 */
public static byte[] shortToByteArray(short data)
{
    return new byte[]{(byte)(data & 0xff),(byte)((data >> 8) & 0xff),};
}

 
}
