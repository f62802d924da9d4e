/*
 * Declares the native packet parser: ParserInit returns a handle, and every other method takes
 * that handle to feed received bytes and read back the type, data and client id of what was
 * parsed.
 */
package viewer;

/**
 * Splits the DVR stream into packets. The natives are in the VideoFrame library that HttpConnect
 * loads.
 */
public class parser {
	public native long    ParserInit();
	public native void    ParserDeinit(long instance);
	public native void    ParserClear(long instance);
	public native boolean ParserSetReceivedData(long instance, byte[] data, int size);
	public native int     ParserGetDataType(long instance);
	public native byte[]  ParserGetResultData(long instance);
	public native int     ParserGetClientID(long instance);
}
