/*
 * Answers intercepted jxBrowser requests with bytes read from URLs below a content root,
 * optionally retrying below a fallback root. serve opens the resource first, so a missing or
 * rejected path throws IOException before any request job exists, and the caller can still choose
 * another answer. The content is read fully, and a job is created with status OK and a
 * Content-Type taken from MimeTypes. writeAndComplete then sends the body;
 * StaticContentInterceptor also uses that helper for its in-memory content.
 */
package de.fenbetia.desktopclient.ui.interceptor;

import com.teamdev.jxbrowser.net.HttpHeader;
import com.teamdev.jxbrowser.net.HttpStatus;
import com.teamdev.jxbrowser.net.UrlRequestJob;
import com.teamdev.jxbrowser.net.callback.InterceptUrlRequestCallback;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves static content from URL roots to jxBrowser's
 * {@link InterceptUrlRequestCallback}. The MIME type is derived from the path.
 */
public final class ClasspathContentServer{

	private static final Logger LOGGER = LoggerFactory.getLogger(ClasspathContentServer.class);
	private final String contentRoot;
	private final String fallbackRoot;

	/**
	 * @param contentRoot root URL every served path is resolved below
	 */
	public ClasspathContentServer(String contentRoot){
		this(contentRoot, null);
	}

	/**
	 * @param contentRoot  root URL every served path is resolved below
	 * @param fallbackRoot root URL that is tried if no content is found below contentRoot (may be null)
	 */
	public ClasspathContentServer(String contentRoot, String fallbackRoot){
		this.contentRoot = withTrailingSlash(contentRoot);
		this.fallbackRoot = fallbackRoot == null ? null : withTrailingSlash(fallbackRoot);
	}

	/**
	 * Normalises the root to exactly one trailing slash, so "x/y" and "x/y//" both become "x/y/"
	 * and joining with a relative path never doubles or drops a slash.
	 */
	private static String withTrailingSlash(String root){
		return StringUtils.stripEnd(root, "/") + "/";
	}

	/**
	 * Serves the content below the given path inside the request.
	 *
	 * @throws IOException if the content is not available inside the content root
	 */
	public InterceptUrlRequestCallback.Response serve(InterceptUrlRequestCallback.Params params, String path) throws IOException{
		InputStream stream = openStream(path);

		// The MIME type is derived from the path only, never from the bytes.
		String mimeType = MimeTypes.mimeType(path).value();
		UrlRequestJob.Options options = UrlRequestJob.Options.newBuilder(HttpStatus.OK)
				.addHttpHeader(HttpHeader.of("Content-Type", mimeType))
				.build();
		final UrlRequestJob job = params.newUrlRequestJob(options);
		// readAllBytes consumes and closes the stream before anything is written to the job.
		writeAndComplete(job, readAllBytes(stream), path);
		return InterceptUrlRequestCallback.Response.intercept(job);
	}

	/**
	 * Writes the data and completes the job. If the browser has already closed the request,
	 * writing throws an {@link IllegalStateException}; the job is then failed instead.
	 */
	static void writeAndComplete(UrlRequestJob job, byte[] data, String path){
		try{
			job.write(data);
			job.complete();
		} catch(IllegalStateException e){
			LOGGER.debug("Request for {} closed before its response was written: {}", path, e.getMessage());
			try{
				// The job must still be ended; if failing it also finds the request closed,
				// nothing is left to do.
				job.fail();
			} catch(IllegalStateException ignored){
				// request is already closed
			}
		}
	}

	/**
	 * @throws IOException if the content is not available below the content root (or fallback root)
	 */
	InputStream openStream(String path) throws IOException{
		if(escapesContentRoot(path)){
			throw new IOException("Rejected path outside of the content root: " + path);
		}
		// The leading slash is dropped so the path is appended below the root; "/css/a.css"
		// resolves to root + "css/a.css".
		String resourcePath = StringUtils.stripStart(path, "/");
		try{
			return openBelow(contentRoot, resourcePath);
		} catch(IOException e){
			// Only a failure below the primary root triggers the fallback; an IOException from the
			// fallback itself propagates to serve.
			if(fallbackRoot == null) throw e;
			return openBelow(fallbackRoot, resourcePath);
		}
	}

	private static InputStream openBelow(String root, String resourcePath) throws IOException{
		try{
			return URI.create(root + resourcePath).toURL().openStream();
		} catch(IllegalArgumentException e){
			throw new IOException("Invalid resource path: " + resourcePath, e);
		}
	}

	/**
	 * Guards against path traversal: true if any path segment is {@code ..}.
	 */
	private static boolean escapesContentRoot(String path){
		// Splitting on both / and \ catches "a\..\b" as well as "a/../b", while a segment such as
		// "a..b" is allowed.
		for(String segment : path.split("[/\\\\]")){
			if("..".equals(segment)) return true;
		}
		return false;
	}

	private static byte[] readAllBytes(InputStream stream) throws IOException{
		try(DataInputStream dis = new DataInputStream(stream)){
			byte[] data = new byte[dis.available()];
			dis.readFully(data);
			return data;
		}
	}
}
