/*
 * Opens a socket to the URL's host and port, sends an HTTP/1.0 GET for the URL's file, and feeds
 * every byte it reads to a native parser. Each complete unit is dispatched by type code, and
 * results reach the Handler as messages. The first video unit creates the native decoder and
 * starts two decode threads. Each later video frame is handed through a SynchronousQueue chosen by
 * channel modulo two to the thread that decodes it and sends a DisplayInfo copy. The live status
 * masks are shared fields, written on the network thread and read by the decode threads. In backup
 * mode setDVRName must run first, because video and audio are also written to the AVIBackup it
 * creates.
 */
package viewer;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cgi.CgiRequest;
import cgi.CgiResponse;

import com.google.protobuf.InvalidProtocolBufferException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;

public class HttpConnect extends Thread 
{
	/**
	 * Consumes the frames for one queue index: channel c goes to index c % 2, so thread 0 gets
	 * even channels and thread 1 odd ones.
	 */
	private class DecodeThread extends Thread
	{
		private int index = 0;
		public DecodeThread(int idx)
		{
			index = idx;
		}
		
		public void run()
		{
      
			// One reusable slot for each channel from 0 to 15; frames whose channel falls outside
			// that range are dropped below.
			DisplayInfo[] stDisplayInfo = new DisplayInfo[16];
			for(int i = 0; i < 16; i++){
				stDisplayInfo[i] = new DisplayInfo();
			}
			
			// popBuffer returns null at once when no producer is waiting, so this loop retries
			// without pausing until exit is asked or the handler is cleared.
			while(!isExitThread && handler != null){
			
				ByteBuffer frameData = popBuffer(index);
				
				if(frameData == null){
					continue;
				}
			
				if(isExitThread || handler == null){
					break;
				}
				
				// decodeObject is created by ReceivedVideo before these threads start, and
				// disconnect sets it back to zero; frames are skipped while it is not ready.
				if(!VideoFrameIsInit(decodeObject))
					continue;
				
				// The native side wraps the raw bytes in a frame handle that the queries below
				// read; VideoFrameResetData releases it once the frame is done or dropped.
				long recvFrame = VideoFrameSetData(frameData.array());
				if(!VideoFrameIsValid(recvFrame))
					continue;
		
				int decodingCh = VideoFrameGetChannel(recvFrame);
				
				if(decodingCh < 0 || decodingCh >= stDisplayInfo.length){
					VideoFrameResetData(recvFrame);
					continue;
				}
				
				// One object per channel is reused, and the handler gets a copy of it on every frame,
				// so the next frame of that channel leaves the copy as it was.
				DisplayInfo displayInfo = stDisplayInfo[decodingCh];

				displayInfo.channel	 	= decodingCh;
				displayInfo.bottomOSD	= dvrInfo.getChName(decodingCh);
				// Bit n of each mask stands for channel n; for channel 3 the test is mask & 8.
				displayInfo.motion		= (motionMask & (1 << decodingCh)) != 0;
				displayInfo.sensor		= (sensorMask & (1 << decodingCh)) != 0;
				displayInfo.record		= (recordMask & (1 << decodingCh)) != 0;
				displayInfo.securityMode = securityMode;
				
				if((videoLoss & (1 << decodingCh)) == 0){
					int	videoWidth	= VideoFrameGetImageWidth(recvFrame);
					int videoHeight	= VideoFrameGetImageHeight(recvFrame);
	
					// The decoder reads the compressed data from the same array that the frame
					// handle was built from.
					int DecodeSize = VideoFrameDecodeFrame(decodeObject, recvFrame, frameData.array());
					
					if(isExitThread || handler == null)
						break;
					
					if(DecodeSize <= 0){
						Log.e(TAG, "decoded size is 0");
						VideoFrameResetData(recvFrame);
						continue;
					}
					
					// Planes are indexed 0, 1 and 2 for Y, U and V, and U and V share the line
					// size read at index 1.
					displayInfo.yData = ByteBuffer.wrap(VideoFrameGetYUVData(decodeObject, recvFrame, 0));
					displayInfo.uData = ByteBuffer.wrap(VideoFrameGetYUVData(decodeObject, recvFrame, 1));
					displayInfo.vData = ByteBuffer.wrap(VideoFrameGetYUVData(decodeObject, recvFrame, 2));
					displayInfo.width = videoWidth;
					displayInfo.height= videoHeight;
					displayInfo.y_linesize = VideoFrameGetYUVLinesize(decodeObject, recvFrame, 0);
					displayInfo.uv_linesize= VideoFrameGetYUVLinesize(decodeObject, recvFrame, 1);
					displayInfo.videoLoss = false;
				}else{
					// On video loss only the flag is set, until the channel's video returns. Plane
					// data and size stay as the last decoded frame left them.
					displayInfo.videoLoss = true;
				}
	
				if(isExitThread || handler == null)
					break;
			
				Message msg = Message.obtain(handler, HANDLER_DATA_IMAGE, 0,0, displayInfo.clone());
				handler.sendMessage(msg);

				if(VideoFrameIsIPicture(recvFrame)){
					long curTime = VideoFrameGetTime(recvFrame);
		        	Calendar curCal = Calendar.getInstance();
		        	curCal.setTimeInMillis(curTime*1000);
		        	
					msg = Message.obtain(handler, HANDLER_DATA_TIME, 0,0, curCal);
					handler.sendMessage(msg);
				}
				
				if(recvFrame != 0)
					VideoFrameResetData(recvFrame);
			}
			
			// A last poll takes over any buffer a waiting pushBuffer is still offering, which lets
			// that offer return.
			popBuffer(index);
			
			// The slots are cleared so the reused objects and their plane buffers are not kept
			// after the thread ends.
			for(int i = 0; i < 16; i++)
				stDisplayInfo[i] = null;
		}
	}
			
