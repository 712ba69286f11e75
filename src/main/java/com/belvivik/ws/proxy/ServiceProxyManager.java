/*
 * Holds the shared connection state for web-service calls: the live server endpoint, two
 * credential and auth-provider pairs, a cached server timestamp and a session gate used by service
 * clients. The constructor loads the saved endpoint, then builds the credentials and then the auth
 * providers for the current static service mode. Service clients call getSession before a request
 * and releaseSession after it; a renewal or new login waits until no registered client still holds
 * the session. The proxy factories at the end hand each new proxy this manager.
 */
package com.belvivik.ws.proxy;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.belvivik.data.CmpTokenWrapper;
import com.belvivik.enumeration.CmpAuthMethod;
import com.belvivik.util.JsonUtil;
import com.belvivik.util.Processor;
import com.belvivik.util.SettingsManager;
import com.belvivik.util.StringUtil;
import com.belvivik.util.TransactionCache;
import com.belvivik.util.Utils;
import com.belvivik.ws.client.ServiceApi;
import com.belvivik.ws.client.ServiceClient;
import com.belvivik.ws.client.UserCredential;
import com.belvivik.ws.client.cmp.CmpAuthClient;
import com.belvivik.ws.client.common.AuthClient;
import com.belvivik.ws.client.common.AuthProvider;
import com.belvivik.ws.client.common.OAuthLoginClient;
import com.belvivik.ws.client.common.TimestampClient;
import com.belvivik.ws.cmp.params.CmpAuthRequest;
import com.belvivik.ws.parameter.common.TimestampServiceResult;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Process-wide singleton that keeps two credential and auth-provider pairs, one for web login and
 * one for the other login path; webLoginMode picks which pair the getters return. It also listens
 * for changes to the "belvivik.gatekeeper.prefs" preferences.
 */
