package oracle.sysman.da.utils;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

import oracle.sysman.da.common.Constants;

/**
 * URL helpers.
 */
public class UrlUtils extends Constants {

	/**
	 * @param url
	 * @param proxy
	 *            host:port of a proxy, or empty
	 * @return true when the URL answers HTTP 200
	 */
	public boolean doesUrlExists(String url, String proxy) {
		try {
			Proxy via = Proxy.NO_PROXY;
			if (StringUtils.notEmpty(proxy)) {
				// The proxy must be host:port. A missing or non-numeric port throws, and the catch
				// turns that into false.
				String[] hostPort = proxy.split(":");
				via = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(hostPort[0], Integer.parseInt(hostPort[1])));
			}
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(via);
			// Any status but 200 counts as not existing, including 204 and redirects that are not
			// followed.
			int status = connection.getResponseCode();
			connection.disconnect();
			Debug("URL " + url + " answers " + status);
			return status == HttpURLConnection.HTTP_OK;
		} catch (Exception e) {
			Debug("URL " + url + " fails: " + e.getMessage());
			return false;
		}
	}
}
