/*
 * Joins fragmented MP4 files into one output file. getFmp4Info parses each input into an Info that
 * locates its header and payload byte ranges. copy writes the first file's header once, then every
 * file's payload in order, and append merges the Info objects. Only after the output stream is
 * closed does adjust rewrite fields in place inside the output file, so it must run after all
 * bytes are written.
 */
package com.alvavia.mp4parser;

import com.alvavia.mp4parser.info.Bounds;
import com.alvavia.mp4parser.info.Info;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class MP4Utils
{
	private static native long getGenericJavaErrorCode();
	public static native String getErrorDescription(long errorcode);

	/*
	 * Returns number of bytes successfully written to output. In case of error returns an error code.
	 */
	public static long concatenateFMp4(String[] filenames, String output, boolean resetDecodingTimes)
	{
		// Null or empty input returns 0 without creating the output file.
		if (filenames == null || filenames.length == 0) return 0;
		
		Info result = null;
		long totalBytesWritten = 0;
		boolean _headerAdded = false;

		FileInputStream fin = null;
		FileOutputStream fout = null;
		try
		{
			fout = new FileOutputStream(output);
			byte[] buffer = new byte[32768];
			for (String fname:filenames)
			{
				InfoWrapper iw = getFmp4Info(fname);
				// A parse failure returns at once; the finally block still closes the open streams
				// and leaves a partial output file.
				if (iw._errorCode != 0) return iw._errorCode;
				fin = new FileInputStream(fname);
				long bytesWritten = 0;
				// Only the first file contributes its header, so the output gets a single one.
				if (!_headerAdded)
				{
					bytesWritten = copy(fin, fout, iw._info.getHeader(), buffer);
					if (bytesWritten < 0) return getGenericJavaErrorCode();
					totalBytesWritten += bytesWritten;
					_headerAdded = true;
				}
				bytesWritten = copy(fin, fout, iw._info.getPayload(), buffer);
				if (bytesWritten < 0) return getGenericJavaErrorCode();
				totalBytesWritten += bytesWritten;
				// The first Info becomes the accumulator; append shifts each later file's field
				// positions by the bytes already written, so they point into the output.
				if (result == null)
				{
					result = iw._info;
				}
				else
				{
					result.append(iw._info);
				}
				fin.close();
			}
			fout.close();
		}
		catch (Exception ex)
		{
			return getGenericJavaErrorCode();
		}
		finally
		{
			if (fin != null)
			try { fin.close(); } catch (Exception ex) {}
			if (fout != null)
			try { fout.close(); } catch (Exception ex) {}
		}
		if (result == null) return getGenericJavaErrorCode();

		try
		{
			result.adjust(output, resetDecodingTimes);
		}
		catch (Exception ex)
		{
			return getGenericJavaErrorCode();
		}		
		return totalBytesWritten;
	}

	private static InfoWrapper getFmp4Info(String path)
	{
		InfoWrapper iw = new InfoWrapper();
		MP4Parser parser = null;
		try
		{
			parser = new MP4Parser();
			iw._errorCode = parser.feedFile(path);
			if (iw._errorCode != 0)
			{
				return iw;
			}
			iw._info = parser.getInfo();
			iw._errorCode = (iw._info == null ?
				getGenericJavaErrorCode() :
				0);
		}
		catch (Exception ex)
		{
			iw._errorCode = getGenericJavaErrorCode();
			iw._info = null;
		}
		finally
		{
			if (parser != null) parser.release();
		}
		return iw;
	}

	/*
	 * Copies the data described by the given bounds from the FileInputStream
	 * to the OutputStream and returns number of bytes copied, or -1 on error.
	 */
	private static long copy(FileInputStream src, OutputStream dst, Bounds length, byte[] buffer)
	{
		try
		{
			if (buffer == null) buffer = new byte[32768];
			// Seeks to the range start, then reads chunks no larger than the buffer until exactly
			// getSize bytes are copied. For example, a size of 70000 with a 32768 buffer reads
			// 32768, 32768 and 4464 bytes. End of file before that returns -1.
			src.getChannel().position(length.getOffset());
			long bytesCopied = 0;
			long copySize = 0;
			while (bytesCopied != length.getSize())
			{
				copySize = length.getSize() - bytesCopied;
				if (copySize > buffer.length) copySize = buffer.length;
				int count = src.read(buffer, 0, (int)copySize);
				if (count < 0) return -1;
				dst.write(buffer, 0, count);
				bytesCopied += count;
			}
			return length.getSize();
		}
		catch (Exception ex)
		{
			return -1;
		}
	}
}
