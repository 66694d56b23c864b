/*
 * Checks certificate chains against the platform's default trust store first and, when that
 * rejects them, against a single extra CA certificate loaded from cacerts.pem in the install
 * content directory. The constructor builds both delegates and the combined list of accepted
 * issuers. If the extra file is missing or cannot be parsed, only the default trust manager is
 * used. If setup throws a GeneralSecurityException, it is logged, and the fields that were not yet
 * assigned stay null.
 */
package com.priroto.player.support;

import com.priroto.player.config.InstallConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MyTrustManager implements X509TrustManager {
    private static final Logger Log = LoggerFactory.getLogger(MyTrustManager.class);
    /**
     * Read once per instance to find the directory that holds cacerts.pem.
     */
    InstallConfig installConfig = InstallConfig.getInstallConfigSingleton();
    private X509TrustManager defaultTrustManager;
    /**
     * Stays null unless the extra certificate was parsed and a key store was built from it; the
     * check methods use this null as the signal to rethrow.
     */
    private X509TrustManager localTrustManager;
    /**
     * Holds the platform issuers followed by the extra certificate, if one was added.
     */
    private X509Certificate[] acceptedIssuers;



    public MyTrustManager() {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Passing a null KeyStore makes the factory use the platform's default trust store.
            tmf.init((KeyStore) null);
            defaultTrustManager = findX509TrustManager(tmf);
            if (defaultTrustManager == null) {
                throw new IllegalStateException("Couldn't find X509TrustManager");
            }

            // Add customized certificates.
            List<X509Certificate> allIssuers = new ArrayList<X509Certificate>();
            // The default issuers are copied first, so the extra certificate ends up last in the
            // array.
            for (X509Certificate i : defaultTrustManager.getAcceptedIssuers()) {
                allIssuers.add(i);
            }

            String certificatePath = installConfig.getINSTALL_CONTENT_PATH() + "/cacerts.pem";

            // When the file is absent, no local trust manager is created, and rejections from the
            // default manager are rethrown unchanged.
            if (new File(certificatePath) .exists()) {
                InputStream inStream = null;
                X509Certificate cert = null;

                try {
                    inStream = new FileInputStream(certificatePath);
                    CertificateFactory cf = CertificateFactory.getInstance("X.509");
                    // generateCertificate reads only the first certificate in the stream, so a PEM
                    // file holding several CAs adds just one.
                    cert = (X509Certificate) cf.generateCertificate(inStream);

                    Log.error("Added certificate file: " + certificatePath);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Log.error("Failed to find certificate file: " + certificatePath);
                } finally {
                    try {
// If opening the file failed, inStream is still null here, and the resulting exception from close
// is swallowed.
inStream.close(); } catch (Exception ex) {}
                }
                if (cert != null) {
                    allIssuers.add(cert);
                    try {
                        KeyStore localStore = KeyStore.getInstance(KeyStore.getDefaultType());
                        // Loading with a null stream creates an empty key store for the single
                        // entry below.
                        localStore.load(null, null);
                        localStore.setCertificateEntry("cacerts", cert);
                        localTrustManager = new LocalStoreX509TrustManager(localStore);
                    } catch (Exception ex) {
                        Log.error("Failed to load certificate file: " + certificatePath, ex);
                    }
                }
            }

            acceptedIssuers = allIssuers.toArray(new X509Certificate[allIssuers.size()]);
        } catch (GeneralSecurityException ex) {
            Log.error("Failed to create MyTrustManager", ex);
        }
    }

    /**
     * Returns the first X509TrustManager the factory offers, or null if it has none.
     */
    static X509TrustManager findX509TrustManager(TrustManagerFactory tmf) {
        TrustManager[] tms = tmf.getTrustManagers();
        for (int i = 0; i < tms.length; i++) {
            if (tms[i] instanceof X509TrustManager) {
                return (X509TrustManager) tms[i];
            }
        }

        return null;
    }

    /**
     * The default manager is tried first; only a CertificateException triggers the fallback, and
     * an exception from the fallback reaches the caller.
     */
    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        try {
            Log.debug("checkClientTrusted...");
            defaultTrustManager.checkClientTrusted(chain, authType);
        } catch (CertificateException ce) {
            Log.warn("checkClientTrusted exception", ce);
            if (localTrustManager == null) {
                throw ce;
            }
            localTrustManager.checkClientTrusted(chain, authType);
        }
    }

    /**
     * Same order as the client check: a chain rejected by the platform store is retried against
     * the key store that holds the single extra CA.
     */
    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        try {
            Log.debug("checkServerTrusted...");
            defaultTrustManager.checkServerTrusted(chain, authType);
        } catch (CertificateException ce) {
            Log.warn("checkServerTrusted exception", ce);
            if (localTrustManager == null) {
                throw ce;
            }
            localTrustManager.checkServerTrusted(chain, authType);
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return acceptedIssuers;
    }

    /**
     * Wraps a trust manager built from a caller-supplied key store and forwards every check and
     * query to it.
     */
    static class LocalStoreX509TrustManager implements X509TrustManager {
        private X509TrustManager trustManager;

        LocalStoreX509TrustManager(KeyStore localTrustStore) {
            try {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(localTrustStore);

                trustManager = findX509TrustManager(tmf);
                if (trustManager == null) {
                    throw new IllegalStateException("Couldn't find X509TrustManager");
                }
            } catch (GeneralSecurityException ex) {
                throw new RuntimeException(ex);
            }
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
            trustManager.checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
            trustManager.checkServerTrusted(chain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return trustManager.getAcceptedIssuers();
        }
    }
}
