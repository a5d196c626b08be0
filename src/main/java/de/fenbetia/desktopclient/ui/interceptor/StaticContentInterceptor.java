package de.fenbetia.desktopclient.ui.interceptor;

import com.teamdev.jxbrowser.net.HttpHeader;
import com.teamdev.jxbrowser.net.HttpStatus;
import com.teamdev.jxbrowser.net.Scheme;
import com.teamdev.jxbrowser.net.UrlRequestJob;
import com.teamdev.jxbrowser.net.callback.InterceptUrlRequestCallback;

import io.avaje.inject.Component;

import java.io.IOException;
import java.net.URI;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class StaticContentInterceptor implements InterceptUrlRequestCallback{

	private static final Logger LOGGER = LoggerFactory.getLogger(StaticContentInterceptor.class);
	public static final Scheme SCHEME = Scheme.of("report");
	public static final String DOMAIN = "flow.report";
	/**
	 * Classpath root of the content served for the local reports.
	 */
	private static final String CONTENT_ROOT = "/de/fenbetia/desktopclient/core/report/jte";

	private final ClasspathContentServer contentServer;
	/**
	 * Keyed by full request URL, with the MIME type and body as the value; the concurrent map lets
	 * content be registered and removed while requests are being answered.
	 */
	private final Map<String, Pair<String, byte[]>> staticContent =  new ConcurrentHashMap<>();

	public StaticContentInterceptor(){
		// The content root must exist on the classpath, because getResource otherwise returns null
		// and construction fails.
		String contentRoot = getClass().getResource(CONTENT_ROOT).toString();
		contentServer = new ClasspathContentServer(contentRoot);
	}

	public void addStaticContent(String url, byte[] content){
		addStaticContent(url,content,"text/html");
	}

	public void addStaticContent(String url, byte[] content, String mimeType){
		// on looks up the exact request URL, so url must match the requested path and any query
		// text character for character; removeStaticContent builds the same key.
		staticContent.put(SCHEME.name() + "://" + DOMAIN + "/" + url, Pair.of(mimeType, content));
	}

	public void removeStaticContent(String url){
		staticContent.remove(SCHEME.name() + "://" + DOMAIN + "/" + url);
	}

	Optional<Pair<String, byte[]>> contentFor(String url){
		return Optional.ofNullable(staticContent.get(url));
	}

	@Override
	public Response on(Params params){
		String url = params.urlRequest().url();
		URI uri = URI.create(url);
		final Optional<Pair<String, byte[]>> content = contentFor(url);
		if(content.isPresent()){
			final UrlRequestJob job = params.newUrlRequestJob(
					UrlRequestJob.Options.newBuilder(HttpStatus.OK)
							.addHttpHeader(HttpHeader.of("Content-Type", content.get().getLeft()))
							.build());
			ClasspathContentServer.writeAndComplete(job, content.get().getRight(), uri.getPath());
			return InterceptUrlRequestCallback.Response.intercept(job);
		} else{
			try{
				// serve throws before creating a job when nothing is found, so falling through to
				// proceed is still possible.
				return contentServer.serve(params, uri.getPath());
			} catch(IOException e){
				// Browsers request /favicon.ico on their own, so its absence is not logged as a
				// warning.
				if(!"/favicon.ico".equals(uri.getPath())){
					LOGGER.warn("Static content not found: {}", uri.getPath());
				}
			}
		}
		return InterceptUrlRequestCallback.Response.proceed();
	}
}