	static final String TAG = "### network Connection";
	
	/**
	 * Values for Message.what sent to the handler; ERR_TIMEOUT travels in arg1 of
	 * HANDLER_DATA_ERR.
	 */
	public static final int HANDLER_DATA_IMAGE 		= 0;
	public static final int HANDLER_DATA_AUDIO 		= 1;
	public static final int HANDLER_DATA_ERR 		= 2;
	public static final int HANDLER_DATA_DVR_CHANNEL= 3;
	public static final int HANDLER_DATA_TIME 		= 4;
	public static final int HANDLER_DATA_SPEED 		= 5;
	public static final int HANDLER_DATA_DVRINFO 	= 6;
	public static final int HANDLER_DATA_BACKUP 	= 7;
	public static final int HANDLER_DATA_BACKUP_STOP= 8;
	public static final int HANDLER_DATA_LIVE_STATUS= 9;
	
	public static final int ERR_TIMEOUT				= 255;
	
	/**
	 * Stays true until the first video unit, which triggers decoder setup in ReceivedVideo; only
	 * the constructor sets it, so a reconnect inside run keeps the existing decoder and threads.
	 */
	private    boolean isfirstFrame;

	private    Handler handler;

	private    URL url;

	private    HttpURLConnection connection = null;
	private    Socket connectionSocket = null;
	private    InputStream  inputStream = null;
	private    OutputStream outputStream = null;

	/**
	 * Channel bitmasks from the latest live status, replaced whole on each status message and read
	 * by the decode threads for every frame.
	 */
	private    int videoLoss = 0;
	private    int motionMask = 0;
	private    int sensorMask = 0;
	private    int recordMask = 0;
	private    boolean securityMode = false;
	private    int displayWidth;
	private    int displayHeight;
	
	private    int ClientID = 0;
	private    CgiRequest.Mode connectedMode;
	private    CgiResponse.DvrInfo dvrInfo;
	private    String dvrName;
	
	/**
	 * Set by kill; the run loops, the decode loop, pushBuffer's wait and the frame handlers all
	 * check it.
	 */
	private    volatile boolean isExitThread = false;
	/**
	 * Native handles where zero means none: the parser lives for one connection, and the decoder
	 * lasts from the first video frame until disconnect.
	 */
	private    long parserObject = 0;
	private    long decodeObject = 0;

	private    int noDataCount = 0;
	/**
	 * Becomes true only after the first bytes arrive on a connection, not when the socket opens,
	 * and false again whenever the socket closes.
	 */
	private volatile boolean isConnected = false;
	private    parser mParser = null;
	
	private  final int THREAD_NUM = 2;
	/**
	 * One SynchronousQueue per decode thread, with the same index as decodeThread.
	 */
	private  SynchronousQueue<ByteBuffer> decodeDataQueue[] = new SynchronousQueue[THREAD_NUM];
	private  DecodeThread[] decodeThread = new DecodeThread[THREAD_NUM];
	
