/*
 * Streams microphone audio to the device on its port plus 100. connect starts capture and this
 * thread, which opens the socket and checks a two-byte accept code. It then encodes and writes
 * captured audio until disconnect clears the flag. A failed check or an I/O error closes the
 * socket, stops capture and sends STATE_AUDIO_SOCK_NOT_CONNECTED to the handler given to connect.
 */
package viewer;

import android.os.Handler;
import android.os.Message;

import common.ProtoBufDVRInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class Mic extends Thread
{
    /**
     * A device on port 80 takes audio on port 180.
     */
    private final static int ADD_PORT = 100;
    
	private static final int [] codeAccept = {0x55, 0xFF};    
	private static final int AUDIO_CODE_SIZE = 2;
	public static final int STATE_AUDIO_SOCK_NOT_CONNECTED = 0xFF;
	
	AudioCapture inputAudio = new AudioCapture();
	private String address;
	private int port;
	private volatile boolean isSendAudio = false;

	private Socket socket;
	private OutputStream socketWriter;
	private InputStream socketReader;
	
	private Handler stateHandler;
	
	static {
        System.loadLibrary("Jni_EncodeAudio");
    }
	
	public native byte[] encodeAudio(byte[] buffer);

	public Mic(ProtoBufDVRInfo.DVRInfo dvrInfo){
		super();
		
		address = dvrInfo.getAddress();
		port	= dvrInfo.getPort();
		
		port += ADD_PORT;
		
		inputAudio.init();
	}
	
	private void disconnected()
	{
		inputAudio.stop();

		Message msg = Message.obtain(stateHandler, STATE_AUDIO_SOCK_NOT_CONNECTED, 0, 0, null);
		stateHandler.sendMessage(msg);	
	}
	
	/**
	 * Calls Thread.start, so connect can be used only once per Mic.
	 */
	public void connect(Handler localhandler)
	{
		stateHandler = localhandler;
		isSendAudio = true;
		inputAudio.start();
		
		this.start();
	}
	
	/**
	 * The loop stops after its current write and closes the socket without sending a state
	 * message.
	 */
	public void disconnect()
	{
		isSendAudio = false;
		inputAudio.stop();
	}
	
	@Override
    public void run()
    {
		try 
		{
			 socket = new Socket(address, port);

			 socketWriter = socket.getOutputStream();
			 socketReader = socket.getInputStream();

			 if(socket.isConnected()){
				// read the accept code sent by the server
				final byte[] receiveByte = new byte[AUDIO_CODE_SIZE];
				// A single read can return fewer than two bytes, which is treated the same as a
				// wrong code.
				int read = socketReader.read(receiveByte, 0, AUDIO_CODE_SIZE);
				
				if(read != AUDIO_CODE_SIZE){
					socket.close();
					disconnected();
					return;
				}
				
				// The casts turn the int constants into signed bytes so they compare equal to what
				// was received.
				if(receiveByte[0] != (byte)codeAccept[0] || receiveByte[1] != (byte)codeAccept[1]){
					socket.close();
					disconnected();
					return;
				}
			 }else{
				 socket.close();
				 disconnected();
				 return;
			 }
			 
			 // Runs until disconnect clears the flag. A write error ends sending and is reported.
			 // An empty encoded buffer waits 10 ms.
			 while(isSendAudio){
				 byte[] toBuffer = encodeAudio(inputAudio.read());
				 try {
					 if(toBuffer.length > 0){
					     socketWriter.write(toBuffer, 0, toBuffer.length);
					 }
					 else{
						Thread.sleep(10);
					 }
					 
				 } catch (IOException e) {
					 e.printStackTrace();
					 throw e;
				 } catch (InterruptedException e) {
					 e.printStackTrace();
				 } 
			 }
			 socket.close();
		} catch (Exception e) {
			try {
				if(socket != null)
					socket.close();
			} catch (IOException e1) {}
			disconnected();
		}
    }
	
}
