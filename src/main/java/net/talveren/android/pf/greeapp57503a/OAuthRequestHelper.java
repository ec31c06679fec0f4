/*
 * Builds an OAuth 1.0 Authorization header for a GET request, signed with HMAC-SHA1. The six
 * protocol parameters and the URL's query parameters are percent-encoded and sorted by name and
 * then value. They are joined with the normalised base URI into the base string, which is signed
 * with the encoded consumer and token secrets. The signature is then appended to the protocol
 * parameters that form the header. encode maps null to an empty string, so null tokens or secrets
 * still yield a header.
 */
package net.talveren.android.pf.greeapp57503a;

import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * OAuth 1.0 (RFC 5849) の Authorization ヘッダーを HMAC-SHA1 で作る。
 */
public class OAuthRequestHelper {

	/**
	 * One generator serves the nonce of every request.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * URLをGETで読み込むための Authorization ヘッダーを返す。URLのクエリーパラメータも署名に含める。
	 */
	public static String getOAuth_AuthorizationHeader(String url, String token, String tokenSecret,
			String consumerKey, String consumerSecret) throws IOException {
		final URL u = new URL(url);

		List<String[]> oauthParams = new ArrayList<String[]>();
		oauthParams.add(new String[] { "oauth_consumer_key", consumerKey });
		// toHexString treats the long as unsigned, so a negative value gives 16 hex digits and no
		// minus sign.
		oauthParams.add(new String[] { "oauth_nonce", Long.toHexString(RANDOM.nextLong()) });
		oauthParams.add(new String[] { "oauth_signature_method", "HMAC-SHA1" });
		// Whole seconds since the epoch, with the remainder truncated.
		oauthParams.add(new String[] { "oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000) });
		oauthParams.add(new String[] { "oauth_token", token });
		oauthParams.add(new String[] { "oauth_version", "1.0" });

		// 署名対象のパラメータを、エンコード済みの名前と値の組で集める
		List<String[]> pairs = new ArrayList<String[]>();
		for (String[] p : oauthParams) {
			pairs.add(new String[] { encode(p[0]), encode(p[1]) });
		}
		if (u.getQuery() != null) {
			// Each query parameter is decoded and then encoded again, so form-style input is
			// normalised: q=a+b gives q=a%20b and x=%7e gives x=~. A segment without '=' gets an
			// empty value, and the empty segments left by && are skipped.
			for (String param : u.getQuery().split("&")) {
				if (param.isEmpty()) continue;
				int eq = param.indexOf('=');
				String name = eq < 0 ? param : param.substring(0, eq);
				String value = eq < 0 ? "" : param.substring(eq + 1);
				pairs.add(new String[] { encode(URLDecoder.decode(name, "UTF-8")), encode(URLDecoder.decode(value, "UTF-8")) });
			}
		}
		// 名前、値の順に並べて "名前=値" を & でつなぐ
		Collections.sort(pairs, new Comparator<String[]>() {
			public int compare(String[] a, String[] b) {
				// Compares the encoded strings by char code, so uppercase sorts before lowercase
				// and duplicate names are ordered by their values.
				int c = a[0].compareTo(b[0]);
				return c != 0 ? c : a[1].compareTo(b[1]);
			}
		});
		StringBuilder normalized = new StringBuilder();
		for (String[] p : pairs) {
			if (normalized.length() > 0) normalized.append('&');
			normalized.append(p[0]).append('=').append(p[1]);
		}

		int port = u.getPort();
		String baseUri = u.getProtocol().toLowerCase() + "://" + u.getHost().toLowerCase()
				+ (port == -1 || port == u.getDefaultPort() ? "" : ":" + port) + u.getPath();
		String baseString = "GET&" + encode(baseUri) + "&" + encode(normalized.toString());

		String signature;
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			// A null or empty token secret still leaves the trailing '&' in the key.
			String key = encode(consumerSecret) + "&" + encode(tokenSecret);
			mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
			signature = Base64.encodeBase64String(mac.doFinal(baseString.getBytes("UTF-8")));
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
		// Added only after signing, so the signature is not part of its own base string; the
		// header keeps insertion order, not sorted order.
		oauthParams.add(new String[] { "oauth_signature", signature });

		StringBuilder header = new StringBuilder("OAuth ");
		for (int i = 0; i < oauthParams.size(); i++) {
			if (i > 0) header.append(", ");
			// Each value is encoded again here, so the Base64 characters '+', '/' and '=' in the
			// signature appear as %2B, %2F and %3D.
			header.append(encode(oauthParams.get(i)[0])).append("=\"").append(encode(oauthParams.get(i)[1])).append('"');
		}
		return header.toString();
	}

	// RFC 3986 のパーセントエンコード
	private static String encode(String s) throws IOException {
		return URLEncoder.encode(s == null ? "" : s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}
}