	private  AVIBackup aviBackup = null;
	
	
	public native static boolean isSupportedNeon();

	static {
        // The check library loads first so that isSupportedNeon can run and pick the NEON or the
        // plain build of the frame library.
        System.loadLibrary("Jni_checkLibrary");
        
        if(isSupportedNeon())
        	System.loadLibrary("Jni_VideoFrame");
        else
        	System.loadLibrary("Jni_VideoFrame_noNeon");
    }
	 
	/**
	 * decodeInstance arguments take the handle from VideoFrameInit, and recvInstance arguments
	 * take a frame handle from VideoFrameSetData.
	 */
	public  native boolean VideoFrameIsInit(long instance);
	public  native long    VideoFrameInit(int model, boolean isHashTable);
    public  native byte[]  VideoFrameGetDecodedFrame(long decodeInstance, long recvInstance, int index);
    public  native int     VideoFrameDecodeFrame(long decodeInstance, long recvInstance, byte[] mainFrame);
    
    public  native int     VideoFrameGetImageWidth(long instance);
    public  native int     VideoFrameGetImageHeight(long instance);
    public  native int     VideoFrameGetYUVLinesize(long decodeInstance, long recvInstance, int index);
    public  native byte[]  VideoFrameGetYUVData(long decodeInstance, long recvInstance, int index);
    public  native void    VideoFrameResetData(long instance);

    public  native long    VideoFrameSetData(byte[] recvData);
    
    public  native boolean VideoFrameIsValid(long instance);
    
    public  native void    VideoFrameDeinit(long instance);
    
    public  native int     VideoFrameGetChannel(long instance);
    
    public  native boolean VideoFrameIsIPicture(long instance);
    public  native long    VideoFrameGetTime(long instance);
    public  native int     VideoFrameGetRecReason(long instance);
    
    public  native int     VideoFrameGetDataOffset(long instance);
    public  native int     VideoFrameGetRawDataSize(long instance);
    
    public  void backupStop()
    {
    	// Acts only in backup mode, where aviBackup must already exist from setDVRName.
    	if(connectedMode == CgiRequest.Mode.MODE_BACKUP){
    		if(aviBackup.isRecording())
    			aviBackup.stop();
    	}
    }
    
	/**
	 * Only sets up state; run opens the socket once the thread starts, using the URL's host, port
	 * and file.
	 */
	public HttpConnect(Handler localhandler, String urlStr, CgiRequest.Mode mode) throws MalformedURLException 
	{
		super();
		
		handler = localhandler;
		url = new URL(urlStr);
        
        Log.v(TAG, urlStr);
        connectedMode = mode;
        isfirstFrame = true;
        displayWidth = 0;
        displayHeight= 0;
		ClientID = 0;
        isExitThread = false;

        for(int i = 0; i < THREAD_NUM; i++){
        	decodeDataQueue[i] = new SynchronousQueue<ByteBuffer>();
        }
	}
	
