/*
 * Carries one decoded channel picture, as three YUV planes with their sizes and row strides,
 * together with the channel's OSD text and flags.
 */
package viewer;

import java.nio.ByteBuffer;

/**
 * One decoded picture of a channel and its OSD state, filled by HttpConnect's decode thread.
 */
public class DisplayInfo implements Cloneable {
	public int channel;
	public String bottomOSD;
	public boolean motion;
	public boolean sensor;
	public boolean record;
	public boolean securityMode;
	public boolean videoLoss;
	public ByteBuffer yData;
	public ByteBuffer uData;
	public ByteBuffer vData;
	public int width;
	public int height;
	/**
	 * Bytes per row in yData; uv_linesize is the stride of uData and vData, whose rows each cover
	 * two picture rows.
	 */
	public int y_linesize;
	public int uv_linesize;

	@Override
	public DisplayInfo clone() {
		try {
			return (DisplayInfo) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
