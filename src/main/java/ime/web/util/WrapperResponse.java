/*
 * Wraps a servlet response so anything written through getWriter lands in a byte stream, either an
 * internal buffer whose text getContent returns or a stream supplied by the caller.
 */
package ime.web.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * 响应包装，将输出写入指定的输出流
 *
 */
public class WrapperResponse extends HttpServletResponseWrapper {

	private OutputStream output;
	private OutPrintWriter writer;

	public WrapperResponse(HttpServletResponse httpServletResponse) {
		super(httpServletResponse);
		output = new ByteArrayOutputStream();
		writer = new OutPrintWriter(output);
	}

	public WrapperResponse(HttpServletResponse httpServletResponse, OutputStream output) {
		super(httpServletResponse);
		this.output = output;
		writer = new OutPrintWriter(output);
	}

	public void finalize() throws Throwable {
		super.finalize();
		if (output instanceof ByteArrayOutputStream)
			output.close();
		writer.close();
	}

	/**
	 * Works only when the stream is a ByteArrayOutputStream, as with the one-argument constructor;
	 * PrintWriter encodes with the platform default charset, so charset should match it, and an
	 * unknown name becomes an IllegalArgumentException.
	 */
	public String getContent(String charset) {
		try {
			writer.flush();
			return writer.getByteArrayOutputStream().toString(charset);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	public PrintWriter getWriter() throws IOException {
		return writer;
	}

	public void close() throws IOException {
		if (output instanceof ByteArrayOutputStream)
			output.close();
		// Closing the PrintWriter also closes the underlying stream, including one passed in by
		// the caller.
		writer.close();
	}

	private static class OutPrintWriter extends PrintWriter {

		OutputStream output;

		public OutPrintWriter(OutputStream output) {
			super(output);
			this.output = output;
		}

		public ByteArrayOutputStream getByteArrayOutputStream() {
			if (output instanceof ByteArrayOutputStream)
				return (ByteArrayOutputStream) output;
			else
				return null;
		}

	}

}
