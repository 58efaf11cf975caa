/*
 * Builds an SSLContext from a JKS key store and a JKS trust store. Their paths and passwords come
 * either from constructor arguments or from httpserver.* configuration keys. getSSLContext loads
 * both stores from disk and turns them into key and trust managers using the platform default
 * algorithms. It then initialises a new context on every call. On an IBM JVM the protocol is
 * replaced by SSL_TLS with the IBMJSSE2 provider.
 */
package cfca.paperless.httpframework.ssl;

import cfca.paperless.httpframework.utils.CloseUtils;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.util.Locale;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.configuration2.PropertiesConfiguration;

public class SSLManager
{
    /**
     * keystore 类型
     */
    private static final String KEY_STORE_TYPE_JKS = "JKS";

    /**
     * 证书路径
     */
    private String keyStorePath = null;
    /**
     * 证书库密码
     */
    private String keyStorePwd = null;

    /**
     * 信任库路径
     */
    private String trustStorePath = null;
    /**
     * 信任库密码
     */
    private String trustStorePwd = null;

    /**
     * SSL协议
     */
    private String protocol = "SSL";

    public static final String IBM_X509 = "IBMX509";

    /**
     * IBM系统下的SSL提供者
     */
    public static final String IBMJSSE2 = "IBMJSSE2";

    public static final String SUN = "SUN";

    public static final String HEWLETT = "HEWLETT";

    /**
     * SSL Context
     */
    private SSLContext context = null;

    /**
     * 构造函数
     *
     * @param keyStorePath 证书路径
     * @param keyStorePwd 证书库密码
     * @param trustStorePath 信任库路径
     * @param trustStorePwd 信任库密码
     * @param protocol SSL协议类型
     */
    public SSLManager(String keyStorePath, String keyStorePwd,
                      String trustStorePath, String trustStorePwd,
                      String protocol)
    {
        this.keyStorePath = keyStorePath;
        this.keyStorePwd = keyStorePwd;
        this.trustStorePath = trustStorePath;
        this.trustStorePwd = trustStorePwd;
        this.protocol = protocol;
    }

    /**
     * Only httpserver.sslProtocol has a default (SSL); a missing path or password key leaves its
     * field null, which fails later when getSSLContext opens the file or reads the password.
     */
    public SSLManager(PropertiesConfiguration config) {
        this.keyStorePath = config.getString("httpserver.keystorePath");
        this.keyStorePwd = config.getString("httpserver.keystorePwd");
        this.trustStorePath = config.getString("httpserver.truststorePath");
        this.trustStorePwd = config.getString("httpserver.truststorePwd");

        this.protocol = config.getString("httpserver.sslProtocol", this.protocol);
    }

    /**
     * 获得SSL Context
     *
     * @return SSL Context
     * @throws Exception 异常
     */
    public SSLContext getSSLContext() throws Exception
    {
        // The vendor check overwrites this.protocol, so on an IBM JVM the configured protocol is
        // replaced for this instance from the first call on; the context field holds only the most
        // recently built context.
        String vmVendor = System.getProperty("java.vm.vendor");
        if (vmVendor.toUpperCase(Locale.getDefault()).indexOf("IBM") != -1)
        {
            // IBM虚拟机使用IBMJSSE2的SSL_TLS
            this.protocol = "SSL_TLS";
            context = SSLContext.getInstance(this.protocol, IBMJSSE2);
        }
        else
        {
            context = SSLContext.getInstance(this.protocol);
        }

        KeyManager[] kms = getKeyManagers();
        TrustManager[] tms = getTrustManagers();
        // A null SecureRandom makes init use the platform default source of randomness.
        context.init(kms, tms, null);
        return context;
    }

    /**
     * 获取KeyManager列表
     *
     * @return KeyManager列表
     * @throws Exception 异常
     */
    private KeyManager[] getKeyManagers() throws Exception
    {
        // 初始化密钥管理器
        KeyManagerFactory kmFact = null;
        // 初始化密钥库
        KeyStore ks = null;
        FileInputStream fis = null;
        try
        {
            kmFact = KeyManagerFactory.getInstance(
                    KeyManagerFactory.getDefaultAlgorithm());
            ks = KeyStore.getInstance(KEY_STORE_TYPE_JKS);
            // 加载服务端证书
            fis = new FileInputStream(this.keyStorePath);
            ks.load(fis, this.keyStorePwd.toCharArray());
            // The stream is closed as soon as loading finishes, and closeQuietly in finally covers
            // the case where load throws.
            fis.close();
            // The store password is also used to recover the private keys, so each key entry must
            // be protected by the same password as the store.
            kmFact.init(ks, this.keyStorePwd.toCharArray());

            return kmFact.getKeyManagers();
        } finally
        {
            CloseUtils.closeQuietly(fis);
        }
    }

    /**
     * 获得TrustManager列表
     *
     * @return TrustManager列表
     * @throws Exception 异常
     */
    private TrustManager[] getTrustManagers() throws Exception
    {
        // 首先初始化TrustManagerFactory
        TrustManagerFactory trustManagerFactory = null;
        // 初始化信任库
        KeyStore trustKS = null;
        FileInputStream trustCert = null;
        try
        {
            trustKS = KeyStore.getInstance(KEY_STORE_TYPE_JKS);
            // 加载信任库
            trustCert = new FileInputStream(this.trustStorePath);
            // The trust store password must be non-null because toCharArray is called on it.
            // Initialising the factory with this store alone makes its certificates the trust
            // anchors.
            trustKS.load(trustCert, this.trustStorePwd.toCharArray());
            trustManagerFactory = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(trustKS);
            return trustManagerFactory.getTrustManagers();
        } finally
        {
            CloseUtils.closeQuietly(trustCert);
        }
    }
}
