package com.solvalio.pdf.filters;

import com.solvalio.util.DebugLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;
import java.util.zip.ZipException;

/**
 * This class is used to decode Flate-encoded streams. To do so it wraps a {@link Inflater} class.
 */
public class InflateInputStream extends BaseFilterStream{
	protected Inflater inflater;
	protected byte buffer[];
	private boolean streamEnded = false;

	public InflateInputStream(InputStream stream){
		super(stream);
		// Skip the two-byte zlib header, the inflater works on raw deflate data
		try{
			stream.read();
			stream.read();
		}catch (IOException e){
			// Ignore
		}
		// Raw (nowrap) mode because the constructor already consumed the zlib header; the trailing
		// checksum is therefore never verified.
		inflater = new Inflater(true);
		buffer = new byte[512];
	}

	@Override
	protected int readDecoded(byte[] out) throws IOException{
		if (streamEnded)
			return -1;

		int ret;
		long totalOutBefore = inflater.getTotalOut();
		try{
			ret = inflater.inflate(out);
			
			// Zero output means the inflater needs more input, so source buffers are fed and
			// inflation retried until output arrives or the deflate stream finishes.
			while (ret == 0 && !inflater.finished()){
				int bytesread = source.read(buffer, 0, buffer.length);
				if (bytesread == -1)
					return -1;
	
				inflater.setInput(buffer, 0, bytesread);
				ret = inflater.inflate(out);
			}
			
			// Zero output once the inflater has finished is reported as end of stream.
			return ret == 0 ? -1 : ret;
		}catch (DataFormatException e){
			// If some bytes were inflated before the error, return them and mark the input stream as ended.
			if (totalOutBefore < inflater.getTotalOut()){
				streamEnded = true;
				return (int) (inflater.getTotalOut() - totalOutBefore);
			}
			String msg = e.getMessage();
			DebugLog.log(e);
			throw new ZipException(msg != null ? msg : "Invalid ZLIB data format"); //$NON-NLS-1$
		}
	}

	@Override
	public void close() throws IOException{
		inflater.end();
		super.close();
	}

	@Override
	public synchronized void reset() throws IOException{
		inflater.reset();
		super.reset();
		// Clearing the flag lets a stream that ended on a format error be read again after reset.
		streamEnded = false;
	}
}
