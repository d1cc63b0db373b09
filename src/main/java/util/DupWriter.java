/*
 * Copies each write, flush and close to two writers in turn, first and then second. If the first
 * throws an IOException, the call stops before the second is reached.
 */
package util;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes to, flushes and closes both writers.
 */
public class DupWriter extends Writer {
	private final Writer first, second;
	
	public DupWriter(Writer first, Writer second){
		this.first = first;
		this.second = second;
	}
	
	@Override
	public void write(char[] cbuf, int off, int len) throws IOException {
		first.write(cbuf, off, len);
		second.write(cbuf, off, len);
	}
	
	@Override
	public void flush() throws IOException {
		first.flush();
		second.flush();
	}
	
	@Override
	public void close() throws IOException {
		first.close();
		second.close();
	}
}
