package eu.jalvirix.engage.proximity.hiengageintegrated;

import android.content.Context;
import android.media.AudioRecord;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The recording thread writes raw audio into numbered cache files, such as 1, 2, 3 followed by
 * APP_NAME and "audio.wav". readFile consumes them in the same order, and each file holds NBIT*LF
 * bytes before both sides move on.
 */
class StoreAudioOnFile extends Thread  {

	AudioRecord audioRecord;
	FileOutputStream file_out;
	FileInputStream file_in;
	Context context;
	/**
	 * The counters are static and shared by all instances. The constructor resets current_file_r
	 * and total_read, and run resets current_file_w.
	 */
	static  short current_file_w=1;
	static  short current_file_r=1;
	static int total_read=0;
	File dir=null;

	StoreAudioOnFile(Context context,AudioRecord audioRecord)
	{
		this.audioRecord = audioRecord;

		this.context = context;


		try {
			// create a File object for the parent directory

			if(checkExtStorage())
				dir = context.getExternalCacheDir();
			else
				dir = context.getCacheDir();

			// create a File object for the output file

			File outputFile1 = new File( dir + "/" + current_file_w + 
					ConstantsDecoder.APP_NAME + "audio.wav");

			// now attach the streams to the file object
			current_file_r=1;
			total_read=0;
			// Both streams open the same file, so the reader follows the writer. Opening the
			// output stream truncates any earlier file with this name.
			file_out = new FileOutputStream(outputFile1);  
			file_in = new FileInputStream(outputFile1);

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns true only for MEDIA_MOUNTED. A read-only mount counts as unavailable.
	 */
	private boolean checkExtStorage() {
		/* Checks if external storage is available for read and write */
		String state = Environment.getExternalStorageState();
		boolean mExternalStorageWriteable;

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			mExternalStorageWriteable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// We can only read the media
			mExternalStorageWriteable = false;
		} else {
			// Something else is wrong. It may be one of many other states, but all we need
			//  to know is we can neither read nor write
			mExternalStorageWriteable = false;
		}
		return mExternalStorageWriteable;
	}

	/**
	 * Whatever the storage state, only the external cache directory is deleted.
	 */
	private void clearCache(Context context)
	{
		if (checkExtStorage()) {
			context.getExternalCacheDir();
		}else
			context.getCacheDir();

		try
		{
			File dir = context.getExternalCacheDir();

			if (dir!= null && dir.isDirectory()) 
			{
				deleteDir(dir);
			}

		}
		catch (Exception e) 
		{}
	}


	private void clearCache()
	{
		try
		{
			if (dir!= null && dir.isDirectory()) 
			{
				deleteDir(dir);
			}

		}
		catch (Exception e) 
		{}
	}


	/**
	 * Deletes depth first and stops at the first child that cannot be removed. A plain file is
	 * simply deleted.
	 */
	boolean deleteDir(File dir) 
	{
		if (dir != null && dir.isDirectory()) 
		{
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) 
			{
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) 
				{
					return false;
				}
			}
		}

