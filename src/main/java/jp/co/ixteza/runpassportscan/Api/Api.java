/*
 * Holds the app-wide networking state in static fields: the context, the base URL, the current
 * ApiSession and an SSL socket factory. SetupApi must run before other code reads them. It picks
 * the trust manager by build flavor, installs a Basic-auth Authenticator for the stg flavor only,
 * and creates a fresh session. Callers get ApiControl objects from GetInstance and the factory
 * from getFactory.
 */
package jp.co.ixteza.runpassportscan.Api;

import android.content.Context;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import jp.co.ixteza.runpassportscan.BuildConfig;
import jp.co.ixteza.runpassportscan.Model.ApiSession;

public class Api {
	private static final String BASIC_USERNAME = "YOUR_BASIC_USERNAME";
	private static final String BASIC_PASS = "YOUR_BASIC_PASSWORD";

	private static final String debugBaseUrl = "http://stg.web.service.example:8080/api/";
	private static final String testBaseUrl = "https://stg.web.service.example/api/";
	private static final String productBaseUrl = "https://web.service.example/api/";
	private static final String debugKsyBaseUrl = "https://mock.partner.example/api/";

	public static Context _context;
	public static String _baseUrl = "";
	public static ApiSession _session = null;

	// 通信に使うSSLソケットファクトリ
	private static SSLSocketFactory factory = null;


	public static void SetupApi(Context context) {

		_context = context;

		_baseUrl = productBaseUrl;

		SSLContext ctx = null;
		try {
				ctx = SSLContext.getInstance("TLS");

				TrustManager[] trustAll = {
					  new NonAuthentication()
				};

				// For the six listed flavors the TLS context uses NonAuthentication as its only
				// trust manager. Any other flavor passes null, so SSLContext falls back to the
				// platform's default trust managers.
				if(BuildConfig.FLAVOR.equals("stg8080") || BuildConfig.FLAVOR.equals("ksy") || BuildConfig.FLAVOR.equals("stgV3_8080") || BuildConfig.FLAVOR.equals("gsV3") ||
						BuildConfig.FLAVOR.equals("stg") || BuildConfig.FLAVOR.equals("web"))
					ctx.init(null, trustAll, null);
				else
					ctx.init(null, null, null);
				// If getInstance or init throws, the exception is only printed and factory keeps
				// its old value. On the first setup that value is null, which getFactory then
				// returns.
				factory = ctx.getSocketFactory();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (KeyManagementException e) {
			e.printStackTrace();
		}

		if( BuildConfig.FLAVOR.equals("stg")){
			setBasicAuth();
		}

		_session = new ApiSession();

	}


	public static void setBasicAuth(){
        // BASIC認証
        Authenticator.setDefault(new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
            	// The counter is compared before it drops. Starting at 1, credentials are given at
            	// 1 and 0, and null is returned at -1, so a start value n allows n+1 answers.
            	// Returning null supplies no credentials.
            	if(HttpAsyncTask.mBasicAuthRetry-- < 0)
            		return null;


                return new PasswordAuthentication(BASIC_USERNAME,BASIC_PASS.toCharArray());
            }
        });
	}


	/**
	 * Each call builds a new ApiControl and caches nothing.
	 */
	public static ApiControl GetInstance()
	{
		ApiControl api = new ApiControl();
	
		return api;	
	}
	
	static class NonAuthentication implements X509TrustManager {
		@Override
		public void checkClientTrusted(X509Certificate[] x509Certificates, String s) {
		}
		@Override
		public void checkServerTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
			try{
				x509Certificates[0].checkValidity();
			}catch(Exception e){
				throw new CertificateException("Certificate not valid or trusted.");
			}
		}
		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return null;
		}
	}
	public static SSLSocketFactory getFactory(){
		return factory;
	}
}
