/*
 * Builds an X509 trust manager that first consults the platform's default trust store and, when
 * that rejects a chain, retries against a one-certificate store loaded from CUSTOM_CACERTS_PATH.
 * The constructor sets up both delegates and a combined accepted-issuers list. The check methods
 * only delegate, and rethrow the default failure when no custom certificate was loaded.
 * LocalStoreX509TrustManager wraps a KeyStore with the platform's default TrustManagerFactory
 * algorithm.
 */
package com.priroto.player.configui.support;

import com.priroto.player.configui.config.ScalaConstants;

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

    private X509TrustManager defaultTrustManager;
    private X509TrustManager localTrustManager;
    private X509Certificate[] acceptedIssuers;

    /**
     * Returns the first X509TrustManager the factory produced, or null if it produced none; both
     * the default store and the local store go through it.
     */
    static X509TrustManager findX509TrustManager(TrustManagerFactory tmf)
    {
        TrustManager tms[] = tmf.getTrustManagers();
        for (int i = 0; i < tms.length; i++) {
            if (tms[i] instanceof X509TrustManager) {
                return (X509TrustManager) tms[i];
            }
        }

        return null;
    }

    public MyTrustManager()
    {
        try {
            // Create the default trust manager.
            TrustManagerFactory tmf =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trusted CA
            // certificates.
            tmf.init((KeyStore) null);
            defaultTrustManager = findX509TrustManager(tmf);

            if (defaultTrustManager == null) {
                throw new IllegalStateException("Couldn't find X509TrustManager");
            }

            // Combine our local certs with the platform's default certs.
            List<X509Certificate> allIssuers = new ArrayList<X509Certificate>();
            // The default CAs are copied into a list so that the custom CA can be appended after
            // them.
            for (X509Certificate cert : defaultTrustManager.getAcceptedIssuers()) {
                allIssuers.add(cert);
            }

            String cert_path = ScalaConstants.CUSTOM_CACERTS_PATH;
            File caFile = new File(cert_path);

            // A missing file leaves localTrustManager null and acceptedIssuers holding only the
            // default CAs.
            if(caFile.exists())
            {
                InputStream inStream = null;
                X509Certificate cert = null;
                try
                {
                    inStream = new FileInputStream(cert_path);
                    CertificateFactory cf = CertificateFactory.getInstance("X.509");
                    // generateCertificate reads only the first certificate in the stream, so a PEM
                    // file with several certificates contributes one CA.
                    cert = (X509Certificate)cf.generateCertificate(inStream);
                    Log.error("Added certificate file: " + cert_path);
                }
                catch (Exception e) {
                    e.printStackTrace();
                    Log.error("Failed to find certificate file: " + cert_path);
                }
                finally
                {
                    try {
                        inStream.close();
                    } catch (Exception ie) {
                    }
                }
                // Skip the custom certificate when it could not be loaded
                if (cert != null) {
                    allIssuers.add(cert);
                    try {
                        KeyStore localTrustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                        // Loading with a null stream and password creates an empty in-memory
                        // store, which then holds only the custom CA under the alias custom-ca.
                        localTrustStore.load(null, null);
                        localTrustStore.setCertificateEntry("custom-ca", cert);
                        localTrustManager = new LocalStoreX509TrustManager(localTrustStore);
                    } catch (Exception e) {
                        Log.error("Failed to load certificate file: " + cert_path, e);
                    }
                }
            }

            acceptedIssuers = allIssuers.toArray(new X509Certificate[allIssuers.size()]);

        } catch (GeneralSecurityException e) {
            // On this path, any field assigned after the failing step keeps its null default.
            Log.error("Failed to create MyTrustManager", e);
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        try {
            Log.debug("checkClientTrusted...");
            // The default store is tried first; only its CertificateException triggers the
            // fallback, and an exception from the fallback then propagates to the caller.
            defaultTrustManager.checkClientTrusted(chain, authType);
        }
        catch (CertificateException ce) {
            Log.warn("checkClientTrusted exception", ce);
            if (localTrustManager == null) {
                throw ce;
            }
            localTrustManager.checkClientTrusted(chain, authType);
        }
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        try {
            Log.debug("checkServerTrusted...");
            defaultTrustManager.checkServerTrusted(chain, authType);
        }
        catch (CertificateException ce) {
            Log.warn("checkServerTrusted exception", ce);
            if (localTrustManager == null) {
                throw ce;
            }
            // Same order as checkClientTrusted, so a chain passes if either the platform CAs or
            // the custom CA validate it; a server certificate signed only by the custom CA fails
            // the default check, logs a warning and is then checked here.
            localTrustManager.checkServerTrusted(chain, authType);
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Returns the array built in the constructor: the default CAs, followed by the custom CA
        // when it loaded.
        return acceptedIssuers;
    }

    static class LocalStoreX509TrustManager implements X509TrustManager {

        private X509TrustManager trustManager;

        /**
         * Wraps security failures in a RuntimeException; MyTrustManager constructs this class
         * inside a catch-all block, so such a failure is logged there and leaves localTrustManager
         * null.
         */
        LocalStoreX509TrustManager(KeyStore localTrustStore) {
            try {
                TrustManagerFactory tmf =
                        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(localTrustStore);
                trustManager = findX509TrustManager(tmf);

                if (trustManager == null) {
                    throw new IllegalStateException("Couldn't find X509TrustManager");
                }
            } catch (GeneralSecurityException e) {
                throw new RuntimeException(e);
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
