/*
 * Gives positional byte access to a file through one RandomAccessFile. Every positional method
 * seeks and then reads or writes under the object's lock, so synchronized callers cannot move the
 * shared file pointer between the two steps. readByte and readUnsignedByte read from wherever the
 * last seek left it.
 */
package com.solvalio.android.pdf.content;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

public class RandomAccessPDFFile implements com.solvalio.android.pdf.source.PDFContent {
	
	private RandomAccessFile file;

	public RandomAccessPDFFile(File f, String mode) throws FileNotFoundException {
		file = new RandomAccessFile(f, mode);
	}
	
	private byte[] allocateBuffer(int preferredSize, int minSize) {
        // Halves the size on each OutOfMemoryError: 262144 tries 131072, then 65536, and so on,
        // and fails once it would go below minSize.
        while (preferredSize >= minSize) {
            try {
                return new byte[preferredSize];
            } catch(OutOfMemoryError oome) {
                preferredSize /= 2;
            }
        }
        throw new OutOfMemoryError();
	}

	public synchronized int readAt(long filePos, byte[] buf) throws IOException {
		return readAt(filePos, buf, 0, buf.length);
	}
	
	public synchronized int readAt(long filePos, byte[] buf, int off, int len) throws IOException {
		// Clamps to the bytes left in the file, so a read at the last byte with len 64 returns 1;
		// at the end it returns 0 without reading.
		int readLen = (int) Math.min(len, file.length() - filePos);
		if (readLen == 0)
			return 0;
		file.seek(filePos);
		file.readFully(buf, off, readLen);
		
		return readLen;
	}

	public int read(long pos, byte[] b, int off, int len) throws IOException {
		return readAt(pos, b, off, len);
	}

	public synchronized long getPosition() throws IOException {
		return file.getFilePointer();
	}

	public synchronized void seek(long filePos) throws IOException {
		file.seek(filePos);
	}

	public synchronized void copyTo(OutputStream stream, long startPos, long length) throws IOException {
		file.seek(startPos);
		
		int blockSize = 262144;
		long totalBytesRead = 0;
		
		byte[] data = allocateBuffer(blockSize, 16384);
		while (totalBytesRead < length) {
			int min = (int) Math.min(data.length, length - totalBytesRead);
			// readFully throws if the file ends before length bytes are copied.
			file.readFully(data, 0, min);
			stream.write(data, 0, min);
			
			totalBytesRead += min;
		}
	}

	public synchronized void append(byte[] bytes) throws IOException {
		// Seeking to the current length makes each write land after the last byte.
		file.seek(file.length());
		file.write(bytes);
	}
	
	public synchronized void writeAt(byte[] bytes, long offset) throws IOException {
		file.seek(offset);
		file.write(bytes);
	}

	public synchronized int readUnsignedByteAt(long filePos) throws IOException{
		file.seek(filePos);
		// Returns -1 at end of file, unlike readByteAt, which throws.
		return file.read();
	}
	
	public synchronized void close() throws IOException {
		file.close();
	}

	public synchronized byte readByteAt(long filePos) throws IOException {
		file.seek(filePos);
		return file.readByte();
	}

	public synchronized int readUnsignedByte() throws IOException {
		return file.read();
	}
	
	public synchronized byte readByte() throws IOException{
		return file.readByte();
	}
	
	public synchronized long length() throws IOException {
		return file.length();
	}

	public synchronized FileChannel getChannel() {
		return file.getChannel();
	}
}