public class ServiceProxyManager implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Decides which AuthProvider newAuthProvider builds; a change only takes effect when
     * initAuthProviders next runs.
     */
    public enum ServiceMode {
        DEFAULT,
        CMP,
        OAUTH
    }

    public static final String DEFAULT_DEV_PROTOCOL = "http";
    public static final String DEFAULT_DEV_SERVER = "192.168.1.101";
    public static final int DEFAULT_DEV_PORT = 8080;
    public static final String DEFAULT_DEV_APP = "api";

    public static final String DEFAULT_PROD_PROTOCOL = "https";
    public static final String DEFAULT_PROD_SERVER = "service.example";
    public static final int DEFAULT_PROD_PORT = 443;
    public static final String DEFAULT_PROD_APP = "api";

    /**
     * Static, so it is shared by every instance and survives teardown.
     */
    private static ServiceMode mode = ServiceMode.DEFAULT;

    public enum ProxyMode {
        CLOAK,
        KRYPTOS
    }
    /**
     * Only stored and returned by the static accessors below; nothing in this class branches on
     * it.
     */
    private static ProxyMode proxyMode = ProxyMode.CLOAK;

    private static final Logger logger =
            LoggerFactory.getLogger(ServiceProxyManager.class.getSimpleName());

    /**
     * Guards creation and teardown of the singleton so two threads cannot each build an instance.
     */
    private static final Object lock = new Object();

    private static ServiceProxyManager instance = null;

    /**
     * Endpoint templates copied into the live api by setDefaultApi and getDefaultApi; each
     * construction rebuilds them.
     */
    private static ServiceApi devApi = null;
    private static ServiceApi belvivikApi = null;

    private UserCredential credential;
    private UserCredential webCredential;
    private String cloakClientId;
    private String cloakClientKey;
    /**
     * The live endpoint; getServiceApi returns a copy, so callers cannot change it without going
     * through setServiceApi.
     */
    private ServiceApi api = new ServiceApi();

    private AuthProvider loginProxy;
    private AuthProvider webLoginProxy;
    /**
     * Starts true, so getCredential and getAuthProvider return the web pair until
     * setWebLoginMode(false) is called.
     */
    private boolean webLoginMode = true;

    private String gateway;

    private TimestampClient tsClient = new TimestampClient(this);
    /**
     * 86,400,000 ms, which is 24 hours.
     */
    private static final long TIMESTAMP_VALIDITY = 86400000l;
    /**
     * Server time as received, paired with the local time it was received in _lastTimestamp;
     * getTimestamp adds the elapsed local time to it.
     */
    private long _timestamp = 0l;
    private Date _lastTimestamp = null;
    private final Object _tsLock = new Object();

    /**
     * Set only by updateLastRequestTime, which getSession calls after a successful renew or login.
     */
    private Date lastRequestTime = null;
    private Lock sessionLock = new ReentrantLock();
    private Condition sessionFree = sessionLock.newCondition();
    /**
     * Clients currently using the session; getSession waits until this is empty before renewing or
     * logging in again.
     */
    private Set<ServiceClient> sessionClients = new HashSet<ServiceClient>();

    private Context context;
    /**
     * Ids of cancelled operations; entries are added here and never removed in this class.
     */
    private final Set<Long> mCancelled = new HashSet<Long>();

    private ServiceProxyManager(Context context) {
        // Keeps the application context, which lives for the whole process, rather than the
        // caller's possibly short-lived one.
        this.context = context.getApplicationContext();

        devApi = new ServiceApi(DEFAULT_DEV_PROTOCOL,
                DEFAULT_DEV_SERVER, DEFAULT_DEV_PORT, DEFAULT_DEV_APP);
        belvivikApi = new ServiceApi(DEFAULT_PROD_PROTOCOL,
                DEFAULT_PROD_SERVER, DEFAULT_PROD_PORT, DEFAULT_PROD_APP);

        // A null result from settings makes setServiceApi fall back to the defaults; either way
        // the chosen endpoint is written back to settings.
        ServiceApi savedApi = SettingsManager.getServiceApi(context);
        setServiceApi(savedApi);

        initCredentials();

        // Providers match the static service mode at this moment; a later mode change needs
        // something that reruns initAuthProviders, such as one of the credential setters.
        initAuthProviders();

        logger.info("Service API:{}", JsonUtil.toJsonString(api));

        SharedPreferences sp = context.getSharedPreferences(
                "belvivik.gatekeeper.prefs", Context.MODE_PRIVATE);
        sp.registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * The context is used only by the call that creates the instance; later calls ignore it.
     */
    public static ServiceProxyManager getInstance(Context context) {
        synchronized (lock) {
            if (instance == null) {
                instance = new ServiceProxyManager(context);
            }
            return instance;
        }
    }

    /**
     * Unregisters the preference listener, evicts the plain credential's user from the in-memory
     * transaction cache, wipes that credential's session id and key and drops the instance, so the
     * next getInstance builds a fresh one. The static service and proxy modes are kept.
     */
    public static void teardown() {
        synchronized (lock) {
            if (instance != null) {
                SharedPreferences sp = instance.context.getSharedPreferences(
                        "belvivik.gatekeeper.prefs", Context.MODE_PRIVATE);
                sp.unregisterOnSharedPreferenceChangeListener(instance);

                if (instance.credential != null) {
                    if (!TextUtils.isEmpty(instance.credential.userName)) {
                        TransactionCache.removeFromMemory(instance.context,
                                instance.credential.userName);
                    }
                    instance.credential.sessionId = null;
                    instance.credential.sessionKey = null;
                }
                instance.credential = null;
                instance.loginProxy = null;
                instance.webLoginProxy = null;
                instance = null;
            }
        }
    }

    public boolean isWebLoginMode() {
        return webLoginMode;
    }

    public void setWebLoginMode(boolean webLoginMode) {
        this.webLoginMode = webLoginMode;
    }

    public String getGateway() {
        return gateway;
    }

    public void setGateway(String gateway) {
        this.gateway = gateway;
    }

    public UserCredential getCredential() {
        return (webLoginMode ? webCredential : credential);
    }

    /**
     * A null argument is ignored; only the credential of the active mode is replaced.
     */
    public void setCredential(UserCredential uc) {
        if (uc != null) {
            if (webLoginMode)
                webCredential = uc;
            else
                credential = uc;
        }
    }

    /**
     * The processor sees the web credential first, then the plain one.
     */
    public void forEachCredential(Processor<UserCredential> p) {
        if (p != null) {
            p.process(webCredential);
            p.process(credential);
        }
    }

    /**
     * Updates both credentials, then replaces both provider objects so they are rebuilt for the
     * current mode.
     */
    public void setCmpCredential(CmpAuthRequest req, byte[] token) {
        webCredential.setCmpCredential(req, token);
        credential.setCmpCredential(req, token);
        initAuthProviders();
    }

    public void setCredential(String username, String password) {
        webCredential.setUserName(username);
        webCredential.setPassword(password);
        credential.setUserName(username);
        credential.setPassword(password);
        initAuthProviders();
    }

    public void setOAuthToken(String provider, String token) {
        webCredential.setProvider(provider);
        webCredential.setOAuthToken(token);
        credential.setProvider(provider);
        credential.setOAuthToken(token);
        initAuthProviders();
    }

    /**
     * Turns the wrapper into a token-method CMP request and applies it to both credentials; a null
     * wrapper does nothing.
     */
    public void setCmpToken(CmpTokenWrapper w) {
        if (w != null) {
            CmpAuthRequest req = new CmpAuthRequest();
            req.setMethod(CmpAuthMethod.TOKEN);
            req.setGateway(w.getGatewayCode());
            req.setSystemId(w.getSystemId());
            req.setUserId(w.getUserId());
            setCmpCredential(req, w.getToken());
        }
    }

    /**
     * Also keeps the id and key in fields so credentials built later by newCredential carry them.
     * Unlike the other setters, this one does not rebuild the providers.
     */
    public void setClientCredential(String clientId, String clientKey) {
        cloakClientId = clientId;
        cloakClientKey = clientKey;
        webCredential.setClientId(clientId);
        webCredential.setClientKey(clientKey);
        credential.setClientId(clientId);
        credential.setClientKey(clientKey);
    }

    public void setUserStatus(String userStatus) {
        webCredential.setUserStatus(userStatus);
        credential.setUserStatus(userStatus);
    }

    public AuthProvider getAuthProvider() {
        return (webLoginMode ? webLoginProxy : loginProxy);
    }

    public Context getContext() {
        return this.context;
    }

    protected void initCredentials() {
        credential = newCredential();
        webCredential = newCredential();
    }

    protected void initAuthProviders() {
        loginProxy = newAuthProvider();
        webLoginProxy = newAuthProvider();
    }

    /**
     * CMP gives CmpAuthClient, OAUTH gives OAuthLoginClient, and DEFAULT or any other value gives
     * AuthClient.
     */
    protected AuthProvider newAuthProvider() {
        return (mode == ServiceMode.CMP ? new CmpAuthClient(this) :
            (mode == ServiceMode.DEFAULT ? new AuthClient(this) :
                    (mode == ServiceMode.OAUTH ? new OAuthLoginClient(this) :
                            new AuthClient(this))));
    }

    /**
     * Endpoint id "0" with an empty key; the client id and key stay null until setClientCredential
     * has run.
     */
    protected UserCredential newCredential() {
        UserCredential c = new UserCredential();
        c.setEndpointId("0");
        c.setEndpointKey("");
        c.setClientId(cloakClientId);
        c.setClientKey(cloakClientKey);
        return c;
    }

    /**
     * Returns a fresh copy of the dev or prod template chosen by Utils.DEV_ENV and leaves the live
     * endpoint unchanged.
     */
    public ServiceApi getDefaultApi() {
        ServiceApi api = new ServiceApi();
        if (Utils.DEV_ENV)
            api.copyFrom(devApi);
        else
            api.copyFrom(belvivikApi);
        return api;
    }

    public ServiceApi getServiceApi() {
        ServiceApi api = new ServiceApi();
        api.copyFrom(this.api);
        return api;
    }

    public String getDefaultProtocol() {
        return (Utils.DEV_ENV ? DEFAULT_DEV_PROTOCOL : DEFAULT_PROD_PROTOCOL);
    }

    public String getDefaultHost() {
        return (Utils.DEV_ENV ? DEFAULT_DEV_SERVER : DEFAULT_PROD_SERVER);
    }

    public int getDefaultPort() {
        return (Utils.DEV_ENV ? DEFAULT_DEV_PORT : DEFAULT_PROD_PORT);
    }

    public String getDefaultApp() {
        return (Utils.DEV_ENV ? DEFAULT_DEV_APP : DEFAULT_PROD_APP);
    }

    /**
     * Parses the string with ServiceApi.fromString; if that yields null, setServiceApi falls back
     * to the defaults.
     */
    public void setServiceEndpoint(String ipAndPort) {
        ServiceApi customApi = ServiceApi.fromString(ipAndPort);
        setServiceApi(customApi);
    }

    public void setServiceApi(ServiceApi api) {
        if (api == null) {
            setDefaultApi();
        } else {
            setCustomApi(api);
        }
        logger.info("Service endpoint set to {}", JsonUtil.toJsonString(this.api));
    }

    /**
     * Each blank field falls back on its own. For example, in production a custom api with a host
     * set and port 0 keeps its host and gets port 443. The merged result is then saved.
     */
    private void setCustomApi(ServiceApi customApi) {
        api.copyFrom(customApi);
        if (StringUtil.isNullOrEmpty(api.protocol))
            api.protocol = getDefaultProtocol();
        if (StringUtil.isNullOrEmpty(api.host))
            api.host = getDefaultHost();
        if (api.port <= 0)
            api.port = getDefaultPort();
        if (StringUtil.isNullOrEmpty(api.app))
            api.app = getDefaultApp();

        SettingsManager.setServiceApi(context, api);
    }

    private void setDefaultApi() {
        if (Utils.DEV_ENV)
            api.copyFrom(devApi);
        else
            api.copyFrom(belvivikApi);
        SettingsManager.setServiceApi(context, api);
    }

    public long getTimestamp() {
        return getTimestamp(null);
    }

    /**
     * Serves the cached time while it is under 24 hours old. For example, a server value of
     * 1,000,000 fetched 5,000 ms ago gives 1,005,000. A user other than null, empty or "ts" forces
     * a server fetch when the active credential has no salt.
     */
    public long getTimestamp(String user) {
        long timestamp = 0;

        logger.debug("Getting timestamp. User={}", user);

        synchronized (_tsLock) {
            if (_lastTimestamp != null) {
                Date now = new Date();
                long diff = now.getTime() - _lastTimestamp.getTime();

                boolean timestampOnly = (StringUtil.isNullOrEmpty(user) || user.equals("ts"));
                logger.debug(" *** timestamp only? {}", timestampOnly);
                boolean saltRequired = (!timestampOnly &&
                        StringUtil.isNullOrEmpty(getCredential().getSalt()));
                logger.debug(" *** salt required? {}", saltRequired);

                if ((diff < TIMESTAMP_VALIDITY) && !saltRequired) {
                    logger.debug("Timestamp is still fresh.");
                    timestamp = _timestamp + diff;
                    return timestamp;
                } else {
                    logger.debug("Timestamp may be invalid. Get from server.");
                }
            }
        }

        // The network call runs outside _tsLock, so other threads can still read the cache; two
        // threads may both end up fetching.
        TimestampServiceResult result = tsClient.getTimestamp(user);
        if (result != null && result.getStatus() == 0) {
            Date now = new Date();
            synchronized (_tsLock) {
                _timestamp = result.ts;
                _lastTimestamp = now;
                // Only a real user name updates the active credential, recording that user and the
                // salt returned with the timestamp.
                if (!StringUtil.isNullOrEmpty(user) && !user.equals("ts")) {
                    getCredential().setUserName(user);
                    getCredential().setSalt(result.salt);
                }
            }
            timestamp = _timestamp;
        } else {
            logger.warn("Failed to get timestamp. status={}",
                    tsClient.getLastStatusMessage());
            // On failure the previous cache is left as it was and 0 is returned.
            timestamp = 0l;
        }
        return timestamp;
    }

    /**
     * Logs out both providers, then clears both sessions. It returns loginProxy's status when that
     * is nonzero, otherwise webLoginProxy's. For example, statuses 0 and 5 give 5.
     */
    public int logout() {
        loginProxy.logout();
        webLoginProxy.logout();
        clearSession();
        return (loginProxy.getLastStatus() != 0 ? loginProxy.getLastStatus() :
            webLoginProxy.getLastStatus());
    }

    /**
     * Calls clear on both credentials, while clearSession below calls only clearSession on each.
     */
    public void clearUserCredential() {
        credential.clear();
        webCredential.clear();
    }

    public void clearSession() {
        credential.clearSession();
        webCredential.clearSession();
    }

    public boolean hasSession() {
        return getAuthProvider().hasSession();
    }

    /**
     * When the last client leaves, it wakes one thread waiting in getSession. Any exception is
     * swallowed, and the lock is still released in finally.
     */
    public void releaseSession(ServiceClient client) {
        sessionLock.lock();
        try {
            sessionClients.remove(client);
            logger.debug("Session released: {}", sessionClients.size());
            if (sessionClients.size() <= 0) {
                sessionFree.signal();
            }
        } catch (Exception x) {
        } finally {
            sessionLock.unlock();
        }
    }

    public boolean getSession(ServiceClient client) {
        return getSession(client, false);
    }

    /**
     * Unless forced, an existing session used within ServiceClient.SESSION_TIMEOUT is reused. On
     * that path the client is not added to sessionClients.
     */
    public boolean getSession(ServiceClient client, boolean forced) {
        logger.debug("Getting session. forced={}", forced);
        boolean ok = false;
        sessionLock.lock();
        try {
            if (!forced && hasSession() && lastRequestTime != null) {
                long now = new Date().getTime();
                long diff = now - lastRequestTime.getTime();
                if (diff < ServiceClient.SESSION_TIMEOUT) {
                    // session is still fresh
                    logger.info("Session still fresh.");
                    ok = true;
                }
            }
            if (!ok) {

                logger.info("Waiting for all threads to finish using the current session.");
                // await releases sessionLock while waiting, and the loop rechecks the count after
                // each wakeup.
                while (sessionClients.size() > 0) {
                    sessionFree.await();
                }

                if (hasSession()) {
                    // Session exists. Try to renew
                    logger.debug("Trying to renew existing session.");
                    if (getAuthProvider().renew()) {
                        updateLastRequestTime();
                        logger.debug("Session renewed.");
                        ok = true;
                        sessionClients.add(client);
                    }
                }
                // Reached when there is no session or renewal failed. Only a successful login
                // registers the client and refreshes lastRequestTime.
                if (ok == false) {
                    // cannot renew. get a new session
                    logger.debug("Creating a new session.");
                    ok = getAuthProvider().login();
                    if (ok) {
                        updateLastRequestTime();
                        logger.debug("New session created.");
                        sessionClients.add(client);
                    } else {
                        logger.warn("Failed to create session.");
                    }
                }
            }
        } catch (Exception x) {
        } finally {
            sessionLock.unlock();
        }
        return ok;
    }

    public void updateLastRequestTime() {
        lastRequestTime = new Date();
    }

    /**
     * Returns 100007 with no credential, and 8010 when the service list is null or has no entry
     * starting with the prefix. A match gives 0 if the company certificate info is non-empty and
     * 21107 otherwise. An empty prefix matches without looking at the list. For example, prefix
     * "CG_" matches ["CS_A","CG_STD"].
     */
    synchronized private int hasService(String prefix) {
        List<String> services;
        boolean hasService = false;
        int stat = 8010;
        UserCredential c = getCredential();
        if (c == null) {
            stat = 100007;
        } else {
            if (!StringUtil.isNullOrEmpty(prefix)) {
                services = c.getServices();
                if (services == null) return stat;

                for (String service : services) {
                    if (!StringUtil.isNullOrEmpty(service) &&
                            service.startsWith(prefix)) {
                        hasService = true;
                        break;
                    }
                }
            } else {
                hasService = true;
            }

            if (hasService) {
                stat = ((c.getCompanyCertificateInfo() != null &&
                        !c.getCompanyCertificateInfo().isEmpty()) ? 0 :
                        21107);
            }
        }
        return stat;
    }

    public int hasAnyService() {
        return hasService(null);
    }

    public int hasKryptosService() {
        return hasService("CG_");
    }

    public int hasCloakService() {
        return hasService("CLOAK");
    }

    /**
     * After a match it also needs a non-empty sync config, otherwise it returns 21107.
     */
    public int hasEchoService() {
        int stat = hasService("CS_");
        if (stat == 0) {
            stat = ((getCredential().getSyncConfig() != null &&
                    !getCredential().getSyncConfig().isEmpty()) ? 0 :
                    21107);
        }
        return stat;
    }

    /**
     * True only when the list contains "CG_KRYPTOS" and not "CG_STD". For example,
     * ["CG_KRYPTOS","CS_X"] gives true, while adding "CG_STD" gives false.
     */
    public boolean isKryptosCloud() {
        List<String> services = (getCredential() == null ? null :
                getCredential().getServices());
        return ((services != null && !services.isEmpty()) &&
                (!services.contains("CG_STD")) &&
                services.contains("CG_KRYPTOS"));
    }

    /**
     * These URLs follow the live endpoint, so they change after setServiceApi.
     */
    public String getConsoleUrl() {
        return this.api.getHostUrl() + "/console";
    }

    public String getCertRecoveryUrl() {
        return this.api.getHostUrl() + "/console/#!/vault-recovery";
    }

    public String getConsoleSignupUrl() {
        return this.api.getHostUrl() + "/register";
    }

    public String getResetPasswordUrl() {
        return this.api.getHostUrl() + "/reset-password";
    }

    public TimestampClient getTimestampClient() {
        return this.tsClient;
    }

    /**
     * Each call builds a new proxy that holds this manager.
     */
    public PasswordProxy getPasswordProxy() {
        return new PasswordProxy(this);
    }

    public MessageProxy getMessageProxy() {
        return new MessageProxy(this);
    }

    public CacheServiceProxy getCacheProxy() {
        return new CacheServiceProxy(this);
    }

    public UserRegistrationProxy getRegistrationProxy() {
        return new UserRegistrationProxy(this);
    }
    
    public CertificateServiceProxy getCertificateServiceProxy() {
        return new CertificateServiceProxy(this);
    }

    public EndpointServiceProxy getEndpointServiceProxy() {
        return new EndpointServiceProxy(this);
    }

    public CircleServiceProxy getCircleServiceProxy() {
        return new CircleServiceProxy(this);
    }

    public UserServiceProxy getUserServiceProxy() {
        return new UserServiceProxy(this);
    }

    public DocumentServiceProxy getDocumentProxy() {
        return new DocumentServiceProxy(this);
    }

    public DocumentItemServiceProxy getDocumentItemServiceProxy() {
        return new DocumentItemServiceProxy(this);
    }

    public RightsServiceProxy getRightsServiceProxy() {
        return new RightsServiceProxy(this);
    }
    
    public LicenseServiceProxy getLicenseServiceProxy() {
        return new LicenseServiceProxy(this);
    }

    public DocumentReviewServiceProxy getReviewServiceProxy() {
        return new DocumentReviewServiceProxy(this);
    }

    public DocumentEventProxy getDocumentEventProxy() {
        return new DocumentEventProxy(this);
    }

    public VerificationProxy getVerificationProxy() {
        return new VerificationProxy(this);
    }

    public RootKeyServiceProxy getRootKeyServiceProxy() {
        return new RootKeyServiceProxy(this);
    }

    public FolderServiceProxy getFolderProxy() {
        return new FolderServiceProxy(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
        if ("cache_size".equals(key)) {
            // The stored setting is shifted left by 20 bits, so 64 becomes 67,108,864. The size is
            // applied to the plain credential's user whatever webLoginMode is.
            long value = SettingsManager.getInteger(context, "cache_size") << 20;
            TransactionCache.setCacheSize(context, credential.userName, value);
        }
    }

    /**
     * Unregisters the preference listener if the instance is garbage-collected without teardown.
     */
    @Override
    public void finalize() throws Throwable {
        context.getSharedPreferences("belvivik.gatekeeper.prefs",
                Context.MODE_PRIVATE)
                .unregisterOnSharedPreferenceChangeListener(this);
        super.finalize();
    }

    /**
     * Records an id that isCancelled reports as cancelled from then on.
     */
    public void tryCancel(Long hashCode) {
        synchronized (mCancelled) {
            mCancelled.add(hashCode);
        }
    }

    public Boolean isCancelled(Long hashCode) {
        synchronized (mCancelled) {
            return mCancelled.contains(hashCode);
        }
    }

    public static ServiceMode getServiceMode() {
        return mode;
    }

    /**
     * A null mode or the current mode is ignored. The change does not rebuild existing providers.
     */
    public static void setServiceMode(ServiceMode mode) {
        if (mode != null && mode != ServiceProxyManager.mode) {
            ServiceProxyManager.mode = mode;
        }
    }

    public static ProxyMode getProxyMode() {
        return proxyMode;
    }

    /**
     * Null is ignored.
     */
    public static void setProxyMode(ProxyMode proxyMode) {
        if (proxyMode != null) {
            ServiceProxyManager.proxyMode = proxyMode;
        }
    }
}
