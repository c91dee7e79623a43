/*
 * Sets up process-wide networking when the app starts: the application context is passed to
 * APIClient, and an OkHttpClient is stored in a static field. Besides servers the platform
 * normally trusts, that client accepts a server whose leaf certificate is self-signed and names
 * rtcwebserver in its subject CN or in a DNS alternative name. A trust manager wrapping the
 * platform default and a hostname verifier apply the same test, each falling back to the default
 * check otherwise. getActivity uses reflection on ActivityThread to find a non-paused activity.
 */
package uk.co.wellelor.aftersalesv2;

import android.app.Activity;
import android.app.Application;

import java.lang.reflect.Field;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

import uk.co.wellelor.aftersalesv2.API.APIClient;

public class MyApplication extends Application {
    /**
     * Set once in onCreate; any reader must run after the Application has been created.
     */
    public static OkHttpClient okHttpClient;

    @Override
    public void onCreate() {
        super.onCreate();
        // The context is given to APIClient before anything else in the app can issue requests.
        APIClient.SetContext(getApplicationContext());
        //To handle self signed certificates
        okHttpClient = getTestOkHttpClient();
    }

    /**
     * Reads hidden framework fields by reflection and returns the first activity record whose
     * paused flag is false, in map iteration order. It returns null if no such record is found or
     * if any reflective step throws.
     */
    public static Activity getActivity() {
        Class activityThreadClass;
        try {
            activityThreadClass = Class.forName("android.app.ActivityThread");
            Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
            Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);
            Map activities = (Map) activitiesField.get(activityThread);
            if(activities == null)
                return null;
            for (Object activityRecord : activities.values()) {
                Class activityRecordClass = activityRecord.getClass();
                Field pausedField = activityRecordClass.getDeclaredField("paused");
                pausedField.setAccessible(true);
                if (!pausedField.getBoolean(activityRecord)) {
                    Field activityField = activityRecordClass.getDeclaredField("activity");
                    activityField.setAccessible(true);
                    Activity activity = (Activity) activityField.get(activityRecord);
                    return activity;
                }
            }
        } catch (Exception e) {
        }
        // Reached both when no unpaused activity is found and after any exception, such as a field
        // name missing on this platform.
        return null;
    }

    public static OkHttpClient getTestOkHttpClient() {
        try {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Passing a null KeyStore makes the factory use the system default CA store.
            trustManagerFactory.init((KeyStore) null);

            TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
            X509TrustManager finalDefaultTrustManager = null;
            // The first X509TrustManager is kept; if there is none, the method throws, and the
            // throw is wrapped as a RuntimeException below.
            for (TrustManager trustManager : trustManagers) {
                if (trustManager instanceof X509TrustManager) {
                    finalDefaultTrustManager = (X509TrustManager) trustManager;
                    break;
                }
            }
            if (finalDefaultTrustManager == null) {
                throw new IllegalStateException("Unable to find default X509TrustManager");
            }

            X509TrustManager finalDefaultTrustManager1 = finalDefaultTrustManager;
            X509TrustManager rtcTrustManager = new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType)
                        throws CertificateException {
                    // Client checks are passed to the default manager unchanged.
                    finalDefaultTrustManager1.checkClientTrusted(chain, authType);
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType)
                        throws CertificateException {
                    // Guards the chain[0] access below by rejecting an empty or null chain
                    // outright.
                    if (chain == null || chain.length == 0) {
                        throw new CertificateException("Certificate chain is empty");
                    }

                    // Only the leaf certificate is tested; when it matches, the default chain
                    // check is skipped entirely.
                    if (isSelfSignedRtcWebServerCert(chain[0])) {
                        return;
                    }

                    finalDefaultTrustManager1.checkServerTrusted(chain, authType);
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return finalDefaultTrustManager1.getAcceptedIssuers();
                }

                private boolean isSelfSignedRtcWebServerCert(X509Certificate cert) {
                    try {
                        // verify throws unless the certificate was signed by its own key, that is,
                        // it is self-signed; the throw lands in the catch and the method returns
                        // false.
                        cert.verify(cert.getPublicKey());
                        String subject = cert.getSubjectX500Principal().getName();
                        // getName gives RFC 2253 form, so after lowercasing the CN appears as
                        // cn=...; contains also matches longer names that include this text.
                        if (subject != null && subject.toLowerCase().contains("cn=rtcwebserver")) {
                            return true;
                        }

                        // Fallback: check SAN DNS name "rtcwebserver" if present
                        Collection<List<?>> sans = cert.getSubjectAlternativeNames();
                        if (sans != null) {
                            for (List<?> entry : sans) {
                                // In a subjectAlternativeName entry, type 2 is dNSName, and
                                // entry.get(1) then holds the name as a String.
                                if (entry.size() >= 2 && Integer.valueOf(2).equals(entry.get(0))) {
                                    Object value = entry.get(1);
                                    if (value instanceof String && "rtcwebserver".equalsIgnoreCase((String) value)) {
                                        return true;
                                    }
                                }
                            }
                        }
                    } catch (Exception ignored) {
                        // If verification fails, fall through to default trust manager.
                    }
                    return false;
                }
            };

            SSLContext sslContext = SSLContext.getInstance("TLS");
            // A null key-manager array means no client certificate is offered during the
            // handshake.
            sslContext.init(null, new TrustManager[] { rtcTrustManager }, new SecureRandom());
        
            // Applies the same self-signed test to the peer's leaf certificate; a match accepts
            // any hostname, otherwise the default verifier decides.
            HostnameVerifier trustHostNameVerifier = new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession sslSession) {
                    try {
                        Certificate[] peerCertificates = sslSession.getPeerCertificates();
                        if (peerCertificates.length > 0 && peerCertificates[0] instanceof X509Certificate) {
                            X509Certificate cert = (X509Certificate) peerCertificates[0];

                            try {
                                cert.verify(cert.getPublicKey());
                                String subject = cert.getSubjectX500Principal().getName();
                                if (subject != null && subject.toLowerCase().contains("cn=rtcwebserver")) {
                                    return true;
                                }

                                Collection<List<?>> sans = cert.getSubjectAlternativeNames();
                                if (sans != null) {
                                    for (List<?> entry : sans) {
                                        if (entry.size() >= 2 && Integer.valueOf(2).equals(entry.get(0))) {
                                            Object value = entry.get(1);
                                            if (value instanceof String && "rtcwebserver".equalsIgnoreCase((String) value)) {
                                                return true;
                                            }
                                        }
                                    }
                                }
                            } catch (Exception ignored) {
                                // Fall through to default verifier.
                            }
                        }

                        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, sslSession);
                    } catch (Exception e) {
                        // Any failure, such as getPeerCertificates throwing, rejects the host.
                        return false;
                    }
                }
            };


            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .sslSocketFactory(sslContext.getSocketFactory(), rtcTrustManager)
                    .hostnameVerifier(trustHostNameVerifier)
                    .build();

            return okHttpClient;

        } catch (Exception e) {
            // Any setup failure becomes unchecked, so onCreate throws and the app fails at
            // startup.
            throw new RuntimeException(e);
        }
    }
}