		return dir.delete();
	}

	public void run()
	{

		int bufferReadResult = 0;
		int count = 0;
		current_file_w=1;

		do {

			byte buffer1[] = new byte[ConstantsDecoder.LF];

			bufferReadResult= audioRecord.read(buffer1, 0, ConstantsDecoder.LF);

			int k = bufferReadResult;

			// A read that returns 0 ends the recording.
			if(k == 0)
				break;
			// Fills the block up to LF bytes. A negative result from read stops filling, and the
			// outer loop then ends.
			while( k < ConstantsDecoder.LF )
			{
				bufferReadResult=audioRecord.read(buffer1, k, ConstantsDecoder.LF - k);
				k += bufferReadResult;
				if(k < 0)
					break;
			}

			try {

				file_out.write(buffer1);
				count += buffer1.length;

				// Moves to the next file after NBIT blocks. For example, LF=2048 and NBIT=8 gives
				// 16384 bytes per file.
				if (count >= ConstantsDecoder.NBIT*ConstantsDecoder.LF ) 
				{
					current_file_w++;
					Log.d(ConstantsDecoder.LOGTAG, "cambio file  in scrittura " + count + " "+ current_file_w);
					File outputFile1 = new File( dir + "/" + current_file_w + 
							ConstantsDecoder.APP_NAME + "audio.wav"); 
					file_out.close();
					file_out = new FileOutputStream(outputFile1);
					count = 0;
				}

			} catch (IOException e) {
				e.printStackTrace();
			}
		} 
		while (bufferReadResult >= 0); 

		try {
			file_out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Deletes the whole cache directory, including files the reader has not consumed yet.
		clearCache();

		Log.d(ConstantsDecoder.LOGTAG, "current files " + current_file_r + " "+ current_file_w);
	}


	/**
	 * Returns the sample count, always buffer.length, or -1 on an I/O error or at end of file once
	 * the writer thread has ended. Until then end of file counts as 0 bytes, so the call waits
	 * until the writer supplies enough data.
	 */
	int  readFile(short[] buffer) 
	{

		byte[] buffer1 = new byte[buffer.length*2];

		try {

			int len=file_in.read(buffer1);
			int k=len;
			if(k==-1)
				k=0;

			// keeps reading until the buffer is full, waiting for the writer thread at end of file
			while( k < buffer.length*2 ){
				len = file_in.read(buffer1, k, buffer.length*2 - k);
				if(len==-1 && !isAlive())
					return -1;
				if(len==-1)
					len=0;
				k += len;
			}

			int i=0;

			for (int j = 0; j < buffer.length; j++){
				ByteBuffer bb = ByteBuffer.wrap(buffer1);
				bb.order(ByteOrder.LITTLE_ENDIAN);
				// Samples are 16-bit little-endian, so the bytes 0x34 0x12 give 0x1234.
				short s = bb.getShort(j*2);
				buffer[i]=s;
				i++;
			}

			total_read += k;

			// Reads must line up with the writer's file size. NBIT*LF has to be a multiple of
			// buffer.length*2, or the reader waits at the end of a file that never grows.
			if(total_read >= ConstantsDecoder.NBIT*ConstantsDecoder.LF ) 
			{
				Log.d(ConstantsDecoder.LOGTAG, "cambio file  in lettura " + total_read + " " + current_file_r);
				File oldFile=new File( dir + "/" + current_file_r + 
						ConstantsDecoder.APP_NAME + "audio.wav");
				// The file just consumed is deleted before the next one is opened.
				current_file_r++;
				if(oldFile.exists())
				{
					oldFile.delete();
				}

				File outputFile1 = new File( dir + "/" + current_file_r + 
						ConstantsDecoder.APP_NAME + "audio.wav"); 
				file_in.close();
				file_in = new FileInputStream(outputFile1);
				total_read = 0;
			}
			return i;

		}catch (IOException e) {

			e.printStackTrace();
			return -1;
		}

	}

	private void writeWavFile()
	{

		File raw_audio_wav=new File(Environment.getExternalStorageDirectory() + "/" + ConstantsDecoder.APP_NAME + "audio2.wav"); 

		final int SAMPLE_RATE = 44100;
		final short channels = 1;

		RandomAccessFile randomAccessWriter;
		try {
			randomAccessWriter = new RandomAccessFile(raw_audio_wav, "rw");

			randomAccessWriter.setLength(0);
			// RandomAccessFile writes big-endian, and WAV fields are little-endian, hence
			// reverseBytes.
			randomAccessWriter.writeBytes("RIFF");
			randomAccessWriter.writeInt(0); // final file size not known yet, written later
			randomAccessWriter.writeBytes("WAVE");
			randomAccessWriter.writeBytes("fmt ");
			randomAccessWriter.writeInt(Integer.reverseBytes(16)); // Sub-chunk size, 16 for PCM
			randomAccessWriter.writeShort(Short.reverseBytes((short) 1)); // AudioFormat, 1 for PCM
			randomAccessWriter.writeShort(Short.reverseBytes(channels));// Number of channels, 1 for mono, 2 for stereo
			randomAccessWriter.writeInt(Integer.reverseBytes(SAMPLE_RATE)); // Sample rate
			// 44100 * 2 bytes * 1 channel = 88200 bytes per second.
			randomAccessWriter.writeInt(Integer.reverseBytes(SAMPLE_RATE * (16/8) * channels)); // Byte rate, SampleRate*NumberOfChannels*BitsPerSample/8
			randomAccessWriter.writeShort(Short.reverseBytes((short)(channels * (16/8)))); // Block align, NumberOfChannels*BitsPerSample/8
			randomAccessWriter.writeShort(Short.reverseBytes((short)16)); // Bits per sample
			randomAccessWriter.writeBytes("data");
			randomAccessWriter.writeInt(0); // Data chunk size not known yet, write later

			//now save data in .wav file
			File file=new File(Environment.getExternalStorageDirectory() + "/" + ConstantsDecoder.APP_NAME + "audio.wav"); 
			FileInputStream in = new FileInputStream(file);        

			byte[] buffer = new byte[1024];
			int len;

			int wavDataSize = 0;      

			while((len = in.read(buffer)) != -1){
				randomAccessWriter.write(buffer, 0, len);
				wavDataSize += len;
			}      


			// The RIFF size is 36 + data bytes; for 1000 data bytes it is 1036.
			randomAccessWriter.seek(4);
			randomAccessWriter.writeInt(Integer.reverseBytes(36 + wavDataSize));

			// The data chunk size sits at offset 40, right after "data" in the 44-byte header.
			randomAccessWriter.seek(40);
			randomAccessWriter.writeInt(Integer.reverseBytes(wavDataSize));

			in.close();
			randomAccessWriter.close();


		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}


}