	/**
	 * Sets the exit flag, then waits for each started decode thread to finish, sleeping 100 ms
	 * before each join so the thread can notice the flag. The connection thread itself is not
	 * joined here.
	 */
	public void kill()
	{
		isExitThread = true;

		for(int i = 0; i < THREAD_NUM; i++){
			if(decodeThread[i] != null){
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				try {
					decodeThread[i].join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				decodeThread[i] = null;
			}
		}
		
		decodeThread = null;
	}
	
	public boolean isConnected()
	{
		return isConnected;
	}
	
	/**
	 * Clearing handler first makes the loops that check it stop. Closing the socket then makes a
	 * read blocked in run fail, and the native decoder is freed.
	 */
	public void disconnect()
	{
		handler = null;
		Log.v(TAG, "disconnect");
		closeSocket();
		if(decodeObject != 0){
			VideoFrameDeinit(decodeObject);
			decodeObject = 0;
		}
		
		for(int i = 0; i < THREAD_NUM; i++){
			if(decodeDataQueue[i] != null)
				decodeDataQueue[i] = null;
		}
		decodeDataQueue = null;
		
		url = null;
		dvrInfo = null;
	}
	
	/**
	 * Synchronized so the network thread and disconnect do not close the streams at the same time.
	 * Each stream is nulled after closing, so a second call skips it. An IOException from one
	 * close skips the closes after it.
	 */
	private synchronized void closeSocket()
	{
		try {
			
			isConnected = false;
			if(inputStream != null){
				inputStream.close();
				inputStream = null;
			}
			
			if(outputStream != null){
				outputStream.close();
				outputStream = null;
			}
			
			if(connectionSocket != null){
				connectionSocket.close();
				connectionSocket = null;
			}
			
			Log.v(TAG, "closeSocket");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * In backup mode with a recording running, HANDLER_DATA_BACKUP_STOP is sent before the timeout
	 * error. Nothing is sent once exit was asked.
	 */
	private void sendTimeoutMsg()
	{
		if(isExitThread)
			return;
		
		if(connectedMode == CgiRequest.Mode.MODE_BACKUP){
			if(aviBackup.isRecording()){
				Message msg = Message.obtain(handler, HANDLER_DATA_BACKUP_STOP, 0, 0, null);
				handler.sendMessage(msg);
			}
		}
		
    	Message msg = Message.obtain(handler, HANDLER_DATA_ERR, ERR_TIMEOUT, 0, null);
		handler.sendMessage(msg);			
	}
	
    public void run() 
    {  	
		// After the read loop ends, the connection is rebuilt while exit has not been asked for.
		// An IOException reports a timeout and ends the thread, which then closes its socket and
		// parser.
		while(!isExitThread && (handler != null)) {
			try {
				
				Log.v(TAG, url.getHost() + " " + url.getPort());
				isConnected = false;
				// The Socket constructor connects at once, and a failure throws IOException, which
				// the outer catch reports as a timeout.
				connectionSocket = new Socket(url.getHost(), url.getPort());
				
				if(connectionSocket == null){

					sendTimeoutMsg();
	    	    	break;
				}

				// A read blocks for at most 30 s before SocketTimeoutException, and the receive
				// buffer is 32 KiB, the same as the read size below.
				connectionSocket.setSoTimeout(1000 * 30);
				connectionSocket.setReceiveBufferSize(1024*32);
				connectionSocket.setKeepAlive(true);
				
				if(!connectionSocket.isConnected()){

					Message msg = Message.obtain(handler, HANDLER_DATA_ERR, ERR_TIMEOUT, 0, null);
					handler.sendMessage(msg);			
		    	    break;
				}

			    inputStream= new BufferedInputStream(connectionSocket.getInputStream());
			    outputStream = new BufferedOutputStream(connectionSocket.getOutputStream());
			    
			    if(url == null)
			    	break;

		    	// The request carries no headers, and everything read afterwards, including any
		    	// HTTP response header, goes to the native parser.
		    	String cmd = String.format("GET %s HTTP/1.0\r\n\r\n", url.getFile());		    	
		    	outputStream.write(cmd.getBytes());
		    	outputStream.flush();
		    	Log.v(TAG, "running");
		    	
			    int nReadSize = 0;

		    	// A new parser is made for each connection and freed once its read loop ends.
		    	mParser = new parser();  
		    	parserObject = mParser.ParserInit();
		    	
		    	// 5 MiB is allocated, but each read fills only the first 32 KiB of it.
		    	ByteBuffer serverMessage = ByteBuffer.allocate(1024*1024*5);

        		TimeoutTimer timeoutTimer = new TimeoutTimer(30);
		    	
		    	try{
			    	while(!isExitThread && (handler != null)) {
				        if(inputStream == null){
				        	break;
				        }
				        
				    	// At end of stream read returns -1, which takes the else branch: it sleeps
				    	// 500 ms per try until the 30 s timer runs out.
				    	nReadSize = inputStream.read(serverMessage.array(), 0, 1024*32); 
					    
					    if(nReadSize > 0){

					    	timeoutTimer.reset();
				    		
					    	isConnected = true;
					    	noDataCount = 0;
					    	
					    	// The parser keeps the bytes and returns true once a complete unit is
					    	// ready. Calling it again with no data hands out further units it has
					    	// already buffered, so one read can yield several.
					    	boolean isFrameEnd = mParser.ParserSetReceivedData(parserObject, serverMessage.array(), nReadSize);
					    	
					    	while(isFrameEnd && !isExitThread && (handler != null)){
								ReceivedData(parserObject);
								isFrameEnd = mParser.ParserSetReceivedData(parserObject, null, 0);
							}
					    }else{

					    	if(timeoutTimer.isTimedOut()){
				        		sendTimeoutMsg();
				        		break;
					    	}
					    	
					    	try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
					    }
			    	}
		    	}catch(SocketTimeoutException e){
		    		Log.v("HttpConnect", "SocketTimeoutException");
		    		sendTimeoutMsg();
		    	}

		    	serverMessage.clear();
		    	
	        	if(parserObject != 0){
	        		// Clearing before freeing drops any partial unit, so nothing carries over to
	        		// the next connection's parser.
	        		mParser.ParserClear(parserObject);
	        		mParser.ParserDeinit(parserObject);
	        		mParser = null;
	        		parserObject = 0;
	        	}
	        	
				noDataCount = 0;
				// reconnect while the thread is still wanted, on a new socket
				closeSocket();
				continue;
			} catch (IOException e1) {

				sendTimeoutMsg();
			}
			
			break;
		}
		
		isConnected = false;
		closeSocket();
		if(parserObject != 0){
			mParser.ParserDeinit(parserObject);
			mParser = null;
			parserObject = 0;
		}
		
		Log.v("HttpConnect", "thread exit");
    }
    
    public int getClientId()
    {
    	return ClientID;
    }

    public CgiRequest.Mode getConnectedMode()
    {
    	return connectedMode;
    }
    
    /**
     * dvrInfo is null until the device sends its info, and again after disconnect.
     */
    public int getModel()
    {
    	return dvrInfo.getModel();
    }
    
    /**
     * The backup writer is created only once; later calls only change dvrName.
     */
    public void setDVRName(Context cxt, String name)
    {
    	dvrName = name;
    	
    	if(aviBackup == null)
			aviBackup = new AVIBackup(cxt, dvrName);		    		
    }
    
    /**
     * Dispatches on the parser's type code. Type 4 and unknown codes are ignored, and a live
     * status or playback message that fails to parse is logged and dropped.
     */
    private void ReceivedData(long parserData)
    {

    	try
    	{
    		switch(mParser.ParserGetDataType(parserData))
    		{
				case 0: // response
				{
					ReceivedResponse(mParser.ParserGetResultData(parserData));
					break;
				}
				case 1: // DVR info
				{
					ReceivedDVRInfo(mParser.ParserGetResultData(parserData));					
					break;
				}
				case 2: // video
				{
					ReceivedVideo(mParser.ParserGetResultData(parserData)); 
					break;
				}
				case 3: // audio
				{
					ReceivedAudio(mParser.ParserGetResultData(parserData));
					break;
				}
				case 5: // live status
				{
				    CgiResponse.LiveStatus liveStatus = CgiResponse.LiveStatus.parseFrom(mParser.ParserGetResultData(parserData));    
				    
				    // The masks are stored for the decode threads before the status itself is
				    // forwarded.
				    videoLoss	= liveStatus.getVlossChmask();
					motionMask	= liveStatus.getMotionChmask();
					sensorMask	= liveStatus.getSensorChmask();
					recordMask	= liveStatus.getRecordChmask();
					
					Message msg = Message.obtain(handler, HANDLER_DATA_LIVE_STATUS, 0, 0, liveStatus);
					handler.sendMessage(msg);
					break;
				}
				case 6: // playback speed
				{
				    CgiResponse.PbStatus playbackStatus = CgiResponse.PbStatus.parseFrom(mParser.ParserGetResultData(parserData));    
					// The playback mode travels in arg1.
					Message msg = Message.obtain(handler, HANDLER_DATA_SPEED, playbackStatus.getMode(), 0, null);
					handler.sendMessage(msg);
					break;
				}
				default:
				break;
			}
    	}
    	catch(InvalidProtocolBufferException e)
    	{
    		e.printStackTrace();
    	}
    }

    /**
     * Only a one-byte body counts as a response. The byte is sign-extended, so values from 0x80 to
     * 0xFF arrive as a negative arg1.
     */
    private void ReceivedResponse(byte[] lpData)
    {
    	if(lpData.length != 1)
    		return;
    		
    	byte errorCode = lpData[0];
    	
    	Message msg = Message.obtain(handler, HANDLER_DATA_ERR, errorCode, 0, null);
		handler.sendMessage(msg);		
    }

    /**
     * Stores the info whose channel count ReceivedVideo needs on the first video frame.
     */
    private void ReceivedDVRInfo(byte[] lpData)
    {
    	try 
    	{
			dvrInfo = CgiResponse.DvrInfo.parseFrom(lpData);
	    	
			Message msg = Message.obtain(handler, HANDLER_DATA_DVRINFO, 0, 0, dvrInfo);
			handler.sendMessage(msg);
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}    		
    }

    /**
     * Runs on the network thread. The first frame creates the decoder for dvrInfo's channel count,
     * reads the client id, starts both decode threads and, in backup mode, starts recording. The
     * frame handle made here is used only to read the channel and is released before returning.
     */
    private void ReceivedVideo(byte[] lpData)
    {
    	if(handler == null || isExitThread)
    		return;
    	
    	if(isfirstFrame) {
    		isfirstFrame = false;

    		decodeObject = VideoFrameInit(dvrInfo.getChNum(), true);

            if(parserObject != 0){
            	ClientID = mParser.ParserGetClientID(parserObject);
            }
    		
            for(int i = 0; i < THREAD_NUM; i++)
            	decodeThread[i] = new DecodeThread(i);

    		for(int i = 0; i < THREAD_NUM; i++)
    			decodeThread[i].start();
    		
    		if(connectedMode == CgiRequest.Mode.MODE_BACKUP){
    			if(!aviBackup.isRecording()){
					aviBackup.start();
    			}
    		}
    		
    		Message msg = Message.obtain(handler, HANDLER_DATA_DVR_CHANNEL, dvrInfo.getChNum(), 0, null);
    		handler.sendMessage(msg);		

    	}
    	
    	long recvFrame = VideoFrameSetData(lpData);
    	
    	if(VideoFrameIsValid(recvFrame)){

    		int decodingCh = VideoFrameGetChannel(recvFrame);

    		if(connectedMode == CgiRequest.Mode.MODE_BACKUP){
    			if(aviBackup.isRecording())
    				aviBackup.writeFrame(lpData);
    		}
    		
    		// Channel 5 goes to queue 5 % 2 = 1. pushBuffer waits until that thread takes the
    		// frame, so slow decoding also slows reading from the socket.
    		if(decodingCh >= 0)
    			pushBuffer(decodingCh%THREAD_NUM, lpData);
    	}
    	
		if(recvFrame != 0)
			VideoFrameResetData(recvFrame);
    }

    /**
     * Audio is not decoded here; the raw bytes go to the handler and, in backup mode, to the
     * recording.
     */
    private void ReceivedAudio(byte[] lpData)
    {
    	if(isExitThread || handler == null)
    		return;
    	
    	if(connectedMode == CgiRequest.Mode.MODE_BACKUP){
			if(aviBackup.isRecording())
				aviBackup.writeFrame(lpData);
    	}

		Message msg = Message.obtain(handler, HANDLER_DATA_AUDIO, 0, 0, lpData);
    	handler.sendMessage(msg);
    }

    public void setDisplaySize(int width, int height)
    {
    	displayWidth = width;
    	displayHeight= height;
    }
   
    /**
     * Affects only the current socket; run sets 32 KiB on each new socket, so this value is lost
     * after a reconnect.
     */
    public void setNetworkBuffer(int size)
    {
    	if(connectionSocket != null){
    		try {
				connectionSocket.setReceiveBufferSize(size);
			} catch (SocketException e) {
				e.printStackTrace();
			}
    	}
    }
    
    private ByteBuffer popBuffer(int idx)
    {
    	// Does not wait: it returns null unless pushBuffer is offering to this index at that
    	// moment.
    	return decodeDataQueue[idx].poll();
    }
    
    private void pushBuffer(int idx, byte[] lpData)
    {
    	if(isExitThread || handler == null)
    		return;
    	
   	  	try {
   	  		// wrap does not copy, so the decode thread reads the same array that the backup writer
   	  		// received.
   	  		ByteBuffer buffer = ByteBuffer.wrap(lpData);
			// A SynchronousQueue stores nothing, so offer waits on this network thread until the
			// matching decode thread polls, and gives up once exit was asked for.
			while(!decodeDataQueue[idx].offer(buffer, 100, TimeUnit.MILLISECONDS)){
				if(isExitThread || handler == null)
					return;
			}
		} catch (InterruptedException e) {
			// An interrupt drops this frame and returns.
			e.printStackTrace();
		}
    }
}
